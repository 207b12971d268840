/* Stand-in for the Minecraft server: SScheduler. */
package standin;

public class SScheduler implements org.bukkit.scheduler.BukkitScheduler {
    @Override
    public org.bukkit.scheduler.BukkitTask runTask(org.bukkit.plugin.Plugin p0, Runnable p1) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.scheduler.BukkitTask runTaskAsynchronously(org.bukkit.plugin.Plugin p0, Runnable p1) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.scheduler.BukkitTask runTaskLater(org.bukkit.plugin.Plugin p0, Runnable p1, long p2) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.scheduler.BukkitTask runTaskLaterAsynchronously(org.bukkit.plugin.Plugin p0, Runnable p1, long p2) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.scheduler.BukkitTask runTaskTimer(org.bukkit.plugin.Plugin p0, Runnable p1, long p2, long p3) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.scheduler.BukkitTask runTaskTimerAsynchronously(org.bukkit.plugin.Plugin p0, Runnable p1, long p2, long p3) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
