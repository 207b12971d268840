/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.inventory.meta;

import org.bukkit.potion.PotionType;

public interface PotionMeta extends ItemMeta {
    PotionType getBasePotionType();
    void setBasePotionType(PotionType type);
    boolean hasBasePotionType();
    @Override
    PotionMeta clone();
}
