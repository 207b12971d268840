/* Stand-in for the Minecraft server: the command map (plugin commands by name, alias and "plugin:name"). */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;

public final class Commands {
    private final Map<String, Command> known = new ConcurrentHashMap<>();

    /** Registers a plugin's commands under their names and aliases, and under "prefix:name". */
    public void registerAll(String fallbackPrefix, List<Command> commands) {
        for (Command c : commands) {
            register(fallbackPrefix, c);
        }
    }

    public void register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ENGLISH).trim();
        String label = command.getName().toLowerCase(Locale.ENGLISH).trim();
        known.put(prefix + ":" + label, command);
        known.putIfAbsent(label, command);
        for (String alias : command.getAliases()) {
            String a = alias.toLowerCase(Locale.ENGLISH).trim();
            known.put(prefix + ":" + a, command);
            known.putIfAbsent(a, command);
        }
    }

    /** The command labels (names and aliases, without "plugin:"), sorted. */
    public List<String> labels() {
        List<String> out = new ArrayList<>();
        for (String label : new TreeMap<>(known).keySet()) {
            if (!label.contains(":")) {
                out.add(label);
            }
        }
        return out;
    }

    public Command get(String label) {
        return known.get(label.toLowerCase(Locale.ENGLISH));
    }

    public PluginCommand pluginCommand(String name) {
        return get(name) instanceof PluginCommand pc ? pc : null;
    }

    /**
     * Runs "label args..." for the sender; false when no such command exists. An exception in the
     * command is logged and the sender told, as a server does.
     */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] args = commandLine.split(" ");
        if (args.length == 0) {
            return false;
        }
        String label = args[0].toLowerCase(Locale.ENGLISH);
        Command target = get(label);
        if (target == null) {
            return false;
        }
        try {
            target.execute(sender, label, Arrays.copyOfRange(args, 1, args.length));
        } catch (CommandException ex) {
            Out.log(Level.SEVERE, trace(ex.getMessage(), ex.getCause() != null ? ex.getCause() : ex));
            sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
        } catch (Throwable ex) {
            Out.log(Level.SEVERE, trace("Unhandled exception executing '" + commandLine + "' in " + target, ex));
            sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** What the sender is offered for "cmdLine" (without the slash); command names for a line without a space. */
    public List<String> tabComplete(CommandSender sender, String cmdLine) {
        int space = cmdLine.indexOf(' ');
        if (space == -1) {
            List<String> names = new ArrayList<>();
            String prefix = cmdLine.toLowerCase(Locale.ENGLISH);
            for (Map.Entry<String, Command> e : new TreeMap<>(known).entrySet()) {
                if (e.getKey().startsWith(prefix) && e.getValue().testPermissionSilent(sender)) {
                    names.add("/" + e.getKey());
                }
            }
            return names;
        }
        String label = cmdLine.substring(0, space);
        Command target = get(label);
        if (target == null || !target.testPermissionSilent(sender)) {
            return null;
        }
        String[] args = cmdLine.substring(space + 1).split(" ", -1);
        try {
            return target.tabComplete(sender, label, args);
        } catch (Throwable ex) {
            Out.log(Level.SEVERE, trace("Exception when " + sender.getName() + " attempted to tab complete " + cmdLine, ex));
            return null;
        }
    }

    /** The line a player gets for an unknown command. */
    public static String unknown() {
        return "Unknown command. Type \"/help\" for help.";
    }

    static String trace(String message, Throwable t) {
        java.io.StringWriter w = new java.io.StringWriter();
        t.printStackTrace(new java.io.PrintWriter(w));
        return message + "\n" + w.toString().stripTrailing();
    }
}
