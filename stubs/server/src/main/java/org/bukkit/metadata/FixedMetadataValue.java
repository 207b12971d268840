/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements org.bukkit.metadata.MetadataValue {
    public FixedMetadataValue(Plugin p0, Object p1) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public boolean asBoolean() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public long asLong() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public Plugin getOwningPlugin() { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
