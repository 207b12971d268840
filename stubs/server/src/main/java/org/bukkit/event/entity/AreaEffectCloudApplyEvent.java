/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.LivingEntity;

public class AreaEffectCloudApplyEvent extends org.bukkit.event.entity.EntityEvent implements org.bukkit.event.Cancellable {
    public List<LivingEntity> getAffectedEntities() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public AreaEffectCloud getEntity() { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
