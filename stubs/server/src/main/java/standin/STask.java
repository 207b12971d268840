/* Stand-in for the Minecraft server: one scheduled task (sync or async, once or repeating). */
package standin;

import org.bukkit.plugin.Plugin;

public class STask implements org.bukkit.scheduler.BukkitTask, Comparable<STask> {
    private final int id;
    private final Plugin owner;
    private final Runnable task;
    private final boolean sync;
    final long period;
    volatile long nextRun;
    private volatile boolean cancelled;
    volatile boolean running;

    STask(int id, Plugin owner, Runnable task, boolean sync, long nextRun, long period) {
        this.id = id;
        this.owner = owner;
        this.task = task;
        this.sync = sync;
        this.nextRun = nextRun;
        this.period = period;
    }

    void run() {
        running = true;
        try {
            task.run();
        } catch (Throwable t) {
            Out.log(java.util.logging.Level.WARNING, Commands.trace("Task #" + id + " for " + (owner == null ? "the server" : owner.getDescription().getFullName()) + " generated an exception", t));
        } finally {
            running = false;
        }
    }

    /** Repeating tasks run every period ticks; one-shot tasks have a period of -1. */
    boolean repeating() {
        return period > 0;
    }

    @Override
    public int getTaskId() {
        return id;
    }

    @Override
    public Plugin getOwner() {
        return owner;
    }

    @Override
    public boolean isSync() {
        return sync;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void cancel() {
        cancelled = true;
        StandInServer.get().scheduler().cancelTask(id);
    }

    void markCancelled() {
        cancelled = true;
    }

    @Override
    public int compareTo(STask o) {
        return nextRun != o.nextRun ? Long.compare(nextRun, o.nextRun) : Integer.compare(id, o.id);
    }
}
