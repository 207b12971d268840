/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface PlayerInventory extends org.bukkit.inventory.Inventory {
    ItemStack[] getArmorContents();
    ItemStack getItemInMainHand();
    ItemStack getItemInOffHand();
    void setArmorContents(ItemStack[] items);
    int getHeldItemSlot();
    void setHeldItemSlot(int slot);
    void setItem(int index, ItemStack item);
    void setItemInMainHand(ItemStack item);
    void setItemInOffHand(ItemStack item);
    HumanEntity getHolder();
}
