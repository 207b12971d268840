/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.util.Vector;

public class Location implements java.lang.Cloneable {
    public Location(World p0, double p1, double p2, double p3) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public Location(World p0, double p1, double p2, double p3, float p4, float p5) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public Location add(double p0, double p1, double p2) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public Location add(Vector p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public Location clone() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public double distance(Location p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public double distanceSquared(Location p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public Block getBlock() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public int getBlockX() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public int getBlockY() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public int getBlockZ() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public Vector getDirection() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public float getPitch() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public World getWorld() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public double getX() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public double getY() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public float getYaw() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public double getZ() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public void setPitch(float p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public void setY(double p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public void setYaw(float p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public Vector toVector() { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
