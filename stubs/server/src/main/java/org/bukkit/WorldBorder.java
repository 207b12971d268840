/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit;

import java.util.concurrent.TimeUnit;

public interface WorldBorder {
    Location getCenter();
    double getMaxSize();
    double getSize();
    World getWorld();
    boolean isInside(Location p0);
    void setCenter(Location p0);
    void setSize(double p0);
    void setSize(double p0, TimeUnit p1, long p2);
    void setSize(double p0, long p1);
}
