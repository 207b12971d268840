/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.entity;

public interface FallingBlock extends org.bukkit.entity.Entity {
    void setCancelDrop(boolean value);
    void setDropItem(boolean value);
    void setHurtEntities(boolean value);
}
