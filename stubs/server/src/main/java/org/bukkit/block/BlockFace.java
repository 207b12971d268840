/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.block;

public enum BlockFace {
    DOWN, EAST, NORTH, SOUTH, UP, WEST;
}
