/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.inventory;

public interface EntityEquipment {
    ItemStack getBoots();
    ItemStack getChestplate();
    ItemStack getHelmet();
    ItemStack getItemInMainHand();
    ItemStack getItemInOffHand();
    ItemStack getLeggings();
    void setBoots(ItemStack p0);
    void setBootsDropChance(float p0);
    void setChestplate(ItemStack p0);
    void setChestplateDropChance(float p0);
    void setHelmet(ItemStack p0);
    void setHelmetDropChance(float p0);
    void setItemInMainHand(ItemStack p0);
    void setItemInMainHandDropChance(float p0);
    void setItemInOffHand(ItemStack p0);
    void setLeggings(ItemStack p0);
    void setLeggingsDropChance(float p0);
}
