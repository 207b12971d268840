/*
 * Stores per-player Hunger Games statistics (points, wins, kills, deaths, games played and win
 * streaks) in either a local SQLite file or a shared MySQL/MariaDB table. Every JDBC call runs on
 * one daemon executor thread through submit and supply, and online players are kept in a
 * concurrent cache that serves reads at once. On SQLite the cache is authoritative and is saved as
 * whole rows. On MySQL each change is reserved in the cache and written as a relative UPDATE, so
 * several servers can share one row, and retryable write failures are kept in ordered queues that
 * are replayed before any newer write. open must run before anything else; close drains the queue,
 * saves or reports what is left and marks the store unavailable, while extensions hear about each
 * event through fire.
 */
package com.jaldevik.hungergames.stats;

import com.jaldevik.hungergames.storage.MySqlConnector;
import com.jaldevik.hungergames.storage.SqlDialect;
import com.jaldevik.hungergames.storage.StorageSettings;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTransactionRollbackException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.IntUnaryOperator;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * SQLite- or MySQL-backed storage for {@link PlayerStats}.
 *
 * <p>Every database call happens on a single background thread, so the main
 * thread never blocks. Online players are kept in a cache that serves reads
 * immediately.</p>
 *
 * <p>If the database cannot be opened, the store is marked unavailable and
 * stats are not recorded for the rest of the session.</p>
 */
public final class StatsStore {

    /** The outcome of a purchase. See {@link #purchase}. */
    public enum Result { SUCCESS, NO_POINTS, ERROR, NOT_LOADED, REFUSED }

    /** A SQL statement that {@link #purchase} applies in the same transaction as the charge. */
    @FunctionalInterface
    public interface SqlStep {
        /** @return true to commit the purchase, false to roll everything back and refuse it */
        boolean run(Connection connection) throws Exception;
    }

