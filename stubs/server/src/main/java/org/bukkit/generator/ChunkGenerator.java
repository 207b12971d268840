/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.generator;

/** A generator that adds nothing gives an empty (void) world in the stand-in. */
public abstract class ChunkGenerator {
    public ChunkGenerator() {
    }
}
