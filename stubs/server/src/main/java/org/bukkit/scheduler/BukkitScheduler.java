/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    BukkitTask runTask(Plugin p0, Runnable p1);
    BukkitTask runTaskAsynchronously(Plugin p0, Runnable p1);
    BukkitTask runTaskLater(Plugin p0, Runnable p1, long p2);
    BukkitTask runTaskLaterAsynchronously(Plugin p0, Runnable p1, long p2);
    BukkitTask runTaskTimer(Plugin p0, Runnable p1, long p2, long p3);
    BukkitTask runTaskTimerAsynchronously(Plugin p0, Runnable p1, long p2, long p3);
}
