/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.block.data;

public interface Waterlogged extends org.bukkit.block.data.BlockData {
    boolean isWaterlogged();
    void setWaterlogged(boolean waterlogged);
}
