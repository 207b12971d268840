/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.entity;

import org.bukkit.inventory.meta.FireworkMeta;

public interface Firework extends org.bukkit.entity.Projectile {
    void detonate();
    FireworkMeta getFireworkMeta();
    void setFireworkMeta(FireworkMeta meta);
}
