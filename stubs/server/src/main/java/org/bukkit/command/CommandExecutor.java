/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender p0, Command p1, String p2, String[] p3);
}
