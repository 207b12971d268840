/*
 * Runs the lobby's status loop in three hops that hand off through shared flags: start() schedules
 * poll() on the main-thread timer, poll() starts an asynchronous read and switches back to the
 * main thread to run apply(), and apply() either publishes each row or gathers stale servers for
 * pingMissing(), which probes them on a single worker thread. The running, pinging and stopped
 * flags are read from the scheduler, the database callback and the worker, so each stage checks
 * them before acting. stop() must run before start() can safely reschedule, and start() calls it
 * itself.
 */
package com.jaldevik.hungergames.network;

import com.jaldevik.hungergames.HungerGamesPlugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

/**
 * Lobby-side poller: on a timer it reads the whole servers table, then publishes each row onto the matching
 * {@link RemoteServer} (matched by proxy name, case-insensitively). A row older than the stale limit reads
 * as offline.
 *
 * With the ping fallback on, a stale or missing row is answered with a direct server list ping instead of
 * reading offline, on a background thread so a dead server's TCP timeout never stalls the tick loop.
 */
final class LobbyStatusSql {
    private final HungerGamesPlugin plugin;
    private final NetworkDatabase database;
    private final List<RemoteServer> servers;
    private final int staleSeconds;
    /**
     * Set while a read is in flight; poll() skips a tick rather than stacking a second query on a
     * slow database.
     */
    private final AtomicBoolean running = new AtomicBoolean();
    /**
     * Only the first failure in a run of failed reads is logged; a successful read in apply()
     * clears it so the next failure logs again.
     */
    private final AtomicBoolean warned = new AtomicBoolean();
    private BukkitTask task;
    /**
     * Volatile because the database callback and the ping worker read it off the main thread.
     */
    private volatile boolean stopped;
    private final boolean pingFallback;
    private final int pingTimeoutMs;
    /**
     * Non-null only between start() and stop() with the ping fallback on; apply() uses its
     * presence to choose between pinging and publishing OFFLINE.
     */
    private ExecutorService pingExecutor;
    private final AtomicBoolean pinging = new AtomicBoolean();

    LobbyStatusSql(HungerGamesPlugin plugin, NetworkDatabase database, List<RemoteServer> servers, int staleSeconds) {
        // Ping fallback off, with a 1500 ms probe timeout that is unused while the fallback is
        // off.
        this(plugin, database, servers, staleSeconds, false, 1500);
    }

    LobbyStatusSql(HungerGamesPlugin plugin, NetworkDatabase database, List<RemoteServer> servers, int staleSeconds,
                   boolean pingFallback, int pingTimeoutMs) {
        this.plugin = plugin;
        this.database = database;
        this.servers = List.copyOf(servers);
        // Floor of 3 seconds, so a configured 1 becomes 3.
        this.staleSeconds = Math.max(3, staleSeconds);
        this.pingFallback = pingFallback;
        // Floor of 200 ms on the probe timeout.
        this.pingTimeoutMs = Math.max(200, pingTimeoutMs);
    }