    /**
     * SQLite schema with the fixed table name hg_stats. ensureRow always passes the starting
     * balance, so the DEFAULT 100 on points applies only to inserts that leave the column out.
     * updated_at holds System.currentTimeMillis values, and findUuid sorts by it to pick the
     * newest row for a name.
     */
    static final String SQL_CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS hg_stats ("
                    + "uuid TEXT PRIMARY KEY NOT NULL,"
                    + " name TEXT,"
                    + " points INTEGER NOT NULL DEFAULT 100,"
                    + " wins INTEGER NOT NULL DEFAULT 0,"
                    + " kills INTEGER NOT NULL DEFAULT 0,"
                    + " deaths INTEGER NOT NULL DEFAULT 0,"
                    + " games INTEGER NOT NULL DEFAULT 0,"
                    + " current_streak INTEGER NOT NULL DEFAULT 0,"
                    + " best_streak INTEGER NOT NULL DEFAULT 0,"
                    + " updated_at INTEGER NOT NULL DEFAULT 0)";
    /**
     * The descending indexes match the ORDER BY column DESC used by top, one for each column that
     * TOP_COLUMNS allows.
     */
    static final String[] SQL_CREATE_INDEXES = {
            "CREATE INDEX IF NOT EXISTS idx_hg_stats_points ON hg_stats(points DESC)",
            "CREATE INDEX IF NOT EXISTS idx_hg_stats_wins ON hg_stats(wins DESC)",
            "CREATE INDEX IF NOT EXISTS idx_hg_stats_kills ON hg_stats(kills DESC)"
    };
    /**
     * Seeds a row without touching an existing balance: on a conflict only the name changes.
     * COALESCE keeps the stored name when the new one is NULL, which is what offline increments
     * pass, so a write for an offline player never erases the name.
     */
    static final String SQL_ENSURE_ROW =
            "INSERT INTO hg_stats(uuid, name, points, updated_at) VALUES(?, ?, ?, ?)"
                    + " ON CONFLICT(uuid) DO UPDATE SET name = COALESCE(excluded.name, hg_stats.name)";
    /**
     * Same column list as read(), which reads each column by name; selectOneSql returns this text
     * unchanged for SQLite.
     */
    static final String SQL_SELECT_ONE =
            "SELECT uuid, name, points, wins, kills, deaths, games, current_streak, best_streak"
                    + " FROM hg_stats WHERE uuid = ?";
    /**
     * Full-row save used only on the SQLite path (markDirty, unload, saveAll). Every counter is
     * overwritten with the cached value, so the last save wins; MySQL never uses it because rows
     * there are shared and changed by relative increments.
     */
    static final String SQL_UPSERT =
            "INSERT INTO hg_stats(uuid, name, points, wins, kills, deaths, games, current_streak,"
                    + " best_streak, updated_at) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                    + " ON CONFLICT(uuid) DO UPDATE SET"
                    + " name = COALESCE(excluded.name, hg_stats.name),"
                    + " points = excluded.points, wins = excluded.wins, kills = excluded.kills,"
                    + " deaths = excluded.deaths, games = excluded.games,"
                    + " current_streak = excluded.current_streak, best_streak = excluded.best_streak,"
                    + " updated_at = excluded.updated_at";
    /**
     * SQLite evaluates every SET expression against the old row, so best_streak sees the old
     * current_streak plus streakAdd, the same value written to current_streak. Example: current 3,
     * best 3, streakAdd 1, no reset gives current 4 and best 4; with reset both CASEs give 0 and
     * best stays 3. Points are clamped between 0 and the largest int, so a delta of -50 on 20
     * points leaves 0.
     */
    static final String SQL_INCREMENT =
            "UPDATE hg_stats SET"
                    + " points = MIN(2147483647, MAX(0, points + ?)),"
                    + " wins = wins + ?, kills = kills + ?, deaths = deaths + ?, games = games + ?,"
                    + " current_streak = CASE WHEN ? THEN 0 ELSE current_streak + ? END,"
                    + " best_streak = MAX(best_streak, CASE WHEN ? THEN 0 ELSE current_streak + ? END),"
                    + " updated_at = ?"
                    + " WHERE uuid = ?";

    /** The schema version recorded in the MySQL meta table. */
    static final int MYSQL_SCHEMA_VERSION = 1;

    /**
     * MySQL schema; the table name, UUID column type and table options come from the dialect. The
     * indexes are declared inside CREATE TABLE so that IF NOT EXISTS covers them too.
     */
    static String mysqlCreateTable(SqlDialect dialect) {
        return "CREATE TABLE IF NOT EXISTS " + dialect.table("stats") + " ("
                + "uuid " + dialect.uuidType() + " NOT NULL,"
                + " name VARCHAR(64) NULL,"
                + " points INT NOT NULL DEFAULT 100,"
                + " wins INT NOT NULL DEFAULT 0,"
                + " kills INT NOT NULL DEFAULT 0,"
                + " deaths INT NOT NULL DEFAULT 0,"
                + " games INT NOT NULL DEFAULT 0,"
                + " current_streak INT NOT NULL DEFAULT 0,"
                + " best_streak INT NOT NULL DEFAULT 0,"
                + " updated_at BIGINT NOT NULL DEFAULT 0,"
                + " PRIMARY KEY (uuid), INDEX idx_points (points), INDEX idx_wins (wins), INDEX idx_kills (kills)"
                + ")" + dialect.tableOptions();
    }

    /**
     * Key/value table; openMySqlNow stores the schema_version entry in it.
     */
    static String mysqlCreateMeta(SqlDialect dialect) {
        return "CREATE TABLE IF NOT EXISTS " + dialect.table("meta")
                + " (k VARCHAR(64) NOT NULL, v VARCHAR(255) NOT NULL, PRIMARY KEY (k))"
                + dialect.tableOptions();
    }

    /**
     * Uses five placeholders: the name is bound again as parameter 5 for ON DUPLICATE KEY UPDATE,
     * and ensureRow binds that fifth one only on MySQL. A NULL name keeps the stored one, as in
     * the SQLite form.
     */
    static String mysqlEnsureRow(SqlDialect dialect) {
        return "INSERT INTO " + dialect.table("stats")
                + "(uuid, name, points, updated_at) VALUES(?, ?, ?, ?)"
                + " ON DUPLICATE KEY UPDATE name = COALESCE(?, name)";
    }

    /**
     * MySQL applies SET assignments left to right, and later ones see values already updated, so
     * best_streak is computed before current_streak changes; in the other order streakAdd would
     * count twice. The placeholder order (points, wins, kills, deaths, games, reset, add, reset,
     * add, time, uuid) is the same as SQL_INCREMENT, so runIncrement binds both the same way.
     */
    static String mysqlIncrement(SqlDialect dialect) {
        return "UPDATE " + dialect.table("stats") + " SET "
                + "points = " + dialect.clampPoints("points + ?") + ","
                + " wins = wins + ?, kills = kills + ?, deaths = deaths + ?, games = games + ?,"
                + " best_streak = GREATEST(best_streak, CASE WHEN ? THEN 0 ELSE current_streak + ? END),"
                + " current_streak = CASE WHEN ? THEN 0 ELSE current_streak + ? END,"
                + " updated_at = ?"
                + " WHERE uuid = ?";
    }

    /**
     * The points >= ? guard makes the subtraction conditional, so the update count says whether it
     * happened. Example: a row with 40 points and amount 50 updates 0 rows and keeps 40.
     * Parameters are amount, time, uuid, amount.
     */
    static String chargeSql(SqlDialect dialect) {
        return "UPDATE " + dialect.table("stats")
                + " SET points = points - ?, updated_at = ? WHERE uuid = ? AND points >= ?";
    }

    static String selectOneSql(SqlDialect dialect) {
        // SQLite keeps the constant with the fixed table name; MySQL builds the same query against
        // the dialect's table name.
        if (!dialect.mysql()) return SQL_SELECT_ONE;
        return "SELECT uuid, name, points, wins, kills, deaths, games, current_streak, best_streak"
                + " FROM " + dialect.table("stats") + " WHERE uuid = ?";
    }

    /** Columns safe to interpolate into a query; anything else is rejected. */
    private static final Map<String, String> TOP_COLUMNS = Map.of(
            "points", "points",
            "wins", "wins",
            "kills", "kills");

    /** Upper bound for the top lists. */
    private static final int MAX_TOP_LIMIT = 100;

    /**
     * How long an idle MySQL connection is trusted without re-checking it. Calls
     * made within this window reuse the open connection as is.
     */
    private static final long VALIDATE_AFTER_MS = 30_000;

    /**
     * How often reconnecting to a MySQL server that does not answer is retried.
     * Between attempts, calls fail at once instead of waiting for a connect.
     */
    private static final long RECONNECT_BACKOFF_MS = 5_000;

    /**
     * Delay between a player joining and the cached copy being reloaded from the
     * shared database, in ticks.
     */
    private static final long REFRESH_AFTER_LOAD_TICKS = 40L;

    /**
     * The plugin supplies the config, the data folder, the logger and the scheduler owner.
     */
    private final JavaPlugin plugin;
    /**
     * One worker thread, so tasks run in submission order; connector, lastUsed,
     * lastConnectAttempt, pendingWrites, keptChanges and connectionWarnings are touched only from
     * it.
     */
    private final ExecutorService executor;
    /** Online players only, by UUID. */
    private final Map<UUID, PlayerStats> cache = new ConcurrentHashMap<>();
    /**
     * Players with a full-row save already queued. Used only by the SQLite path;
     * MySQL writes everything as atomic increments as it goes.
     */
    private final Set<UUID> pendingSave = ConcurrentHashMap.newKeySet();
    /** The open database connection, or null. */
    private volatile Connection connection;
    /** Set once the database cannot be opened or was closed; stats are then disabled. */
    private volatile boolean unavailable;
    /** Whether a failed player lookup already logged an error this session. */
    private final AtomicBoolean peekErrorLogged = new AtomicBoolean();
    /** True once close() began. */
    private volatile boolean closing;
    /** What hg_stats is, and how to reach it. */
    private volatile StorageSettings settings = StorageSettings.sqlite();
    /** Resolved table naming and driver syntax. */
    private volatile SqlDialect dialect = SqlDialect.SQLITE;
    /** Non-null once the MySQL backend was opened. */
    private MySqlConnector connector;
    /** When the connection was last used or validated; see {@link #VALIDATE_AFTER_MS}. */
    private long lastUsed;
    /** When a reconnect was last attempted; see {@link #RECONNECT_BACKOFF_MS}. */
    private long lastConnectAttempt;
    /** Whether a MySQL connection was opened at least once; see {@link #isOpen()}. */
    private volatile boolean mysqlOpened;

    public StatsStore(JavaPlugin plugin) {
        this.plugin = plugin;
        // A daemon thread named HG-Stats does not keep the JVM alive; close waits for it
        // explicitly instead.
        this.executor = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "HG-Stats");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Opens the database on the stats thread - callers never wait for it.
     *
     * <p>There is no fallback to SQLite: a server that cannot reach the
     * configured database disables stats, points, seasons and kit mastery
     * (logged loudly, including the MySQL error).</p>
     */
    public void open() {
        // Settings are read once per open; the dialect chosen from them is volatile because the
        // main thread reads it on every call.
        StorageSettings settings = StorageSettings.read(plugin.getConfig());
        this.settings = settings;
        this.dialect = SqlDialect.of(settings);
        // A configuration error disables the store at once, before any task is queued, so later
        // calls fail fast instead of queueing work.
        if (settings.error() != null) {
            unavailable = true;
            plugin.getLogger().severe("Stats: " + settings.error()
                    + " Stats, points, seasons and kit mastery are DISABLED until the storage"
                    + " section of config.yml is fixed and the server is restarted (there is no"
                    + " fallback to SQLite).");
            return;
        }
        // Opening is queued like any other task, so calls made right after open wait behind it on
        // the same thread and find the connection set.
        submit("open the database", () -> {
            try {
                openNow();
            } catch (Throwable failure) {
                unavailable = true;
                // SQLite failures are rethrown to submit's handler, which logs them at SEVERE;
                // MySQL failures get the detailed message here and the stack trace only at FINE.
                if (!dialect.mysql()) throw failure;
                plugin.getLogger().severe("Stats: could NOT connect to MySQL/MariaDB at "
                        + this.settings.describe() + " as '" + this.settings.user() + "': " + messages(failure));
                plugin.getLogger().severe("Stats: stats, points, seasons and kit mastery are DISABLED"
                        + " until the database is reachable and storage.mysql in config.yml is right;"
                        + " then restart the server. The plugin does NOT fall back to SQLite (the data"
                        + " of the network would diverge).");
                plugin.getLogger().log(Level.FINE, "Stats: MySQL connection error", failure);
            }
        });
    }

    public boolean isMySql() {
        return dialect.mysql();
    }

    public SqlDialect dialect() {
        return dialect;
    }

    /** A qualified table name in the configured dialect (for extensions). */
    public String table(String logicalName) {
        return dialect.table(logicalName);
    }

    /** Whether the database is open (or, for MySQL, can be reconnected). */
    public boolean isOpen() {
        // On MySQL a null connection after dropConnection still counts as open, because
        // requireConnection reconnects on demand, as long as the first open worked and neither a
        // failure nor close disabled the store.
        return connection != null || (mysqlOpened && !unavailable && !closing);
    }

    // -- Extensions -----------------------------------------------------------

    private final List<StatsExtension> extensions = new CopyOnWriteArrayList<>();

    /** Registers an extension. No-op for null and duplicates. */
    public void addExtension(StatsExtension extension) {
        // The list is copy-on-write, so fire can iterate it on one thread while extensions are
        // added or removed on another.
        if (extension != null && !extensions.contains(extension)) {
            extensions.add(extension);
        }
    }

    public void removeExtension(StatsExtension extension) {
        extensions.remove(extension);
    }

    /**
     * Runs a query on the stats thread. Used by extensions for their own
     * lookups. Completes exceptionally when the store is unavailable.
     */
    public <T> CompletableFuture<T> query(String what, StatsExtension.Query<T> body) {
        // Checked before queueing to avoid a task, and again inside it because the store can
        // become unavailable, for example during close, while the task waits. With
        // retryOnDeadConnection false, a connection error is not retried and completes the future
        // exceptionally.
        if (unavailable) return unavailableFuture();
        return supply(what, null, false, () -> {
            if (connection == null && unavailable) throw new UnavailableException();
            return body.run(requireConnection());
        });
    }

    /**
     * A write of an extension that is kept and retried on MySQL when the
     * database cannot take it at that moment (see {@link #keepChange}).
     */
    public interface KeptChange {
        void write(Connection connection) throws Exception;

        /** Called on the stats thread once {@link #write} succeeded. */
        default void written() { }

        /** Folds a newer change with the same key into this kept one. */
        KeptChange merge(KeptChange newer);
    }

    /**
     * Queues {@code body} on the stats thread. On MySQL the change is kept (with
     * the usual retries) whenever the database cannot take it at that moment;
     * on SQLite a failed write is logged. Changes queued with the same key while
     * the database is out are merged.
     */
    public void change(String what, String key, KeptChange body) {
        // A null key or body is ignored without logging; an unavailable store logs one warning for
        // the whole session.
        if (body == null || key == null) return;
        if (unavailable) {
            warnUnavailableOnce();
            return;
        }
        submit(what, () -> {
            if (connection == null && unavailable) {
                warnUnavailableOnce();
                return;
            }
            // SQLite has no keeping: a failure reaches submit's handler, is logged, and written()
            // is not called.
            if (!dialect.mysql()) {
                body.write(requireConnection());
                body.written();
                return;
            }
            // Kept writes are replayed first; if anything is still queued, this change joins the
            // queue instead of being written ahead of older changes.
            retryPendingNow();
            if (!pendingWrites.isEmpty() || !keptChanges.isEmpty()) {
                keepChange(key, body, null);
                return;
            }
            try {
                body.write(requireConnection());
            } catch (Throwable failure) {
                // Non-retryable errors are logged by submit. A retryable one gets one immediate
                // retry after a broken connection is dropped; ConnectionDownException skips that
                // retry because the reconnect backoff would make it fail the same way.
                if (!isRetryable(failure)) throw failure;
                Throwable cause = failure;
                if (!(failure instanceof ConnectionDownException)) {
                    dropIfBroken(failure);
                    try {
                        body.write(requireConnection());
                        changeWritten(body);
                        return;
                    } catch (Throwable retryFailure) {
                        if (!isRetryable(retryFailure)) throw retryFailure;
                        dropIfBroken(retryFailure);
                        cause = retryFailure;
                    }
                }
                // Retried later, after the stat changes queued before it.
                keepChange(key, body, cause);
                return;
            }
            changeWritten(body);
        });
    }

    /** Queued changes not yet written, oldest first. MySQL only; stats thread only. */
    private final Map<String, KeptChange> keptChanges = new LinkedHashMap<>();

    /**
     * Merges by key: a newer change for a key that is already kept is folded in through merge, and
     * LinkedHashMap.put on an existing key keeps its original place in the queue. If merge throws,
     * the newer change is dropped and the older one stays.
     */
    private void keepChange(String key, KeptChange body, Throwable cause) {
        KeptChange previous = keptChanges.get(key);
        if (previous != null) {
            try {
                body = previous.merge(body);
            } catch (RuntimeException mergeFailure) {
                plugin.getLogger().log(Level.WARNING,
                        "Stats: could not merge a kept change (" + key + ")", mergeFailure);
                body = previous;
            }
        }
        keptChanges.put(key, body);
        warnKept(cause);
        scheduleRetry();
    }

    /** A change was written: fire the hook (error-isolated). */
    private void changeWritten(KeptChange body) {
        // The hook runs only after a successful write; a throwing hook is logged so the write is
        // not treated as failed.
        try {
            body.written();
        } catch (Throwable failure) {
            plugin.getLogger().log(Level.WARNING, "Stats: an extension failed after a write", failure);
        }
    }

    // -- Point access -----------------------------------------------------------

    /**
     * Spends {@code amount} points of a cached player. Returns false when the
     * player is not loaded or the cache holds too few points. On MySQL the
     * charge is written conditionally on the stats thread; when the row holds
     * fewer points, the cached copy is reloaded.
     */
    public boolean spendPoints(UUID uuid, int amount) {
        // Returns false at once for a null or unloaded player; nothing is queued.
        PlayerStats stats = uuid == null ? null : cache.get(uuid);
        if (stats == null) return false;
        // SQLite: the cache decides, and the change reaches the file through a coalesced full-row
        // save.
        if (!dialect.mysql()) {
            if (!stats.spend(amount)) return false;
            markDirty(stats);
            return true;
        }
        // MySQL: reserve holds the points in the cache, and null means the cached balance cannot
        // cover them. The method returns true before the database confirms; if the row cannot pay,
        // the warning below is logged and the cache is reloaded. chargePoints is the variant that
        // waits for confirmation.
        PlayerStats.Delta delta = stats.reserve(amount);
        if (delta == null) return false;
        // A zero amount writes nothing, so the reservation is released at once.
        if (amount == 0) {
            stats.written(delta);
            return true;
        }
        boolean submitted = submit("spend " + amount + " points of " + uuid, () -> {
            int affected;
            try {
                affected = charge(requireConnection(), uuid, amount);
            } catch (Throwable failure) {
                // Release the reservation and reconcile with the row.
                stats.written(delta);
                // Only real connection errors drop the connection; the backoff exception leaves it
                // alone. The balance is then reloaded from the row, or the amount is added back
                // when the row cannot be read.
                if (SqlDialect.isConnectionError(failure) && !(failure instanceof ConnectionDownException)) {
                    dropConnection();
                }
                giveBackReservation(stats, amount);
                throw failure;
            }
            stats.written(delta);
            // Zero rows means the row is missing or holds fewer points than the cache, for example
            // after a purchase on another server.
            if (affected != 1) {
                plugin.getLogger().warning("Stats: " + amount + " points of " + stats.getName()
                        + " (" + uuid + ") could not be charged: the database has fewer points"
                        + " (spent on another server?). Reloading them.");
                giveBackReservation(stats, amount);
            }
        });
        // A closed queue releases the reservation right away; the method still reports true.
        if (!submitted) {
            stats.written(delta);
        }
        return true;
    }

    /**
     * Charges {@code amount} points on the stats thread and reports the outcome
     * on the main thread: {@link Result#SUCCESS} only after the database accepted
     * the subtraction, {@link Result#NO_POINTS} when the row lacks the points,
     * {@link Result#ERROR} when the write did not land. On SQLite it uses
     * {@link #spendPoints}.
     */
    public void chargePoints(UUID uuid, int amount, Consumer<Result> callback) {
        PlayerStats stats = uuid == null ? null : cache.get(uuid);
        if (stats == null) {
            callMain(callback, Result.NOT_LOADED);
            return;
        }
        // A negative amount is rejected before anything is reserved, so the conditional charge
        // never sees it.
        if (amount < 0) {
            callMain(callback, Result.ERROR);
            return;
        }
        if (!dialect.mysql()) {
            // SQLite answers synchronously through spendPoints; callMain runs the callback inline
            // when already on the main thread.
            callMain(callback, spendPoints(uuid, amount) ? Result.SUCCESS : Result.NO_POINTS);
            return;
        }
        if (unavailable) {
            callMain(callback, Result.ERROR);
            return;
        }
        // Reserving before queueing stops a second purchase on the main thread from spending the
        // same cached points while this one is in flight.
        PlayerStats.Delta delta = stats.reserve(amount);
        if (delta == null) {
            callMain(callback, Result.NO_POINTS);
            return;
        }
        String description = "charge points of " + uuid;
        boolean submitted = submit(description, () -> {
            Result outcome;
            try {
                outcome = chargeNow(uuid, amount);
            } catch (Throwable failure) {
                // onFailure records the time for responsive and drops a broken connection;
                // connection errors are rate-limited per operation, other errors are logged in
                // full.
                onFailure(failure);
                if (SqlDialect.isConnectionError(failure)) {
                    connectionWarning(description, failure);
                } else {
                    plugin.getLogger().log(Level.SEVERE, "Stats: could not " + description, failure);
                }
                outcome = Result.ERROR;
            }
            // The reservation is released in every outcome before the cache is reconciled.
            stats.written(delta);
            // Charged but the server is stopping: callMain will not deliver the result once the
            // plugin is disabled, so the amount is credited back as a row increment for an
            // uncached player and the caller is told ERROR.
            if (outcome == Result.SUCCESS && (closing || !plugin.isEnabled())) {
                // The server is stopping and the purchase cannot be delivered:
                // give the charged points back.
                try {
                    // The refund goes through writeOrKeep, so it also waits behind earlier kept
                    // writes and can itself be kept if MySQL is down.
                    writeOrKeep(new PendingWrite(uuid, null, new PlayerStats.Delta(amount, 0, 0, 0, 0, 0, false),
                            startingPoints()));
                    plugin.getLogger().info("Stats: " + amount + " points charged to "
                            + stats.getName() + " (" + uuid + ") were given back: the server stopped"
                            + " before the purchase could be delivered.");
                } catch (Throwable repayFailure) {
                    plugin.getLogger().warning("Stats: could not give back " + amount + " points to "
                            + uuid + " after a charge during shutdown: " + repayFailure.getMessage());
                }
                outcome = Result.ERROR;
            } else if (outcome == Result.SUCCESS) {
                // On success the cache is reloaded from the row, which now includes the charge and
                // any changes made by other servers.
                refreshQuietly(stats);
            } else {
                if (outcome == Result.NO_POINTS) {
                    plugin.getLogger().warning("Stats: " + stats.getName() + " (" + uuid
                            + ") has fewer points in the database than here (spent on another"
                            + " server?); nothing was charged.");
                }
                // On NO_POINTS or ERROR the cached copy is put back from the row, or by adding the
                // amount.
                giveBackReservation(stats, amount);
            }
            callMain(callback, outcome);
        });
        // If the queue rejects the task, the reservation is released, the points are added back
        // and the caller gets ERROR.
        if (!submitted) {
            stats.written(delta);
            stats.addPoints(amount);
            callMain(callback, Result.ERROR);
        }
    }

    /**
     * Replays kept increments first so a charge never runs ahead of earlier credits or debits; if
     * any remain, a ConnectionDownException fails the charge. The charge runs as a one-statement
     * transaction, and a real connection error gets one retry on a fresh connection.
     */
    private Result chargeNow(UUID uuid, int amount) throws Exception {
        retryPendingNow();
        if (!pendingWrites.isEmpty()) throw new ConnectionDownException("Kept stat changes are not written yet (MySQL connection down)");
        try {
            return purchaseNow(uuid, amount, null, true);
        } catch (Throwable failure) {
            if (!SqlDialect.isConnectionError(failure) || failure instanceof ConnectionDownException) throw failure;
            dropConnection();
            return purchaseNow(uuid, amount, null, true);
        }
    }

    /**
     * Puts back what a failed {@link #chargePoints} took from the cache: the
     * cached copy is reloaded from the row when possible, otherwise the points
     * are added back. Nothing happens when the player is no longer cached with
     * this copy.
     */
    private void giveBackReservation(PlayerStats reserved, int amount) {
        // Nothing happens when the player has left or was loaded again into a new object, because
        // that load read the row itself.
        if (cache.get(reserved.getUuid()) != reserved) return;
        try {
            // The row is the truth on MySQL, so a reload is preferred; only when the row is
            // missing or cannot be read are the points added back to the cache.
            PlayerStats fresh = selectOne(requireConnection(), reserved.getUuid());
            if (fresh != null) {
                reserved.refresh(fresh);
                return;
            }
        } catch (Throwable reload) {
            onFailure(reload);
        }
        reserved.addPoints(amount);
    }

    /** Gives back points taken by a purchase that failed after charging. */
    public void refundPoints(UUID uuid, int amount) {
        // A null player or a non-positive amount does nothing. An unloaded player gets the credit
        // as an increment on the row, which is seeded first if needed.
        if (uuid == null || amount <= 0) return;
        PlayerStats stats = cache.get(uuid);
        if (stats != null) {
            apply(stats, () -> stats.addPoints(amount), amount, 0, 0, 0, 0, 0, false);
        } else {
            increment(uuid, amount, 0, 0, 0, 0, 0, false);
        }
    }

    /**
     * Charges {@code cost} points and runs {@code step} in one database
     * transaction on the stats thread, then reports the outcome on the main
     * thread. If the step returns false the transaction is rolled back and the
     * result is {@link Result#REFUSED}; on a failure it is {@link Result#ERROR}.
     *
     * <p>On MySQL the points are reserved in the cache and charged on the row;
     * {@link Result#NO_POINTS} when the row lacks them. On SQLite the cached
     * balance is spent up front and given back when the purchase does not
     * succeed.</p>
     */
    public void purchase(UUID uuid, int cost, SqlStep step, Consumer<Result> callback) {
        PlayerStats stats = uuid == null ? null : cache.get(uuid);
        if (stats == null) {
            callMain(callback, Result.NOT_LOADED);
            return;
        }
        // A store that is unavailable or a negative cost gives ERROR, checked only after the
        // player was found loaded.
        if (unavailable || cost < 0) {
            callMain(callback, Result.ERROR);
            return;
        }
        boolean mysql = dialect.mysql();
        PlayerStats.Delta delta = null;
        if (mysql) {
            delta = stats.reserve(cost);
            if (delta == null) {
                callMain(callback, Result.NO_POINTS);
                return;
            }
        } else if (!stats.spend(cost)) {
            // SQLite: the cache is authoritative, so a player who cannot pay is
            // refused before any database work runs.
            callMain(callback, Result.NO_POINTS);
            return;
        } else {
            // SQLite: the spend is saved at once; a failed purchase adds the cost back and saves
            // again.
            markDirty(stats);
        }
        // An effectively final copy of the reservation for the task below.
        PlayerStats.Delta charged = delta;
        boolean submitted = submit("purchase of " + cost + " points by " + uuid, () -> {
            // Kept writes are replayed before the purchase; unlike chargeNow, a purchase still
            // goes ahead if some stay queued.
            if (mysql) retryPendingNow();
            Result outcome;
            try {
                outcome = purchaseNow(uuid, cost, step, mysql);
            } catch (Throwable failure) {
                // One retry for a retryable MySQL error other than the backoff exception.
                // purchaseNow already rolled back, so the retry runs the charge and step
                // again from the start: step can run twice, and only its work on the
                // connection is undone between attempts.
                if (mysql && isRetryable(failure) && !(failure instanceof ConnectionDownException)) {
                    dropIfBroken(failure);
                    try {
                        outcome = purchaseNow(uuid, cost, step, true);
                    } catch (Throwable retryFailure) {
                        plugin.getLogger().log(Level.SEVERE, "Stats: purchase by " + uuid + " failed (rolled back)", retryFailure);
                        outcome = Result.ERROR;
                    }
                } else {
                    plugin.getLogger().log(Level.SEVERE, "Stats: purchase by " + uuid + " failed (rolled back)", failure);
                    outcome = Result.ERROR;
                }
            }
            if (mysql) {
                // MySQL releases the reservation in every outcome, success included.
                stats.written(charged);
                if (outcome == Result.NO_POINTS) {
                    plugin.getLogger().warning("Stats: " + stats.getName() + " (" + uuid
                            + ") has fewer points in the database than here (spent on another"
                            + " server?); purchase cancelled.");
                }
                // The reservation is released; reload the balance from the row, or add the cost
                // back when nothing was charged and the row cannot be read.
                if (outcome == Result.SUCCESS) {
                    refreshQuietly(stats);
                } else {
                    giveBackReservation(stats, cost);
                }
            } else if (outcome != Result.SUCCESS) {
                // SQLite: any outcome other than SUCCESS gives back the cost spent from the cache
                // and saves it again.
                stats.addPoints(cost);
                markDirty(stats);
            }
            callMain(callback, outcome);
        });
        // The queue rejected the task: the cached points are given back and the caller gets ERROR.
        if (!submitted) {
            if (mysql) {
                stats.written(charged);
                stats.addPoints(cost);
            } else {
                stats.addPoints(cost);
            }
            callMain(callback, Result.ERROR);
        }
    }

    /** One transaction: optional charge + {@code step}. Stats thread. */
    private Result purchaseNow(UUID uuid, int cost, SqlStep step, boolean chargeRow) throws Exception {
        // The shared connection is switched to manual commit for this transaction only; finally
        // restores its previous mode for later statements. chargeRow is false on SQLite, where the
        // cost was already spent in the cache, so only step runs inside the transaction.
        Connection connection = requireConnection();
        boolean previous = connection.getAutoCommit();
        try {
            connection.setAutoCommit(false);
            // The charge is inside the transaction, so a step that refuses also rolls back
            // the subtraction. A cost of 0 skips the charge.
            if (chargeRow && cost > 0 && charge(connection, uuid, cost) != 1) {
                connection.rollback();
                return Result.NO_POINTS;
            }
            if (step != null && !step.run(connection)) {
                connection.rollback();
                return Result.REFUSED;
            }
            connection.commit();
            return Result.SUCCESS;
        } catch (Throwable failure) {
            // A failing rollback is ignored so that the original error is the one rethrown.
            try {
                connection.rollback();
            } catch (SQLException ignored) {
            }
            throw failure;
        } finally {
            try {
                connection.setAutoCommit(previous);
            } catch (SQLException ignored) {
            }
        }
    }

    /** Adds points to a cached player. Returns false if they are not loaded. */
    public boolean addPoints(UUID uuid, int amount) {
        // The amount is passed on unchecked; on MySQL it becomes the points field of the delta.
        PlayerStats stats = uuid == null ? null : cache.get(uuid);
        if (stats == null) return false;
        apply(stats, () -> stats.addPoints(amount), amount, 0, 0, 0, 0, 0, false);
        return true;
    }

    /**
     * Credits points to a player whether or not they are on this server; an
     * offline player gets the increment written to the database row. Returns
     * the amount granted (0 for a null player or a non-positive amount).
     */
    public int awardPoints(UUID uuid, int amount) {
        // Returns 0 without any change or extension call for a null player or a non-positive
        // amount.
        if (uuid == null || amount <= 0) return 0;
        PlayerStats stats = cache.get(uuid);
        if (stats != null) {
            apply(stats, () -> stats.addPoints(amount), amount, 0, 0, 0, 0, 0, false);
        } else {
            increment(uuid, amount, 0, 0, 0, 0, 0, false);
        }
        // Extensions are told for online and offline players alike, right after the change is
        // queued.
        fire(extension -> extension.onPointsAwarded(uuid, amount));
        return amount;
    }

    // -- Loading and saving ---------------------------------------------------

    /** Loads a player into the cache. Completes exceptionally when the store is unavailable. */
    public CompletableFuture<PlayerStats> load(UUID uuid, String name) {
        // Extensions are told before the core load.
        fire(extension -> extension.onLoad(uuid, name));
        // Read on the caller thread so the task uses the value current at call time.
        int startingPoints = startingPoints();
        // On MySQL the load retries once on a dead connection, reloads an entry that is already
        // cached, and schedules a delayed refresh.
        boolean mysql = dialect.mysql();
        CompletableFuture<PlayerStats> result = supply("load " + uuid, null, mysql, () -> {
            // Already cached: reuse the entry instead of creating another.
            PlayerStats already = cache.get(uuid);
            // Reusing the entry keeps reservations made against that object consistent; on MySQL
            // it is reloaded from the row.
            if (already != null) {
                already.setName(name);
                if (mysql) refreshNow(already);
                return already;
            }
            Connection connection = requireConnection();
            // New players get a row with the starting balance; the row is then read back, and a
            // default object covers the case where it still cannot be found.
            ensureRow(connection, uuid, name, startingPoints);
            PlayerStats stats = selectOne(connection, uuid);
            if (stats == null) {
                stats = new PlayerStats(uuid, name, startingPoints, 0, 0, 0, 0, 0, 0);
            }
            stats.setName(name);
            // putIfAbsent keeps the first entry if another load put one in meanwhile, and returns
            // that one.
            PlayerStats raced = cache.putIfAbsent(uuid, stats);
            return raced != null ? raced : stats;
        });
        if (mysql) {
            // Re-read the shared row once, a moment after the join.
            refreshLater(uuid);
        }
        return result;
    }

    /**
     * Returns a player's stats without adding them to the online cache, or null
     * when they have no row. Serves cached players immediately.
     */
    public CompletableFuture<PlayerStats> peek(UUID uuid) {
        // A null player completes with null and an unavailable store fails at once, both without
        // queueing.
        if (uuid == null) return CompletableFuture.completedFuture(null);
        PlayerStats cached = cache.get(uuid);
        if (cached != null) return CompletableFuture.completedFuture(cached);
        if (unavailable) return CompletableFuture.failedFuture(new SQLException("The stats database is not open"));
        // peekErrorLogged is shared with findUuid: only the first non-connection failure of the
        // session is logged at SEVERE, later ones at FINE.
        return supply("query " + uuid, peekErrorLogged, dialect.mysql(), () -> {
            // Checked again on the stats thread because the player may have been loaded while the
            // task waited.
            PlayerStats current = cache.get(uuid);
            return current != null ? current : selectOne(requireConnection(), uuid);
        });
    }

    /** Returns a still-loaded player's stats immediately, or null. */
    public PlayerStats cached(UUID uuid) {
        return cache.get(uuid);
    }

    /** Saves a player's stats and removes them from the cache. Extensions are told first. */
    public void unload(UUID uuid) {
        // Extensions are told first, then the entry is removed at once so later changes for this
        // player take the offline increment path.
        fire(extension -> extension.onUnload(uuid));
        PlayerStats stats = cache.remove(uuid);
        if (dialect.mysql()) {
            // Every stat change was already written as an atomic increment;
            // there is nothing to flush.
            submit("unload " + uuid, () -> cache.remove(uuid));
            return;
        }
        // On SQLite a full-row save persists the changes. An entry loaded again
        // meanwhile is removed and saved as well.
        PlayerStats memory = stats != null ? stats.copy() : null;
        submit("unload " + uuid, () -> {
            if (memory != null) upsert(memory);
            PlayerStats fresh = cache.remove(uuid);
            // An entry that a queued load added after the first removal is saved too, then
            // dropped.
            if (fresh != null && fresh != stats) upsert(fresh.copy());
        });
    }

    /**
     * Completes once the stats thread has retried the kept changes, or at once
     * when the store is unavailable or the queue is closed.
     */
    public CompletableFuture<Void> flush(UUID uuid) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        // The future completes in finally even if the replay throws, and at once when the store is
        // unavailable or the queue rejects the task; completion does not mean the kept writes
        // landed.
        if (unavailable || !submit("flush " + uuid, () -> {
            try {
                retryPendingNow();
            } finally {
                future.complete(null);
            }
        })) {
            future.complete(null);
        }
        return future;
    }

