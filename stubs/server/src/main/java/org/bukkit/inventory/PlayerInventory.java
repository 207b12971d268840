/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.inventory;

public interface PlayerInventory extends org.bukkit.inventory.Inventory {
    ItemStack[] getArmorContents();
    ItemStack getItemInMainHand();
    ItemStack getItemInOffHand();
    void setArmorContents(ItemStack[] p0);
    void setHeldItemSlot(int p0);
    void setItem(int p0, ItemStack p1);
    void setItemInOffHand(ItemStack p0);
}
