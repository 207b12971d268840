/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.entity;

public interface Damageable extends org.bukkit.entity.Entity {
    void damage(double amount);
    void damage(double amount, Entity source);
    double getAbsorptionAmount();
    double getHealth();
    void setHealth(double health);
}