    /** MySQL only: reloads every cached player from the database. */
    public void refreshCached() {
        // Each player is reloaded by its own task, so one failure does not stop the others.
        if (!dialect.mysql() || unavailable) return;
        for (PlayerStats stats : cache.values()) {
            submit("refresh " + stats.getUuid(), () -> refreshQuietly(stats));
        }
    }

    /**
     * Queues a full-row save of a cached player (SQLite). Repeated marks before
     * the save runs are coalesced into one.
     */
    private void markDirty(PlayerStats stats) {
        UUID uuid = stats.getUuid();
        // add returns false when a save is already queued; that save snapshots the player when it
        // runs, so it includes this change too.
        if (!pendingSave.add(uuid)) return;
        if (!submit("save " + uuid, () -> {
            // The flag is cleared before the snapshot, so a change made after this point queues
            // another save instead of being lost.
            pendingSave.remove(uuid);
            // During close, players still cached are covered by the shutdown snapshot, so their
            // queued per-player save is skipped.
            if (closing && cache.get(uuid) == stats) return;
            // Snapshot at execution time: later changes mark the player again.
            upsert(stats.copy());
        })) {
            // The queue rejected the task: the flag is cleared so a later change can try to queue
            // a save again.
            pendingSave.remove(uuid);
        }
    }

