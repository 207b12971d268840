/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.event.entity;

import java.util.Collection;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.ThrownPotion;

public class PotionSplashEvent extends org.bukkit.event.entity.EntityEvent implements org.bukkit.event.Cancellable {
    public Collection<LivingEntity> getAffectedEntities() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public ThrownPotion getPotion() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public void setIntensity(LivingEntity p0, double p1) { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
