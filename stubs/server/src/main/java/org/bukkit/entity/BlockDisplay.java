/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

public interface BlockDisplay extends org.bukkit.entity.Display {
    void setBlock(BlockData block);
}
