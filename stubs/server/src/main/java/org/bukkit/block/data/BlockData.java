/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.block.data;

public interface BlockData {
    BlockData clone();
    String getAsString();
    org.bukkit.Material getMaterial();
}
