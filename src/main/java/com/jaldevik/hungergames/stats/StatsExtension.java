/*
 * Declares callbacks the stats code can fire after loads, unloads, kills, deaths, games, wins and
 * point awards; each defaults to doing nothing. Query is a separate functional shape for database
 * work: it receives a Connection and may throw any exception.
 */
package com.jaldevik.hungergames.stats;

import java.sql.Connection;
import java.util.UUID;

/**
 * Hooks that observe stat changes. Every method has an empty default, so an extension only
 * overrides the events it cares about.
 */
public interface StatsExtension {

    /** A player's row was loaded. */
    default void onLoad(UUID uuid, String name) {
    }

    /** A player's in-memory row was dropped. */
    default void onUnload(UUID uuid) {
    }

    /** A kill was recorded: the killer gained {@code stolenPoints}. */
    default void onKill(UUID killer, UUID victim, int stolenPoints) {
    }

    /** A death was recorded for the dying player. */
    default void onDeath(UUID player) {
    }

    /** A played game was recorded for the player. */
    default void onGamePlayed(UUID player) {
    }

    /** A win was recorded; {@code points} is this game's win prize. */
    default void onWin(UUID player, int points) {
    }

    /** Points were awarded outside kills/wins. */
    default void onPointsAwarded(UUID player, int points) {
    }

    /**
     * A unit of database work run with a connection.
     *
     * @param <T> result type
     */
    @FunctionalInterface
    interface Query<T> {
        /**
         * Any checked exception may escape, so callers of run must handle Exception, not only
         * SQLException.
         */
        T run(Connection connection) throws Exception;
    }
}
