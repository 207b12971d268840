/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

/** A value a plugin attached to an entity under a name. */
public interface MetadataValue {
    Object value();
    int asInt();
    double asDouble();
    long asLong();
    boolean asBoolean();
    String asString();
    Plugin getOwningPlugin();
}
