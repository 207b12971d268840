/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.inventory.meta;

import org.bukkit.FireworkEffect;

public interface FireworkMeta extends org.bukkit.inventory.meta.ItemMeta {
    void addEffect(FireworkEffect p0);
    void setPower(int p0);
}
