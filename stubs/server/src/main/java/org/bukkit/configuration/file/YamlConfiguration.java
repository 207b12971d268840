/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import org.bukkit.configuration.InvalidConfigurationException;

public class YamlConfiguration extends org.bukkit.configuration.file.FileConfiguration {
    public YamlConfiguration() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public static YamlConfiguration loadConfiguration(File p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public static YamlConfiguration loadConfiguration(Reader p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public void loadFromString(String p0) throws InvalidConfigurationException { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public YamlConfigurationOptions options() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public String saveToString() { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
