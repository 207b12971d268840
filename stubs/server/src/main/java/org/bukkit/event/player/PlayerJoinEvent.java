/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.event.player;

public class PlayerJoinEvent extends org.bukkit.event.player.PlayerEvent {
}
