/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.entity;

import com.destroystokyo.paper.entity.Pathfinder;
import org.bukkit.inventory.EntityEquipment;

public interface Mob extends org.bukkit.entity.LivingEntity {
    EntityEquipment getEquipment();
    Pathfinder getPathfinder();
    LivingEntity getTarget();
    void setTarget(LivingEntity target);
}
