/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.event.world;

public class ChunkUnloadEvent extends org.bukkit.event.world.ChunkEvent {
}
