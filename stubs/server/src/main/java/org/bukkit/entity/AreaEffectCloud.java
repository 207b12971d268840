/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.entity;

import java.util.List;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;
import org.bukkit.projectiles.ProjectileSource;

public interface AreaEffectCloud extends org.bukkit.entity.Entity {
    PotionType getBasePotionType();
    List<PotionEffect> getCustomEffects();
    ProjectileSource getSource();
}
