/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.metadata;

import java.util.List;

public interface Metadatable {
    List<MetadataValue> getMetadata(String p0);
    boolean hasMetadata(String p0);
    void setMetadata(String p0, MetadataValue p1);
}
