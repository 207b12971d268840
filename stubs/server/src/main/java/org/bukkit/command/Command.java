/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public abstract class Command {
    private String name;
    private String label;
    private List<String> aliases;
    private String permission;
    private String permissionMessage;
    protected String description;
    protected String usageMessage;

    protected Command(String name) {
        this(name, "", "/" + name, new ArrayList<>());
    }

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.label = name;
        this.description = description == null ? "" : description;
        this.usageMessage = usageMessage == null ? "/" + name : usageMessage;
        this.aliases = aliases;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Default completion: names of the online players the sender can see that start with the last argument. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) throws IllegalArgumentException {
        // Bukkit first checks sender, alias and args for null and throws an
        // IllegalArgumentException; this stub makes no such check.
        if (args.length == 0) {
            return List.of();
        }
        String last = args[args.length - 1].toLowerCase(Locale.ENGLISH);
        Player senderPlayer = sender instanceof Player p ? p : null;
        List<String> matched = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            String n = player.getName();
            if ((senderPlayer == null || senderPlayer.canSee(player)) && n.toLowerCase(Locale.ENGLISH).startsWith(last)) {
                matched.add(n);
            }
        }
        matched.sort(String.CASE_INSENSITIVE_ORDER);
        return matched;
    }

    public String getName() {
        return name;
    }

    /**
     * Bukkit renames only a command that is not registered and returns false otherwise; this stub
     * always renames and returns true.
     */
    public boolean setName(String name) {
        this.name = name == null ? "" : name;
        return true;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public boolean testPermission(CommandSender target) {
        if (testPermissionSilent(target)) {
            return true;
        }
        if (permissionMessage == null) {
            target.sendMessage("\u00a7cI'm sorry, but you do not have permission to perform this command. Please contact the server administrators if you believe that this is in error.");
        } else if (!permissionMessage.isEmpty()) {
            for (String line : permissionMessage.replace("<permission>", permission).split("\n")) {
                target.sendMessage(line);
            }
        }
        return false;
    }

    public boolean testPermissionSilent(CommandSender target) {
        if (permission == null || permission.isEmpty()) {
            return true;
        }
        for (String p : permission.split(";")) {
            if (target.hasPermission(p)) {
                return true;
            }
        }
        return false;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Bukkit keeps the new name as the next label and changes the active label, returning true,
     * only while the command is unregistered; this stub changes it at once and always returns
     * true.
     */
    public boolean setLabel(String name) {
        this.label = name;
        return true;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public Command setAliases(List<String> aliases) {
        this.aliases = aliases;
        return this;
    }

    public String getPermissionMessage() {
        return permissionMessage;
    }

    public Command setPermissionMessage(String permissionMessage) {
        this.permissionMessage = permissionMessage;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Command setDescription(String description) {
        this.description = description == null ? "" : description;
        return this;
    }

    public String getUsage() {
        return usageMessage;
    }

    public Command setUsage(String usage) {
        this.usageMessage = usage == null ? "" : usage;
        return this;
    }

    @Override
    public String toString() {
        return getClass().getName() + '(' + name + ')';
    }
}
