/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public interface LivingEntity extends org.bukkit.attribute.Attributable, org.bukkit.entity.Damageable, org.bukkit.projectiles.ProjectileSource {
    boolean addPotionEffect(PotionEffect p0);
    Collection<PotionEffect> getActivePotionEffects();
    Location getEyeLocation();
    Player getKiller();
    PotionEffect getPotionEffect(PotionEffectType p0);
    Block getTargetBlockExact(int p0);
    boolean hasAI();
    boolean hasPotionEffect(PotionEffectType p0);
    void removePotionEffect(PotionEffectType p0);
    void setAI(boolean p0);
    void setCanPickupItems(boolean p0);
    void setNoDamageTicks(int p0);
    void setRemoveWhenFarAway(boolean p0);
}
