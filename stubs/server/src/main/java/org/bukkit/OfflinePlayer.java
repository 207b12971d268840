/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer extends org.bukkit.entity.AnimalTamer, org.bukkit.permissions.ServerOperator {
    Location getLocation();
    String getName();
    UUID getUniqueId();
    boolean isOnline();
}
