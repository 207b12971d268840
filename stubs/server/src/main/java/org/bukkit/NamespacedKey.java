/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    public NamespacedKey(Plugin p0, String p1) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public static NamespacedKey fromString(String p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public static NamespacedKey minecraft(String p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public String getKey() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public String getNamespace() { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
