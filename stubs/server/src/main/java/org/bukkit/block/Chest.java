/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public interface Chest extends org.bukkit.block.TileState, org.bukkit.Nameable, org.bukkit.inventory.BlockInventoryHolder {
    Inventory getBlockInventory();
}
