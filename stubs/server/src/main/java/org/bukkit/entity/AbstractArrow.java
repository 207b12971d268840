/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.entity;

public interface AbstractArrow extends org.bukkit.entity.Projectile {
    boolean isInBlock();
}
