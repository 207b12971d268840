/*
 * Keeps the shared server list and pending party moves in MySQL, so servers on one network can
 * read each other's state. Public calls never run JDBC on the caller's thread: they queue work
 * through submit or supply onto one daemon worker, which owns the lazily opened connection. That
 * connection is rebuilt, with its session time zone and tables, whenever it is missing or no
 * longer valid. heartbeat and close queue work and return, while readServers, writePartyTransfer
 * and takePartyTransfer return futures completed on the worker. Every failure routed through fail
 * drops the connection so the next task reconnects, and once closed is set every entry point
 * returns early or completes exceptionally.
 */
package com.jaldevik.hungergames.network;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.storage.MySqlConnector;
import com.jaldevik.hungergames.storage.StorageSettings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * The shared MySQL tables the servers of one network use to see each other.
 * <p>
 * Two tables, both named with the same prefix rule as the stats tables:
 * <ul>
 *   <li>{@code servers} – one row keyed by server name, upserted by {@link #heartbeat}.</li>
 *   <li>{@code party_transfer} – one row per member that should follow the leader, written
 *       by {@link #writePartyTransfer} and consumed by {@link #takePartyTransfer}.</li>
 * </ul>
 * <p>
 * Timestamps are BIGINT milliseconds computed by MySQL (UNIX_TIMESTAMP(NOW(3)) x 1000), so the
 * wall clocks of different machines are never compared.
 * <p>
 * This store keeps its own connection, opened through {@link MySqlConnector}, and all access
 * runs on one worker thread.
 * <p>
 * Fail-open: one warning per failure run, then silence until a call succeeds again.
 */
public final class NetworkDatabase {

    /** Current millisecond epoch, computed by MySQL (BIGINT). */
    static final String DB_NOW_MS = "CAST(ROUND(UNIX_TIMESTAMP(NOW(3)) * 1000) AS SIGNED)";

    /**
     * Base names only; table() turns them into the full names kept in serversTable and partyTable.
     */
    static final String SERVERS = "servers";
    static final String PARTY_TRANSFER = "party_transfer";

    /** MySQL's "table does not exist", matched by SQLState. */
    private static final String NO_TABLE = "42S02";
    /** Shutdown waits this long for the queued work, then stops waiting. */
    private static final long CLOSE_WAIT_MS = 2000;

    /** One server row: the state plus how old the heartbeat is. */
    public record ServerRow(String state, String arena, int players, int max, int countdown,
                            long ageMs) {}

    /** A pending party move for one player: the leader they follow. */
    public record PartyTransfer(UUID member, UUID leader) {}

    /** A blocking JDBC call that may throw; run on the worker, results handed back to the caller. */
    private interface SqlTask<T> {
        /**
         * Runs on the worker; whatever it throws, checked or not, ends up in the future that
         * supply returned.
         */
        T run() throws SQLException;
    }

    private final HungerGamesPlugin plugin;
    private final MySqlConnector connector;
    /**
     * Full table names, resolved once in the constructor; every SQL string is built by
     * concatenating them, so they stay fixed for the life of the store.
     */
    private final String serversTable;
    private final String partyTable;

    /** One worker for all access, so the one connection below never needs a lock. */
    private final ExecutorService executor;
    /**
     * True from the moment heartbeat claims it until its task finishes or fails to queue, so at
     * most one heartbeat task is queued or running at a time.
     */
    private final AtomicBoolean heartbeatRunning = new AtomicBoolean();
    /**
     * Set by fail when it logs and cleared after any successful call, so the next run of failures
     * logs once again.
     */
    private final AtomicBoolean errorLogged = new AtomicBoolean();
    /** Touched only on the worker thread. */
    private Connection connection;

    /**
     * Volatile because close sets it on the caller's thread while other threads read it; once true
     * it is never cleared.
     */
    private volatile boolean closed;

    /**
     * Private, so instances come only from create, which has already rejected settings without
     * MySQL or with a read error.
     */
    private NetworkDatabase(HungerGamesPlugin plugin, StorageSettings settings) {
        this.plugin = plugin;
        this.connector = new MySqlConnector(settings);
        // Same prefix rule as the stats tables when that store is up, the configured prefix otherwise.
        this.serversTable = table(plugin, settings, SERVERS);
        this.partyTable = table(plugin, settings, PARTY_TRANSFER);
        // One thread gives FIFO order, which close relies on to write the final state before
        // closing the connection. As a daemon thread it cannot keep the JVM alive.
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "HG-Network");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Creates the store from the MySQL settings in the config. Null when MySQL is not
     * configured or the settings could not be read.
     */
    public static NetworkDatabase create(HungerGamesPlugin plugin) {
        StorageSettings settings = StorageSettings.read(plugin.getConfig());
        // Example: settings with mysql false give null, and so do settings whose read recorded an
        // error, so callers must check for null.
        if (!settings.mysql() || settings.error() != null) return null;
        return new NetworkDatabase(plugin, settings);
    }

    /**
     * True when this server is configured for MySQL — because the stats store uses it, or
     * because the storage settings select it.
     */
    public static boolean configuredMySql(HungerGamesPlugin plugin) {
        // && binds tighter than ||, so this reads as (a stats store exists and uses MySQL) or (the
        // settings select MySQL); the config is read only when the first part is false.
        return plugin.stats() != null && plugin.stats().isMySql()
                || StorageSettings.read(plugin.getConfig()).mysql();
    }

    /** The stats store's table name when it exists, otherwise the configured prefix plus the name. */
    private static String table(HungerGamesPlugin plugin, StorageSettings settings, String name) {
        // Chosen by whether plugin.stats() is non-null at construction time; a stats store that
        // appears later does not change names already resolved.
        return plugin.stats() != null ? plugin.stats().table(name) : settings.prefix() + name;
    }

    public String serversTable() {
        return serversTable;
    }

    public String partyTable() {
        return partyTable;
    }

    /**
     * connection() runs this on every fresh connection, and IF NOT EXISTS makes the repeats
     * harmless.
     */
    private String createServers() {
        // `max` is a reserved word in MySQL/MariaDB — backquote it.
        return "CREATE TABLE IF NOT EXISTS " + serversTable + " ("
                + "name VARCHAR(64) NOT NULL, "
                + "state VARCHAR(16) NOT NULL, "
                + "arena VARCHAR(64) NOT NULL, "
                + "players INT NOT NULL, "
                + "`max` INT NOT NULL, "
                + "countdown INT NOT NULL, "
                + "updated_at BIGINT NOT NULL, "
                + "PRIMARY KEY (name)"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";
    }

    /**
     * uuid is the primary key, so a player has at most one pending transfer, and the REPLACE in
     * writePartyTransfer overwrites any earlier one. UUIDs are stored in their 36-character string
     * form.
     */
    private String createParty() {
        return "CREATE TABLE IF NOT EXISTS " + partyTable + " ("
                + "uuid CHAR(36) CHARACTER SET ascii NOT NULL, "
                + "leader CHAR(36) CHARACTER SET ascii NOT NULL, "
                + "target VARCHAR(64) NOT NULL, "
                + "expires BIGINT NOT NULL, "
                + "PRIMARY KEY (uuid)"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";
    }

    /**
     * Opens the connection and creates the tables ahead of the first real call. A failure here
     * is not fatal: the next queued call tries to connect again.
     */
    public void prepare() {
        // Goes through submit, so once the store is closed the task is dropped without a message.
        submit(() -> {
            try {
                connection();
                errorLogged.set(false);
            } catch (SQLException exception) {
                fail("open", exception);
            }
        });
    }

    // ===================================================================== writing

    /**
     * Upserts this server's row. Overlapping calls are coalesced: if the previous heartbeat
     * is still in flight, this write is skipped. Never blocks.
     */
    public void heartbeat(String serverName, ServerState state) {
        // Bad input and a closed store are ignored without logging.
        if (closed || serverName == null || serverName.isEmpty() || state == null) return;
        // compareAndSet claims the flag; a caller arriving while a heartbeat is still queued or
        // running sees true and skips this write.
        if (!heartbeatRunning.compareAndSet(false, true)) return;
        if (!submit(() -> {
            try {
                // writeState catches its own SQLException; the finally still releases the flag if
                // a runtime exception escapes.
                writeState(serverName, state);
            } finally {
                heartbeatRunning.set(false);
            }
        })) {
            // The worker is gone — release the flag, or no heartbeat would ever be written again.
            heartbeatRunning.set(false);
        }
    }

    private void writeState(String serverName, ServerState state) {
        // Eleven placeholders: 1 is the name, 2 to 6 are the insert values and 7 to 11 the update
        // values. updated_at always takes MySQL's clock, on insert and on update alike.
        String sql = "INSERT INTO " + serversTable
                + " (name, state, arena, players, `max`, countdown, updated_at)"
                + " VALUES (?, ?, ?, ?, ?, ?, " + DB_NOW_MS + ")"
                + " ON DUPLICATE KEY UPDATE"
                + " state = ?, arena = ?, players = ?, `max` = ?, countdown = ?, updated_at = " + DB_NOW_MS;
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            ps.setString(1, serverName);
            // The same five values fill the VALUES list and the UPDATE list.
            int i = 2;
            // Trace: pass 0 fills indexes 2 to 6 and pass 1 fills 7 to 11, leaving i at 12, one
            // past the last placeholder.
            for (int pass = 0; pass < 2; pass++) {
                ps.setString(i++, state.state().name());
                ps.setString(i++, state.arena());
                ps.setInt(i++, state.players());
                ps.setInt(i++, state.max());
                ps.setInt(i++, state.countdown());
            }
            ps.executeUpdate();
            errorLogged.set(false);
        } catch (SQLException exception) {
            // The error stops here after fail has closed the connection, because a heartbeat has
            // no caller waiting for a result.
            fail("heartbeat", exception);
        }
    }

    // ===================================================================== reading

    /**
     * Every server's last written state, keyed by lowercase server name, with the heartbeat
     * age in milliseconds. A missing table yields an empty map.
     */
    public CompletableFuture<Map<String, ServerRow>> readServers() {
        // age_ms is worked out inside the query on one clock. Example: updated_at 1000 read when
        // the database time is 4000 gives an age of 3000, whatever this machine's clock says.
        String sql = "SELECT name, state, arena, players, `max`, countdown,"
                + " (" + DB_NOW_MS + " - updated_at) AS age_ms FROM " + serversTable;
        return supply(() -> {
            Map<String, ServerRow> result = new HashMap<>();
            try (PreparedStatement ps = connection().prepareStatement(sql);
                 ResultSet resultSet = ps.executeQuery()) {
                while (resultSet.next()) {
                    String name = resultSet.getString("name");
                    // A row without a name cannot be keyed, so it is skipped.
                    if (name == null) continue;
                    long age = resultSet.getLong("age_ms");
                    // getLong returns 0 for SQL NULL, which would look like a fresh heartbeat;
                    // Long.MAX_VALUE makes such a row look as old as possible instead.
                    if (resultSet.wasNull()) age = Long.MAX_VALUE;
                    // Keys are lowercased with Locale.ROOT, so lookups ignore case; two names
                    // differing only in case collapse into one entry, and the row read later wins.
                    result.put(name.toLowerCase(Locale.ROOT), new ServerRow(
                            resultSet.getString("state"),
                            resultSet.getString("arena"),
                            resultSet.getInt("players"),
                            resultSet.getInt("max"),
                            resultSet.getInt("countdown"),
                            age));
                }
            } catch (SQLException exception) {
                // A missing table becomes an empty map without closing the connection or logging.
                if (NO_TABLE.equals(exception.getSQLState())) return Map.of();
                closeConnection();
                // Other errors drop the connection and reach the caller through the future. This
                // path does not call fail, so nothing is logged and errorLogged is left unchanged.
                throw exception;
            }
            return result;
        });
    }

    // ===================================================================== party transfer

    /**
     * Writes (or replaces) one row per member, pointing them at {@code leader} and the
     * {@code target} server. Rows older than a minute past their expiry are pruned first.
     *
     * @param leader the player the members follow
     * @param members the party members to move
     * @param target the server name the members are expected to arrive on
     * @param seconds how long the transfer stays valid (at least 10)
     */
    public CompletableFuture<Void> writePartyTransfer(UUID leader, Collection<UUID> members,
                                                      String target, int seconds) {
        // Copied on the calling thread, so later changes to members do not reach the queued task.
        // List.copyOf throws NullPointerException for a null collection or element before anything
        // is queued.
        List<UUID> memberList = List.copyOf(members);
        // Multiplied as long so a huge value cannot wrap.
        long ttlMs = Math.max(10, seconds) * 1000L;
        return supply(() -> {
            try {
                Connection connection = connection();
                try (Statement st = connection.createStatement()) {
                    // Pruning runs as its own statement before auto-commit is turned off, so it
                    // stays done even if the batch below rolls back.
                    st.executeUpdate("DELETE FROM " + partyTable + " WHERE expires < " + DB_NOW_MS + " - 60000");
                }
                // Saved so the finally can restore whatever mode the shared connection had for the
                // tasks that reuse it.
                boolean autoCommit = connection.getAutoCommit();
                // One transaction, so a failed batch leaves no partial set of rows behind.
                try (PreparedStatement ps = connection.prepareStatement(
                        "REPLACE INTO " + partyTable
                                + " (uuid, leader, target, expires)"
                                + " VALUES (?, ?, ?, " + DB_NOW_MS + " + ?)")) {
                    // Turned off inside the try, so a failure here still reaches the rollback and
                    // the finally.
                    connection.setAutoCommit(false);
                    for (UUID member : memberList) {
                        ps.setString(1, member.toString());
                        ps.setString(2, leader.toString());
                        ps.setString(3, target);
                        ps.setLong(4, ttlMs);
                        ps.addBatch();
                    }
                    ps.executeBatch();
                    connection.commit();
                } catch (SQLException exception) {
                    try {
                        connection.rollback();
                    } catch (SQLException ignored) {
                        // the original failure is the one that matters
                    }
                    // Rethrown to the outer catch, which logs through fail and rethrows again, so
                    // the future completes exceptionally.
                    throw exception;
                } finally {
                    connection.setAutoCommit(autoCommit);
                }
                errorLogged.set(false);
            } catch (SQLException exception) {
                fail("party transfer", exception);
                // The caller sees the failure in the returned future as well as in the single log
                // line.
                throw exception;
            }
            return null;
        });
    }

    /**
     * Looks up {@code playerId}'s unexpired transfer to {@code serverName}. The player's row is
     * deleted after every lookup, whether it matched or not, so a stale entry cannot be used
     * later. Any failure yields an empty result.
     *
     * @param serverName this server's name
     */
    public CompletableFuture<Optional<PartyTransfer>> takePartyTransfer(UUID playerId, String serverName) {
        // A closed store or a missing name is answered at once without queuing. A null playerId is
        // not checked here; it fails inside the task, and exceptionally turns that into an empty
        // result without logging.
        if (closed || serverName == null || serverName.isEmpty()) return CompletableFuture.completedFuture(Optional.empty());
        return supply(() -> {
            UUID leader = null;
            try {
                Connection connection = connection();
                try (PreparedStatement ps = connection.prepareStatement(
                        "SELECT leader FROM " + partyTable
                                + " WHERE uuid = ? AND target = ? AND expires >= " + DB_NOW_MS)) {
                    ps.setString(1, playerId.toString());
                    ps.setString(2, serverName);
                    try (ResultSet resultSet = ps.executeQuery()) {
                        // uuid is the primary key, so at most one row can match.
                        if (resultSet.next()) leader = UUID.fromString(resultSet.getString(1));
                    }
                }
                // Drop this player's row, plus every row more than a minute past its expiry.
                try (PreparedStatement ps = connection.prepareStatement(
                        "DELETE FROM " + partyTable
                                + " WHERE uuid = ? OR expires < " + DB_NOW_MS + " - 60000")) {
                    // If this delete fails after the select found a match, the catch below logs
                    // the error, but leader is already set and the transfer is still returned.
                    ps.setString(1, playerId.toString());
                    ps.executeUpdate();
                }
            } catch (SQLException exception) {
                // A missing table means no transfers exist and is not logged; any other SQL error
                // logs once and closes the connection.
                if (!NO_TABLE.equals(exception.getSQLState())) fail("party transfer", exception);
            } catch (IllegalArgumentException exception) {
                // A malformed leader UUID in the row.
                fail("party transfer", exception);
            }
            // Also reached after a caught failure, so the result depends only on whether the
            // select had already set leader.
            return Optional.ofNullable(leader == null ? null : new PartyTransfer(playerId, leader));
        }).exceptionally(exception -> Optional.empty());
    }

    // ===================================================================== lifecycle

    /**
     * Shutdown: writes a final state (when given) and closes the connection, waiting at most
     * {@link #CLOSE_WAIT_MS} for the queued work.
     */
    public void close(String serverName, ServerState finalState) {
        // Only the first call does anything; later calls return at once.
        if (closed) return;
        try {
            if (finalState != null && serverName != null && !serverName.isEmpty()) {
                // Queued before closed is set. The single worker runs them in order, so the final
                // row is written before the connection is closed.
                executor.execute(() -> writeState(serverName, finalState));
            }
            executor.execute(this::closeConnection);
        } catch (RejectedExecutionException ignored) {
            // the worker no longer accepts work — shut down anyway
        }
        // From here on submit refuses new work, while tasks already queued still run.
        closed = true;
        executor.shutdown();
        try {
            // Blocks the calling thread for up to 2000 ms. On timeout, shutdownNow interrupts the
            // worker and drops the tasks still in the queue.
            if (!executor.awaitTermination(CLOSE_WAIT_MS, TimeUnit.MILLISECONDS)) {
                executor.shutdownNow();
                plugin.getLogger().warning("Network database: still busy after " + CLOSE_WAIT_MS
                        + " ms on shutdown; not waiting any longer.");
            }
        } catch (InterruptedException exception) {
            executor.shutdownNow();
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    // ===================================================================== plumbing

    private boolean submit(Runnable task) {
        // Refuses early so no work is handed to an executor that has been shut down.
        if (closed) return false;
        try {
            executor.execute(task);
            return true;
        } catch (RejectedExecutionException exception) {
            // close() raced a caller already past the check above.
            return false;
        }
    }

    /**
     * The future is always completed on the worker, with the task's value or with anything it
     * throws, runtime errors included.
     */
    private <T> CompletableFuture<T> supply(SqlTask<T> task) {
        CompletableFuture<T> future = new CompletableFuture<>();
        if (!submit(() -> {
            try {
                future.complete(task.run());
            } catch (Throwable throwable) {
                future.completeExceptionally(throwable);
            }
        })) {
            // Never leave the future pending.
            future.completeExceptionally(new SQLException("The network database is closed"));
        }
        return future;
    }

    /** Worker thread only. */
    private Connection connection() throws SQLException {
        // Reconnect when the current connection is no longer valid.
        if (connection != null) {
            try {
                // isValid waits up to 2 seconds for an answer; a false result and an exception
                // both lead to closing the connection and opening a new one.
                if (connection.isValid(2)) return connection;
            } catch (SQLException ignored) {
                // treated as a dead connection
            }
            closeConnection();
        }
        // The new connection is kept only after its setup succeeds, so a half-prepared connection
        // is never stored in the field.
        Connection fresh = connector.connect();
        // Set up the session and tables before keeping the connection.
        try (Statement st = fresh.createStatement()) {
            // Runs on every new connection. DB_NOW_MS reads NOW(3), which is taken in the session
            // time zone.
            st.execute("SET time_zone = '+00:00'");
            st.execute(createServers());
            st.execute(createParty());
        } catch (SQLException exception) {
            // Close it so a failed setup does not leak a session.
            try {
                fresh.close();
            } catch (SQLException ignored) {
                // already broken — nothing more to do with it
            }
            throw exception;
        }
        connection = fresh;
        return connection;
    }

    /** Worker thread only. */
    private void closeConnection() {
        // Null means there is no connection; the next call to connection() opens one.
        if (connection == null) return;
        try {
            connection.close();
        } catch (SQLException ignored) {
            // nothing to do with a connection that fails to close
        }
        // Cleared even when close throws, so connection() always reconnects next time.
        connection = null;
    }

    /**
     * Always drops the connection, even when the warning is suppressed. compareAndSet lets only
     * the first failure of a run reach the log.
     */
    private void fail(String action, Exception exception) {
        closeConnection();
        if (errorLogged.compareAndSet(false, true)) {
            plugin.getLogger().log(Level.WARNING,
                    "Network database (" + action + ") failed: " + exception.getMessage()
                            + " (logged once until it works again)");
        }
    }
}