    // -- Mutations ------------------------------------------------------------

    /**
     * Records a kill: the killer takes a share of the victim's points (see the
     * kill-steal settings) and the victim's win streak drops to zero.
     *
     * @return the points actually transferred (0 when the victim is not loaded,
     *         is the killer, or had nothing to give)
     */
    public int recordKill(UUID killer, UUID victim) {
        return recordKill(killer, victim, null);
    }

    /**
     * {@link #recordKill}, whose awarded share is passed through
     * {@code adjustAward}.
     */
    public int recordKill(UUID killer, UUID victim, IntUnaryOperator adjustAward) {
        // Null players and self-kills change nothing and return 0.
        if (killer == null || victim == null || killer.equals(victim)) return 0;
        // Both settings default to 5 and are read from the canonical path first, then the legacy
        // path.
        int percent = config("points.kill-steal-percent", "stats.kill-steal-percent", 5);
        int minimum = config("points.kill-steal-min", "stats.kill-steal-min", 5);
        int transferred;
        PlayerStats victimStats = cache.get(victim);
        if (victimStats != null) {
            if (dialect.mysql()) {
                // The victim's change comes back as one delta written to the row; the amount
                // transferred is its negated points, so a delta of -7 transfers 7.
                PlayerStats.Delta stolen = victimStats.stealPoints(percent, minimum, adjustAward);
                transferred = -stolen.points();
                writeDelta(victimStats, stolen);
            } else {
                // SQLite: the cache is changed directly, the streak reset, and a save queued.
                transferred = victimStats.takeKillPoints(percent, minimum, adjustAward);
                victimStats.resetStreak();
                markDirty(victimStats);
            }
        } else {
            // Not loaded here: no points are transferred, only the streak is reset.
            transferred = 0;
            // The offline victim's row only gets its streak reset, because no points can be taken
            // from it here.
            increment(victim, 0, 0, 0, 0, 0, 0, true);
        }
        PlayerStats killerStats = cache.get(killer);
        if (killerStats != null) {
            // The killer gets the transferred points, one kill and one step of streak (streakAdd
            // 1).
            apply(killerStats, () -> killerStats.addKill(transferred), transferred, 0, 1, 0, 0, 1, false);
        } else {
            increment(killer, transferred, 0, 1, 0, 0, 1, false);
        }
        fire(extension -> extension.onKill(killer, victim, transferred));
        return transferred;
    }

    /** Records a death: the death counter grows and the win streak drops to zero. */
    public void recordDeath(UUID player) {
        if (player == null) return;
        PlayerStats stats = cache.get(player);
        if (stats != null) {
            // One death, with the streak reset flag set.
            apply(stats, stats::addDeath, 0, 0, 0, 1, 0, 0, true);
        } else {
            increment(player, 0, 0, 0, 1, 0, 0, true);
        }
        fire(extension -> extension.onDeath(player));
    }

    /** Records that a player participated in a game. */
    public void recordGamePlayed(UUID player) {
        if (player == null) return;
        PlayerStats stats = cache.get(player);
        if (stats != null) {
            // One game played; the streak is left alone.
            apply(stats, stats::addGame, 0, 0, 0, 0, 1, 0, false);
        } else {
            increment(player, 0, 0, 0, 0, 1, 0, false);
        }
        fire(extension -> extension.onGamePlayed(player));
    }

    /**
     * Credits the configured win points to the player and records the win.
     *
     * @return the amount credited
     */
    public int recordWin(UUID player) {
        return recordWin(player, null);
    }

    /**
     * {@link #recordWin}, but the reward is passed through {@code adjustAward}
     * and kept between 0 and the configured amount.
     */
    public int recordWin(UUID player, IntUnaryOperator adjustAward) {
        if (player == null) return 0;
        // A negative configured amount becomes 0.
        int configured = Math.max(0, config("points.win", "stats.win-points", 30));
        // The adjusted reward stays between 0 and the configured amount: with 30 configured, a
        // result of 45 gives 30, -5 gives 0 and 12 gives 12.
        int awarded = adjustAward == null ? configured
                : Math.max(0, Math.min(configured, adjustAward.applyAsInt(configured)));
        PlayerStats stats = cache.get(player);
        if (stats != null) {
            apply(stats, () -> stats.addWin(awarded), awarded, 1, 0, 0, 0, 0, false);
        } else {
            increment(player, awarded, 1, 0, 0, 0, 0, false);
        }
        fire(extension -> extension.onWin(player, awarded));
        return awarded;
    }

    // -- Queries --------------------------------------------------------------

