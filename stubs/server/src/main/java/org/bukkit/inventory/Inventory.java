/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface Inventory {
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    void clear();
    ItemStack[] getContents();
    void setContents(ItemStack[] items);
    InventoryHolder getHolder();
    InventoryHolder getHolder(boolean useSnapshot);
    ItemStack getItem(int index);
    Location getLocation();
    int getSize();
    ItemStack[] getStorageContents();
    InventoryType getType();
    List<HumanEntity> getViewers();
    boolean isEmpty();
    void setItem(int index, ItemStack item);
    void setStorageContents(ItemStack[] items);
}
