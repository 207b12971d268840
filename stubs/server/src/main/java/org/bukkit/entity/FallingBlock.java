/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.entity;

public interface FallingBlock extends org.bukkit.entity.Entity {
    void setCancelDrop(boolean p0);
    void setDropItem(boolean p0);
    void setHurtEntities(boolean p0);
}
