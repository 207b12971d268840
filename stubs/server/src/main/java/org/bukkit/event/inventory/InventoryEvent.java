/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;

public class InventoryEvent extends org.bukkit.event.Event {
    public Inventory getInventory() { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
