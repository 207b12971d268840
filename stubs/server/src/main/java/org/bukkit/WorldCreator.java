/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit;

import org.bukkit.generator.ChunkGenerator;

public class WorldCreator {
    public WorldCreator(String p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public World createWorld() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public WorldCreator generator(ChunkGenerator p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public WorldCreator generatorSettings(String p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public WorldCreator type(WorldType p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
