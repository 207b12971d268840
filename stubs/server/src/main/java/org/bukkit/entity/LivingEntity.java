/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public interface LivingEntity extends org.bukkit.attribute.Attributable, org.bukkit.entity.Damageable, org.bukkit.projectiles.ProjectileSource {
    boolean addPotionEffect(PotionEffect effect);
    Collection<PotionEffect> getActivePotionEffects();
    Location getEyeLocation();
    Player getKiller();
    PotionEffect getPotionEffect(PotionEffectType type);
    Block getTargetBlockExact(int maxDistance);
    boolean hasAI();
    boolean hasPotionEffect(PotionEffectType type);
    void removePotionEffect(PotionEffectType type);
    void setAI(boolean value);
    void setCanPickupItems(boolean value);
    void setNoDamageTicks(int value);
    void setRemoveWhenFarAway(boolean value);
}
