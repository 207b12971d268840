/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.block;

public interface BlockState extends org.bukkit.metadata.Metadatable {
    Block getBlock();
    boolean update(boolean force, boolean applyPhysics);
}
