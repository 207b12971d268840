/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.inventory;

public interface EntityEquipment {
    ItemStack getItem(EquipmentSlot slot);
    void setItem(EquipmentSlot slot, ItemStack item);
    float getDropChance(EquipmentSlot slot);
    void setDropChance(EquipmentSlot slot, float chance);
    ItemStack getBoots();
    ItemStack getChestplate();
    ItemStack getHelmet();
    ItemStack getItemInMainHand();
    ItemStack getItemInOffHand();
    ItemStack getLeggings();
    void setBoots(ItemStack item);
    void setBootsDropChance(float chance);
    void setChestplate(ItemStack item);
    void setChestplateDropChance(float chance);
    void setHelmet(ItemStack item);
    void setHelmetDropChance(float chance);
    void setItemInMainHand(ItemStack item);
    void setItemInMainHandDropChance(float chance);
    void setItemInOffHand(ItemStack item);
    void setLeggings(ItemStack item);
    void setLeggingsDropChance(float chance);
}
