/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.inventory.meta;

import org.bukkit.potion.PotionType;

public interface PotionMeta extends org.bukkit.inventory.meta.ItemMeta {
    PotionType getBasePotionType();
    void setBasePotionType(PotionType p0);
}
