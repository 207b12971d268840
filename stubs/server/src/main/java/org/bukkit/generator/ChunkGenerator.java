/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.generator;

public abstract class ChunkGenerator {
    public ChunkGenerator() { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
