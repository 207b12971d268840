/*
 * Maps each player's UUID to the game they belong to, caching the result in static fields for 25ms
 * per GameManager. ChatListener reads it through of() on every refresh and calls invalidate()
 * before forced refreshes. compute() walks every game's players and keeps the first game that
 * involves each one. While any game is loading, it also asks the manager about online players
 * found on no roster.
 */
package com.jaldevik.hungergames.listener;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.game.Game;
import com.jaldevik.hungergames.game.GameManager;
import com.jaldevik.hungergames.game.GamePhase;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * A briefly cached snapshot of which players belong to which game.
 *
 * <p>Truth has three cases:
 * <ul>
 *   <li>No game busy: the snapshot is empty.</li>
 *   <li>Games busy: a roster read, one pass over games × players, keeping the players each game
 *       {@link Game#involves(UUID) involves}.</li>
 *   <li>Any game {@code LOADING}: additionally, every online player not already on a roster is
 *       looked up with {@code gameOf(uuid)}.</li>
 * </ul>
 */
final class Membership {

    /** How long a computed snapshot is reused: 25ms. */
    private static final long CACHE_NANOS = 25_000_000L;

    /**
     * Shared static cache. A hit requires cached to be non-null, the same manager instance, and an
     * age under CACHE_NANOS.
     */
    private static Map<UUID, Game> cached;
    private static GameManager cachedFor;
    private static long cachedAt;

    private Membership() {}

    static Map<UUID, Game> of(HungerGamesPlugin plugin) {
        GameManager m = plugin.games();
        long now = System.nanoTime();
        Map<UUID, Game> current = cached;
        // The nanoTime difference stays correct across wraparound. Example: a read 10ms after
        // compute returns the cached map, while one at 30ms recomputes. After invalidate, cached
        // is null, so the next read always misses.
        if (current != null && cachedFor == m && now - cachedAt < CACHE_NANOS) return current;
        current = compute(m);
        cached = current;
        cachedFor = m;
        cachedAt = now;
        return current;
    }

    /** Drops the cached snapshot so the next read recomputes it. */
    static void invalidate() {
        cached = null;
        cachedFor = null;
    }

    private static Map<UUID, Game> compute(GameManager m) {
        // A null manager, or one that is not busy, yields the shared empty map.
        if (m == null || !m.isBusy()) return Map.of();
        Map<UUID, Game> out = new HashMap<>();
        boolean anyLoading = false;
        for (Game g : m.games()) {
            for (Player p : g.players()) {
                UUID id = p.getUniqueId();
                // With putIfAbsent, a player involved in several games stays mapped to the first
                // in games() order.
                if (g.involves(id)) out.putIfAbsent(id, g);
            }
            // The online-player lookup below only runs while some game is loading.
            if (g.phase() == GamePhase.LOADING) anyLoading = true;
        }
        if (anyLoading) {
            // Players not on any roster may still belong to a loading game; ask the manager.
            for (Player p : Bukkit.getOnlinePlayers()) {
                UUID id = p.getUniqueId();
                if (out.containsKey(id)) continue;
                Game owner = m.gameOf(id);
                if (owner != null) out.put(id, owner);
            }
        }
        // Returned as an unmodifiable view, so callers cannot edit the cached map.
        return out.isEmpty() ? Map.of() : Collections.unmodifiableMap(out);
    }
}
