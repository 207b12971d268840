/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.plugin.Plugin;

public interface Chunk {
    boolean addPluginChunkTicket(Plugin plugin);
    Block getBlock(int x, int y, int z);
    World getWorld();
    int getX();
    int getZ();
    boolean removePluginChunkTicket(Plugin plugin);
}
