/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {
    boolean contains(String p0);
    Object get(String p0);
    Object get(String p0, Object p1);
    boolean getBoolean(String p0, boolean p1);
    ConfigurationSection getConfigurationSection(String p0);
    double getDouble(String p0);
    double getDouble(String p0, double p1);
    int getInt(String p0);
    int getInt(String p0, int p1);
    Set<String> getKeys(boolean p0);
    long getLong(String p0, long p1);
    List<Long> getLongList(String p0);
    String getString(String p0);
    String getString(String p0, String p1);
    List<String> getStringList(String p0);
    void set(String p0, Object p1);
}
