/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements org.bukkit.configuration.ConfigurationSection {
    public boolean contains(String p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public boolean contains(String p0, boolean p1) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public ConfigurationSection createSection(String p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public ConfigurationSection createSection(String p0, Map<?, ?> p1) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public Object get(String p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public boolean getBoolean(String p0, boolean p1) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public List<String> getComments(String p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public ConfigurationSection getConfigurationSection(String p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public double getDouble(String p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public double getDouble(String p0, double p1) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public List<String> getInlineComments(String p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public int getInt(String p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public int getInt(String p0, int p1) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public List<Integer> getIntegerList(String p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public Set<String> getKeys(boolean p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public List<?> getList(String p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public List<?> getList(String p0, List<?> p1) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public long getLong(String p0, long p1) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public List<Map<?, ?>> getMapList(String p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public String getString(String p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public String getString(String p0, String p1) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public List<String> getStringList(String p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public boolean isConfigurationSection(String p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public boolean isList(String p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public boolean isSet(String p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public void set(String p0, Object p1) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public void setComments(String p0, List<String> p1) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public void setInlineComments(String p0, List<String> p1) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public Object get(String p0, Object p1) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public List<Long> getLongList(String p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
