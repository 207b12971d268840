/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.util.BoundingBox;

public interface Block extends org.bukkit.metadata.Metadatable {
    BlockData getBlockData();
    BoundingBox getBoundingBox();
    Location getLocation();
    Block getRelative(BlockFace face);
    BlockState getState();
    BlockState getState(boolean useSnapshot);
    Material getType();
    World getWorld();
    int getX();
    int getY();
    int getZ();
    boolean isLiquid();
    boolean isPassable();
    void setBlockData(BlockData data, boolean applyPhysics);
    void setType(Material type, boolean applyPhysics);
}
