/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.util;

public class Vector implements java.lang.Cloneable {
    public Vector(double p0, double p1, double p2) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public Vector(int p0, int p1, int p2) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public double lengthSquared() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public Vector multiply(double p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public Vector multiply(int p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public Vector normalize() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public Vector setY(double p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public Vector setY(int p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public Vector subtract(Vector p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
