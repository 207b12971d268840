/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.util;

public class EulerAngle {
    public EulerAngle(double p0, double p1, double p2) { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
