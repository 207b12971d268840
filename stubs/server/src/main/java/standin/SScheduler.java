/* Stand-in for the Minecraft server: the scheduler. Time moves only with ticks (console "tick N"). */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * A sync task made at tick T with delay D runs on the main thread during tick T+max(D,1), in order of
 * due tick then creation; a repeating one then every period ticks. Async tasks without a delay go to
 * the thread pool at once; delayed or repeating async ones are handed to the pool when their tick
 * comes.
 */
public class SScheduler implements org.bukkit.scheduler.BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger(1);
    private final Map<Integer, STask> tasks = new ConcurrentHashMap<>();
    private final AtomicInteger inFlight = new AtomicInteger();
    private final AtomicInteger threads = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread - " + threads.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    private STask add(Plugin plugin, Runnable task, boolean sync, long delay, long period) {
        if (plugin == null || task == null) {
            throw new IllegalArgumentException("Plugin and task cannot be null");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        return queue(plugin, task, sync, delay, period);
    }

    private STask queue(Plugin plugin, Runnable task, boolean sync, long delay, long period) {
        long now = StandInServer.get().currentTick();
        STask t = new STask(ids.getAndIncrement(), plugin, task, sync, now + Math.max(delay, sync ? 1 : 0), period);
        if (!sync && delay <= 0) {
            start(t);
            if (!t.repeating()) {
                return t;
            }
            t.nextRun = now + period;
        }
        tasks.put(t.getTaskId(), t);
        return t;
    }

    /** A task of the server itself (e.g. the proxy's answer), run on the main thread after delay ticks. */
    public void runInternal(Runnable task, long delay) {
        queue(null, task, true, delay, -1);
    }

    private void start(STask t) {
        inFlight.incrementAndGet();
        pool.execute(() -> {
            try {
                t.run();
            } finally {
                synchronized (inFlight) {
                    inFlight.decrementAndGet();
                    inFlight.notifyAll();
                }
            }
        });
    }

    /** One server tick: due tasks run (sync ones here, async ones handed to the pool), then the worlds tick. */
    public void tick() {
        StandInServer server = StandInServer.get();
        long now = server.currentTick() + 1;
        server.setCurrentTick(now);
        List<STask> due = new ArrayList<>();
        for (STask t : tasks.values()) {
            if (t.nextRun <= now) {
                due.add(t);
            }
        }
        Collections.sort(due);
        for (STask t : due) {
            if (t.isCancelled()) {
                continue;
            }
            if (t.repeating()) {
                t.nextRun = now + t.period;
            } else {
                tasks.remove(t.getTaskId());
            }
            if (t.isSync()) {
                t.run();
            } else {
                start(t);
            }
        }
        for (SWorld w : server.worlds()) {
            w.tick();
        }
    }

    /** Waits (at most timeoutMs) until no async task is running, so a script's output keeps its order. */
    public void awaitAsync(long timeoutMs) {
        awaitAsync(timeoutMs, -1);
    }

    /**
     * As above, and unless settleNanos is negative, also until the threads a plugin starts itself
     * (e.g. its database worker) are idle: found idle twice, settleNanos apart.
     */
    public void awaitAsync(long timeoutMs, long settleNanos) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (inFlight) {
            while (inFlight.get() > 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return;
                }
                try {
                    inFlight.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        // Such a thread is busy while it runs with a plugin's code on its stack.
        for (int idle = settleNanos < 0 ? 2 : 0; idle < 2 && System.currentTimeMillis() < end; ) {
            idle = pluginThreadBusy() ? 0 : idle + 1;
            java.util.concurrent.locks.LockSupport.parkNanos(idle == 1 ? settleNanos : 0);
        }
    }

    private static boolean pluginThreadBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey() != Thread.currentThread() && e.getKey().getState() == Thread.State.RUNNABLE) {
                for (StackTraceElement frame : e.getValue()) {
                    if (frame.getClassLoaderName() != null && frame.getClassLoaderName().startsWith("plugin ")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, true, 0, -1);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return add(plugin, task, false, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, true, delay, -1);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, false, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, true, delay, Math.max(period, 1));
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, false, delay, Math.max(period, 1));
    }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        CompletableFuture<T> future = new CompletableFuture<>();
        add(plugin, () -> {
            try {
                future.complete(task.call());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        }, true, 0, -1);
        return future;
    }

    @Override
    public void cancelTask(int taskId) {
        STask t = tasks.remove(taskId);
        if (t != null) {
            t.markCancelled();
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (STask t : new ArrayList<>(tasks.values())) {
            if (t.getOwner() == plugin) {
                cancelTask(t.getTaskId());
            }
        }
    }

    @Override
    public boolean isCurrentlyRunning(int taskId) {
        STask t = tasks.get(taskId);
        return t != null && t.running;
    }

    @Override
    public boolean isQueued(int taskId) {
        STask t = tasks.get(taskId);
        return t != null && !t.isCancelled();
    }

    @Override
    public List<BukkitTask> getPendingTasks() {
        return new ArrayList<>(tasks.values());
    }
}
