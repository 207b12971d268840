/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends org.bukkit.entity.LivingEntity, org.bukkit.entity.AnimalTamer, org.bukkit.inventory.InventoryHolder {
    void closeInventory();
    EntityEquipment getEquipment();
    int getFoodLevel();
    GameMode getGameMode();
    PlayerInventory getInventory();
    ItemStack getItemOnCursor();
    InventoryView getOpenInventory();
    float getSaturation();
    InventoryView openInventory(Inventory p0);
    void setFoodLevel(int p0);
    void setGameMode(GameMode p0);
    void setItemOnCursor(ItemStack p0);
    void setSaturation(float p0);
}
