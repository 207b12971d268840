/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.plugin.Plugin;

public interface Chunk {
    boolean addPluginChunkTicket(Plugin p0);
    Block getBlock(int p0, int p1, int p2);
    World getWorld();
    int getX();
    int getZ();
    boolean removePluginChunkTicket(Plugin p0);
}