    /**
     * Returns up to {@code limit} players ordered by {@code column} (descending).
     * {@code column} must be one of: points, wins, kills.
     */
    public CompletableFuture<List<PlayerStats>> top(String column, int limit) {
        // The lowercased name must be a key of TOP_COLUMNS: "Kills" maps to kills, while "name"
        // fails the future without a query. Only these fixed strings ever reach the SQL text.
        String sqlColumn = column == null ? null : TOP_COLUMNS.get(column.toLowerCase(Locale.ROOT));
        if (sqlColumn == null) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Invalid top column: " + column));
        }
        // The limit is kept between 1 and 100: 500 becomes 100 and 0 becomes 1.
        int capped = Math.max(1, Math.min(MAX_TOP_LIMIT, limit));
        // Only players who played at least one game are listed; ties fall back to points, then
        // name. The limit is bound as a parameter.
        String sql = "SELECT uuid, name, points, wins, kills, deaths, games, current_streak, best_streak FROM "
                + dialect.table("stats")
                + " WHERE games > 0 ORDER BY " + sqlColumn + " DESC, points DESC, name ASC LIMIT ?";
        return supply("top " + sqlColumn, null, dialect.mysql(), () -> {
            List<PlayerStats> result = new ArrayList<>(capped);
            try (PreparedStatement query = requireConnection().prepareStatement(sql)) {
                query.setInt(1, capped);
                try (ResultSet rows = query.executeQuery()) {
                    while (rows.next()) result.add(read(rows));
                }
            }
            // The result is stored for cachedTop, on the stats thread.
            rememberTop(sqlColumn, capped, result);
            return result;
        });
    }

    /** The load indicator and the top-list cache; both are touched from both threads. */
    private final AtomicInteger queued = new AtomicInteger();
    /**
     * taskStartedAt is 0 while no task runs; lastConnectionErrorAt is set by onFailure and
     * warnKept.
     */
    private volatile long taskStartedAt, lastConnectionErrorAt;
    /** A completed {@link #top} query; rows are immutable copies. */
    public record CachedTop(List<PlayerStats> list, int limit, long time) { }
    /**
     * Holds the last stored result for each column; rememberTop decides whether a new one replaces
     * it.
     */
    private final Map<String, CachedTop> lastTops = new ConcurrentHashMap<>();

    /**
     * Whether the store can serve a request quickly right now: it is open, not
     * waiting for a MySQL reconnect, the queue is short, no task has been
     * running too long and there was no recent connection error.
     */
    public boolean responsive() {
        if (unavailable || closing) return false;
        // After the first MySQL open, a null connection means it was dropped and the next call has
        // to reconnect.
        if (dialect.mysql() && mysqlOpened && connection == null) return false; // waiting out RECONNECT_BACKOFF_MS
        if (queued.get() > RESPONSIVE_MAX_QUEUE) return false;
        long now = System.currentTimeMillis();
        long started = taskStartedAt;
        // Example: a task that started 1.5 s ago exceeds the 1000 ms limit, so the store reports
        // it is not responsive.
        if (started != 0 && now - started > RESPONSIVE_MAX_TASK_MS) return false;
        return now - lastConnectionErrorAt > RESPONSIVE_ERROR_MS;
    }

    /**
     * A recent {@link #top} result cut to {@code limit} rows, or null when none
     * exists or it was queried with a smaller limit.
     */
    public CachedTop cachedTop(String column, int limit) {
        String sqlColumn = column == null ? null : TOP_COLUMNS.get(column.toLowerCase(Locale.ROOT));
        CachedTop cached = sqlColumn == null ? null : lastTops.get(sqlColumn);
        // A list fetched with a smaller limit cannot answer a larger request: a cached limit of 10
        // asked for 20 gives null, asked for 5 gives the first five rows with the original time.
        if (cached == null || cached.limit() < limit) return null;
        // When fewer rows exist than asked for, the stored entry is returned as is.
        if (cached.list().size() <= limit) return cached;
        return new CachedTop(List.copyOf(cached.list().subList(0, limit)), limit, cached.time());
    }

    /**
     * Keeps a longer fresh result when a shorter one arrives soon after, so a
     * short board does not cut down a longer answer. After this window a
     * shorter result replaces it.
     */
    private static final long TOP_KEEP_LONGER_MS = 60_000;

    private void rememberTop(String column, int limit, List<PlayerStats> result) {
        long now = System.currentTimeMillis();
        CachedTop current = lastTops.get(column);
        // Example: a 50-row list 20 s old is kept when a 10-row result arrives; once it is 60 s
        // old, the shorter result replaces it.
        if (current != null && current.limit() > limit && now - current.time() < TOP_KEEP_LONGER_MS) return;
        lastTops.put(column, new CachedTop(List.copyOf(result), limit, now));
    }

    /**
     * Resolves a last known name to a uuid, or null. Scans the online cache
     * first (case-insensitive), then the table, where the most recently
     * updated matching row wins.
     */
    public CompletableFuture<UUID> findUuid(String name) {
        // Null, empty or longer than 64 characters (the VARCHAR(64) name column) returns null
        // without a query.
        if (name == null || name.isEmpty() || name.length() > 64) return CompletableFuture.completedFuture(null);
        // The cache scan ignores case and returns the first match in iteration order.
        for (PlayerStats stats : cache.values()) {
            if (name.equalsIgnoreCase(stats.getName())) return CompletableFuture.completedFuture(stats.getUuid());
        }
        if (unavailable) return CompletableFuture.failedFuture(new SQLException("The stats database is not open"));
        boolean mysql = dialect.mysql();
        // Only the SQLite query adds COLLATE NOCASE; the MySQL query compares with the column's
        // own collation.
        String sql = "SELECT uuid FROM " + dialect.table("stats") + " WHERE name = ?"
                // SQLite matches names case-insensitively.
                + (mysql ? "" : " COLLATE NOCASE") + " ORDER BY updated_at DESC LIMIT 1";
        return supply("find a player by name", peekErrorLogged, mysql, () -> {
            try (PreparedStatement query = requireConnection().prepareStatement(sql)) {
                query.setString(1, name);
                try (ResultSet rows = query.executeQuery()) {
                    if (!rows.next()) return null;
                    String text = rows.getString(1);
                    // A stored uuid that does not parse gives null instead of failing the lookup.
                    try {
                        return text == null ? null : UUID.fromString(text);
                    } catch (IllegalArgumentException corrupt) {
                        return null;
                    }
                }
            }
        });
    }

    /** Creates the name lookup index (see {@link #findUuid}) unless it exists. */
    private void createNameIndex(Connection connection, boolean mysql) {
        // MySQL creates idx_name and SQLite creates idx_hg_stats_name on the name column.
        String sql = mysql
                ? "CREATE INDEX idx_name ON " + dialect.table("stats") + " (name)"
                : "CREATE INDEX IF NOT EXISTS idx_hg_stats_name ON hg_stats(name COLLATE NOCASE)";
        try (Statement create = connection.createStatement()) {
            if (mysql) {
                // MySQL has no CREATE INDEX IF NOT EXISTS: check first.
                try (PreparedStatement check = connection.prepareStatement(
                        "SELECT 1 FROM information_schema.statistics"
                                + " WHERE table_schema = DATABASE() AND table_name = ?"
                                + " AND index_name = 'idx_name' LIMIT 1")) {
                    check.setString(1, dialect.table("stats"));
                    try (ResultSet rows = check.executeQuery()) {
                        // An existing index returns before CREATE runs.
                        if (rows.next()) return;
                    }
                }
            }
            create.execute(sql);
        } catch (SQLException failure) {
            // 1061: the index already exists.
            if (!mysql || failure.getErrorCode() != 1061) {
                plugin.getLogger().log(Level.FINE, "Stats: could not create the name index", failure);
            }
        }
    }

    /**
     * Applies a change. On SQLite the in-memory entry is changed and saved
     * later; on MySQL the change is written as an atomic increment on the row.
     */
    private void apply(PlayerStats stats, Runnable change, long points, int wins, int kills,
                       int deaths, int games, int streakAdd, boolean streakReset) {
        // The change runnable is used only on SQLite; on MySQL stats.change produces the delta
        // that is written to the row.
        if (!dialect.mysql()) {
            change.run();
            markDirty(stats);
            return;
        }
        writeDelta(stats, stats.change(points, wins, kills, deaths, games, streakAdd, streakReset));
    }

    /** Writes a delta of a cached player to the database row. */
    private void writeDelta(PlayerStats stats, PlayerStats.Delta delta) {
        // If the queue rejects the write, the reservation on the cached copy is released.
        PendingWrite write = new PendingWrite(stats.getUuid(), stats, delta, startingPoints());
        if (!submit("update " + write.uuid(), () -> writeOrKeep(write))) stats.written(delta);
    }

    /** Writes an increment for a player who is not cached here. */
    private void increment(UUID uuid, int points, int wins, int kills, int deaths, int games,
                           int streakAdd, boolean streakReset) {
        // The cached copy is null, so writeNow seeds a missing row before incrementing it.
        PendingWrite write = new PendingWrite(uuid, null,
                new PlayerStats.Delta(points, wins, kills, deaths, games, streakAdd, streakReset), startingPoints());
        submit("increment " + uuid, () -> writeOrKeep(write));
    }

    /**
     * A stat increment to write. {@code cached} is the player's cached copy the
     * delta was reserved from, or null. {@code startingPoints} seeds a missing
     * row.
     */
    private record PendingWrite(UUID uuid, PlayerStats cached, PlayerStats.Delta delta, int startingPoints) { }

    /** Increments kept until MySQL can take them, oldest first. Stats thread only. */
    private final ArrayDeque<PendingWrite> pendingWrites = new ArrayDeque<>();
    /**
     * Set by the first kept write and cleared when both queues drain, so each outage logs one
     * warning and one recovery message.
     */
    private final AtomicBoolean pendingWarned = new AtomicBoolean();
    /**
     * Allows at most one pending retry timer.
     */
    private final AtomicBoolean retryScheduled = new AtomicBoolean();
    /**
     * 100 server ticks, five seconds at the normal 20 ticks per second, the same span as
     * RECONNECT_BACKOFF_MS.
     */
    private static final long RETRY_PENDING_TICKS = 100;

    /**
     * Writes an increment to the database. On MySQL, when the database cannot
     * take it now, it is kept and retried later in order. Stats thread only.
     */
    private void writeOrKeep(PendingWrite write) throws Exception {
        boolean mysql = dialect.mysql();
        if (mysql) {
            // Kept writes are replayed first; if any remain, this one goes to the back of the
            // queue.
            retryPendingNow();
            if (!pendingWrites.isEmpty()) {
                // Never leapfrog kept changes.
                keep(write, null);
                return;
            }
        }
        try {
            writeNow(write);
        } catch (Throwable failure) {
            // SQLite or a non-retryable error: the reservation is released, the cache reloaded and
            // the error rethrown for submit to log.
            if (!mysql || !isRetryable(failure)) {
                failed(write);
                throw failure;
            }
            // One immediate retry, on a new connection if the old one broke.
            Throwable cause = failure;
            // The backoff exception goes straight to the queue, since an immediate retry would
            // fail the same way.
            if (!(failure instanceof ConnectionDownException)) {
                dropIfBroken(failure);
                try {
                    writeNow(write);
                    afterWrite(write);
                    return;
                } catch (Throwable retry) {
                    if (!isRetryable(retry)) {
                        failed(write);
                        throw retry;
                    }
                    dropIfBroken(retry);
                    cause = retry;
                }
            }
            // After the retry fails too, the write is kept and afterWrite waits until it lands, so
            // the reservation stays held meanwhile.
            keep(write, cause);
            return;
        }
        afterWrite(write);
    }

    /**
     * An offline write seeds the row first and then increments it. A cached write increments
     * first; zero rows means no row exists, so it is seeded and the increment repeated. Example:
     * starting points 100 and a delta of +30 leave a new row at 130.
     */
    private void writeNow(PendingWrite write) throws SQLException {
        Connection connection = requireConnection();
        UUID uuid = write.uuid();
        PlayerStats.Delta delta = write.delta();
        // A missing row is seeded and the increment repeated.
        if (write.cached() == null) {
            ensureRow(connection, uuid, null, write.startingPoints());
            runIncrement(connection, uuid, delta.points(), delta.wins(), delta.kills(),
                    delta.deaths(), delta.games(), delta.streakAdd(), delta.streakReset());
            return;
        }
        if (runIncrement(connection, uuid, delta.points(), delta.wins(), delta.kills(),
                delta.deaths(), delta.games(), delta.streakAdd(), delta.streakReset()) != 0) return;
        ensureRow(connection, uuid, null, write.startingPoints());
        runIncrement(connection, uuid, delta.points(), delta.wins(), delta.kills(),
                delta.deaths(), delta.games(), delta.streakAdd(), delta.streakReset());
    }

    /** A write landed in the database: release what was reserved and reconcile the cache entry. */
    private void afterWrite(PendingWrite write) {
        // Releases the reservation on the copy the delta came from. If the player was loaded again
        // into a new object before the write ran, that load read the row before the increment on
        // this single thread, so the delta is applied to the new object as well.
        PlayerStats.Delta delta = write.delta();
        if (write.cached() != null) write.cached().written(delta);
        PlayerStats current = cache.get(write.uuid());
        // Apply the delta to a different entry loaded while it was in flight.
        if (current != null && current != write.cached()) {
            current.applyDelta(delta.points(), delta.wins(), delta.kills(),
                    delta.deaths(), delta.games(), delta.streakAdd(), delta.streakReset());
        }
    }

    /** The write is abandoned: release what was reserved and reload the cached copy. */
    private void failed(PendingWrite write) {
        // Offline writes have no cached copy and nothing to release.
        if (write.cached() == null) return;
        write.cached().written(write.delta());
        refreshQuietly(write.cached());
    }

    /**
     * New kept writes go to the back, so they are replayed in arrival order.
     */
    private void keep(PendingWrite write, Throwable cause) {
        pendingWrites.addLast(write);
        warnKept(cause);
        scheduleRetry();
    }

    private void warnKept(Throwable cause) {
        // Updated on every keep, so responsive reports false for 30 s after each one.
        lastConnectionErrorAt = System.currentTimeMillis();
        if (pendingWarned.compareAndSet(false, true)) {
            plugin.getLogger().warning("Stats: MySQL cannot write now (connection"
                    + " down or a temporary error); stat, season, kit and cosmetic changes are kept"
                    + " and will be written when it can (logged once per outage)"
                    + (cause == null ? "." : ": " + messages(cause)));
        }
    }

    /** Writes everything that can be written now. Stats thread only. */
    private void retryPendingNow() {
        // Replays from the head. A retryable failure stops the whole replay, kept changes
        // included, and the same write is tried first next time. A non-retryable failure drops
        // just that write, releases and reloads its cache entry, and continues.
        PendingWrite write;
        while ((write = pendingWrites.peekFirst()) != null) {
            try {
                writeNow(write);
            } catch (Throwable failure) {
                if (dialect.mysql() && isRetryable(failure)) {
                    // Keep the order: the same write is retried later and no
                    // newer change may overtake it.
                    dropIfBroken(failure);
                    scheduleRetry();
                    return;
                }
                pendingWrites.pollFirst();
                failed(write);
                plugin.getLogger().log(Level.SEVERE, "Stats: failed to write a kept change"
                        + " of " + write.uuid(), failure);
                continue;
            }
            pendingWrites.pollFirst();
            afterWrite(write);
        }
        // Kept extension changes are replayed only after every increment is written; a retryable
        // failure above returns before this point.
        Iterator<Map.Entry<String, KeptChange>> it = keptChanges.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, KeptChange> kept = it.next();
            try {
                kept.getValue().write(requireConnection());
            } catch (Throwable failure) {
                if (dialect.mysql() && isRetryable(failure)) {
                    dropIfBroken(failure);
                    scheduleRetry();
                    return;
                }
                it.remove();
                plugin.getLogger().log(Level.SEVERE, "Stats: failed to write a kept change"
                        + " (" + kept.getKey() + ")", failure);
                continue;
            }
            it.remove();
            changeWritten(kept.getValue());
        }
        // The recovery message is logged only if a warning was logged, and only once both queues
        // are empty.
        if (pendingWarned.compareAndSet(true, false)) {
            plugin.getLogger().info("Stats: MySQL is writable again; the kept stat,"
                    + " season, kit and cosmetic changes were written.");
        }
    }

    private void scheduleRetry() {
        // The timer fires on the main thread and only queues the replay, which runs on the stats
        // thread. The flag is cleared first, so a failing replay can schedule the next timer.
        if (closing || !retryScheduled.compareAndSet(false, true)) return;
        try {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                retryScheduled.set(false);
                if (unavailable || closing) return;
                submit("write kept stat changes", this::retryPendingNow);
            }, RETRY_PENDING_TICKS);
        } catch (RuntimeException | LinkageError noScheduler) {
            // No scheduler: a later write retries the kept changes.
            retryScheduled.set(false);
        }
    }

    /**
     * Reads the dialect once, so the SQL text and the binding match even if the field changes;
     * returns the update count, which is 0 when no row exists.
     */
    private int runIncrement(Connection connection, UUID uuid, int points, int wins, int kills,
                             int deaths, int games, int streakAdd, boolean streakReset) throws SQLException {
        SqlDialect dialect = this.dialect;
        try (PreparedStatement update = connection.prepareStatement(dialect.mysql()
                ? mysqlIncrement(dialect)
                : SQL_INCREMENT)) {
            int i = 1;
            update.setInt(i++, points);
            update.setInt(i++, wins);
            update.setInt(i++, kills);
            update.setInt(i++, deaths);
            update.setInt(i++, games);
            // The reset flag is bound as 1 or 0 for both CASE WHEN ? placeholders.
            update.setInt(i++, streakReset ? 1 : 0);
            update.setInt(i++, streakAdd);
            update.setInt(i++, streakReset ? 1 : 0);
            update.setInt(i++, streakAdd);
            update.setLong(i++, System.currentTimeMillis());
            update.setString(i, uuid.toString());
            return update.executeUpdate();
        }
    }

    /**
     * Subtracts {@code amount} only when the row still holds it. Returns the
     * update count: 1 when charged, 0 when the row is missing or cannot pay.
     */
    private int charge(Connection connection, UUID uuid, int amount) throws SQLException {
        // Parameter order matches chargeSql: amount, time, uuid, amount again for the guard.
        try (PreparedStatement update = connection.prepareStatement(chargeSql(dialect))) {
            update.setInt(1, amount);
            update.setLong(2, System.currentTimeMillis());
            update.setString(3, uuid.toString());
            update.setInt(4, amount);
            return update.executeUpdate();
        }
    }

    /**
     * Creates a player's row with the configured starting balance if it does
     * not exist. Existing rows keep their balance; only a given name is updated.
     */
    private void ensureRow(Connection connection, UUID uuid, String name, int startingPoints)
            throws SQLException {
        // Reads the dialect once so the SQL and the fifth parameter match.
        SqlDialect dialect = this.dialect;
        try (PreparedStatement seed = connection.prepareStatement(dialect.mysql()
                ? mysqlEnsureRow(dialect)
                : SQL_ENSURE_ROW)) {
            seed.setString(1, uuid.toString());
            // An empty name is bound as NULL, so COALESCE keeps the stored name.
            if (name == null || name.isEmpty()) seed.setNull(2, Types.VARCHAR); else seed.setString(2, name);
            seed.setInt(3, startingPoints);
            seed.setLong(4, System.currentTimeMillis());
            if (dialect.mysql()) {
                if (name == null || name.isEmpty()) seed.setNull(5, Types.VARCHAR); else seed.setString(5, name);
            }
            seed.executeUpdate();
        }
    }

    /**
     * Returns null when the player has no row.
     */
    private PlayerStats selectOne(Connection connection, UUID uuid) throws SQLException {
        try (PreparedStatement query = connection.prepareStatement(selectOneSql(dialect))) {
            query.setString(1, uuid.toString());
            try (ResultSet rows = query.executeQuery()) {
                return rows.next() ? read(rows) : null;
            }
        }
    }

    /** Re-reads a cached player's row into their cached copy. Stats thread only. */
    private void refreshNow(PlayerStats stats) throws SQLException {
        // The identity check skips players who left or were loaded again into another object since
        // the task was queued.
        if (cache.get(stats.getUuid()) != stats) return; // unloaded already
        PlayerStats fresh = selectOne(requireConnection(), stats.getUuid());
        if (fresh != null) stats.refresh(fresh);
    }

    /** {@link #refreshNow} for callers that must not fail the surrounding work. */
    private void refreshQuietly(PlayerStats stats) {
        try {
            refreshNow(stats);
        } catch (Throwable failure) {
            plugin.getLogger().log(Level.FINE, "Stats: could not reload " + stats.getUuid(), failure);
        }
    }

    /** Re-reads the player's cache entry once, shortly after the join. */
    private void refreshLater(UUID uuid) {
        // The timer runs on the main thread, fetches whatever entry is cached 40 ticks later, and
        // queues its reload on the stats thread.
        try {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                PlayerStats stats = cache.get(uuid);
                if (stats != null && !unavailable) submit("refresh " + uuid, () -> refreshQuietly(stats));
            }, REFRESH_AFTER_LOAD_TICKS);
        } catch (RuntimeException | LinkageError ignored) {
            // No scheduler: the entry is not reloaded.
        }
    }

    /**
     * SQLite only, because SQL_UPSERT uses SQLite syntax; callers pass copies so the values cannot
     * change while they are bound.
     */
    private void upsert(PlayerStats stats) throws SQLException {
        try (PreparedStatement insert = requireConnection().prepareStatement(SQL_UPSERT)) {
            insert.setString(1, stats.getUuid().toString());
            String name = stats.getName();
            if (name == null || name.isEmpty()) insert.setNull(2, Types.VARCHAR); else insert.setString(2, name);
            insert.setInt(3, stats.getPoints());
            insert.setInt(4, stats.getWins());
            insert.setInt(5, stats.getKills());
            insert.setInt(6, stats.getDeaths());
            insert.setInt(7, stats.getGames());
            insert.setInt(8, stats.getCurrentStreak());
            insert.setInt(9, stats.getBestStreak());
            insert.setLong(10, System.currentTimeMillis());
            insert.executeUpdate();
        }
    }

    /**
     * UUID.fromString throws on a malformed uuid, which fails the whole query it was read for,
     * such as a top list.
     */
    private static PlayerStats read(ResultSet rows) throws SQLException {
        return new PlayerStats(
                UUID.fromString(rows.getString("uuid")),
                rows.getString("name"),
                rows.getInt("points"),
                rows.getInt("wins"),
                rows.getInt("kills"),
                rows.getInt("deaths"),
                rows.getInt("games"),
                rows.getInt("current_streak"),
                rows.getInt("best_streak"));
    }

    // -- Connection and lifecycle ---------------------------------------------

    private Connection requireConnection() throws SQLException {
        // SQLite never reconnects: a null connection means not open or already closed.
        Connection current;
        if (!dialect.mysql()) {
            current = connection;
            if (current == null) throw new SQLException("The stats database is not open");
            return current;
        }
        // Reuse the open connection; validate it only after it was idle.
        long now = System.currentTimeMillis();
        current = connection;
        // Validation runs only after 30 s idle: used 10 s ago, the connection is reused unchecked;
        // used 31 s ago, isValid waits up to 2 s for an answer.
        if (current != null && now - lastUsed > VALIDATE_AFTER_MS) {
            boolean alive;
            try {
                alive = current.isValid(2);
            } catch (SQLException invalid) {
                alive = false;
            }
            if (!alive) {
                plugin.getLogger().warning("Stats: the MySQL connection was lost; reconnecting.");
                dropConnection();
                current = null;
            }
        }
        if (current == null) {
            // Never opened (connector null) or disabled gives a plain SQLException, not the
            // backoff exception.
            if (unavailable || connector == null) throw new SQLException("The stats database is not open");
            // Fail at once while backing off instead of reconnecting on every call.
            if (now - lastConnectAttempt < RECONNECT_BACKOFF_MS) {
                throw new ConnectionDownException("The MySQL connection is down (retrying in a few seconds)");
            }
            lastConnectAttempt = now;
            current = connector.connect();
            connection = current;
            plugin.getLogger().info("Stats: reconnected to MySQL/MariaDB (" + settings.describe() + ").");
        }
        lastUsed = now;
        return current;
    }

    /** Closes the MySQL connection so the next call reconnects. Stats thread only. */
    private void dropConnection() {
        // Resets lastConnectAttempt, so the next call reconnects at once instead of waiting out
        // the backoff. The SQLite connection is never dropped.
        Connection current = connection;
        if (current == null || !dialect.mysql()) return;
        connection = null;
        lastConnectAttempt = 0;
        closeQuietly(current);
    }

    /** Records a connection failure (see {@link #responsive}) and drops the connection if broken. */
    private void onFailure(Throwable failure) {
        // Only retryable or unavailable failures mark a recent connection error for responsive.
        if (isRetryable(failure) || failure instanceof UnavailableException) {
            lastConnectionErrorAt = System.currentTimeMillis();
        }
        if (dialect.mysql()) dropIfBroken(failure);
    }

    /**
     * Drops a connection that is clearly broken so the next call reconnects.
     * The synthetic "connection down, retry soon" failure is not a sign of a
     * broken connection.
     */
    private void dropIfBroken(Throwable failure) {
        // The backoff exception comes from requireConnection, not from the connection itself.
        if (failure instanceof ConnectionDownException) return;
        if (SqlDialect.isConnectionError(failure)
                || hasErrorCode(failure, RECONNECT_CODES, RECONNECT_STATES)) dropConnection();
    }

    /**
     * Server errors after which the connection is dropped and rebuilt.
     * Deadlock and lock-wait timeout stay retryable but keep the connection.
     */
    private static final Set<Integer> RECONNECT_CODES = Set.of(
            1927,  // ER_CONNECTION_KILLED
            1290,  // ER_OPTION_PREVENTS_STATEMENT (--read-only: a replica)
            1792,  // ER_CANT_EXECUTE_IN_READ_ONLY_TRANSACTION
            1836); // ER_READ_ONLY_MODE

    /**
     * SQLState values that, like RECONNECT_CODES, cause the connection to be rebuilt.
     */
    private static final Set<String> RECONNECT_STATES = Set.of(
            "25006"); // read-only transaction

    /**
     * Errors worth retrying; the deadlock, lock-wait and interruption codes are not in
     * RECONNECT_CODES, so they are retried on the same connection.
     */
    private static final Set<Integer> TRANSIENT_CODES = Set.of(
            1213,  // ER_LOCK_DEADLOCK
            1205,  // ER_LOCK_WAIT_TIMEOUT
            1927,  // ER_CONNECTION_KILLED
            1317,  // ER_QUERY_INTERRUPTED
            1290,  // ER_OPTION_PREVENTS_STATEMENT: replica briefly read-only
            1792,  // ER_CANT_EXECUTE_IN_READ_ONLY_TRANSACTION: still read-only
            1836); // ER_READ_ONLY_MODE

    /**
     * SQLState values that make an error retryable, matched anywhere in the cause chain.
     */
    private static final Set<String> TRANSIENT_STATES = Set.of(
            "40001", // deadlock / serialization failure
            "70100", // query execution was interrupted
            "25006"); // read-only transaction

    /** True for SQL errors that are likely to pass on a retry. */
    public static boolean isTransientError(Throwable failure) {
        // A SQLTransactionRollbackException anywhere in the chain counts; the self-cause check
        // stops the loop on a throwable that is its own cause.
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof SQLTransactionRollbackException) return true;
            // Stop at a self-referencing cause.
            if (cause.getCause() == cause) break;
        }
        return hasErrorCode(failure, TRANSIENT_CODES, TRANSIENT_STATES);
    }

    /** Whether a failed write is worth retrying: a connection error or a transient error. */
    public static boolean isRetryable(Throwable failure) {
        // Used for both the immediate retry and the decision to keep a write rather than drop it.
        return SqlDialect.isConnectionError(failure) || isTransientError(failure);
    }

    /**
     * Walks the cause chain: the MySQL error can sit below the exception that
     * actually surfaced.
     */
    private static boolean hasErrorCode(Throwable root, Set<Integer> codes,
                                        Set<String> states) {
        // Both the vendor code and the SQLState of each SQLException in the chain are checked.
        for (Throwable cause = root; cause != null; cause = cause.getCause()) {
            if (cause instanceof SQLException sql) {
                if (codes.contains(sql.getErrorCode())) return true;
                if (sql.getSQLState() != null && states.contains(sql.getSQLState())) return true;
            }
            if (cause.getCause() == cause) break;
        }
        return false;
    }

    /**
     * Used where a close failure must not replace the error being reported.
     */
    private static void closeQuietly(Connection connection) {
        try {
            connection.close();
        } catch (SQLException ignored) {
        }
    }

    /** Every message in the cause chain: the real error is often below the wrapper. */
    private static String messages(Throwable root) {
        // Joins the chain's messages with " <- ", outermost first, skipping text already present;
        // a cause without a message contributes its class name.
        StringBuilder text = new StringBuilder();
        for (Throwable cause = root; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
            String message = cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
            if (text.indexOf(message) < 0) {
                if (text.length() > 0) text.append(" <- ");
                text.append(message);
            }
        }
        return text.toString();
    }

    /** A UUID in an operation description; replaced to build the warning key. */
    private static final Pattern UUID_TEXT = Pattern.compile(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    /** Last warning time per normalized operation; stats thread only. */
    private final Map<String, Long> connectionWarnings = new HashMap<>();
    /**
     * Same-kind connection warnings are logged at most once a minute.
     */
    private static final long CONNECTION_WARNING_INTERVAL_MS = 60_000;

    /**
     * Logs a connection failure once per operation kind within the interval;
     * repeats are logged at FINE.
     */
    private void connectionWarning(String description, Throwable failure) {
        // Player UUIDs are replaced so the same operation shares one key.
        String key = UUID_TEXT.matcher(description).replaceAll("<player>");
        // Example: "charge points of" followed by a player UUID becomes "charge points of
        // <player>", so every player's failed charge shares one timer.
        long now = System.currentTimeMillis();
        Long last = connectionWarnings.get(key);
        if (last != null && now - last < CONNECTION_WARNING_INTERVAL_MS) {
            plugin.getLogger().log(Level.FINE, "Stats: could not " + description + ": " + messages(failure));
            return;
        }
        // The map is cleared once it passes 200 keys, so it stays small.
        if (connectionWarnings.size() > 200) connectionWarnings.clear();
        connectionWarnings.put(key, now);
        // The warning prints the normalized key, not the player's UUID.
        plugin.getLogger().warning("Stats: could not " + key + " (MySQL connection down: "
                + messages(failure) + "). The same warning is not repeated for "
                + (CONNECTION_WARNING_INTERVAL_MS / 1000) + " s.");
    }

    /** Delivers a purchase outcome to its caller on the MAIN thread. */
    private void callMain(Consumer<Result> callback, Result result) {
        // A null callback is ignored. On the main thread it runs inline; elsewhere it is scheduled
        // only while the plugin is enabled, otherwise it never runs.
        if (callback == null) return;
        Runnable deliver = () -> {
            try {
                callback.accept(result);
            } catch (Throwable failure) {
                plugin.getLogger().log(Level.WARNING, "Stats: a purchase callback failed", failure);
            }
        };
        try {
            if (Bukkit.isPrimaryThread()) deliver.run();
            else if (plugin.isEnabled()) Bukkit.getScheduler().runTask(plugin, deliver);
        } catch (RuntimeException dropped) {
            // The plugin was disabled meanwhile: the callback is not run.
        }
    }

    private int startingPoints() {
        // A negative configured starting balance becomes 0.
        return Math.max(0, config("stats.starting-points", 100));
    }

    /**
     * An integer setting read from the canonical path when set, otherwise from
     * the legacy path, otherwise the fallback.
     */
    private int config(String canonical, String legacy, int fallback) {
        // Example: with the canonical path set, its value is used even if the legacy one is set
        // too; with neither set, the fallback; any exception gives the fallback.
        try {
            FileConfiguration config = plugin.getConfig();
            if (config.isSet(canonical)) return config.getInt(canonical, fallback);
            if (!config.isSet(legacy)) return fallback;
            return config.getInt(legacy, fallback);
        } catch (Exception broken) {
            return fallback;
        }
    }

    /** An integer setting, or the fallback when it cannot be read. */
    private int config(String path, int fallback) {
        try {
            return plugin.getConfig().getInt(path, fallback);
        } catch (Exception broken) {
            return fallback;
        }
    }

    /**
     * A named stats-thread task, so the tasks dropped on a forced shutdown can
     * be listed by what they were meant to do.
     */
    private record NamedTask(String what, Runnable body) implements Runnable {
        /**
         * shutdownNow returns the runnables that were passed to execute, here NamedTask objects,
         * so close can read what each dropped task was for.
         */
        @Override
        public void run() {
            body.run();
        }
    }

    /** Runs a task on the stats thread, isolating failures. */
    private boolean submit(String description, SqlTask task) {
        // Failures are logged and never reach the caller; the return value only says whether the
        // task was queued.
        try {
            executor.execute(new NamedTask(description, tracked(() -> {
                try {
                    task.run();
                } catch (Throwable failure) {
                    onFailure(failure);
                    if (dialect.mysql() && SqlDialect.isConnectionError(failure)) {
                        connectionWarning(description, failure);
                    } else {
                        plugin.getLogger().log(Level.SEVERE, "Stats: failed to " + description, failure);
                    }
                }
            })));
            return true;
        } catch (RejectedExecutionException closed) {
            // tracked already counted this task while it was being built, so the rejected one is
            // taken off the count again.
            queued.decrementAndGet();
            plugin.getLogger().warning("Stats: queue closed, could not " + description);
            return false;
        }
    }

    /**
     * Runs a task on the stats thread and completes the returned future with its
     * result (or failure) there.
     */
    private <T> CompletableFuture<T> supply(String description, AtomicBoolean errorLogged,
                                            boolean retryOnDeadConnection, SqlSupplier<T> task) {
        // The future completes on the stats thread; callers that touch the Bukkit API from it must
        // switch back to the main thread themselves.
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            executor.execute(new NamedTask(description, tracked(() -> {
                try {
                    future.complete(getWithRetry(retryOnDeadConnection, task));
                } catch (Throwable failure) {
                    onFailure(failure);
                    if (failure instanceof UnavailableException) {
                        warnUnavailableOnce();
                    } else if (dialect.mysql() && SqlDialect.isConnectionError(failure)) {
                        // Lookups with their own error flag log connection errors at FINE.
                        if (errorLogged == null) {
                            connectionWarning(description, failure);
                        } else {
                            plugin.getLogger().log(Level.FINE, "Stats: could not " + description + ": " + messages(failure));
                        }
                    } else if (errorLogged == null || errorLogged.compareAndSet(false, true)) {
                        plugin.getLogger().log(Level.SEVERE, "Stats: failed to " + description
                                + (errorLogged == null ? "" : " (further errors of this kind are not logged)"), failure);
                    } else {
                        plugin.getLogger().log(Level.FINE, "Stats: failed to " + description, failure);
                    }
                    future.completeExceptionally(failure);
                }
            })));
        } catch (RejectedExecutionException closed) {
            // Same count correction as in submit, and the future fails with the rejection.
            queued.decrementAndGet();
            plugin.getLogger().warning("Stats: queue closed, could not " + description);
            future.completeExceptionally(closed);
        }
        return future;
    }

    // -- Plumbing types -------------------------------------------------------

    /**
     * Counts queued + running work and records when the running task started,
     * for {@link #responsive}.
     */
    private Runnable tracked(Runnable body) {
        // Counts the task when it is wrapped, before execute, so callers must undo the count if
        // execute rejects it.
        queued.incrementAndGet();
        return () -> {
            taskStartedAt = System.currentTimeMillis();
            try {
                body.run();
            } finally {
                taskStartedAt = 0;
                queued.decrementAndGet();
            }
        };
    }

    /**
     * The task can run twice: after a connection error on MySQL the connection is dropped and the
     * task is run once more on a fresh one.
     */
    private <T> T getWithRetry(boolean retryOnDeadConnection, SqlSupplier<T> task) throws Exception {
        try {
            return task.get();
        } catch (Exception failure) {
            if (!retryOnDeadConnection || !dialect.mysql()
                    || !SqlDialect.isConnectionError(failure)
                    || failure instanceof ConnectionDownException) throw failure;
            // One retry on a new connection; not while backing off.
            dropConnection();
            return task.get();
        }
    }

    @FunctionalInterface
    private interface SqlTask {
        void run() throws Exception;
    }

    /** Thrown when the store is not open. */
    private static final class UnavailableException extends SQLException {
        /**
         * Fails futures and is recognized by onFailure, supply and query to warn once instead of
         * logging each failure.
         */
        UnavailableException() {
            super("The stats database is not open");
        }
    }

    /**
     * Thrown by connection acquisition while the reconnect backoff is active.
     * It does not cause another reconnect attempt.
     */
    private static final class ConnectionDownException extends SQLException {
        /**
         * Given a SQLState so it travels through code that inspects SQLExceptions; the instanceof
         * checks throughout keep it from triggering another reconnect.
         */
        ConnectionDownException(String message) {
            super(message, "08003");
        }
    }

    /** A failed future for an unavailable store; warns once. */
    private <T> CompletableFuture<T> unavailableFuture() {
        // Logs the shared one-time warning, then returns an already failed future.
        warnUnavailableOnce();
        return CompletableFuture.failedFuture(new UnavailableException());
    }

    /** Whether the "database is not available" warning was already logged. */
    private final AtomicBoolean unavailableWarned = new AtomicBoolean();

    private void warnUnavailableOnce() {
        // compareAndSet makes the warning appear once even when several threads hit it at the same
        // time.
        if (unavailableWarned.compareAndSet(false, true)) {
            plugin.getLogger().warning("Stats: the database is not available; seasons and kit mastery"
                    + " are skipped (this is only logged once).");
        }
    }

    /** On close the queue gets this long before it is forced down. */
    private static final int CLOSE_TIMEOUT_SECONDS = 20;

    /** Limits for {@link #responsive}: queue length, running task age, time since a connection error. */
    private static final int RESPONSIVE_MAX_QUEUE = 20;
    /**
     * A task running longer than one second makes the store report it is not responsive.
     */
    private static final long RESPONSIVE_MAX_TASK_MS = 1000;
    /**
     * A connection error within the last 30 s makes the store report it is not responsive.
     */
    private static final long RESPONSIVE_ERROR_MS = 30_000;

    /** Runs an extension hook; one failing add-on must not break the store. */
    private void fire(Consumer<StatsExtension> hook) {
        // Hooks run synchronously on the caller's thread, in registration order, and each failure
        // is logged separately.
        for (StatsExtension extension : extensions) {
            try {
                hook.accept(extension);
            } catch (Throwable failure) {
                plugin.getLogger().log(Level.WARNING, "Stats: an extension failed ("
                        + extension.getClass().getSimpleName() + ")", failure);
            }
        }
    }

    /** A SQL statement block run (and failable) on the stats thread. */
    @FunctionalInterface
    private interface SqlSupplier<T> {
        T get() throws Exception;
    }

    private void openNow() throws Exception {
        if (dialect.mysql()) {
            openMySqlNow();
            return;
        }
        try {
            // Loading the driver class registers it; if the class is missing, DriverManager is
            // still tried, and that call fails if no driver handles the URL.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException classMissing) {
            plugin.getLogger().warning("SQLite driver org.sqlite.JDBC not found; trying DriverManager anyway.");
        }
        File folder = plugin.getDataFolder();
        if (!folder.exists() && !folder.mkdirs()) {
            plugin.getLogger().warning("Could not create the folder " + folder);
        }
        File databaseFile = new File(folder, "stats.db");
        // The database file sits in the plugin's data folder.
        Connection opened = DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath());
        try (Statement statement = opened.createStatement()) {
            // WAL journaling, a 5000 ms wait on a locked database instead of failing at once, and
            // NORMAL sync are applied before the schema is created.
            statement.execute("PRAGMA journal_mode=WAL");
            statement.execute("PRAGMA busy_timeout=5000");
            statement.execute("PRAGMA synchronous=NORMAL");
            statement.execute(SQL_CREATE_TABLE);
            for (String index : SQL_CREATE_INDEXES) statement.execute(index);
        } catch (SQLException failure) {
            opened.close();
            throw failure;
        }
        // The name index is created after the tables; a failure there does not stop the open.
        createNameIndex(opened, false);
        // The connection is published only once the schema exists, so later tasks never see a
        // half-built database.
        connection = opened;
        plugin.getLogger().info("Stats: database opened (" + databaseFile.getName() + ").");
    }

    private void openMySqlNow() throws SQLException {
        // The connector is kept so that requireConnection can reconnect later with the same
        // settings.
        connector = new MySqlConnector(settings);
        Connection opened = connector.connect(); // fail fast, with the real error
        SqlDialect dialect = this.dialect;
        try (Statement statement = opened.createStatement()) {
            statement.execute(mysqlCreateTable(dialect));
            statement.execute(mysqlCreateMeta(dialect));
            try (PreparedStatement recordVersion = opened.prepareStatement(
                    "INSERT INTO " + dialect.table("meta")
                            + "(k, v) VALUES('schema_version', ?)"
                            // An existing version entry is left unchanged.
                            + " ON DUPLICATE KEY UPDATE k = k")) {
                // Records MYSQL_SCHEMA_VERSION as text in the v column.
                recordVersion.setString(1, String.valueOf(MYSQL_SCHEMA_VERSION));
                recordVersion.executeUpdate();
            }
        } catch (SQLException failure) {
            closeQuietly(opened);
            throw failure;
        }
        createNameIndex(opened, true);
        connection = opened;
        // Setting lastUsed lets calls in the first 30 s use the connection without validating it.
        lastUsed = System.currentTimeMillis();
        // From here on isOpen and responsive treat a dropped connection as reconnectable.
        mysqlOpened = true;
        plugin.getLogger().info("Stats: connected to MySQL/MariaDB at " + settings.describe()
                + " (table prefix '" + dialect.prefix() + "').");
        String warning = connector.plainTextWarning();
        if (warning != null) plugin.getLogger().warning("Stats: " + warning);
    }

    /**
     * Flushes pending data and shuts the store down. Blocks until the queue has
     * finished (at most {@link #CLOSE_TIMEOUT_SECONDS}), so the final save
     * reaches the database before the server continues stopping.
     */
    public void close() {
        // Set first, so queued per-player saves of cached players skip, scheduleRetry stops, and
        // charges that succeed during shutdown are given back.
        closing = true;
        boolean mysql = dialect.mysql();
        // SQLite: snapshot the online players for a final save.
        List<PlayerStats> all = new ArrayList<>();
        if (!mysql) {
            // Copies are taken on the calling thread, before anything else can change them.
            for (PlayerStats stats : cache.values()) all.add(stats.copy());
        }
        // Players whose final save has not succeeded yet.
        Set<UUID> unsaved = ConcurrentHashMap.newKeySet();
        for (PlayerStats stats : all) unsaved.add(stats.getUuid());
        // The shutdown save, the last replay and the close task run in this order on the single
        // thread.
        if (!all.isEmpty()) submit("save " + all.size() + " player(s) on shutdown", () -> saveAll(all, unsaved));
        if (mysql) {
            // Try the kept changes once more, without waiting for the backoff.
            submit("write kept stat changes", () -> {
                // The backoff is reset so the replay may reconnect at once; a second pass runs
                // when the first left something queued.
                lastConnectAttempt = 0;
                retryPendingNow();
                if (!pendingWrites.isEmpty() || !keptChanges.isEmpty()) retryPendingNow();
            });
        }
        // Runs last: whatever is still kept is logged and discarded, the store is disabled and the
        // connection closed.
        submit("close the database", () -> {
            if (!pendingWrites.isEmpty()) {
                LinkedHashSet<String> players = new LinkedHashSet<>();
                for (PendingWrite write : pendingWrites) players.add(write.uuid().toString());
                plugin.getLogger().severe("Stats: " + pendingWrites.size()
                        + " stat change(s) of " + players.size()
                        + " player(s) could NOT be written (MySQL connection"
                        + " down or not writable): " + String.join(", ", players));
                pendingWrites.clear();
            }
            if (!keptChanges.isEmpty()) {
                plugin.getLogger().warning("Stats: " + keptChanges.size()
                        + " season/kit/cosmetic change(s) could NOT be written"
                        + " (MySQL connection down or not writable) and are lost.");
                keptChanges.clear();
            }
            unavailable = true;
            Connection current = connection;
            connection = null;
            if (current != null) current.close();
        });
        // A hanging database must not hang the shutdown: after the grace
        // period the queue is forced down and what it still held is listed.
        executor.shutdown();
        List<Runnable> forced = List.of();
        try {
            // Waits up to 20 s; shutdownNow interrupts the running task and returns those still
            // queued.
            if (!executor.awaitTermination(CLOSE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                forced = executor.shutdownNow();
                plugin.getLogger().warning("Stats: the queue did not finish in "
                        + CLOSE_TIMEOUT_SECONDS + " s; dropping " + forced.size() + " pending task(s).");
            }
        } catch (InterruptedException interrupted) {
            forced = executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        // Set again in case the close task never ran.
        unavailable = true;
        // Dropped saves are reported through the unsaved players below.
        List<String> lost = new ArrayList<>();
        for (Runnable dropped : forced) {
            // Tasks named "save " are left out because the unsaved-player list below reports
            // missing saves by player.
            if (dropped instanceof NamedTask task && !task.what().startsWith("save ")) lost.add(task.what());
        }
        // saveAll is the only place unsaved shrinks, so players stay listed if it never ran or
        // could not save them.
        if (!unsaved.isEmpty()) {
            List<String> players = new ArrayList<>();
            for (PlayerStats stats : all) {
                if (unsaved.contains(stats.getUuid())) players.add(stats.getName() + " (" + stats.getUuid() + ")");
            }
            plugin.getLogger().severe("Stats: the latest stats of " + players.size()
                    + " player(s) were NOT saved: " + String.join(", ", players));
        }
        if (!lost.isEmpty()) {
            plugin.getLogger().severe("Stats: these pending changes were NOT written: "
                    + String.join(", ", lost));
        }
        // The cache is cleared only after the report, since the report reads the snapshot, not the
        // cache.
        cache.clear();
        pendingSave.clear();
    }

    /** Persists a snapshot taken at shutdown, in one transaction when possible. */
    private void saveAll(List<PlayerStats> all, Set<UUID> unsaved) throws SQLException {
        // Tries a single transaction first; on failure it rolls back and saves row by row.
        // Example: with three players and one row failing, the other two leave unsaved and only
        // the failing one is reported by close.
        Connection open = requireConnection();
        boolean previous = open.getAutoCommit();
        boolean committed = false;
        try {
            open.setAutoCommit(false);
            for (PlayerStats stats : all) upsert(stats);
            open.commit();
            committed = true;
        } catch (SQLException failure) {
            plugin.getLogger().log(Level.WARNING, "Stats: saving all players at once failed, trying one by one", failure);
            try {
                open.rollback();
            } catch (SQLException ignored) {
            }
        } finally {
            try {
                open.setAutoCommit(previous);
            } catch (SQLException ignored) {
            }
        }
        // A commit covers every player, so the whole set is cleared.
        if (committed) {
            unsaved.clear();
            return;
        }
        // A single row that cannot be saved must not cost everyone else their stats.
        for (PlayerStats stats : all) {
            try {
                upsert(stats);
                unsaved.remove(stats.getUuid());
            } catch (SQLException failure) {
                plugin.getLogger().warning("Stats: could not save " + stats.getUuid() + ": " + failure.getMessage());
            }
        }
    }

}
