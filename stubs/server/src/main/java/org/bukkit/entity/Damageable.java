/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.entity;

public interface Damageable extends org.bukkit.entity.Entity {
    void damage(double p0);
    void damage(double p0, Entity p1);
    double getAbsorptionAmount();
    double getHealth();
    void setHealth(double p0);
}
