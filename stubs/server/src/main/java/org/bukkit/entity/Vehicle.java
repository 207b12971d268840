/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.entity;

public interface Vehicle extends org.bukkit.entity.Entity {
}
