/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.configuration.file;

import java.util.List;

public class YamlConfigurationOptions {
    public YamlConfigurationOptions setHeader(List<String> p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
