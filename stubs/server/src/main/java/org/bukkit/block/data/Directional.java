/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

public interface Directional extends org.bukkit.block.data.BlockData {
    BlockFace getFacing();
    void setFacing(BlockFace facing);
}
