/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends org.bukkit.event.player.PlayerEvent implements org.bukkit.event.Cancellable {
    public Action getAction() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public Block getClickedBlock() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public EquipmentSlot getHand() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public ItemStack getItem() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public void setCancelled(boolean p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public void setUseInteractedBlock(Event.Result p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public void setUseItemInHand(Event.Result p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
