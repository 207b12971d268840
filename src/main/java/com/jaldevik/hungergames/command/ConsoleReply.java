/*
 * Delivers the result of an asynchronous query to a command sender through a Handler. The private
 * reply overload picks the path. A console or remote console on the primary thread blocks for up
 * to waitMs, which the stats store check can cut to zero, and is answered inline. If that wait
 * times out, the slow notice is sent and the answer is deferred. Every other case registers a
 * whenComplete callback that sync moves onto the primary thread, and runSafely wraps each handler
 * call so its exceptions are logged instead of propagated.
 */
package com.jaldevik.hungergames.command;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.stats.StatsStore;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;

/**
 * Answers a command whose data arrives through a future. A console running on the
 * primary thread waits a short, configurable time for the result and is answered
 * inline; if the result is slower, a notice is sent and the answer follows on the
 * primary thread once it lands. Everyone else is answered on the primary thread
 * after the result completes.
 */
public final class ConsoleReply {

    private ConsoleReply() {
    }

    /** Upper bound for the configured console wait. */
    public static final long MAX_WAIT_MS = 2500;
    /** Console wait used when none is configured. */
    public static final long DEFAULT_WAIT_MS = 500;
    /**
     * Message key sent when the console wait times out; the overloads without a slowKey argument
     * use it.
     */
    public static final String SLOW_KEY = "command.console-slow";

    /** @param error is <code>null</code> unless the query failed. */
    @FunctionalInterface
    public interface Handler<T> {
        /**
         * Runs on the primary thread, at most once per reply, and never when a deferred answer
         * arrives after the plugin is disabled; data is null whenever error is set.
         */
        void accept(CommandSender sender, T data, Throwable error);
    }

    public static <T> void reply(HungerGamesPlugin plugin, CompletableFuture<T> query, CommandSender sender,
                                 Handler<T> handler) {
        reply(plugin, query, sender, SLOW_KEY, handler);
    }

    public static <T> void reply(HungerGamesPlugin plugin, CompletableFuture<T> query, CommandSender sender,
                                 String slowKey, Handler<T> handler) {
        // checkStore=true enables the stats store responsiveness check before the console blocks.
        reply(plugin, query, sender, slowKey, handler, true);
    }

    /** Like {@link #reply}, but always spends the full console wait without checking
     *  whether the stats store is responsive. */
    public static <T> void replyLocal(HungerGamesPlugin plugin, CompletableFuture<T> query, CommandSender sender,
                                      Handler<T> handler) {
        reply(plugin, query, sender, SLOW_KEY, handler, false);
    }

    /**
     * Milliseconds the console is allowed to block the primary thread waiting for a
     * result.
     */
    static long waitMs(HungerGamesPlugin plugin) {
        try {
            // Clamps the configured value into 0..MAX_WAIT_MS, e.g. 4000 becomes 2500, -10 becomes 0
            // and a missing key gives 500.
            return Math.max(0, Math.min(MAX_WAIT_MS, plugin.getConfig().getLong("commands.console-wait-ms", DEFAULT_WAIT_MS)));
        } catch (RuntimeException e) {
            // A configuration that throws while being read falls back to the default wait.
            return DEFAULT_WAIT_MS;
        }
    }

    private static <T> void reply(HungerGamesPlugin plugin, CompletableFuture<T> query, CommandSender sender,
                                  String slowKey, Handler<T> handler, boolean checkStore) {
        // Only consoles on the primary thread ever block; players and calls from other threads go
        // straight to the callback registration at the end.
        if ((sender instanceof ConsoleCommandSender || sender instanceof RemoteConsoleCommandSender)
                && Bukkit.isPrimaryThread()) {
            long wait = waitMs(plugin);
            // Skip the wait when the stats store is missing or not responding.
            if (!query.isDone() && checkStore) {
                StatsStore stats = plugin.stats();
                if (stats == null || !stats.responsive()) {
                    // With a wait of 0, a query that is not done times out immediately, so the
                    // notice is sent without stalling the tick.
                    wait = 0;
                }
            }
            try {
                // A finished query is read with the untimed get, which returns at once or throws
                // ExecutionException on failure.
                T data = query.isDone() ? query.get() : query.get(wait, TimeUnit.MILLISECONDS);
                runSafely(plugin, () -> handler.accept(sender, data, null));
                return;
            } catch (ExecutionException e) {
                // Unwraps ExecutionException so the handler receives the query's own failure.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                runSafely(plugin, () -> handler.accept(sender, null, cause));
                return;
            } catch (TimeoutException ignored) {
                // The slow notice goes to the original sender, remote console included.
                plugin.msg().send(sender, slowKey);
                // A late answer for a remote console goes to the server console.
                CommandSender owner = sender instanceof ConsoleCommandSender ? sender : Bukkit.getConsoleSender();
                query.whenComplete((data, error) -> sync(plugin, () -> handler.accept(owner, data, error)));
                return;
            } catch (InterruptedException e) {
                // Restores the interrupt flag that get cleared before falling back to the deferred
                // answer.
                Thread.currentThread().interrupt();
                // Fall through: answer as soon as the query completes.
            }
        }
        // The callback runs on whichever thread completes the query, or at once on this thread if
        // it is already complete.
        query.whenComplete((data, error) -> sync(plugin, () -> handler.accept(sender, data, error)));
    }

    private static void sync(HungerGamesPlugin plugin, Runnable task) {
        // Answers that arrive after the plugin is disabled are dropped.
        if (!plugin.isEnabled()) {
            return;
        }
        // Already on the primary thread the task runs now instead of waiting for the next
        // scheduled tick.
        if (Bukkit.isPrimaryThread()) {
            runSafely(plugin, task);
        } else {
            try {
                Bukkit.getScheduler().runTask(plugin, () -> runSafely(plugin, task));
            } catch (RuntimeException ignored) {
                // The task could not be scheduled; the answer is dropped.
            }
        }
    }

    /**
     * Keeps a failing handler from throwing into the command caller, the future's completion chain
     * or the scheduler.
     */
    private static void runSafely(HungerGamesPlugin plugin, Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "A command answer failed", e);
        }
    }
}
