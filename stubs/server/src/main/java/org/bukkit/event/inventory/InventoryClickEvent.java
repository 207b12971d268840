/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends org.bukkit.event.inventory.InventoryInteractEvent {
    public ClickType getClick() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public Inventory getClickedInventory() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public ItemStack getCurrentItem() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public int getRawSlot() { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
