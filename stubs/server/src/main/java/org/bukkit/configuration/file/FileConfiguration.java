/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import org.bukkit.configuration.InvalidConfigurationException;

public abstract class FileConfiguration extends org.bukkit.configuration.MemoryConfiguration {
    public void load(File p0) throws FileNotFoundException, IOException, InvalidConfigurationException { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public void save(File p0) throws IOException { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
