/* Stand-in for the Minecraft server: PlaceholderAPI, held by the server as a built-in plugin with its /papi command. */
package standin;

import java.io.File;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import me.clip.placeholderapi.expansion.Taskable;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class Papi extends JavaPlugin {
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();
    private static final String YML = """
            name: PlaceholderAPI
            version: 2.11.6
            main: standin.Papi
            commands:
              papi:
                permission: placeholderapi.admin
                usage: /papi parse <player|me|--null> <text>
            permissions:
              placeholderapi.admin:
                default: op
            """;

    Papi(File pluginsFolder) {
        this(new PluginDescriptionFile(new StringReader(YML)), pluginsFolder);
    }

    private Papi(PluginDescriptionFile description, File pluginsFolder) {
        super(null, description, new File(pluginsFolder, description.getName()), null);
    }

    @Override
    public void onDisable() {
        for (PlaceholderExpansion e : EXPANSIONS.values()) {
            unregister(e);
        }
    }

    private static Papi plugin() {
        return (Papi) Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
    }

    public static PlaceholderExpansion get(String identifier) {
        return EXPANSIONS.get(identifier.toLowerCase(Locale.ROOT));
    }

    public static Set<String> identifiers() {
        return new TreeSet<>(EXPANSIONS.keySet());
    }

    /**
     * No ExpansionRegisterEvent is fired here, so other plugins cannot cancel a registration as
     * they can with PlaceholderAPI itself.
     */
    public static boolean register(PlaceholderExpansion expansion) {
        if (!expansion.canRegister()) {
            return false;
        }
        String id = expansion.getIdentifier().toLowerCase(Locale.ROOT);
        PlaceholderExpansion old = EXPANSIONS.get(id);
        if (old != null && !unregister(old)) {
            return false;
        }
        EXPANSIONS.put(id, expansion);
        if (expansion instanceof Listener listener) {
            Bukkit.getPluginManager().registerEvents(listener, plugin());
        }
        plugin().getLogger().info("Successfully registered internal expansion: " + id + " [" + expansion.getVersion() + "]");
        if (expansion instanceof Taskable taskable) {
            taskable.start();
        }
        return true;
    }

    public static boolean unregister(PlaceholderExpansion expansion) {
        if (!EXPANSIONS.remove(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion)) {
            return false;
        }
        if (expansion instanceof Listener listener) {
            HandlerList.unregisterAll(listener);
        }
        if (expansion instanceof Taskable taskable) {
            taskable.stop();
        }
        return true;
    }

    /** Each "%id_params%" (or "{id_params}") with a registered expansion that answers is replaced. */
    public static String apply(OfflinePlayer player, String text, char open, char close) {
        if (text == null || text.indexOf(open) < 0) {
            return text;
        }
        String o = Pattern.quote(String.valueOf(open));
        String c = Pattern.quote(String.valueOf(close));
        Matcher m = Pattern.compile(o + "([^" + c + "_]+)_([^" + c + "]*)" + c).matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion e = get(m.group(1));
            String value = e == null ? null : e.onRequest(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(out);
        return out.toString();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only the parse and list subcommands are handled and any other arguments return false,
        // whereas PlaceholderAPI's own /papi also has subcommands such as reload, info and ecloud.
        if (args.length >= 2 && args[0].equalsIgnoreCase("parse")) {
            OfflinePlayer target = args[1].equalsIgnoreCase("me") && sender instanceof Player p ? p
                    : args[1].equals("--null") ? null : Bukkit.getOfflinePlayer(args[1]);
            sender.sendMessage(PlaceholderAPI.setPlaceholders(target, String.join(" ", Arrays.copyOfRange(args, 2, args.length))));
            return true;
        }
        if (args.length == 1 && args[0].equalsIgnoreCase("list")) {
            sender.sendMessage("Placeholder expansions: " + String.join(", ", identifiers()));
            return true;
        }
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return args.length == 1 ? List.of("list", "parse") : null;
    }
}
