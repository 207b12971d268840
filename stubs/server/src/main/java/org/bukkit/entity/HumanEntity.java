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
    InventoryView openInventory(Inventory inventory);
    void setFoodLevel(int value);
    void setGameMode(GameMode value);
    void setItemOnCursor(ItemStack item);
    void setSaturation(float value);
}
