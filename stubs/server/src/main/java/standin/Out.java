/* Stand-in for the Minecraft server: every line the server shows, as plain text on standard output. */
package standin;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * One line per message, named by whom it reaches: {@code [alice] text}, {@code [alice title] text},
 * {@code [console] text}, and the server log as {@code [INFO] text}. Colours and formatting are left
 * out. Thread-safe.
 */
public final class Out {
    private static final PrintStream OUT = new PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.out), true, StandardCharsets.UTF_8);

    private Out() {
    }

    /** Plain text of a component. */
    public static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** Plain text of a legacy string: section-sign codes (and hex codes) removed. */
    public static String plain(String legacy) {
        if (legacy == null) {
            return "";
        }
        if (legacy.indexOf('\u00a7') < 0) {
            return legacy;
        }
        return plain(LegacyComponentSerializer.legacySection().deserialize(legacy));
    }

    /** A line that reaches someone: who is a player name or "console"; channel may be null (chat). */
    public static void to(String who, String channel, String text) {
        String head = channel == null || channel.isEmpty() ? who : who + " " + channel;
        for (String line : plain(text).split("\n", -1)) {
            print("[" + head + "] " + line);
        }
    }

    public static void to(String who, String channel, Component text) {
        to(who, channel, plain(text));
    }

    /** A server log line. */
    public static void log(Level level, String text) {
        String tag = level.intValue() >= Level.SEVERE.intValue() ? "SEVERE"
                : level.intValue() >= Level.WARNING.intValue() ? "WARN" : "INFO";
        for (String line : plain(text).split("\n", -1)) {
            print("[" + tag + "] " + line);
        }
    }

    /** A line of the stand-in's own (console verbs such as look, block, worlds). */
    public static synchronized void print(String line) {
        OUT.println(line);
    }
}
