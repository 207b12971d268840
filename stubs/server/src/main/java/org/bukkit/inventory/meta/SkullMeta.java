/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public interface SkullMeta extends org.bukkit.inventory.meta.ItemMeta {
    void setOwnerProfile(org.bukkit.profile.PlayerProfile p0);
    boolean setOwningPlayer(OfflinePlayer p0);
}
