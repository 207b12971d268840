/*
 * Caches one value of type D per online player, loaded asynchronously through the stats store's
 * query. A result is accepted only if it is still the newest load and no change happened while it
 * ran. reading holds each player's newest load token and changes counts mutations; the completion
 * compares both after passing through SharedData.sync. Failed loads retry a few times after a
 * delay, and onUnload drops all state for the player. Subclasses call start once, and call changed
 * in each mutator before its write begins.
 */
package com.jaldevik.hungergames.shared;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.stats.StatsExtension;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Common runtime for shared per-player SQL data: a cache of online players filled by
 *  token-protected loads that are retried a few times after a short delay, and a change counter
 *  that keeps an older read from overwriting newer changes. */
abstract class SqlPlayerData<D> implements StatsExtension {

    private static final int LOAD_ATTEMPTS = 3;
    /**
     * 5 * 20 ticks, about five seconds at Bukkit's usual 20 ticks per second.
     */
    private static final long RETRY_TICKS = 5 * 20L;

    protected final HungerGamesPlugin plugin;
    private final String what;
    protected final Map<UUID, D> cache = new ConcurrentHashMap<>();
    /** The latest load token per player: an older read can neither fill the cache nor retry. */
    private final Map<UUID, Long> reading = new ConcurrentHashMap<>();
    /** Bumped synchronously by every change, so a read that started earlier cannot heal over it. */
    private final Map<UUID, Long> changes = new ConcurrentHashMap<>();
    /**
     * Source of unique, increasing load tokens shared by all players.
     */
    private final AtomicLong tokens = new AtomicLong();

    SqlPlayerData(HungerGamesPlugin plugin, String what) {
        this.plugin = plugin;
        this.what = what;
    }

    /** Create this store's tables (idempotent). */
    abstract void createTables(Connection connection) throws SQLException;

    /** Read one player's rows into a fresh cache entry. */
    abstract D read(Connection connection, UUID player) throws SQLException;

    /** Create the tables, register as a stats extension and load the online players. */
    void start() {
        // Table creation is only queued here; its result is not awaited before the loads below are
        // started.
        plugin.stats().query("prepare the " + what + " tables", connection -> {
            createTables(connection);
            return null;
        });
        plugin.stats().addExtension(this);
        refreshOnline();
    }

    /** Load every online player again. */
    void refreshOnline() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            load(player.getUniqueId(), 1);
        }
    }

    /** True once this player's rows are cached here. */
    public boolean isLoaded(UUID player) {
        // Checks for null first, because ConcurrentHashMap rejects null keys.
        return player != null && cache.containsKey(player);
    }

    /** Mark the player's data as changed so a concurrently running load cannot cache older data.
     *  Subclasses call this SYNCHRONOUSLY in every mutator, before their async query runs. */
    void changed(UUID player) {
        // Per-player count; only whether it differs from the value taken when a load began
        // matters.
        changes.merge(player, 1L, Long::sum);
    }

    /** Start a fresh load for this player; any load still running is superseded. */
    void refresh(UUID player) {
        load(player, 1);
    }

    @Override
    public void onLoad(UUID uuid, String name) {
        load(uuid, 1);
    }

    @Override
    public void onUnload(UUID uuid) {
        // Clearing reading makes any load still running for this player fail its token check, so
        // its result is discarded.
        cache.remove(uuid);
        reading.remove(uuid);
        changes.remove(uuid);
    }

    private void load(UUID player, int attempt) {
        if (player == null) return;
        // A new token supersedes every older load of this player.
        long token = tokens.incrementAndGet();
        reading.put(player, token);
        // Change count at the start of the read, for example 4; a buy that bumps it to 5 before
        // completion forces another load.
        long before = changes.getOrDefault(player, 0L);
        plugin.stats().query("load " + what + " " + player, connection -> read(connection, player))
                .whenComplete((data, error) -> SharedData.sync(plugin, () -> {
                    // Superseded or unloaded: the result is dropped silently.
                    if (!Objects.equals(reading.get(player), token)) return;
                    if (error != null) {
                        reading.remove(player);
                        retry(player, attempt);
                    } else if (changes.getOrDefault(player, 0L) != before) {
                        // Loads again with the same attempt number, because an overlapping change
                        // is not a failure.
                        load(player, attempt);
                    } else {
                        reading.remove(player);
                        // Not cached if the player left while the read ran.
                        if (Bukkit.getPlayer(player) != null) cache.put(player, data);
                    }
                }));
    }

    private void retry(UUID player, int attempt) {
        // Gives up after the third attempt, when the plugin is disabled, or when the player has
        // left; isLoaded then stays false.
        if (attempt >= LOAD_ATTEMPTS || !plugin.isEnabled() || Bukkit.getPlayer(player) == null) {
            plugin.getLogger().warning("Shared data: could not load the " + what + " of " + player
                    + "; they cannot buy or change them until they rejoin.");
            return;
        }
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Skips the retry if the player left or a later load already filled the cache.
            if (Bukkit.getPlayer(player) != null && !cache.containsKey(player)) {
                load(player, attempt + 1);
            }
        }, RETRY_TICKS);
    }
}
