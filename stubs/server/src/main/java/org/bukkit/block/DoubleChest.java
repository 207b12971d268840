/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

public class DoubleChest implements org.bukkit.inventory.InventoryHolder {
    public InventoryHolder getLeftSide() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public InventoryHolder getRightSide() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public org.bukkit.inventory.Inventory getInventory() { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
