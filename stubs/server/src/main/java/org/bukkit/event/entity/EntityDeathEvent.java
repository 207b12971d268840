/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;

public class EntityDeathEvent extends org.bukkit.event.entity.EntityEvent {
    public List<ItemStack> getDrops() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public LivingEntity getEntity() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public void setDroppedExp(int p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
