/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.inventory;

public interface CraftingInventory extends org.bukkit.inventory.Inventory {
    ItemStack[] getMatrix();
    void setMatrix(ItemStack[] contents);
    ItemStack getResult();
    void setResult(ItemStack newResult);
}
