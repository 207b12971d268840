/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.profile;

import java.util.UUID;

/** A player's id and name (no skin textures in the stand-in). */
public interface PlayerProfile {
    UUID getUniqueId();
    String getName();
}
