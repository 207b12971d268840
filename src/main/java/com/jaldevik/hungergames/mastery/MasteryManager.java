/*
 * Tracks per-player, per-kit mastery progress. The stats callbacks onKill, onGamePlayed and onWin
 * feed add, which resolves the kit through kitOf, writes a relative delta to the kit mastery
 * table, then folds the same delta into the in-memory cache and announces a rank gain on the main
 * thread. On MySQL the delta is handed to the stats store's change queue as a MasteryDelta, whose
 * written callback does the cache update; otherwise the whole step runs in one query task. onLoad
 * fills the cache and onUnload empties it, and reads such as progress and all prefer it. noteKit
 * resets pending kills, so it has to run before a game's kills start arriving.
 */
package com.jaldevik.hungergames.mastery;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.kit.KitManager;
import com.jaldevik.hungergames.stats.StatsExtension;
import com.jaldevik.hungergames.stats.StatsStore;
import com.jaldevik.hungergames.storage.SqlDialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Per-player, per-kit mastery ranks.
 *
 * <p>Games, kills and wins played with a kit earn XP toward that kit's rank.
 * The {@code mastery.*} config section sets the XP per game, kill and win, the
 * rank thresholds, and whether mastery is tracked and level-ups announced.</p>
 *
 * <p>Subscribes to the stats lifecycle through {@link StatsExtension}. One
 * {@code hg_kit_mastery} row is kept per player per kit, and writes add
 * relative deltas to it. Loaded players' rows are cached in memory.</p>
 *
 * <p>Kills are held as pending for the current game and credited together with
 * the game to the kit recorded by {@link #noteKit}, or else to the player's
 * selected kit.</p>
 */
public final class MasteryManager implements StatsExtension {

    /** Default level thresholds: XP required to reach level 1, 2, 3, 4, 5. */
    private static final int[] DEFAULT_LEVELS = {10, 30, 70, 150, 300};
    /**
     * Size cap for kitInUse and pendingKills; once a put takes either map past 5000 entries, the
     * least recently accessed player is evicted.
     */
    private static final int KIT_MEMORY_MAX = 5000;

    private final HungerGamesPlugin plugin;
    private volatile boolean enabled = true;
    private volatile boolean announce = true;
    /**
     * Starts with the same values reload falls back to: 1 XP per game, 2 per kill, 5 per win.
     * reload replaces the whole object, so a reader sees one consistent set of rates and
     * thresholds.
     */
    private volatile Formula formula = new Formula(1, 2, 5, DEFAULT_LEVELS);

    /** Mastery rows are fully persisted. This is only a local read/write cache. */
    private final Map<UUID, Map<String, Progress>> cache = new ConcurrentHashMap<>();

    /**
     * The third constructor argument makes the map access-ordered, so gets and puts both refresh
     * an entry and removeEldestEntry drops the least recently used one.
     */
    private static <V> Map<UUID, V> lru() {
        return new LinkedHashMap<UUID, V>(256, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<UUID, V> eldest) {
                return size() > KIT_MEMORY_MAX;
            }
        };
    }

    /** Kit held for each of a player's games, captured at {@link #noteKit}. */
    private final Map<UUID, String> kitInUse = lru();
    /** Kills accrued this game, credited when the game is counted. */
    private final Map<UUID, Integer> pendingKills = lru();

    public MasteryManager(HungerGamesPlugin plugin) {
        this.plugin = plugin;
    }

    /** Creates the table and registers with the stats store; called once enabled. */
    public void start() {
        // Config is read before registering as an extension, so the first callbacks already use
        // the configured formula and enabled flag.
        reload();
        StatsStore store = plugin.stats();
        store.addExtension(this);
        // Table creation is queued through the stats store like every other query; MySQL gets a
        // dialect-built statement with its table name and options, anything else the fixed
        // SQL_CREATE.
        store.query("prepare the kit mastery table", con -> {
            SqlDialect dialect = store.dialect();
            try (Statement st = con.createStatement()) {
                st.execute(dialect.mysql() ? mysqlCreate(dialect) : SQL_CREATE);
            }
            return null;
        });
    }

    /** Re-reads stored values for every player in the cache. */
    public void refreshLoaded() {
        plugin.stats().query("reload kit mastery", con -> {
            // The key set is copied first, so the loop can put into cache while iterating; each
            // player's kit map is replaced wholesale by the rows just read.
            for (UUID uuid : List.copyOf(cache.keySet()))
                cache.put(uuid, read(con, uuid));
            return null;
        });
    }

    /**
     * Falls back to SQLite when there is no stats store, so statement selection still has a
     * dialect.
     */
    private SqlDialect dialect() {
        StatsStore store = plugin.stats();
        return store == null ? SqlDialect.SQLITE : store.dialect();
    }

    /** (Re)reads {@code mastery.*} from config.yml. */
    public void reload() {
        FileConfiguration cfg = plugin.getConfig();
        enabled = cfg.getBoolean("mastery.enabled", true);
        announce = cfg.getBoolean("mastery.announce-level-up", true);

        List<Integer> raw = cfg.getIntegerList("mastery.levels");
        List<Integer> levels = new ArrayList<>();
        // Example: a configured list [10, 5, 30, 30, 0, 70] keeps 10, 30, 70; 5, the repeated 30
        // and 0 are each not above the last kept value, and previous starting at 0 also rejects
        // every non-positive entry.
        int previous = 0;
        for (Integer level : raw) {
            // Keep only a strictly increasing ladder of positive thresholds.
            if (level != null && level > previous) {
                levels.add(level);
                previous = level;
            }
        }
        int[] thresholds;
        // An empty or wholly rejected list falls back to a copy of the defaults, so the new
        // Formula does not hold the static array itself.
        if (levels.isEmpty()) {
            thresholds = DEFAULT_LEVELS.clone();
        } else {
            thresholds = new int[levels.size()];
            for (int i = 0; i < thresholds.length; i++) thresholds[i] = levels.get(i);
        }

        // Negative rates are clamped to 0, so XP can only stay the same or rise as counts grow.
        formula = new Formula(
                Math.max(0, cfg.getInt("mastery.xp.game", 1)),
                Math.max(0, cfg.getInt("mastery.xp.kill", 2)),
                Math.max(0, cfg.getInt("mastery.xp.win", 5)),
                thresholds);
    }

    /**
     * Only game-scoped state is cleared; the persisted progress cache is left as it is.
     */
    public void stop() {
        kitInUse.clear();
        pendingKills.clear();
    }

    // ------------------------------------------------------------ enabled?

    /** Whether mastery is tracked and shown at all. */
    public boolean enabled() {
        return enabled;
    }

    // --------------------------------------------------------- kit context

    /** Records which kit {@code uuid} is playing right now ("" for no kit). */
    public void noteKit(UUID uuid, String kitId) {
        // A null kit is stored as the empty string, which kitOf reads as "no kit" instead of
        // falling back to the selected kit. Removing pending kills starts the new game's kill
        // count from zero.
        if (uuid == null) return;
        kitInUse.put(uuid, kitId == null ? "" : kitId.toLowerCase(Locale.ROOT));
        pendingKills.remove(uuid);
    }

    // -------------------------------------------------------------- stats IO

    @Override
    public void onLoad(UUID uuid, String name) {
        // The read runs as a query task; until it completes the player has no cache entry, and add
        // then only updates the database.
        plugin.stats().query("load kit mastery " + uuid,
                con -> { cache.put(uuid, read(con, uuid)); return null; });
    }

    @Override
    public void onUnload(UUID uuid) {
        // After removal, progress returns zero for this player and all reads straight from the
        // database.
        plugin.stats().query("unload kit mastery " + uuid,
                con -> { cache.remove(uuid); return null; });
    }

    /** Adds a kill to the killer's pending kills for the current game. */
    @Override
    public void onKill(UUID killer, UUID victim, int running) {
        // Kills are only counted here; nothing is written until onGamePlayed credits them with the
        // game.
        if (!enabled || killer == null) return;
        pendingKills.merge(killer, 1, Integer::sum);
    }

    /** Credits the game itself (and its pending kills) to the held kit. */
    @Override
    public void onGamePlayed(UUID uuid) {
        // Removing the pending count means each kill is credited once. Example with the defaults:
        // three onKill calls then onGamePlayed add one game and three kills, 1 + 3 × 2 = 7 XP.
        Integer kills = uuid == null ? null : pendingKills.remove(uuid);
        add(uuid, 1, kills == null ? 0 : kills, 0);
    }

    @Override
    public void onWin(UUID winner, int count) {
        // A win adds only to wins, credited to whatever kit kitOf resolves at the time of the
        // call.
        add(winner, 0, 0, 1);
    }

    /** Applies the delta in the database, then advances memory and optional alerts. */
    private void add(UUID uuid, int games, int kills, int wins) {
        // Nothing is written when mastery is off, the player is null, or no kit can be resolved.
        if (!enabled || uuid == null) return;
        String kit = kitOf(uuid);
        if (kit == null) return;

        // Capture the formula and announce setting once, so the change is
        // ranked with the settings in effect when it was made.
        Formula formula = this.formula;
        boolean tell = announce;
        // On MySQL the write goes onto the stats store's change queue under a player-and-kit key,
        // so queued deltas for the same pair merge; the cache update then happens in
        // MasteryDelta.written.
        if (dialect().mysql()) {
            plugin.stats().change("update kit mastery " + uuid,
                    "mastery:" + uuid + ":" + kit,
                    new MasteryDelta(uuid, kit, games, kills, wins, formula, tell));
            return;
        }
        plugin.stats().query("update kit mastery " + uuid, con -> {
            // The MySQL statement has ten placeholders: the six insert values, then the three
            // increments and the timestamp for the update clause.
            SqlDialect d = dialect();
            try (PreparedStatement ps = con.prepareStatement(
                    d.mysql() ? mysqlDelta(d) : SQL_DELTA)) {
                long now = System.currentTimeMillis();
                ps.setString(1, uuid.toString());
                ps.setString(2, kit);
                ps.setInt(3, games);
                ps.setInt(4, kills);
                ps.setInt(5, wins);
                ps.setLong(6, now);
                if (d.mysql()) {
                    ps.setInt(7, games);
                    ps.setInt(8, kills);
                    ps.setInt(9, wins);
                    ps.setLong(10, now);
                }
                ps.executeUpdate();
            }

            // Apply cumulative changes to the in-memory map.
            Map<String, Progress> byKit = cache.get(uuid);
            // Players not loaded only get the database write; their cache is rebuilt from stored
            // rows on the next onLoad.
            if (byKit == null) return null;   // player not loaded
            Progress before = byKit.getOrDefault(kit, Progress.ZERO);
            Progress after = before.plus(games, kills, wins);
            byKit.put(kit, after);

            // Alert on the main thread if this write crossed a level.
            int oldLevel = formula.level(formula.xp(before));
            int newLevel = formula.level(formula.xp(after));
            // levelUp sends chat and sound to a Player, so it is scheduled onto the main thread
            // through sync instead of running inside the query task.
            if (tell && newLevel > oldLevel)
                sync(() -> levelUp(uuid, kit, newLevel));
            return null;
        });
    }

    /**
     * Carries one player/kit's summed deltas onto the stats store's writer.
     * Queued deltas for the same key merge by adding up, and the
     * {@code ON DUPLICATE KEY} arithmetic adds them to the stored row.
     */
    private final class MasteryDelta implements StatsStore.KeptChange {
        private final UUID uuid;
        private final String kit;
        private final int games, kills, wins;
        /** Rules and chat setting captured when the delta was generated. */
        private final Formula capturedFormula;
        private final boolean tell;

        MasteryDelta(UUID uuid, String kit, int games, int kills, int wins,
                     Formula capturedFormula, boolean tell) {
            this.uuid = uuid;
            this.kit = kit;
            this.games = games;
            this.kills = kills;
            this.wins = wins;
            this.capturedFormula = capturedFormula;
            this.tell = tell;
        }

        @Override
        public void write(Connection con) throws SQLException {
            // Always the MySQL statement, because add only creates a MasteryDelta when the dialect
            // is MySQL.
            try (PreparedStatement ps = con.prepareStatement(mysqlDelta(dialect()))) {
                // Insert the queued kit delta or add it to the stored row.
                long now = System.currentTimeMillis();
                ps.setString(1, uuid.toString());
                ps.setString(2, kit);
                ps.setInt(3, games);
                ps.setInt(4, kills);
                ps.setInt(5, wins);
                ps.setLong(6, now);
                ps.setInt(7, games);
                ps.setInt(8, kills);
                ps.setInt(9, wins);
                ps.setLong(10, now);
                ps.executeUpdate();
            }
        }

        @Override
        public void written() {
            // Applies the summed delta to the cache the same way add does in its query branch,
            // ranking before and after with the formula carried by the newest merged delta.
            Map<String, Progress> byKit = cache.get(uuid);
            if (byKit == null) return;   // player not loaded
            Progress before = byKit.getOrDefault(kit, Progress.ZERO);
            Progress after = before.plus(games, kills, wins);
            byKit.put(kit, after);
            int oldLevel = capturedFormula.level(capturedFormula.xp(before));
            int newLevel = capturedFormula.level(capturedFormula.xp(after));
            if (tell && newLevel > oldLevel)
                sync(() -> levelUp(uuid, kit, newLevel));
        }

        @Override
        public StatsStore.KeptChange merge(StatsStore.KeptChange newer) {
            // Counts add up, and the newer delta's formula and announce flag are kept. Example: (1
            // game, 2 kills, 0 wins) merged with (0, 0, 1) gives 1 game, 2 kills, 1 win. The cast
            // relies on the change key, which only add builds, only carrying MasteryDelta values.
            MasteryDelta more = (MasteryDelta) newer;
            return new MasteryDelta(uuid, kit, games + more.games,
                    kills + more.kills, wins + more.wins, more.capturedFormula, more.tell);
        }
    }

    /** The kit this player's stats belong to, or null when none. */
    private String kitOf(UUID uuid) {
        // A noted kit takes precedence, including the empty string, which means this game credits
        // no kit.
        String held = kitInUse.get(uuid);
        if (held != null)
            return held.isEmpty() ? null : held;
        // No kit noted for this game: fall back to the player's selected kit.
        KitManager kits = plugin.kits();
        if (kits == null) return null;
        // Online players are looked up through their Player object, others by UUID; the id is
        // lower-cased to match cache keys and stored rows.
        Player player = Bukkit.getPlayer(uuid);
        KitManager.Kit kit = player != null ? kits.selected(player) : kits.selected(uuid);
        return kit == null ? null : kit.id().toLowerCase(Locale.ROOT);
    }

    // ------------------------------------------------------ live feedback

    /**
     * Mastery XP {@code games}/{@code kills}/{@code wins} would earn the
     * player's current kit, under the current formula, or -1 when mastery is
     * off or the player has no kit to credit.
     */
    public long xpFor(UUID player, int games, int kills, int wins) {
        // The kit only decides whether anything would be credited; the XP does not depend on which
        // kit. Example with the defaults: 1 game and 2 kills give 1 + 4 = 5.
        if (!enabled || player == null || kitOf(player) == null) return -1;
        return formula.xp(new Progress(games, kills, wins));
    }

    private void levelUp(UUID uuid, String kit, int level) {
        // The player may have left between the write and this main-thread task; then nothing is
        // sent.
        Player player = Bukkit.getPlayer(uuid);
        if (player == null) return;
        plugin.msg().send(player, "mastery.level-up",
                "kit", kitName(kit), "level", level, "title", title(level),
                "max", maxLevel(), "stars", MasteryView.stars(plugin, level));
        plugin.msg().playSound(player, "mastery-level-up", "entity.player.levelup 1 1.6");
    }

    // ----------------------------------------------------------------- reads

    /** Progress in one kit from the cache; zero when not loaded. */
    public Progress progress(UUID uuid, String kit) {
        if (uuid == null || kit == null) return Progress.ZERO;
        Map<String, Progress> byKit = cache.get(uuid);
        if (byKit == null) return Progress.ZERO;
        // The kit is lower-cased to match the keys that read and add store.
        return byKit.getOrDefault(kit.toLowerCase(Locale.ROOT), Progress.ZERO);
    }

    /**
     * Progress in every kit this player has touched, from the cache or, when
     * not loaded, read from the database.
     */
    public CompletableFuture<Map<String, Progress>> all(UUID uuid) {
        // An immutable copy keeps callers from changing the cache; for a player not loaded, the
        // rows are read in a query task and not cached.
        Map<String, Progress> live = cache.get(uuid);
        if (live != null)
            return CompletableFuture.completedFuture(Map.copyOf(live));
        return plugin.stats().query("read kit mastery " + uuid,
                con -> Map.copyOf(read(con, uuid)));
    }

    /** XP toward mastery earned by {@code progress}. */
    public long xp(Progress progress) {
        return formula.xp(progress);
    }

    /** The rank a player with {@code progress} in a kit sits at. */
    public int level(Progress progress) {
        // The volatile field is read once, so xp and level use the same formula even while reload
        // swaps it.
        Formula formula = this.formula;
        return formula.level(formula.xp(progress));
    }
    public int maxLevel() {
        // The number of thresholds, which is also the highest level Formula.level can return.
        return formula.levels().length;
    }

    /** XP threshold of the rank after {@code level}, or -1 once the top has been reached. */
    public long nextLevelXp(int level) {
        // Level L's next threshold is at index L. Example with the defaults: level 2 returns 70
        // and level 5 returns -1; negative levels clamp to index 0.
        int[] thresholds = formula.levels();
        if (level >= thresholds.length) return -1;
        return thresholds[Math.max(0, level)];
    }

    /* ------------------------------------------------------------ presentation */

    /**
     * The name of a rank. Configurable via {@code mastery.title.level-N}; a
     * rank with no title of its own uses {@code mastery.title.other}.
     */
    public String title(int level) {
        // Example: level 3 looks up mastery.title.level-3 and, when the messages have no such key,
        // mastery.title.other; both get the level as a placeholder.
        String key = "mastery.title.level-" + level;
        if (plugin.msg().has(key)) return plugin.msg().raw(key, "level", level);
        return plugin.msg().raw("mastery.title.other", "level", level);
    }

    /** The display name of a kit, or its id when the kit is unknown. */
    public String kitName(String kit) {
        KitManager kits = plugin.kits();
        // The raw id is returned when kits are unavailable or the id is unknown.
        KitManager.Kit known = kits == null ? null : kits.get(kit);
        return known != null ? known.name() : kit;
    }

    /* ----------------------------------------------------------- persistence */

    /**
     * Returns every mastery row for one player, in a concurrent map since the
     * cache is read and written from several threads.
     */
    private Map<String, Progress> read(Connection con, UUID uuid) throws SQLException {
        Map<String, Progress> result = new ConcurrentHashMap<>();
        SqlDialect dialect = dialect();
        // MySQL reads the dialect's table name; other dialects use the fixed SQL_SELECT.
        try (PreparedStatement ps = con.prepareStatement(dialect.mysql()
                ? "SELECT kit, games, kills, wins FROM "
                        + dialect.table("kit_mastery") + " WHERE uuid = ?"
                : SQL_SELECT)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // Kit ids are lower-cased on read, so mixed-case rows land on the same keys as the
                // cache.
                while (rs.next())
                    result.put(rs.getString(1).toLowerCase(Locale.ROOT), new Progress(
                            rs.getInt(2), rs.getInt(3), rs.getInt(4)));
            }
        }
        return result;
    }

    /**
     * Runs a task on the main thread, forwarding any RuntimeException to the
     * plugin logger.
     */
    private void sync(Runnable task) {
        // Nothing is scheduled once the plugin is disabled; an exception thrown by runTask itself
        // is swallowed, so the caller on a database thread never sees it.
        if (!plugin.isEnabled()) return;
        try {
            Bukkit.getScheduler().runTask(plugin, () -> {
                try {
                    task.run();
                } catch (RuntimeException ex) {
                    plugin.getLogger().log(Level.WARNING, "Kit mastery: a task failed", ex);
                }
            });
        } catch (RuntimeException ignored) {
        }
    }

    // ------------------------------------------------------------------ types

    public record Progress(int games, int kills, int wins) {
        /**
         * Shared zero value for kits or players with no stored row.
         */
        public static final Progress ZERO = new Progress(0, 0, 0);

        Progress plus(int games, int kills, int wins) {
            // Returns a new record and leaves this one as it was, so add and written can rank both
            // before and after.
            return new Progress(this.games + games, this.kills + kills, this.wins + wins);
        }
    }

    /** XP per game/kill/win, and the ladder of per-rank XP thresholds. */
    private record Formula(int game, int kill, int win, int[] levels) {

        long xp(Progress p) {
            // Each count is widened to long before multiplying, so large counts times rates cannot
            // overflow int.
            return (long) p.games() * game + (long) p.kills() * kill + (long) p.wins() * win;
        }

        /** Count of leading thresholds {@code xp} has reached. */
        int level(long xp) {
            // Counts only leading thresholds and stops at the first one not reached. Example with
            // the defaults: 69 XP passes 10 and 30, stops at 70, gives 2; 300 or more gives 5.
            int reached = 0;
            for (int required : levels) {
                if (xp < required) break;
                reached++;
            }
            return reached;
        }
    }

    // -------------------------------------------------------------------- SQL

    static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS hg_kit_mastery (uuid TEXT NOT NULL, kit TEXT NOT NULL, games INTEGER NOT NULL DEFAULT 0, kills INTEGER NOT NULL DEFAULT 0, wins INTEGER NOT NULL DEFAULT 0, updated_at INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (uuid, kit))";

    /** UPSERT adding deltas to the stored row, creating it on first touch. */
    static final String SQL_DELTA = "INSERT INTO hg_kit_mastery(uuid, kit, games, kills, wins, updated_at) VALUES(?, ?, ?, ?, ?, ?) ON CONFLICT(uuid, kit) DO UPDATE SET games = hg_kit_mastery.games + excluded.games, kills = hg_kit_mastery.kills + excluded.kills, wins = hg_kit_mastery.wins + excluded.wins, updated_at = excluded.updated_at";

    static final String SQL_SELECT =
            "SELECT kit, games, kills, wins FROM hg_kit_mastery WHERE uuid = ?";

    /**
     * The dialect supplies the table name, the UUID column type and trailing table options; kit
     * ids are limited to 64 characters.
     */
    static String mysqlCreate(SqlDialect d) {
        return "CREATE TABLE IF NOT EXISTS " + d.table("kit_mastery") + " (uuid " + d.uuidType()
                + " NOT NULL, kit VARCHAR(64) NOT NULL, games INT NOT NULL DEFAULT 0, kills INT NOT NULL DEFAULT 0, wins INT NOT NULL DEFAULT 0, updated_at BIGINT NOT NULL DEFAULT 0, PRIMARY KEY (uuid, kit))"
                + d.tableOptions();
    }

    /** UPSERT adding deltas to the stored row on MySQL. */
    static String mysqlDelta(SqlDialect d) {
        // Parameters are bound in the order add and MasteryDelta.write use: uuid, kit, games,
        // kills, wins, time for the insert, then the games, kills and wins increments and the new
        // time.
        return "INSERT INTO " + d.table("kit_mastery")
                + "(uuid, kit, games, kills, wins, updated_at) VALUES(?, ?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE"
                + " games = games + ?, kills = kills + ?, wins = wins + ?, updated_at = ?";
    }
}
