/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.configuration.serialization;

import java.util.Map;

/**
 * A value that a configuration saves as a map with its alias under "=="; the class reads it back
 * with a static {@code deserialize(Map<String, Object>)}.
 */
public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
