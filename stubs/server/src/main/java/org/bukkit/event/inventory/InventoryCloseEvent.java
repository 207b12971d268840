/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;

public class InventoryCloseEvent extends org.bukkit.event.inventory.InventoryEvent {
    public HumanEntity getPlayer() { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
