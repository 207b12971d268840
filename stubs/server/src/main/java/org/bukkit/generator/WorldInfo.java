/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.generator;

import java.util.UUID;

public interface WorldInfo {
    int getMaxHeight();
    int getMinHeight();
    String getName();
    UUID getUID();
}
