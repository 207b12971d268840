/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.command;

public interface CommandSender extends net.kyori.adventure.audience.Audience, org.bukkit.permissions.Permissible {
    String getName();
    void sendMessage(String message);
}
