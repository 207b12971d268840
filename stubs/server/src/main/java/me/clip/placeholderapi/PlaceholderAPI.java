/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package me.clip.placeholderapi;

import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {
    public static String setPlaceholders(OfflinePlayer p0, String p1) { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
