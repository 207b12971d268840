/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements org.bukkit.plugin.Plugin {
    public JavaPlugin() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public static <T extends JavaPlugin> T getPlugin(Class<T> p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public static JavaPlugin getProvidingPlugin(Class<?> p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public PluginCommand getCommand(String p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public FileConfiguration getConfig() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public File getDataFolder() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public PluginDescriptionFile getDescription() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public Logger getLogger() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public InputStream getResource(String p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public boolean isEnabled() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public void onDisable() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public void onEnable() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public void reloadConfig() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public void saveConfig() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public void saveDefaultConfig() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public void saveResource(String p0, boolean p1) { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