    void start(int periodSeconds) {
        // Cancels any earlier timer and executor so a second start() never leaves two pollers,
        // then clears the stopped flag that stop() just set.
        stop();
        stopped = false;
        // With no servers nothing is scheduled and no executor is created.
        if (servers.isEmpty()) return;
        // Seconds to ticks at 20 per second: 5 becomes 100 ticks. The first poll runs after 20
        // ticks.
        long period = Math.max(1, periodSeconds) * 20L;
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::poll, 20L, period);
        if (pingFallback) {
            // Daemon thread, so a probe stuck on a dead host cannot keep the JVM alive at
            // shutdown.
            pingExecutor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "HG-Ping");
                thread.setDaemon(true);
                return thread;
            });
        }
    }

    void stop() {
        stopped = true;
        if (task != null) task.cancel();
        task = null;
        // shutdownNow interrupts the worker, which the ping loop checks between targets.
        if (pingExecutor != null) pingExecutor.shutdownNow();
        pingExecutor = null;
    }

    private void poll() {
        if (!running.compareAndSet(false, true)) return;
        database.readServers().whenComplete((rows, error) -> {
            // Cleared before the stopped check so a dropped result never blocks later ticks.
            running.set(false);
            if (stopped || !plugin.isEnabled()) return;
            try {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // stopped is checked again on the main thread because stop() may run between
                    // queueing and running this task.
                    if (!stopped) apply(rows, error);
                });
            } catch (RuntimeException ignored) {
                // plugin disabled while the query was in flight: nothing applies the result, skip the trace
            }
        });
    }

    private void apply(Map<String, NetworkDatabase.ServerRow> rows, Throwable error) {
        // A failed read marks every server OFFLINE and starts no pings, even with the fallback on.
        if (error != null) {
            if (warned.compareAndSet(false, true)) {
                plugin.getLogger().warning("[network] Could not read " + database.serversTable()
                        + " (every server shows as offline until it works): " + rootMessage(error));
            }
            for (RemoteServer server : servers) server.publish(RemoteServer.Status.OFFLINE);
            return;
        }
        warned.set(false);
        List<RemoteServer> stale = new ArrayList<>();
        for (RemoteServer server : servers) {
            // The lookup key is the proxy name lower-cased with Locale.ROOT.
            NetworkDatabase.ServerRow row = rows.get(server.proxyName().toLowerCase(Locale.ROOT));
            // Stale in both directions: with staleSeconds 10, ages of 12000 and -12000 ms both
            // fail, while exactly 10000 still counts as fresh.
            if (row == null || row.ageMs() > staleSeconds * 1000L || row.ageMs() < -staleSeconds * 1000L) {
                if (pingExecutor != null) {
                    stale.add(server);
                } else {
                    server.publish(RemoteServer.Status.OFFLINE);
                }
                continue;
            }
            server.publish(new RemoteServer.Status(
                    RemoteServer.Phase.of(row.state()), row.arena(), row.players(), row.max(), row.countdown()));
        }
        // Also called with an empty list; pingMissing returns at once.
        pingMissing(stale);
    }

    // Direct pings run one at a time on the single worker thread (a dead server costs the full
    // probe timeout per target and must not overlap itself), skipped entirely while the previous batch
    // is still running.
    private void pingMissing(List<RemoteServer> stale) {
        // Local copy because stop() can null the field during this call.
        ExecutorService executor = pingExecutor;
        // While an earlier batch is still probing, this batch is dropped and those servers keep
        // their last status until a later tick.
        if (stale.isEmpty() || executor == null || !pinging.compareAndSet(false, true)) return;
        try {
            executor.execute(() -> {
                try {
                    for (RemoteServer server : stale) {
                        // After stop() or an interrupt the rest of the batch is skipped and keeps
                        // its previous status.
                        if (stopped || Thread.currentThread().isInterrupted()) break;
                        RemoteServer.Status status;
                        try {
                            status = RemoteServer.fromPing(ServerPinger.ping(
                                    server.host(), server.port(), pingTimeoutMs));
                        } catch (IOException | RuntimeException failure) {
                            status = RemoteServer.Status.OFFLINE;
                        }
                        // Published from the worker thread, not the main thread.
                        server.publish(status);
                    }
                } finally {
                    // In finally so a failed batch still frees the slot for the next tick.
                    pinging.set(false);
                }
            });
        } catch (RuntimeException shuttingDown) {
            // execute() on a shut-down executor throws, so the flag is cleared here instead of by
            // the worker.
            pinging.set(false);
        }
    }

    private static String rootMessage(Throwable error) {
        // Walks to the deepest cause and stops at a self-referencing cause. A null message falls
        // back to the exception's simple class name.
        Throwable root = error;
        while (root.getCause() != null && root.getCause() != root) root = root.getCause();
        return root.getMessage() != null ? root.getMessage() : root.getClass().getSimpleName();
    }
}
