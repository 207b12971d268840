/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface ItemFrame extends org.bukkit.entity.Hanging {
    ItemStack getItem();
    void setItem(ItemStack item);
}
