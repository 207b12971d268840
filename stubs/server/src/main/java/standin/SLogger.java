/* Stand-in for the Minecraft server: a logger whose lines go to the server log (Out.log), "[Name] " before a plugin's. */
package standin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public final class SLogger extends Logger {
    private static final SimpleFormatter FORMAT = new SimpleFormatter();
    private final String prefix;

    /** A plugin's logger (name = its prefix), or the server's own for null. */
    public SLogger(String name) {
        super(name == null ? "Minecraft" : name, null);
        this.prefix = name == null ? "" : "[" + name + "] ";
        setUseParentHandlers(false);
    }

    @Override
    public void log(LogRecord record) {
        if (isLoggable(record.getLevel())) {
            print(record, prefix);
        }
    }

    static void print(LogRecord record, String prefix) {
        String text = prefix + FORMAT.formatMessage(record);
        if (record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(trace));
            text += "\n" + trace.toString().stripTrailing();
        }
        Out.log(record.getLevel(), text);
    }

    /** A handler for the JDK's root logger, so libraries' log lines reach the server log too. */
    static Handler rootHandler() {
        return new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (isLoggable(record)) {
                    print(record, "");
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
    }
}
