/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface Inventory {
    HashMap<Integer, ItemStack> addItem(ItemStack... p0);
    void clear();
    ItemStack[] getContents();
    InventoryHolder getHolder();
    InventoryHolder getHolder(boolean p0);
    ItemStack getItem(int p0);
    Location getLocation();
    int getSize();
    ItemStack[] getStorageContents();
    InventoryType getType();
    List<HumanEntity> getViewers();
    boolean isEmpty();
    void setItem(int p0, ItemStack p1);
    void setStorageContents(ItemStack[] p0);
}
