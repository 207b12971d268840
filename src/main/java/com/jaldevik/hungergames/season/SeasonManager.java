/*
 * Keeps competitive seasons in the stats database: per-player counters for the running season,
 * start, end and monthly rotation of seasons, and the final standings frozen when a season closes.
 * Stats events arrive through the StatsExtension hooks and become delta writes run by the store;
 * after each write the in-memory counters of loaded players are patched to match. The season
 * fields, caches and rank snapshots are filled on the store's query thread and read from any
 * thread through volatile fields and concurrent maps, while the busy and prepare flags are handled
 * on the server thread. start must run first: it reads the config, registers this extension,
 * creates the tables and schedules the timers. Lifecycle queries return to the server thread
 * through sync before they announce anything.
 */
package com.jaldevik.hungergames.season;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.stats.PlayerStats;
import com.jaldevik.hungergames.stats.StatsExtension;
import com.jaldevik.hungergames.stats.StatsStore;
import com.jaldevik.hungergames.storage.SqlDialect;

import java.sql.Connection;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Competitive seasons: named windows of play with their own points. Every point scored is added to the
 * current season as well as to the all-time records; seasons are started/ended by an admin or rotated
 * monthly, and the final standings are frozen into {@code hg_season_final}.
 * <p>
 * <ul>
 *   <li><b>SQLITE</b> uses the fixed {@code hg_} tables and plain upserts through {@link StatsStore#query}.</li>
 *   <li><b>MYSQL</b> uses the configured table prefix and options, a {@code GET_LOCK} around lifecycle
 *       changes, a unique {@code period} per automatic month and coalesced counter deltas.</li>
 * </ul>
 * Stats for the current season arrive over lifecycle events via {@link StatsExtension}; in MySQL the
 * season is re-read from the shared database periodically so changes made by other servers show up.
 */
public final class SeasonManager implements StatsExtension {

    /** A season: numbered, named, with a begin (and end, if finished). */
    public record Season(int id, String name, long startedAt, Long endedAt, boolean auto) {
    }

    /** The per-season counters of one player. */
    public record SeasonStats(int points, int wins, int kills, int deaths, int games) {
        /**
         * Shared empty value, used when a player has no row in the season and for every loaded
         * player when a new season opens.
         */
        public static final SeasonStats ZERO = new SeasonStats(0, 0, 0, 0, 0);

        /** Same point clamp (0 to int max) as the SQLite upsert. */
        SeasonStats plus(int p, int w, int k, int d, int g) {
            // Widening to long before the addition keeps a large total from wrapping, and the
            // result is then held to 0..int max; for example 5 points plus -8 gives max(0, -3) =
            // 0. The other counters are added without any clamp.
            long points = Math.max(0, Math.min(Integer.MAX_VALUE, (long) points() + p));
            return new SeasonStats((int) points, wins() + w, kills() + k, deaths() + d, games() + g);
        }

        /** Counterpart of the MySQL delta: points never drop below {@code base}, clamped to 0..int max. */
        SeasonStats plus(int base, long points, int w, int k, int d, int g) {
            // Follows GREATEST(base, points + delta) and then the 0..int max clamp: with 10
            // points, a delta of -20 and base 4, the inner max gives max(4, -10) = 4, so the
            // player ends at 4 and not 0.
            long total = Math.max(0L, Math.min(Integer.MAX_VALUE,
                    Math.max(base, points() + points)));
            return new SeasonStats((int) total, wins() + w, kills() + k, deaths() + d, games() + g);
        }
    }

    /** One MySQL counter delta; pending deltas of the same player merge into one write. */
    private final class SeasonDelta implements StatsStore.KeptChange {
        /**
         * The player whose season row is written; every change queued under this player's
         * "season:" key targets this same row.
         */
        private final java.util.UUID uuid;
        /**
         * floor is the lowest value the row's points may take after this update; points is a long
         * so that sums of merged deltas cannot overflow before the write clamps them.
         */
        private final int floor; private final long points;
        private final int wins, kills, deaths, games;
        /** Rows affected by the last write; zero when no season was open. */
        private int rows;

        SeasonDelta(java.util.UUID uuid, int floor, long points, int wins, int kills, int deaths, int games) {
            this.uuid = uuid;
            this.floor = floor;
            this.points = points; this.wins = wins; this.kills = kills; this.deaths = deaths; this.games = games;
        }

        @Override public void write(java.sql.Connection connection) throws java.sql.SQLException {
            // The addend for the UPDATE branch, narrowed from the merged long total into int range
            // so setInt receives a valid value.
            int clampedPoints = (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, points));
            // The statement is built from the current dialect at each write, so the table prefix
            // always matches the store being written.
            try (java.sql.PreparedStatement st = connection.prepareStatement(mysqlDelta(dialect()))) {
                long now = System.currentTimeMillis(); int i = 1;
                // Parameters follow mysqlDelta: first the seven INSERT values (uuid, starting
                // points, four counters, updated_at), then the UPDATE values (floor, addend, four
                // counters, updated_at). A new row starts at max(floor, points), so a first delta
                // of -5 with floor 0 inserts 0 points.
                st.setString(i++, uuid.toString()); st.setInt(i++, (int) Math.max(floor, Math.min(Integer.MAX_VALUE, points)));
                st.setInt(i++, wins); st.setInt(i++, kills); st.setInt(i++, deaths); st.setInt(i++, games); st.setLong(i++, now);
                st.setInt(i++, floor); st.setInt(i++, clampedPoints);
                st.setInt(i++, wins); st.setInt(i++, kills); st.setInt(i++, deaths); st.setInt(i++, games); st.setLong(i, now);
                // When no season is open, the INSERT ... SELECT selects no row and the count is 0;
                // written() checks this count before it touches the cache.
                rows = st.executeUpdate();
            }
        }

        /** Mirrors the write into the cache only when a season row was actually touched. */
        @Override public void written() {
            // Only players already in the cache (loaded ones) are patched, using the same floor
            // and clamp as the SQL, so memory matches the row without another read; a season
            // closed meanwhile (current null) skips the patch.
            if (rows > 0 && current != null) cache.computeIfPresent(uuid, (ignored, value) -> value.plus(floor, points, wins, kills, deaths, games));
        }
        /**
         * Folds this older delta and a newer one into one write with the same effect as running
         * them in order. Example: this is floor 0, -10 and newer is floor 0, +3, which merges to
         * floor max(0, 0 + 3) = 3 and points -7; a row of 5 gives 0 then 3 in order, and max(3, 5
         * - 7) = 3 when merged.
         */
        @Override public StatsStore.KeptChange merge(StatsStore.KeptChange newer) {
            // Only SeasonDelta instances are queued under a "season:" key here, so the cast holds
            // for anything merged with this delta.
            SeasonDelta delta = (SeasonDelta) newer;
            long totalFloor = Math.max(delta.floor, floor + delta.points);
            // The merged floor is held to 0..int max, while the counter sums stay unclamped until
            // the write.
            return new SeasonDelta(uuid, (int) Math.max(0L, Math.min(Integer.MAX_VALUE, totalFloor)),
                points + delta.points, wins + delta.wins, kills + delta.kills, deaths + delta.deaths, games + delta.games);
        }
    }

    /** A final-standings line (stored at season end in hg_season_final). */
    public record FinalEntry(int rank, java.util.UUID uuid, String name,
                             int points, int wins, int kills, int deaths, int games) {
    }

    /** A player's season profile: their counters and, when they have played, their point-sorted rank. */
    public record Profile(Season season, SeasonStats stats, Integer rank) {
    }

    /** Everything {@code /hg season} (no args) shows: current season, its counters and leader, and the
     *  last finished season with its top. */
    public record Info(Season current, int players, FinalEntry leader,
                       Season last, List<FinalEntry> lastTop) {
    }

    /** A closed season and its final-standings snapshot. */
    private record Ended(Season season, List<FinalEntry> top) {
    }

    /** A resolved off-line placeholder value and the time it was cached. */
    private record Timed(SeasonStats stats, long cachedAt) {
    }

    /** Sortable columns; dynamic SQL is allowed only after this whitelist. */
    public static final List<String> COLUMNS = List.of("points", "wins", "kills");
    /** Upper bound for top sizes, so an argument never becomes an enormous LIMIT. */
    private static final int MAX_TOP = 100;
    /** Number of leaders scanned per rank refresh. */
    private static final int RANK_SCAN = 1000;
    /** How long a resolved off-line placeholder is trusted before a fresh read is scheduled. */
    private static final long OFFLINE_TTL_MS = 60_000;
    /** Upper bound on retained off-line placeholders; past it the cache is flushed. */
    private static final int OFFLINE_MAX = 1000;
    /** Longest accepted season name. */
    private static final int MAX_NAME_LENGTH = 32;

    /** SQLITE DDL of the season tables. */
    static final String[] SQL_CREATE = {
        "CREATE TABLE IF NOT EXISTS hg_seasons ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, "
            + "started_at INTEGER NOT NULL, ended_at INTEGER, auto INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE IF NOT EXISTS hg_season_stats ("
            + "season_id INTEGER NOT NULL, uuid TEXT NOT NULL, "
            + "points INTEGER NOT NULL DEFAULT 0, wins INTEGER NOT NULL DEFAULT 0, "
            + "kills INTEGER NOT NULL DEFAULT 0, deaths INTEGER NOT NULL DEFAULT 0, "
            + "games INTEGER NOT NULL DEFAULT 0, updated_at INTEGER NOT NULL DEFAULT 0, "
            + "PRIMARY KEY (season_id, uuid))",
        "CREATE INDEX IF NOT EXISTS idx_hg_season_stats_points ON hg_season_stats(season_id, points DESC)",
        "CREATE TABLE IF NOT EXISTS hg_season_final ("
            + "season_id INTEGER NOT NULL, place INTEGER NOT NULL, uuid TEXT NOT NULL, "
            + "name TEXT, points INTEGER NOT NULL DEFAULT 0, wins INTEGER NOT NULL DEFAULT 0, "
            + "kills INTEGER NOT NULL DEFAULT 0, deaths INTEGER NOT NULL DEFAULT 0, "
            + "games INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (season_id, place))",
    };

    /** SQLITE upsert of one counter delta into a season row: points stay between 0 and int max, the
     *  other counters simply add up. */
    static final String SQL_DELTA =
        "INSERT INTO hg_season_stats(season_id, uuid, points, wins, kills, deaths, games, updated_at) "
            + "VALUES(?, ?, ?, ?, ?, ?, ?, ?) "
            + "ON CONFLICT(season_id, uuid) DO UPDATE SET "
            + "points = MIN(2147483647, MAX(0, hg_season_stats.points + ?)), "
            + "wins = hg_season_stats.wins + excluded.wins, "
            + "kills = hg_season_stats.kills + excluded.kills, "
            + "deaths = hg_season_stats.deaths + excluded.deaths, "
            + "games = hg_season_stats.games + excluded.games, "
            + "updated_at = excluded.updated_at";

    /**
     * SQLite read of one player's counters; readStats builds the same query with the prefixed
     * table name for MySQL.
     */
    static final String SQL_SELECT_ONE =
        "SELECT points, wins, kills, deaths, games FROM hg_season_stats WHERE season_id = ? AND uuid = ?";
    /**
     * If several seasons were ever open at once, the one with the highest id counts as the running
     * season.
     */
    static final String SQL_OPEN_SEASON =
        "SELECT id, name, started_at, ended_at, auto FROM hg_seasons "
            + "WHERE ended_at IS NULL ORDER BY id DESC LIMIT 1";
    /**
     * The newest season by id whether it ended or not; checkAutoMonthly and info use it to tell
     * whether the month already had a season.
     */
    static final String SQL_LATEST_SEASON =
        "SELECT id, name, started_at, ended_at, auto FROM hg_seasons ORDER BY id DESC LIMIT 1";

    /** MYSQL variant of the three season tables for the configured prefix and identifier types. */
    static String[] mysqlCreate(SqlDialect d) {
        // The UUID column type comes from the dialect, so both the stats and the final tables
        // store UUIDs in the same form.
        String uuid = d.uuidType();
        // The same three tables as the SQLite DDL, plus the nullable period column that the unique
        // key uses.
        return new String[]{
            "CREATE TABLE IF NOT EXISTS " + d.table("seasons") + " (id INT NOT NULL AUTO_INCREMENT, "
                + "name VARCHAR(64) NOT NULL, started_at BIGINT NOT NULL, ended_at BIGINT NULL, "
                + "auto TINYINT NOT NULL DEFAULT 0, `period` VARCHAR(16) NULL, PRIMARY KEY (id), "
                // At most one automatic season per calendar month.
                + "UNIQUE KEY uk_period (`period`), INDEX idx_open (ended_at))" + d.tableOptions(),
            "CREATE TABLE IF NOT EXISTS " + d.table("season_stats") + " (season_id INT NOT NULL, "
                + "uuid " + uuid + " NOT NULL, points INT NOT NULL DEFAULT 0, wins INT NOT NULL DEFAULT 0, "
                + "kills INT NOT NULL DEFAULT 0, deaths INT NOT NULL DEFAULT 0, games INT NOT NULL DEFAULT 0, "
                + "updated_at BIGINT NOT NULL DEFAULT 0, PRIMARY KEY (season_id, uuid), "
                + "INDEX idx_points (season_id, points))" + d.tableOptions(),
            "CREATE TABLE IF NOT EXISTS " + d.table("season_final") + " (season_id INT NOT NULL, "
                + "place INT NOT NULL, uuid " + uuid + " NOT NULL, name VARCHAR(64) NULL, "
                + "points INT NOT NULL DEFAULT 0, wins INT NOT NULL DEFAULT 0, kills INT NOT NULL DEFAULT 0, "
                + "deaths INT NOT NULL DEFAULT 0, games INT NOT NULL DEFAULT 0, PRIMARY KEY (season_id, place))"
                + d.tableOptions()};
    }

    /** MYSQL spelling of {@link #SQL_DELTA}: the row is bound to the newest open season inside the
     *  INSERT, and the updated points never drop below the given floor. */
    static String mysqlDelta(SqlDialect d) {
        // The table name is repeated in the UPDATE clause so every column reference there is
        // qualified with the stats table and not the seasons table of the SELECT.
        String statsTable = d.table("season_stats");
        // The season id comes from a SELECT on the seasons table inside the same statement, so no
        // season id is passed in and the write always lands in whatever season is open at that
        // moment; with no open season nothing is inserted.
        return "INSERT INTO " + statsTable + "(season_id, uuid, points, wins, kills, deaths, games, updated_at) "
            + "SELECT id, ?, ?, ?, ?, ?, ?, ? FROM " + d.table("seasons") + " WHERE ended_at IS NULL "
            + "ORDER BY id DESC LIMIT 1 ON DUPLICATE KEY UPDATE "
            + statsTable + ".points = " + d.clampPoints("GREATEST(?, " + statsTable + ".points + ?)") + ", "
            + statsTable + ".wins = " + statsTable + ".wins + ?, "
            + statsTable + ".kills = " + statsTable + ".kills + ?, "
            + statsTable + ".deaths = " + statsTable + ".deaths + ?, "
            + statsTable + ".games = " + statsTable + ".games + ?, "
            + statsTable + ".updated_at = ?";
    }

    /** Number of current-season leaders kept in memory by {@link #cachedTop()}. */
    public static final int CACHED_TOP = 20;
    /** Interval of the MySQL season sync poll (30 seconds). */
    private static final long SYNC_TICKS = 600L;
    /** A newly visible season no older than this is announced by the sync poll; older ones are adopted
     *  silently. */
    private static final long ANNOUNCE_WINDOW_MS = 600_000;

    private final HungerGamesPlugin plugin;
    /**
     * Mirrors seasons.enabled; while false, delta ignores every event and current() reports no
     * season.
     */
    private volatile boolean enabled = true;
    /**
     * Mirrors seasons.count-awarded-points; decides whether onPointsAwarded adds its points to the
     * season.
     */
    private volatile boolean countAwarded = true;
    private volatile boolean autoMonthly;
    /**
     * The zone for month boundaries, the auto period, endsAt and formatDate; readConfig replaces
     * it whole.
     */
    private volatile java.time.ZoneId zone = java.time.ZoneId.systemDefault();
    /** The running season, or null. */
    private volatile Season current;
    /** The newest season read from the database (running or finished). */
    private volatile Season latest;
    /** The season tables were created successfully; season commands answer "not ready" until then. */
    private volatile boolean ready;
    /**
     * Set when a start, end or rotation begins and cleared when its result is delivered; while
     * set, usable refuses commands, and rotations, the monthly check and the MySQL poll skip their
     * work.
     */
    private boolean busy;
    /**
     * preparing stops overlapping prepare queries, retryPrepare marks a retryable failure so the
     * timers call prepare again, and prepareWarned limits the outage warning to one per outage.
     */
    private boolean preparing;
    private boolean retryPrepare;
    private boolean prepareWarned;

    /**
     * Season counters of loaded players, refilled whenever the season changes and patched after
     * each delta; statsFor reads it first.
     */
    private final java.util.Map<java.util.UUID, SeasonStats> cache = new java.util.concurrent.ConcurrentHashMap<>();
    /** UUIDs of loaded players; their stats are cached whenever the season changes. */
    private final java.util.Set<java.util.UUID> loaded = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** Off-line players' season counters, trusted for {@link #OFFLINE_TTL_MS}. */
    private final java.util.Map<java.util.UUID, Timed> offline = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * UUIDs with an off-line read in flight, so statsFor starts at most one read per player at a
     * time.
     */
    private final java.util.Set<java.util.UUID> offlinePending = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Point rank per player from the last refreshRanks scan; replaced whole and emptied when the
     * season changes.
     */
    private volatile java.util.Map<java.util.UUID, Integer> ranks = java.util.Map.of();
    /**
     * timer runs tick; syncTimer runs syncShared and exists only on MySQL.
     */
    private BukkitTask timer, syncTimer;
    private final SeasonRewards rewards;
    /** Current-season leaders by points, refreshed with the ranks. */
    private volatile CachedTop cachedTop = new CachedTop(0, List.of());

    /** Immutable display window of the current season, replaced whole on each rank refresh. */
    private record CachedTop(int seasonId, List<FinalEntry> top) {
    }

    /** Result delivery for the command lifecycle. */
    @FunctionalInterface interface Reply<T> { void accept(CommandSender sender, T result, Throwable error); }

    /**
     * Only builds the rewards helper with a back reference; nothing is read or scheduled until
     * start.
     */
    public SeasonManager(HungerGamesPlugin plugin) {
        this.plugin = plugin;
        this.rewards = new SeasonRewards(plugin, this);
    }

    /**
     * readConfig runs before prepare so the zone and reward settings are set before the first
     * tick, and the extension is registered before the tables exist; delta writes before then find
     * no current season on SQLite.
     */
    public void start() {
        readConfig();
        plugin.stats().addExtension(this);
        prepare();
        restartTimer();
    }

    /**
     * Creates the season and reward tables and reads the open and newest season. A retryable failure
     * is retried from the timers; only one warning is logged per outage.
     */
    private void prepare() {
        // A second call while the first is running, or once the tables exist, does nothing.
        if (ready || preparing) return;
        // retryPrepare is cleared so that only a new retryable failure sets it again.
        preparing = true; retryPrepare = false;
        plugin.stats().query("prepare the season tables", connection -> {
            SqlDialect d = dialect();
            try (java.sql.Statement st = connection.createStatement()) {
                // Every statement uses IF NOT EXISTS, so running the DDL again on tables that
                // already exist changes nothing.
                for (String sql : (d.mysql() ? mysqlCreate(d) : SQL_CREATE)) st.execute(sql);
                for (String sql : SeasonRewards.createSql(d)) st.execute(sql);
            }
            // The open and newest seasons are read on the same connection right after creation, so
            // commands never see ready with stale season fields.
            current = readSeason(connection, openSql()); latest = readSeason(connection, latestSql());
            // ready is set only when the DDL and both reads succeeded; an exception above leaves
            // it false.
            ready = true;
            return null;
        }).whenComplete((ignored, err) -> sync(() -> {
            preparing = false;
            if (err == null) {
                if (prepareWarned) plugin.getLogger().info("Seasons: the season tables are ready now.");
                // An immediate tick fills the ranks and runs the monthly check without waiting a
                // full timer period.
                prepareWarned = false; tick();
                return;
            }
            // Only retryable errors set retryPrepare; any other failure leaves ready false, and
            // the timers do not call prepare again.
            if (!StatsStore.isRetryable(err)) return;
            retryPrepare = true; if (!prepareWarned) { prepareWarned = true; // One degraded-state warning per outage.
                plugin.getLogger().warning("Seasons: could not prepare the season tables (MySQL down or busy); /hg season is unavailable until that works, retrying periodically."); }
        }));
    }

    /**
     * Re-reads the config and reschedules the timers; the tables, the extension registration and
     * the cached seasons stay as they are.
     */
    public void reload() { readConfig(); restartTimer(); }

    /** Stops the rewards and cancels the timers owned by this manager. */
    public void stop() {
        rewards.stop();
        // Each timer field is cleared after its cancel, so a later restartTimer does not cancel a
        // finished task twice.
        if (timer != null) timer.cancel(); timer = null;
        if (syncTimer != null) syncTimer.cancel(); syncTimer = null;
    }

    private void readConfig() {
        // Every setting is read again on each call, so a reload applies new values without a
        // restart.
        FileConfiguration c = plugin.getConfig();
        enabled = c.getBoolean("seasons.enabled", true);
        countAwarded = c.getBoolean("seasons.count-awarded-points", true);
        autoMonthly = c.getBoolean("seasons.auto-monthly.enabled", false);
        // An empty or missing timezone keeps the JVM zone set just below.
        String timezone = c.getString("seasons.auto-monthly.timezone", "");
        // An invalid zone falls back to the server zone instead of failing.
        java.time.ZoneId resolvedZone = java.time.ZoneId.systemDefault();
        if (timezone != null && !timezone.isBlank()) {
            try { resolvedZone = java.time.ZoneId.of(timezone.trim()); } catch (RuntimeException e) {
                plugin.getLogger().warning("seasons.auto-monthly.timezone is not a valid time zone ID: " + timezone + " (using the server zone " + resolvedZone.getId() + ")");
            }
        }
        // Assigned once after validation, so readers of the volatile field never see a zone
        // half-resolved.
        zone = resolvedZone;
        // The reward settings are read together with the season ones so a reload updates both.
        rewards.readConfig(c);
        // Empty means "this JVM's zone"; servers sharing one database in different zones would disagree
        // on the month boundary.
        if (autoMonthly && (timezone == null || timezone.isBlank()) && mysql()) {
            // The warning only appears for MySQL with monthly seasons on and an empty zone, since
            // only then do servers share one month boundary.
            plugin.getLogger().warning("seasons.auto-monthly.timezone is empty: with storage.type mysql "
                + "every server must use the same zone for the monthly rotation; set it (e.g. \"Europe/Madrid\") on all of them.");
        }
    }

    /**
     * Both timers are cancelled before rescheduling, so a reload never leaves two copies of tick
     * or syncShared running.
     */
    private void restartTimer() {
        if (timer != null) timer.cancel();
        // Seconds become ticks at 20 per second with a floor of 10 seconds: the default 60 gives
        // 1200 ticks, and 5 gives 200. The first run waits one full period.
        long ticks = Math.max(10, plugin.getConfig().getInt("seasons.rank-refresh-seconds", 60)) * 20L;
        timer = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, ticks, ticks);
        if (syncTimer != null) syncTimer.cancel();
        // The sync poll is needed only when other servers can change the shared season rows, which
        // here means MySQL.
        syncTimer = mysql()
            ? Bukkit.getScheduler().runTaskTimer(plugin, this::syncShared, SYNC_TICKS, SYNC_TICKS) : null;
    }

    /**
     * Order matters: a pending retry of prepare comes first, refreshRanks and checkAutoMonthly
     * return early on their own while not ready, and rewards only tick once the tables exist.
     */
    private void tick() {
        if (!ready && retryPrepare) prepare();
        refreshRanks();
        checkAutoMonthly();
        if (ready) rewards.tick();
    }

    public boolean enabled() { return enabled; }
    /** Whether the season tables exist (creation finished). Off means season commands cannot work yet. */
    public boolean ready() { return ready; }
    /** Current season, or null if none (or disabled). */
    public Season current() { return enabled ? current : null; }
    /**
     * Reflects seasons.auto-monthly.enabled as last read by readConfig.
     */
    public boolean autoMonthly() { return autoMonthly; }

    /**
     * Any off-line value is dropped because the cache now holds this player's counters. Adding the
     * UUID to loaded and reading the stats in the same query task means a later season change
     * reloads this player too.
     */
    @Override public void onLoad(java.util.UUID u, String name) {
        offline.remove(u);
        rewards.joined(u);
        plugin.stats().query("load season stats " + u, c -> {
            loaded.add(u); Season s = current; if (s != null) cache.put(u, readStats(c, s.id(), u));
            return null;
        });
    }
    /**
     * Done inside a query task like onLoad, so the player leaves loaded and the cache on the same
     * path that filled them.
     */
    @Override public void onUnload(java.util.UUID u) {
        plugin.stats().query("unload season stats " + u, c -> { loaded.remove(u); cache.remove(u); return null; });
    }
    /**
     * The killer gains kyp points and one kill; the victim loses the same points only when kyp is
     * positive, floored at zero in storage. With kyp 5, the killer gets +5 and +1 kill and the
     * victim -5.
     */
    @Override public void onKill(java.util.UUID killer, java.util.UUID victim, int kyp) {
        delta(killer, kyp, 0, 1, 0, 0);
        if (kyp > 0) delta(victim, -kyp, 0, 0, 0, 0);
    }
    /**
     * Each hook maps one event to a single counter; all of them go through delta.
     */
    @Override public void onDeath(java.util.UUID uuid) { delta(uuid, 0, 0, 0, 1, 0); }
    @Override public void onGamePlayed(java.util.UUID uuid) { delta(uuid, 0, 0, 0, 0, 1); }
    @Override public void onWin(java.util.UUID uuid, int winPoints) { delta(uuid, winPoints, 1, 0, 0, 0); }
    /**
     * Awarded points reach the season only while seasons.count-awarded-points is on.
     */
    @Override public void onPointsAwarded(java.util.UUID uuid, int points) {
        if (countAwarded) delta(uuid, points, 0, 0, 0, 0);
    }

    private void delta(java.util.UUID uuid, int points, int wins, int kills, int deaths, int games) {
        // A delta with every field zero would write nothing useful, so no query is queued for it.
        if (!enabled || uuid == null || (points == 0 && wins == 0 && kills == 0 && deaths == 0 && games == 0)) return;
        offline.remove(uuid); // The season row changed: a cached off-line value must never resurface.
        // On MySQL the season is bound inside the statement, so the delta needs no season id and
        // can wait in the queue and merge with later changes.
        if (mysql()) {
            // Queued per player, so consecutive changes coalesce into one write.
            plugin.stats().change("update season stats " + uuid, "season:" + uuid, new SeasonDelta(uuid, 0, points, wins, kills, deaths, games));
            return;
        }
        // On SQLite the season id is taken when the task runs, not when the event happened.
        plugin.stats().query("update season stats " + uuid, c -> {
            // The current season is read on the writer thread, so the delta goes to the season open now.
            Season season = current(); if (season == null) return null;
            // With no open season the task ends early and the event is dropped, not stored for
            // later.
            int seasonId = season.id();
            // Parameters follow SQL_DELTA: eight INSERT values, then the raw points addend for the
            // conflict branch.
            try (java.sql.PreparedStatement st = c.prepareStatement(SQL_DELTA)) {
                int i = 1;
                st.setInt(i++, seasonId); st.setString(i++, uuid.toString());
                st.setInt(i++, Math.max(0, points)); // a new row never starts below zero
                st.setInt(i++, wins); st.setInt(i++, kills); st.setInt(i++, deaths); st.setInt(i++, games);
                st.setLong(i++, System.currentTimeMillis());
                // The raw points go to the UPDATE branch, so a negative delta lowers an existing
                // row: a row of 3 with a delta of -5 becomes MAX(0, -2) = 0.
                st.setInt(i, points); st.executeUpdate();
            }
            // The cached counters are patched with the same clamp as the SQL, so loaded players do
            // not need a re-read.
            cache.computeIfPresent(uuid, (ignored, value) -> value.plus(points, wins, kills, deaths, games));
            return null;
        });
    }

    /** Season names appear in announcements and the board; strip markup and the section sign (colors
     *  in a name would follow it into every message that uses it). Null means empty or too long. */
    public static String cleanName(String raw) {
        // A null name stays null, which callers treat as unusable.
        if (raw == null) return null;
        // Strips <, >, &, the section sign and backslashes, then joins runs of whitespace: "
        // Spring <b>Cup</b> " becomes "Spring bCup/b".
        String clean = raw.replaceAll("[<>&§\\\\]", "").replaceAll("\\s+", " ").trim();
        // The length is checked after cleaning, so markup characters do not count toward the
        // limit.
        return (clean.isEmpty() || clean.length() > MAX_NAME_LENGTH) ? null : clean;
    }
    public static int maxNameLength() { return MAX_NAME_LENGTH; }

    // ===================== Commands =====================

    /** Runs the command action off the primary thread and delivers the result to the sender. */
    <T> void reply(CompletableFuture<T> future, CommandSender sender, Reply<T> reply) {
        // All result delivery goes through ConsoleReply with the "season.command.slow" message
        // key.
        com.jaldevik.hungergames.command.ConsoleReply.reply(plugin, future, sender, "season.command.slow", reply::accept);
    }
    /** Senders that are neither a player nor the console (e.g. remote consoles). */
    private static boolean isRemote(CommandSender sender) {
        // Players and the console already get the broadcast announcements; other senders need an
        // extra message to see the result.
        return sender != null && !(sender instanceof org.bukkit.entity.Player)
            && !(sender instanceof org.bukkit.command.ConsoleCommandSender);
    }

    /** Starts a season named {@code name}. Refuses if one is already running (end it first). */
    public void startSeason(String name, boolean auto, CommandSender sender) {
        // busy is set only after usable passes, so a refused command never blocks later lifecycle
        // changes.
        if (!usable(sender)) return; busy = true;
        // The check for an open season and the INSERT run under the season lock (MySQL), so two servers
        // cannot both open one; the loser adopts the winner.
        boolean mysql = mysql();
        // The calendar month of an automatic season, used as its unique period.
        String period = auto ? java.time.YearMonth.now(zone).toString() : null;
        // Runs on the store's connection; locked adds the MySQL season lock around the check and
        // the insert.
        reply(plugin.stats().query("start a season", conn -> locked(conn, c -> {
            // The open-season check is repeated inside the lock, since the cached current may be
            // stale or another server may have opened one.
            Season active = readSeason(c, openSql());
            if (active != null) {
                // The other server's season becomes current here too; returning null makes the
                // sender get the already-active message.
                if (mysql) adopt(c, active, readSeason(c, latestSql()), false);
                return null;
            }
            // startNow also returns null when the month's automatic period already exists, which
            // is reported the same way as an open season.
            return startNow(c, name, auto, period);
        })), sender, (target, season, err) -> {
            // Cleared before the reply is sent so that a failure still leaves seasons usable.
            busy = false;
            if (err != null) tell(target, "season.command.error");
            else if (season == null) tell(target, "season.command.already-active", "season", nameOf(current));
            else { announceStart(season); if (isRemote(target)) tell(target, "season.start.announce", "season", season.name()); }
        });
    }

    /** Ends the running season and snapshots the top standings into hg_season_final. */
    public void endSeason(CommandSender sender) {
        // The entry guard answers the sender itself, so nothing else is needed on refusal.
        if (!usable(sender)) return;
        boolean mysql = mysql();
        // The season seen when the command was issued; SQLite later checks the close against it.
        Season running = current;
        // Without a cached season SQLite answers at once; MySQL always asks the database, as
        // another server may have a season open.
        if (running == null && !mysql) { tell(sender, "season.command.none"); return; }
        busy = true;
        // Computed on the server thread before the query, because it reads the config and the
        // reward tiers.
        int topSize = finalTopSize(); // the reward tiers must not index past the snapshot
        reply(plugin.stats().query("end the season", conn -> locked(conn, c -> {
            // MySQL reads the open row under the lock; SQLite uses the cached current, which only
            // this JVM changes.
            Season closing = mysql ? readSeason(c, openSql()) : current;
            if (closing == null) { // ended elsewhere meanwhile: converge, silently
                // Adopting here brings the local season fields in line with the row another server
                // already closed.
                if (mysql) adopt(c, null, readSeason(c, latestSql()), false);
                return null;
            }
            // SQLite: the season must still be the one seen when the command was issued.
            if (!mysql && closing.id() != running.id()) return null;
            // endNow returns null when the row was already closed, and the sender then gets the
            // none message.
            return endNow(c, closing, topSize);
        })), sender, (target, ended, err) -> {
            busy = false;
            if (err != null) tell(target, "season.command.error");
            else if (ended == null) tell(target, "season.command.none");
            // A remote caller is added to the recipients of the announcement.
            else announceEnd(ended, isRemote(target) ? target : null);
        });
    }

    /**
     * SQLite monthly rotation: ends the running season (snapshotting its top) and starts {@code name} as
     * a new automatic season, guarded by the {@code busy} flag.
     */
    private void rotate(String name) {
        // busy is checked and set on the server thread before the query is queued, so a second
        // rotation cannot start alongside the first.
        if (busy) return; busy = true;
        int topSize = finalTopSize();
        // No lock here: on SQLite only this JVM writes, so reading current and writing run in one
        // task without interference.
        plugin.stats().query("rotate the monthly season", conn -> {
            Ended ended = null;
            Season open = current;
            // The close may return null if the season was already closed; the new season is still
            // started.
            if (open != null) ended = endNow(conn, open, topSize);
            // A null period because the SQLite seasons table has no period column.
            Season fresh = startNow(conn, name, true, null);
            // Both parts may be null; the instanceof checks below skip missing parts, so only
            // events that happened are announced.
            return new Object[]{ended, fresh};
        }).whenComplete((parts, err) -> sync(() -> {
            busy = false;
            // A failed rotation announces nothing; the next tick sees the month mismatch again and
            // retries.
            if (err != null || parts == null) return;
            if (parts[0] instanceof Ended ended) announceEnd(ended);
            if (parts[1] instanceof Season fresh) announceStart(fresh);
        }));
    }

    /** MySQL monthly rotation under the season lock: adopts the month if another server already opened
     *  it, otherwise closes the open season and starts the new month's. */
    private void rotateShared(java.time.YearMonth target, String name) {
        // Shares busy with commands and rotate, so a manual start or end and a rotation never
        // overlap on this server.
        if (busy) return; busy = true;
        // The zone is captured before the query so the month checks use the same zone as the
        // target the caller computed.
        int topSize = finalTopSize(); java.time.ZoneId monthZone = zone;
        plugin.stats().query("rotate the monthly season", conn -> locked(conn, c -> {
            // Both reads happen under the season lock, so no other server can open or close a
            // season between them and the insert.
            Season open = readSeason(c, openSql()); Season latestNow = readSeason(c, latestSql());
            // This month's season already exists (running or already ended): converge on it.
            if (open != null && monthOf(open, monthZone).equals(target)) { adopt(c, open, latestNow, false); return null; }
            // This month already had a season that has since ended: adopting it keeps a closed
            // month from being reopened.
            if (open == null && latestNow != null && monthOf(latestNow, monthZone).equals(target)) {
                adopt(c, null, latestNow, false); return null;
            }
            // The old season is closed and snapshotted before the new month's row is inserted, all
            // under the same lock.
            Ended ended = open != null ? endNow(c, open, topSize) : null;
            // The month's period string is the unique key that keeps two servers from opening the
            // same month.
            Season fresh = startNow(c, name, true, target.toString());
            // The month's period was taken meanwhile: adopt what is in the database now.
            if (fresh == null) adopt(c, readSeason(c, openSql()), readSeason(c, latestSql()), false);
            // A null fresh after adopt means the other server's season is now current and nothing
            // is announced as new here.
            return new Object[]{ended, fresh};
        })).whenComplete((parts, err) -> sync(() -> {
            busy = false;
            if (err != null || parts == null) return;
            if (parts[0] instanceof Ended ended) announceEnd(ended);
            if (parts[1] instanceof Season fresh) announceStart(fresh);
        }));
    }

    /** MySQL lifecycle poll: re-reads the shared season rows off the server thread and announces only
     *  an actual close or a recent start. */
    private void syncShared() {
        // The sync timer also retries table creation, so MySQL outages recover even between rank
        // refreshes.
        if (!ready && retryPrepare) prepare();
        // Skipped while busy so the poll does not adopt a half-finished local lifecycle change.
        if (!enabled || !ready || busy || !plugin.stats().isOpen()) return;
        int topSize = finalTopSize();
        plugin.stats().query("sync the season", c -> {
            // The local season is captured before the reads so a close done by another server can
            // be detected.
            Season captured = current; Season open = readSeason(c, openSql()); Season latestNow = readSeason(c, latestSql());
            // Compared by id, so a new season with the same name is still adopted.
            if (sameSeason(captured, open)) { latest = latestNow; return null; }
            // Holds the final standings to announce when the local season turns out to have been
            // closed elsewhere.
            Ended ended = null;
            if (captured != null) { // the local season was closed elsewhere: report its final top
                // Re-read by id because the newest open row may differ even while the captured
                // season is still open; only a real ended_at counts as a close.
                Season after = readSeasonById(c, captured.id());
                // The stored snapshot written by the closing server is read, not recomputed.
                if (after != null && after.endedAt() != null) ended = new Ended(after, readFinal(c, after.id(), topSize));
            }
            // Replaces the season fields and reloads loaded players' counters for the new open
            // season, or clears them when none is open.
            adopt(c, open, latestNow, false);
            // A still-open season whose real start is old is adopted silently instead of being
            // announced as new.
            boolean recent = open != null && System.currentTimeMillis() - open.startedAt() < ANNOUNCE_WINDOW_MS;
            // Example: a season opened five minutes ago on another server is announced; one opened
            // an hour ago is adopted silently.
            return new Object[]{ended, recent ? open : null};
        }).whenComplete((parts, err) -> sync(() -> {
            if (err != null || parts == null) return;
            // Announcements run on the server thread after the caches were swapped in the query
            // task.
            if (parts[0] instanceof Ended ended) announceEnd(ended);
            if (parts[1] instanceof Season fresh) announceStart(fresh);
        }));
    }

    /** Re-reads the seasons and refreshes the cached stats of loaded players, even if the season did
     *  not change. */
    public void resync() {
        // Does nothing before the tables are ready or while the store is closed.
        if (!ready || !plugin.stats().isOpen()) return;
        plugin.stats().query("reload the season", connection -> {
            // Forcing the refresh re-reads loaded players even when the season id is unchanged.
            adopt(connection, readSeason(connection, openSql()), readSeason(connection, latestSql()), true);
            return null;
        });
    }

    /** Adopts a freshly read open/latest season; when the open season changed (or a refresh is forced),
     *  the loaded players' stats are re-read and the other caches dropped. Runs on the writer thread. */
    private void adopt(Connection c, Season open, Season latestNow, boolean forceCacheRefresh) throws java.sql.SQLException {
        // latest is refreshed even when the open season is the same.
        latest = latestNow;
        // Same season: keep the cache, which may already hold deltas the read did not see.
        if (!forceCacheRefresh && sameSeason(current, open)) return;
        // The cache is emptied before refilling, so players no longer in loaded drop out and each
        // loaded player gets a fresh row read.
        current = open; cache.clear();
        if (open != null) for (java.util.UUID u : loaded) cache.put(u, readStats(c, open.id(), u));
        // Off-line values and ranks belong to the old season and are dropped; cachedTop stays but
        // cachedTop() hides it when the season id differs.
        offline.clear(); ranks = java.util.Map.of();
    }

    /**
     * Two missing seasons count as the same; otherwise only the ids are compared, never names or
     * times.
     */
    private static boolean sameSeason(Season first, Season second) {
        return first == null ? second == null : second != null && first.id() == second.id();
    }

    /**
     * Converts the start instant into a calendar month in the given zone, so the same instant can
     * fall in different months in different zones.
     */
    private static java.time.YearMonth monthOf(Season season, java.time.ZoneId zoneId) {
        return java.time.YearMonth.from(Instant.ofEpochMilli(season.startedAt()).atZone(zoneId));
    }

    /**
     * Runs work under a named MySQL lock when the dialect is MySQL, otherwise straight on the
     * connection.
     */
    private <T> T locked(Connection connection, StatsExtension.Query<T> work) throws Exception {
        SqlDialect d = dialect();
        /* SQLite has a single writer in this JVM, so no advisory lock is needed there. */
        if (!d.mysql()) return work.run(connection);
        // The lock name comes from the dialect, so servers sharing one database use the same key.
        String key = d.lockName("seasons");
        // GET_LOCK waits up to 10 seconds and returns 1 only when the lock was taken; a 0 or NULL
        // result (read as 0) fails the task with an SQLException.
        try (java.sql.PreparedStatement lock = connection.prepareStatement("SELECT GET_LOCK(?, 10)")) {
            lock.setString(1, key);
            try (java.sql.ResultSet r = lock.executeQuery()) {
                if (!r.next() || r.getInt(1) != 1) throw new java.sql.SQLException("Timed out waiting for the season lock " + key);
            }
        }
        // The lock belongs to this connection's session, so the work must run on the same
        // connection that took it.
        try { return work.run(connection); }
        finally {
            // Release errors are ignored so they cannot replace the work's result or its
            // exception.
            try (java.sql.PreparedStatement unlock = connection.prepareStatement("SELECT RELEASE_LOCK(?)")) {
                unlock.setString(1, key); unlock.executeQuery().close();
            } catch (java.sql.SQLException ignored) {}
        }
    }

    /** Shared entry guard for every season command: feature off, tables/store not ready or a lifecycle
     *  change in flight tell the admin instead of silently doing nothing. */
    private boolean usable(CommandSender sender) {
        // Checks go from the broadest cause to the narrowest, so the admin sees the first reason
        // that applies.
        if (!enabled) { tell(sender, "season.command.disabled"); return false; }
        if (!ready || !plugin.stats().isOpen()) { tell(sender, "season.command.not-ready"); return false; }
        if (busy) { tell(sender, "season.command.busy"); return false; }
        return true;
    }

    /** Inserts a new season row on the given connection and makes it current. Returns null when the
     *  automatic season of {@code period} already exists (MySQL unique key). */
    private Season startNow(Connection c, String name, boolean auto, String period) throws java.sql.SQLException {
        // The same instant is used as started_at in the row and in the returned Season.
        long now = System.currentTimeMillis();
        SqlDialect d = dialect(); // captured ONCE: table names and status flip must agree
        if (d.mysql()) {
            // `period` is the calendar month for automatic seasons (UNIQUE) and NULL for manual ones
            // (NULLs never collide), so only one server can open a given month.
            try (java.sql.PreparedStatement ins = c.prepareStatement(
                "INSERT INTO " + d.table("seasons") + "(name, started_at, ended_at, auto, `period`) VALUES(?, ?, NULL, ?, ?)")) {
                // Parameters: name, start time, auto flag as 0 or 1, and the period or NULL.
                ins.setString(1, name); ins.setLong(2, now); ins.setInt(3, auto ? 1 : 0);
                if (period == null) ins.setNull(4, java.sql.Types.VARCHAR); else ins.setString(4, period);
                ins.executeUpdate();
            } catch (java.sql.SQLException race) {
                // Only a duplicate key on an automatic period is turned into null; any other
                // error, or one on a manual season, is rethrown.
                if (period == null || !SqlDialect.isDuplicateKey(race)) throw race;
                return null; // the same calendar month already opened
            }
        } else {
            // SQLite inserts without a period, so nothing prevents two automatic seasons there
            // apart from the single writer.
            try (java.sql.PreparedStatement ins = c.prepareStatement(
                "INSERT INTO hg_seasons(name, started_at, ended_at, auto) VALUES(?, ?, NULL, ?)")) {
                ins.setString(1, name); ins.setLong(2, now); ins.setInt(3, auto ? 1 : 0); ins.executeUpdate();
            }
        }
        // The id is read back on the same connection right after the insert; 0 if the query
        // returns no row.
        int id;
        try (java.sql.Statement st = c.createStatement();
             java.sql.ResultSet rs = st.executeQuery(d.lastInsertIdQuery())) {
            id = rs.next() ? rs.getInt(1) : 0;
        }
        // A running season has no end time.
        Season s = new Season(id, name, now, null, auto);
        // The new season is installed in memory on the query thread straight after the insert.
        current = s; latest = s; cache.clear();
        // Every loaded player starts the new season at zero.
        for (java.util.UUID u : loaded) cache.put(u, SeasonStats.ZERO);
        // Off-line values and ranks of the previous season cannot apply to the new one.
        offline.clear(); ranks = java.util.Map.of();
        return s;
    }

    /** Closes the season and freezes its final standings; null if it was already closed. */
    private Ended endNow(Connection c, Season s, int topSize) throws java.sql.SQLException {
        // The same instant is stored as ended_at and used for the closed Season returned.
        long now = System.currentTimeMillis();
        // The close, the final snapshot and the reward rows commit as one transaction.
        boolean autoCommit = c.getAutoCommit(); Exception failure = null; List<FinalEntry> frozen = null;
        // The inner try rolls back on failure; the outer finally restores autocommit whether or
        // not the work succeeded.
        try {
            try {
                // Turning autocommit off groups the close, the snapshot and the reward rows into
                // one transaction.
                c.setAutoCommit(false);
                int updated;
                try (java.sql.PreparedStatement close = c.prepareStatement(
                    "UPDATE " + table("seasons") + " SET ended_at = ? WHERE id = ? AND ended_at IS NULL")) {
                    // The AND ended_at IS NULL condition makes the close conditional: exactly one
                    // server can change the row from open to closed.
                    close.setLong(1, now); close.setInt(2, s.id()); updated = close.executeUpdate();
                }
                // Zero rows means someone else closed it first; rolling back and returning null
                // keeps a second final top from being written.
                if (updated != 1) { // Another server closed it between read and UPDATE: converge without
                    // printing a second final top.
                    c.rollback(); if (mysql()) adopt(c, readSeason(c, openSql()), readSeason(c, latestSql()), false); return null;
                }
                // Read inside the transaction just after the close, so late deltas cannot reach
                // this season, whose row is no longer open for the MySQL delta.
                List<FinalEntry> top = selectTop(c, s.id(), "points", topSize);
                // Earlier snapshot rows of this season are removed first so the inserts cannot
                // collide on the (season_id, place) key.
                try (java.sql.PreparedStatement del = c.prepareStatement("DELETE FROM " + table("season_final") + " WHERE season_id = ?")) {
                    del.setInt(1, s.id()); del.executeUpdate();
                }
                try (java.sql.PreparedStatement ins = c.prepareStatement(
                    "INSERT INTO " + table("season_final") + "(season_id, place, uuid, name, points, wins, kills, deaths, games) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                    // Each place is written from the rank selectTop assigned, 1 to n without gaps.
                    for (FinalEntry e : top) {
                        ins.setInt(1, s.id()); ins.setInt(2, e.rank()); ins.setString(3, e.uuid().toString()); ins.setString(4, e.name());
                        ins.setInt(5, e.points()); ins.setInt(6, e.wins()); ins.setInt(7, e.kills()); ins.setInt(8, e.deaths()); ins.setInt(9, e.games()); ins.addBatch();
                    }
                    // An empty batch is not executed when nobody played in the season.
                    if (!top.isEmpty()) ins.executeBatch();
                }
                // The rewards are recorded in the same transaction as the snapshot.
                rewards.insert(c, dialect(), s, top); c.commit();
                // Set only after commit, so the returned snapshot always matches what was stored.
                frozen = top;
            } catch (java.sql.SQLException | RuntimeException error) {
                // The rollback error is attached to the original one, which is then rethrown.
                failure = error; try { c.rollback(); } catch (java.sql.SQLException rollbackError) { error.addSuppressed(rollbackError); }
                throw error;
            }
        } finally {
            // A failure to restore autocommit is thrown only if the work itself succeeded;
            // otherwise it is attached to the first error.
            try { c.setAutoCommit(autoCommit); } catch (java.sql.SQLException resetError) {
                if (failure == null) throw resetError; failure.addSuppressed(resetError);
            }
        }
        // The closed copy carries the end time so announcements and latest show it as finished.
        Season closed = new Season(s.id(), s.name(), s.startedAt(), now, s.auto());
        // With no running season, every cache, rank and off-line value is emptied and the closed
        // season becomes latest.
        current = null; latest = closed; cache.clear(); offline.clear(); ranks = java.util.Map.of();
        return new Ended(closed, frozen);
    }

    /**
     * Each online player gets the message and the season-start sound; the console and the log each
     * get one line.
     */
    private void announceStart(Season s) {
        for (Player pl : Bukkit.getOnlinePlayers()) {
            plugin.msg().send(pl, "season.start.announce", "season", s.name());
            plugin.msg().playSound(pl, "season-start", "ui.toast.challenge_complete 1 1.2");
        }
        plugin.msg().send(Bukkit.getConsoleSender(), "season.start.announce", "season", s.name());
        plugin.getLogger().info("Season #" + s.id() + " '" + s.name() + "' started.");
    }

    /**
     * Broadcast without an extra remote recipient, as used by rotations and the sync poll.
     */
    private void announceEnd(Ended ended) { announceEnd(ended, null); }

    private void announceEnd(Ended ended, CommandSender remoteCaller) {
        // seasons.announce-top decides how many lines are shown, floored at 0; with 0 only the
        // header appears.
        int limit = Math.max(0, plugin.getConfig().getInt("seasons.announce-top", 3));
        // A fresh list of online players plus the console, so adding the remote caller does not
        // change the server's player collection.
        java.util.List<CommandSender> targets = new java.util.ArrayList<>(Bukkit.getOnlinePlayers());
        targets.add(Bukkit.getConsoleSender());
        // The remote caller is added once; it may already be in the list.
        if (remoteCaller != null && !targets.contains(remoteCaller)) targets.add(remoteCaller);
        for (CommandSender target : targets) {
            plugin.msg().send(target, "season.end.announce-header", "season", ended.season().name());
            // An empty snapshot gets its own line so the header is not shown alone.
            if (ended.top().isEmpty()) plugin.msg().sendRaw(target, "season.end.announce-empty");
            // Example: announce-top 3 with a top of 2 shows two lines; a top of 10 shows three.
            for (int i = 0; i < Math.min(limit, ended.top().size()); i++) {
                FinalEntry e = ended.top().get(i);
                plugin.msg().sendRaw(target, "season.end.announce-line", "rank", e.rank(), "player", displayName(e), "points", e.points(), "wins", e.wins(), "kills", e.kills());
            }
            // Only players hear the sound; the console and remote senders get text alone.
            if (target instanceof Player p) plugin.msg().playSound(p, "season-end", "ui.toast.challenge_complete 1 1");
        }
        plugin.getLogger().info("Season #" + ended.season().id() + " '" + ended.season().name() + "' ended; final top of " + ended.top().size() + " player(s) saved in hg_season_final.");
        // Rewards are told after the announcement that the stored snapshots changed.
        rewards.changed();
    }

    /** Final Top N actually frozen: at least as deep as the reward tiers, capped at {@link #MAX_TOP}. */
    private int finalTopSize() {
        // Example: final-top-size 10 with reward depth 15 gives 15; a setting of 200 gives 100; 0
        // with no reward tiers gives 1.
        return Math.max(1, Math.min(MAX_TOP, Math.max(
            plugin.getConfig().getInt("seasons.final-top-size", 10), rewards.depth())));
    }

    // ===================== Monthly autoseasons =====================

    /** Called from {@link #tick}: when {@code seasons.auto-monthly.enabled} and the month (in the
     *  configured time zone) has moved past the running season's start month, rotates to this month's
     *  season. With no running season, starts this month's unless the newest season already started in
     *  this month. Skipped while busy, so it never fights an admin's manual start/end. On MySQL the
     *  unique {@code period} key makes sure only one server opens a given month. */
    private void checkAutoMonthly() {
        // Any missing condition skips the check until a later tick.
        if (!enabled || !autoMonthly || !ready || busy || !plugin.stats().isOpen()) return;
        java.time.ZoneId z = zone;
        // The current month in the configured zone; comparing months in one zone decides whether
        // to rotate.
        java.time.YearMonth month = java.time.YearMonth.now(z);
        Season active = current;
        boolean mysql = mysql();
        if (active != null) {
            // Same computation as monthOf, with the zone captured above so both months use one
            // zone.
            java.time.YearMonth startMonth = java.time.YearMonth.from(Instant.ofEpochMilli(active.startedAt()).atZone(z));
            // Only a different month rotates; the same month leaves the running season alone.
            if (!startMonth.equals(month)) { // rotate
                // MySQL rotates under the shared lock with the month as period; SQLite ends and
                // starts locally.
                if (mysql) rotateShared(month, autoName(month)); else rotate(autoName(month));
            }
            return;
        }
        // latest covers a season that was opened this month and then ended by an admin.
        Season lastNow = latest; // a season that started and ENDED this month must not be resurrected
        // If the newest season started this month, nothing is opened, even when it has ended.
        if (lastNow != null && java.time.YearMonth.from(Instant.ofEpochMilli(lastNow.startedAt()).atZone(z)).equals(month)) return;
        // With no running season MySQL still goes through rotateShared to take the lock and check
        // the month there; SQLite starts directly with no sender, so refusals from usable are not
        // sent to anyone.
        if (mysql) rotateShared(month, autoName(month)); else startSeason(autoName(month), true, null);
    }

    /** The new season's name from {@code seasons.auto-monthly.name-pattern} in the language's locale,
     *  cleaned like any admin-typed name; a malformed pattern (or an unusable result) falls back to the
     *  {@code yyyy-MM} form of the month. */
    private String autoName(java.time.YearMonth month) {
        // The pattern defaults to "yyyy-MM", which gives the same text as YearMonth.toString.
        String pattern = plugin.getConfig().getString("seasons.auto-monthly.name-pattern", "yyyy-MM");
        // Month names in the pattern follow the message language, defaulting to English when none
        // is set.
        java.util.Locale locale = java.util.Locale.forLanguageTag(plugin.msg().language() == null ? "en" : plugin.msg().language());
        String formatted;
        // The first day of the month is formatted, so day fields in the pattern always show the
        // first.
        try { formatted = month.atDay(1).format(java.time.format.DateTimeFormatter.ofPattern(pattern, locale)); }
        catch (RuntimeException invalidPattern) { plugin.getLogger().warning("seasons.auto-monthly.name-pattern is not a valid date pattern: " + pattern); formatted = month.toString(); }
        // A formatted name that cleans to nothing, or is longer than the limit, falls back to the
        // plain month.
        String clean = cleanName(formatted);
        return clean != null ? clean : month.toString();
    }

    // ===================== Queries =====================

    /** Top of the CURRENT season by {@link #COLUMNS}, sorted and read server-side (empty if none). */
    public CompletableFuture<List<PlayerStats>> top(String column, int limit) {
        // The season is captured before the query, so the results always come from that season
        // even if it changes meanwhile.
        Season season = current();
        if (season == null) return CompletableFuture.completedFuture(List.of());
        // Clamped so an argument never becomes an enormous LIMIT.
        int clamped = Math.max(1, Math.min(MAX_TOP, limit));
        // A missing or unknown column falls back to points, so only whitelisted names ever reach
        // the SQL.
        String lower = column == null ? "points" : column.toLowerCase(Locale.ROOT);
        String sort = COLUMNS.contains(lower) ? lower : "points";
        return plugin.stats().query("season top " + sort, c -> {
            List<PlayerStats> out = new ArrayList<>();
            // Each season row is mapped onto the all-time PlayerStats shape; the name comes from
            // the join in selectTop.
            for (FinalEntry entry : selectTop(c, season.id(), sort, clamped)) {
                out.add(new PlayerStats(entry.uuid(), entry.name(), entry.points(), entry.wins(), entry.kills(), entry.deaths(), entry.games(), 0, 0));
            }
            return out;
        });
    }

    /** A player's season profile: counters plus their point rank within the CURRENT season (only when
     *  they have played a game). */
    public CompletableFuture<Profile> profile(java.util.UUID uuid) {
        // Captured before the query so the counters and the rank refer to the same season.
        Season season = current();
        // No season gives a profile with zero counters and no rank, without a query.
        if (season == null) return CompletableFuture.completedFuture(new Profile(null, SeasonStats.ZERO, null));
        return plugin.stats().query("season profile " + uuid, c -> {
            SeasonStats stats = readStats(c, season.id(), uuid);
            // Rank = 1 + number of players with more points.
            Integer rank = null;
            // Only players with games are ranked, and only players with games are counted above
            // them.
            if (stats.games() > 0) try (java.sql.PreparedStatement st = c.prepareStatement(
                "SELECT COUNT(*) FROM " + table("season_stats") + " WHERE season_id = ? AND games > 0 AND points > ?")) {
                st.setInt(1, season.id());
                st.setInt(2, stats.points());
                // Example: players above with 50, 50 and 45 points and a player with 40 gives a
                // count of 3 and rank 4; equal points share a rank.
                try (java.sql.ResultSet r = st.executeQuery()) { rank = r.next() ? r.getInt(1) + 1 : null; }
            }
            return new Profile(season, stats, rank);
        });
    }

    /** Everything {@code /hg season} (no args) displays, read off-thread: the current season with its
     *  player count and current leader, and the most recent finished season with its top
     *  {@code announce-top} finishers. */
    public CompletableFuture<Info> info() {
        // Both fields are read once before the query, so the task works on one consistent pair.
        Season current = this.current;
        Season latest = this.latest;
        // Clamped between 1 and MAX_TOP, unlike announceEnd, so the info view always lists at
        // least one finisher.
        int announceTop = Math.max(1, Math.min(MAX_TOP, plugin.getConfig().getInt("seasons.announce-top", 3)));
        return plugin.stats().query("season info", c -> {
            int players = 0;
            FinalEntry leader = null;
            // Without a running season the player count stays 0 and the leader null.
            if (current != null) {
                try (java.sql.PreparedStatement st = c.prepareStatement(
                    "SELECT COUNT(*) FROM " + table("season_stats") + " WHERE season_id = ? AND games > 0")) {
                    st.setInt(1, current.id());
                    // Counts only players who have played a game this season.
                    try (java.sql.ResultSet r = st.executeQuery()) { players = r.next() ? r.getInt(1) : 0; }
                }
                // The leader is the first row of the same ordering used for final standings.
                List<FinalEntry> top = selectTop(c, current.id(), "points", 1);
                if (!top.isEmpty()) leader = top.get(0);
            }
            // The last finished season: the cached newest one if it has ended, otherwise read from the database.
            Season last = latest != null && latest.endedAt() != null ? latest : null;
            // When the newest season is still running, the last finished one is read from the
            // database.
            if (last == null) try (java.sql.Statement st = c.createStatement();
                 java.sql.ResultSet rs = st.executeQuery("SELECT id, name, started_at, ended_at, auto FROM "
                     + table("seasons") + " WHERE ended_at IS NOT NULL ORDER BY id DESC LIMIT 1")) {
                if (rs.next()) last = readSeason(rs);
            }
            // The stored final top is read, not recomputed from the stats rows.
            List<FinalEntry> lastTop = last != null ? readFinal(c, last.id(), announceTop) : new ArrayList<>();
            return new Info(current, players, leader, last, lastTop);
        });
    }

    /** In-memory stats of {@code uuid} for THIS season (placeholders). Loaded players come straight from
     *  the {@link #cache}; an off-line player's value is read asynchronously and trusted for
     *  {@link #OFFLINE_TTL_MS}, so renders never block on a query. */
    public SeasonStats statsFor(java.util.UUID uuid) {
        // No UUID or no running season gives null rather than zero counters.
        if (uuid == null || current() == null) return null;
        // Loaded players always come from the cache, which is patched by every write.
        SeasonStats hit = cache.get(uuid);
        if (hit != null) return hit;
        Timed known = offline.get(uuid);
        // An unknown player gets an infinite age, so a read is always requested the first time.
        long age = known == null ? Long.MAX_VALUE : System.currentTimeMillis() - known.cachedAt();
        if (age > OFFLINE_TTL_MS) requestOffline(uuid); // refresh in the background; the last value is shown meanwhile
        // The first call for an unknown player returns null; later calls return the value once the
        // read has landed.
        return known == null ? null : known.stats();
    }

    /** The current season's top {@value #CACHED_TOP} by points, refreshed with the rank cache and
     *  replaced wholesale — a reference grab, safe to call on any thread. Empty with no running season. */
    public List<FinalEntry> cachedTop() {
        // The season and the snapshot are read once each, so the id check and the returned list
        // agree.
        Season season = current();
        CachedTop snapshot = cachedTop;
        // A snapshot from an earlier season is hidden until the next rank refresh replaces it.
        return season != null && snapshot.seasonId() == season.id() ? snapshot.top() : List.of();
    }

    public SeasonRewards rewards() { return rewards; }

    /** The auto-monthly season's END (next month's first day at midnight, in the configured zone), or
     *  null when there is no running season or monthly seasons are off. */
    public Long endsAt() {
        // Only automatic monthly seasons have a known end; a manual season returns null.
        Season season = current();
        if (season == null || !autoMonthly) return null;
        java.time.ZoneId z = zone;
        // The end is midnight on the first day of the month after the season's start month, in the
        // configured zone.
        java.time.LocalDate endDay = monthOf(season, z).plusMonths(1).atDay(1);
        return endDay.atStartOfDay(z).toInstant().toEpochMilli();
    }

    /** {@code uuid}'s point rank in the current season, or null when unknown/unranked. */
    public Integer rankOf(java.util.UUID uuid) {
        // Players outside the RANK_SCAN window, or without games, have no entry and get null.
        return uuid == null || current() == null ? null : ranks.get(uuid);
    }

    /**
     * Queues a background read of one off-line player's counters for the running season.
     */
    private void requestOffline(java.util.UUID uuid) {
        Season season = current();
        // add returns false while a read for this UUID is already pending, which keeps one read
        // per player.
        if (season == null || !plugin.stats().isOpen() || !offlinePending.add(uuid)) return;
        // Past the limit the whole map is flushed rather than trimmed; later renders read players
        // again.
        if (offline.size() > OFFLINE_MAX) offline.clear(); // seldom-read UUIDs must not accumulate forever
        // The result is stored only if the season has not changed during the read; the pending
        // mark is always removed.
        plugin.stats().query("season placeholder " + uuid, c -> readStats(c, season.id(), uuid))
            .whenComplete((stats, err) -> { Season now = current; if (err == null && stats != null && now != null && now.id() == season.id()) offline.put(uuid, new Timed(stats, System.currentTimeMillis())); offlinePending.remove(uuid); });
    }

    /** Rank cache of the top {@link #RANK_SCAN} players, refreshed OFF-thread; equal points share a rank. */
    private void refreshRanks() {
        // The season is captured so ranks are computed for exactly one season.
        Season season = current();
        if (season == null || !ready || !plugin.stats().isOpen()) return;
        plugin.stats().query("refresh the season ranks", c -> {
            java.util.Map<java.util.UUID, Integer> snapshot = new java.util.HashMap<>();
            // Equal points share the rank of the first of them: 50, 50, 40 give ranks 1, 1 and 3.
            int place = 0, previous = Integer.MIN_VALUE, previousRank = 0;
            // Uses selectTop, so only players with games are ranked and at most RANK_SCAN rows are
            // read.
            List<FinalEntry> all = selectTop(c, season.id(), "points", RANK_SCAN);
            for (FinalEntry e : all) { place++; if (e.points() != previous) { previous = e.points(); previousRank = place; } snapshot.put(e.uuid(), previousRank); }
            // Install only if the season did not change during the scan.
            Season checked = this.current;
            // Both the ranks and the first CACHED_TOP rows are copied into immutable snapshots and
            // swapped in together.
            if (checked != null && checked.id() == season.id()) { ranks = java.util.Map.copyOf(snapshot); cachedTop = new CachedTop(season.id(), java.util.List.copyOf(all.subList(0, Math.min(CACHED_TOP, all.size())))); }
            return null;
        });
    }

    // ===================== Rows/SQL =====================

    private List<FinalEntry> selectTop(Connection c, int seasonId, String column, int limit) throws java.sql.SQLException {
        // The column is checked against the whitelist again, since it is concatenated into the
        // SQL.
        String order = COLUMNS.contains(column) ? column : "points";
        // Names come from a left join with the all-time stats table, so rows without one keep a
        // null name; ties fall back to points, then name.
        String sql = "SELECT s.uuid, h.name, s.points, s.wins, s.kills, s.deaths, s.games FROM " + table("season_stats") + " s "
            + "LEFT JOIN " + table("stats") + " h ON h.uuid = s.uuid WHERE s.season_id = ? AND s.games > 0 "
            + "ORDER BY s." + order + " DESC, s.points DESC, h.name ASC LIMIT ?";
        List<FinalEntry> out = new ArrayList<>();
        try (java.sql.PreparedStatement st = c.prepareStatement(sql)) {
            // The limit is bound as a parameter, while only the sort column is spliced into the
            // SQL.
            st.setInt(1, seasonId); st.setInt(2, limit);
            try (java.sql.ResultSet rs = st.executeQuery()) {
                // Ranks here are sequential positions, so equal values get distinct ranks, unlike
                // refreshRanks.
                int rank = 1;
                while (rs.next())
                    out.add(new FinalEntry(rank++, UUID.fromString(rs.getString(1)), rs.getString(2), rs.getInt(3), rs.getInt(4), rs.getInt(5), rs.getInt(6), rs.getInt(7)));
            }
        }
        return out;
    }

    /**
     * A player with no row in the season gets ZERO, never null.
     */
    private SeasonStats readStats(Connection c, int seasonId, java.util.UUID uuid) throws java.sql.SQLException {
        // MySQL uses the prefixed table; SQLite uses the fixed statement.
        try (java.sql.PreparedStatement st = c.prepareStatement(mysql() ? "SELECT points, wins, kills, deaths, games FROM " + table("season_stats") + " WHERE season_id = ? AND uuid = ?" : SQL_SELECT_ONE)) {
            st.setInt(1, seasonId);
            st.setString(2, uuid.toString());
            try (java.sql.ResultSet rs = st.executeQuery()) {
                if (!rs.next()) return SeasonStats.ZERO;
                return new SeasonStats(rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getInt(4), rs.getInt(5));
            }
        }
    }

    /**
     * Reads a stored final top in place order, returning at most limit rows.
     */
    private List<FinalEntry> readFinal(Connection c, int seasonId, int limit) throws java.sql.SQLException {
        List<FinalEntry> out = new ArrayList<>();
        try (java.sql.PreparedStatement st = c.prepareStatement(
            "SELECT place, uuid, name, points, wins, kills, deaths, games FROM " + table("season_final") + " WHERE season_id = ? ORDER BY place LIMIT ?")) {
            st.setInt(1, seasonId);
            st.setInt(2, limit);
            try (java.sql.ResultSet rs = st.executeQuery()) {
                while (rs.next())
                    out.add(new FinalEntry(rs.getInt("place"), UUID.fromString(rs.getString("uuid")), rs.getString("name"),
                        rs.getInt("points"), rs.getInt("wins"), rs.getInt("kills"), rs.getInt("deaths"), rs.getInt("games")));
            }
        }
        return out;
    }

    /** Reads one season by id, or null if it does not exist. */
    private Season readSeasonById(Connection c, int id) throws java.sql.SQLException {
        // Used to check whether a season captured earlier has ended since.
        try (java.sql.PreparedStatement st = c.prepareStatement(
            "SELECT id, name, started_at, ended_at, auto FROM " + table("seasons") + " WHERE id = ?")) {
            st.setInt(1, id);
            try (java.sql.ResultSet rs = st.executeQuery()) { return rs.next() ? readSeason(rs) : null; }
        }
    }

    /** The running season's row on either dialect. */
    private String openSql() {
        // Same query as SQL_OPEN_SEASON with the prefixed table name.
        return mysql() ? "SELECT id, name, started_at, ended_at, auto FROM " + table("seasons")
            + " WHERE ended_at IS NULL ORDER BY id DESC LIMIT 1" : SQL_OPEN_SEASON;
    }

    /** The newest season row, running or finished. */
    private String latestSql() {
        // Same query as SQL_LATEST_SEASON with the prefixed table name.
        return mysql() ? "SELECT id, name, started_at, ended_at, auto FROM " + table("seasons")
            + " ORDER BY id DESC LIMIT 1" : SQL_LATEST_SEASON;
    }

    /** The store's dialect, read at each use; without a store the SQLite default applies. */
    private SqlDialect dialect() {
        // The dialect is not cached, so table names always follow the current store.
        StatsStore store = plugin.stats();
        return store == null ? SqlDialect.SQLITE : store.dialect();
    }

    /**
     * Asked anew at each call, like dialect().
     */
    private boolean mysql() {
        return dialect().mysql();
    }

    /**
     * Prefixed table name for the current dialect.
     */
    private String table(String suffix) { return dialect().table(suffix); }

    /**
     * Reads the first row only; the callers' queries already sort by id and limit to one.
     */
    private static Season readSeason(Connection c, String sql) throws java.sql.SQLException {
        try (java.sql.Statement st = c.createStatement();
             java.sql.ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? readSeason(rs) : null;
        }
    }

    private static Season readSeason(java.sql.ResultSet rs) throws java.sql.SQLException {
        // getLong returns 0 for a NULL column, so wasNull is what tells a running season from one
        // that ended.
        long end = rs.getLong("ended_at");
        Long ended = rs.wasNull() ? null : end;
        // Any non-zero auto flag counts as automatic.
        return new Season(rs.getInt("id"), rs.getString("name"), rs.getLong("started_at"), ended, rs.getInt("auto") != 0);
    }

    /** Formats an epoch millis timestamp with the configured date pattern and zone (placeholders). */
    public String formatDate(long millis) {
        // The pattern lives in the message files, so each language can choose its own date format.
        String pattern = plugin.msg().raw("season.date-format");
        try {
            // Formatted in the configured zone, the same one that decides month boundaries.
            return DateTimeFormatter.ofPattern(pattern).format(Instant.ofEpochMilli(millis).atZone(zone));
        } catch (RuntimeException malformed) {
            // A malformed pattern falls back to the ISO date.
            return DateTimeFormatter.ISO_LOCAL_DATE.format(Instant.ofEpochMilli(millis).atZone(zone));
        }
    }

    /** The display name of one standings row: the stored name first, then the player's known name,
     *  then the start of the UUID. */
    static String displayName(FinalEntry entry) {
        // A blank stored name is treated like a missing one.
        String name = entry.name();
        if (name == null || name.isBlank()) {
            name = org.bukkit.Bukkit.getOfflinePlayer(entry.uuid()).getName();
            // As a last resort the first eight characters of the UUID string are shown.
            if (name == null) name = entry.uuid().toString().substring(0, 8);
        }
        return name;
    }

    /**
     * An empty string when no season exists, for message placeholders.
     */
    private String nameOf(Season season) {
        return season == null ? "" : season.name();
    }

    private void tell(CommandSender sender, String key, Object... pairs) {
        // A null sender (automatic actions) gets no message.
        if (sender == null) return;
        // Players who left meanwhile are skipped; other senders always get the message.
        if (sender instanceof Player player && !player.isOnline()) return;
        // Message keys and placeholder pairs go straight to the message service.
        plugin.msg().send(sender, key, pairs);
    }

    /** Runs the task on the server thread; scheduler rejection while the plugin shuts down is ignored.
     *  A task exception is logged at WARNING level. */
    void sync(Runnable task) {
        // Once the plugin is disabled, pending results are dropped instead of scheduled.
        if (!plugin.isEnabled()) return;
        // On the server thread the task runs inline; otherwise it is scheduled for the next tick.
        if (Bukkit.isPrimaryThread()) runSafely(task);
        else { try { Bukkit.getScheduler().runTask(plugin, () -> runSafely(task)); } catch (RuntimeException ignored) {} }
    }

    /**
     * Only runtime exceptions are caught and logged, so one failing announcement does not end the
     * scheduler task.
     */
    private void runSafely(Runnable task) {
        try { task.run(); } catch (RuntimeException error) {
            plugin.getLogger().log(java.util.logging.Level.WARNING, "Seasons: a task failed", error);
        }
    }
}
