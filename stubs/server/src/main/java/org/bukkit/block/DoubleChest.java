/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** The stand-in only places single chests, so nothing creates one; kept for the plugin's type checks. */
public class DoubleChest implements org.bukkit.inventory.InventoryHolder {
    private final InventoryHolder left;
    private final InventoryHolder right;
    private final Inventory inventory;

    public DoubleChest(InventoryHolder left, InventoryHolder right, Inventory inventory) {
        this.left = left;
        this.right = right;
        this.inventory = inventory;
    }

    public InventoryHolder getLeftSide() {
        return left;
    }

    public InventoryHolder getRightSide() {
        return right;
    }

    public Inventory getInventory() {
        return inventory;
    }
}
