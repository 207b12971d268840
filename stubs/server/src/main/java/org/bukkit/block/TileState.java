/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.block;

public interface TileState extends org.bukkit.block.BlockState, org.bukkit.persistence.PersistentDataHolder {
}
