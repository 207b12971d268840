/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.util;

public class BoundingBox {
    public double getMaxY() { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
