/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit;

import java.util.concurrent.TimeUnit;

public interface WorldBorder {
    Location getCenter();
    double getMaxSize();
    double getSize();
    World getWorld();
    boolean isInside(Location location);
    void setCenter(Location location);
    void setSize(double newSize);
    void setSize(double newSize, TimeUnit unit, long time);
    void setSize(double newSize, long seconds);
}
