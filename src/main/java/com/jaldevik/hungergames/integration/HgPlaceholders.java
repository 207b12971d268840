/*
 * Answers hg placeholder requests from game, arena, kit, stats and leaderboard data. Two
 * main-thread timers keep state current: one rebuilds an immutable Snapshot of arenas, players'
 * games and kits every 10 ticks, and the other runs a throttled leaderboard query that fills tops.
 * Requests on the primary thread read live game state, and requests from other threads read the
 * snapshot. Stats for offline players come from a cache that is filled asynchronously through a
 * StatsStore peek method found by reflection. start() creates the timers and the listener, stop()
 * cancels them, keeps the leaderboards in a static field and empties every cache, and database
 * errors pause all queries for one minute.
 */
package com.jaldevik.hungergames.integration;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.arena.Arena;
import com.jaldevik.hungergames.game.Game;
import com.jaldevik.hungergames.game.GamePhase;
import com.jaldevik.hungergames.kit.KitManager;
import com.jaldevik.hungergames.season.SeasonPlaceholders;
import com.jaldevik.hungergames.stats.PlayerStats;
import com.jaldevik.hungergames.stats.StatsStore;
import com.jaldevik.hungergames.team.Teams;
import com.jaldevik.hungergames.util.Msg;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;

final class HgPlaceholders {

    /**
     * Returned for display only; "<name>" and "<1-10>" stand for an arena name and a rank, not
     * literal keys.
     */
    static final List<String> EXAMPLES = List.of(
            "%hg_points%", "%hg_wins%", "%hg_kills%", "%hg_deaths%", "%hg_games%",
            "%hg_best_streak%", "%hg_streak%", "%hg_kdr%",
            "%hg_kit%", "%hg_in_game%", "%hg_arena%", "%hg_phase%", "%hg_alive%", "%hg_kills_game%",
            "%hg_arena_<name>_players%", "%hg_arena_<name>_max%", "%hg_arena_<name>_state%",
            "%hg_arena_<name>_countdown%", "%hg_arena_<name>_rooms%",
            "%hg_games_running%", "%hg_players_waiting%",
            "%hg_top_points_<1-10>_name%", "%hg_top_points_<1-10>_value%",
            "%hg_top_wins_<1-10>_name%", "%hg_top_wins_<1-10>_value%",
            "%hg_top_kills_<1-10>_name%", "%hg_top_kills_<1-10>_value%");

    /**
     * Columns queried on each leaderboard refresh, and the only second token accepted in top_
     * requests.
     */
    private static final List<String> TOP_COLUMNS = List.of("points", "wins", "kills");
    private static final Set<String> ARENA_FIELDS =
            Set.of("players", "max", "state", "countdown", "rooms");
    /** Only ranks 1..10 are exposed. */
    private static final int TOP_SIZE = 10;
    /**
     * After 60 s an offline entry triggers a refetch but is still served; after OFFLINE_MAX_AGE_MS
     * (5 min) it is dropped and null is returned.
     */
    private static final long OFFLINE_TTL_MS = 60_000L;
    private static final long OFFLINE_MAX_AGE_MS = 5 * 60_000L;
    /**
     * When the cache grows past this size it is cleared entirely rather than trimmed.
     */
    private static final int OFFLINE_MAX = 1000;
    private static final long DB_ERROR_BACKOFF_MS = 60_000L;
    private static final long SNAPSHOT_ERROR_LOG_MS = 60_000L;
    /**
     * Caps both conversion caches; at the cap a cache is emptied wholesale before the new entry is
     * added.
     */
    private static final int CONVERT_CACHE_MAX = 512;

    /**
     * Top boards carried across a stop/start, so a rebuilt resolver can serve them before its first refresh completes.
     */
    private static volatile Map<String, List<PlayerStats>> carriedTops = Map.of();
    /**
     * Static, so all resolver instances share it; keyed by the unconverted message text.
     */
    private static final Map<String, String> LEGACY_CACHE = new ConcurrentHashMap<>();
    /**
     * Serializes to section-sign codes and writes hex colours as §x followed by each digit
     * prefixed with §.
     */
    private static final LegacyComponentSerializer SECTION = LegacyComponentSerializer.builder()
            .character('\u00a7')
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .build();

    private final HungerGamesPlugin plugin;
    /**
     * Column name mapped to rows in rank order; each completed query replaces the whole list for
     * its column.
     */
    private final Map<String, List<PlayerStats>> tops = new ConcurrentHashMap<>();
    /**
     * Fetch results with their fetch time; stats may be null when the store found no record.
     */
    private final Map<UUID, CachedStats> offline = new ConcurrentHashMap<>();
    /**
     * UUIDs with a peek in flight, so each player has at most one outstanding lookup.
     */
    private final Set<UUID> offlinePending = ConcurrentHashMap.newKeySet();
    /**
     * Null when StatsStore has no peek(UUID) returning a CompletableFuture; offline lookups are
     * then skipped.
     */
    private final Method peekMethod;
    /**
     * Null when StatsStore has no boolean isOpen(); databaseUsable then assumes the store is open.
     */
    private final Method isOpenMethod;
    private final Map<String, String> textCache = new ConcurrentHashMap<>();
    /**
     * A join or a quit evicts the player's offline entry, so the next offline lookup fetches fresh
     * values instead of values from before the session.
     */
    private final Listener presenceListener = new Listener() {
        @EventHandler(priority = EventPriority.MONITOR)
        public void onJoin(PlayerJoinEvent event) {
            offline.remove(event.getPlayer().getUniqueId());
        }

        @EventHandler(priority = EventPriority.MONITOR)
        public void onQuit(PlayerQuitEvent event) {
            offline.remove(event.getPlayer().getUniqueId());
        }
    };
    /**
     * Replaced in one assignment so threads other than the main thread always read one consistent
     * set of maps and counts.
     */
    private volatile Snapshot snapshot = Snapshot.EMPTY;
    /**
     * Checked by leaderboard callbacks so rows arriving after stop() are discarded.
     */
    private volatile boolean running;
    /**
     * Volatile because future callbacks may set it from other threads.
     */
    private volatile long dbErrorUntil;
    private BukkitTask snapshotTask;
    private BukkitTask topTask;
    /**
     * Main-thread state of the leaderboard throttle; 0 means the next timer run queries.
     */
    private long nextTopAt;
    private long topPeriodMs;
    private long lastSnapshotErrorLog;
    /**
     * Counts snapshot failures not logged since the last warning.
     */
    private int suppressedSnapshotErrors;

    HgPlaceholders(HungerGamesPlugin plugin) {
        this.plugin = plugin;
        Method peek = null;
        try {
            peek = StatsStore.class.getMethod("peek", UUID.class);
            // A peek that does not return a CompletableFuture is treated as absent.
            if (!CompletableFuture.class.isAssignableFrom(peek.getReturnType())) peek = null;
        } catch (NoSuchMethodException | SecurityException ignored) {}
        peekMethod = peek;

        Method isOpen = null;
        try {
            isOpen = StatsStore.class.getMethod("isOpen");
            if (isOpen.getReturnType() != boolean.class && isOpen.getReturnType() != Boolean.class) {
                isOpen = null;
            }
        } catch (NoSuchMethodException | SecurityException ignored) {}
        isOpenMethod = isOpen;
    }

    /**
     * Calling stop() first means a second start() cannot leave duplicate timers or a second
     * listener; both conversion caches are emptied so messages are converted again.
     */
    void start() { stop(); running = true; textCache.clear(); LEGACY_CACHE.clear();
        Map<String, List<PlayerStats>> carried = carriedTops;
        // Boards carried from a previous stop are copied in before any query runs.
        if (carried != null) tops.putAll(carried);
        // The configured seconds have a floor of 10: a value of 5 becomes 10000 ms, and the
        // default 60 becomes 60000 ms.
        topPeriodMs = Math.max(10, plugin.getConfig().getInt("placeholders.top-refresh-seconds", 60)) * 1000L;
        nextTopAt = 0L;
        dbErrorUntil = 0L;
        // The snapshot rebuilds every 10 ticks, first one tick after start; the leaderboard timer
        // below fires every 20 ticks but queries only once per topPeriodMs.
        snapshotTask = Bukkit.getScheduler().runTaskTimer(plugin, this::refreshSnapshot, 1L, 10L);
        topTask = Bukkit.getScheduler().runTaskTimer(plugin, this::refreshTop, 1L, 20L);
        try {
            Bukkit.getPluginManager().registerEvents(presenceListener, plugin);
        } catch (Throwable ignored) {
            // Listener registration is best-effort.
        }
    }

    void ensureStarted() { if (snapshotTask == null || topTask == null) start(); }
    /**
     * Cancels both timers, unregisters the listener and resets shared state; boards are carried
     * only when non-empty, so stopping before any query completes keeps the earlier carried
     * boards.
     */
    void stop() { running = false; if (snapshotTask != null) snapshotTask.cancel(); if (topTask != null) topTask.cancel();
        snapshotTask = null; topTask = null; HandlerList.unregisterAll(presenceListener);
        if (!tops.isEmpty()) carriedTops = Map.copyOf(tops);
        tops.clear(); offline.clear(); offlinePending.clear();
        snapshot = Snapshot.EMPTY; }
    private boolean databaseUsable(StatsStore store) {
        // The error backoff is checked first; while it lasts, no query is attempted regardless of
        // isOpen.
        if (System.currentTimeMillis() < dbErrorUntil) return false;
        if (isOpenMethod == null) return true;
        try {
            // A non-Boolean or null result counts as closed; an invocation failure falls through
            // to "usable".
            return Boolean.TRUE.equals(isOpenMethod.invoke(store));
        } catch (Throwable ignored) {
            return true;
        }
    }
    /**
     * For example, an error at time t blocks queries until t + 60000 ms.
     */
    private void markDatabaseError() { dbErrorUntil = System.currentTimeMillis() + DB_ERROR_BACKOFF_MS; }

    /**
     * Builds fresh maps on the main thread and publishes immutable copies together; on any
     * exception the previous snapshot stays in place.
     */
    private void refreshSnapshot() {
        try {
            Map<String, ArenaInfo> arenas = new HashMap<>();
            // Arena keys are lowercased so off-thread lookups by name ignore case.
            for (Arena arena : plugin.arenas().all()) arenas.put(key(arena.name()), arenaInfo(arena));

            Map<UUID, PlayerInfo> players = new HashMap<>();
            int runningGames = 0, waiting = 0;
            for (Game game : plugin.games().games()) {
                // The same rules as liveWaiting and liveRunning: waiting players count in LOADING
                // and WAITING games, and a game is running when it is neither waiting nor ENDING.
                if (isWaitingPhase(game.phase())) waiting += game.waitingCount();
                else if (game.phase() != GamePhase.ENDING) runningGames++;
                for (Player player : game.players()) players.put(player.getUniqueId(), playerInfo(game, player.getUniqueId()));
            }

            Map<UUID, String> kits = new HashMap<>();
            KitManager kitManager = plugin.kits();
            if (kitManager != null) {
                // Only online players get a kit entry, so off-thread kit requests for offline
                // players show the "none" message.
                for (Player player : Bukkit.getOnlinePlayers()) {
                    String name = liveKit(kitManager.selected(player));
                    if (name != null) kits.put(player.getUniqueId(), name);
                }
            }
            snapshot = new Snapshot(Map.copyOf(arenas), Map.copyOf(players), Map.copyOf(kits), runningGames, waiting);
        } catch (Throwable error) {
            long now = System.currentTimeMillis();
            // At most one warning per minute. For example, with a failure every half second, one
            // is logged, the next 119 are counted, and the following warning reports 119 not
            // logged.
            if (now - lastSnapshotErrorLog >= SNAPSHOT_ERROR_LOG_MS) {
                String suppressed = suppressedSnapshotErrors > 0
                        ? " (" + suppressedSnapshotErrors + " similar error(s) not logged)" : "";
                plugin.getLogger().log(Level.WARNING, "Placeholders: could not refresh the snapshot" + suppressed, error);
                lastSnapshotErrorLog = now;
                suppressedSnapshotErrors = 0;
            } else {
                suppressedSnapshotErrors++;
            }
        }
    }

    /**
     * Runs every second on the main thread and issues one query per column when the period has
     * elapsed.
     */
    private void refreshTop() {
        StatsStore store = plugin.stats();
        if (store == null) return;
        long now = System.currentTimeMillis();
        // The cadence throttle keeps the 1-second timer from querying the database more than once per period.
        if (now < nextTopAt || !databaseUsable(store)) return;
        // The next slot is booked before the queries start, so a slow or failing query still waits
        // a full period, or longer during backoff.
        nextTopAt = now + topPeriodMs;
        for (String column : TOP_COLUMNS) {
            // The callback may run on any thread, which is why tops is a concurrent map.
            store.top(column, TOP_SIZE).whenComplete((rows, error) -> {
                if (error != null) { markDatabaseError(); }
                // Rows are still stored when an error is reported, as long as they are non-null
                // and the resolver is running.
                if (rows != null && running) { tops.put(column, List.copyOf(rows)); }
            });
        }
    }

    // ---- request resolution ----

    String resolve(OfflinePlayer player, String params) {
        // An empty or null parameter returns null, which marks the request as unknown; lowercasing
        // makes every key case-insensitive, and any exception yields an empty string.
        if (params == null || params.isEmpty()) return null;
        try {
            return resolveUnsafe(player, params.toLowerCase(Locale.ROOT));
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Team and season resolvers are asked before the local keys, so they can claim any key; a
     * malformed top_ or arena_ key returns null and never falls through to the player keys.
     */
    private String resolveUnsafe(OfflinePlayer player, String p) {
        switch (p) {
            // Off the main thread these counts may be up to 10 ticks old.
            case "games_running" -> { return String.valueOf(Bukkit.isPrimaryThread() ? liveRunning() : snapshot.running()); }
            case "players_waiting" -> { return String.valueOf(Bukkit.isPrimaryThread() ? liveWaiting() : snapshot.waiting()); }
            default -> {
                String teamValue = Teams.placeholder(player == null ? null : player.getUniqueId(), p);
                if (teamValue != null) return teamValue;
                String seasonValue = SeasonPlaceholders.resolve(plugin, player, p);
                if (seasonValue != null) return seasonValue;
                if (p.startsWith("top_")) return top(p);
                if (p.startsWith("arena_")) return arena(p);
                return playerPlaceholder(player, p);
            }
        }
    }

    /**
     * Known per-player keys resolve to "" without a player, and unknown keys return null.
     */
    private String playerPlaceholder(OfflinePlayer player, String p) {
        return switch (p) {
            case "points", "wins", "kills", "deaths", "games",
                 "best_streak", "streak", "kdr", "kit", "in_game", "arena", "phase", "alive", "kills_game" -> {
                if (player == null) yield "";
                UUID uuid = player.getUniqueId();
                yield switch (p) {
                    case "points", "wins", "kills", "deaths", "games",
                         "best_streak", "streak", "kdr" -> statValue(stats(uuid), p);
                    case "kit" -> {
                        String kit;
                        // On the main thread the kit comes from the online player when present,
                        // otherwise by UUID; other threads see only the snapshot, which holds
                        // online players.
                        if (Bukkit.isPrimaryThread()) {
                            KitManager kitManager = plugin.kits();
                            Player online = Bukkit.getPlayer(uuid);
                            kit = kitManager == null ? null
                                    : liveKit(online != null ? kitManager.selected(online) : kitManager.selected(uuid));
                        } else {
                            kit = snapshot.kits().get(uuid);
                        }
                        yield kit == null ? text("placeholder.none") : kit;
                    }
                    default -> {
                        PlayerInfo info = playerInfo(uuid);
                        yield switch (p) {
                            case "in_game" -> text(info == null ? "placeholder.no" : "placeholder.yes");
                            case "arena" -> info == null ? text("placeholder.none") : legacy(info.arena());
                            case "phase" -> info == null ? text("placeholder.none")
                                    : text("placeholder.phase." + info.phase().name().toLowerCase(Locale.ROOT).replace('_', '-'));
                            case "alive" -> String.valueOf(info == null ? 0 : info.alive());
                            case "kills_game" -> String.valueOf(info == null ? 0 : info.gameKills());
                            default -> "";
                        };
                    }
                };
            }
            default -> null;
        };
    }

    private static String statValue(PlayerStats stats, String stat) {
        // Missing stats read as zero, with kdr shown as "0.00" to keep its format.
        if (stats == null) return "kdr".equals(stat) ? "0.00" : "0";
        return switch (stat) {
            case "points" -> String.valueOf(stats.getPoints());
            case "wins" -> String.valueOf(stats.getWins());
            case "kills" -> String.valueOf(stats.getKills());
            case "deaths" -> String.valueOf(stats.getDeaths());
            case "games" -> String.valueOf(stats.getGames());
            case "best_streak" -> String.valueOf(stats.getBestStreak());
            case "streak" -> String.valueOf(stats.getCurrentStreak());
            // A root-locale format always uses a decimal point, so 1.5 becomes "1.50".
            case "kdr" -> String.format(Locale.ROOT, "%.2f", stats.getKdr());
            default -> "";
        };
    }

    /**
     * Tried in order: the store's in-memory entry, the offline cache, then any leaderboard row for
     * the player; null when none has the player.
     */
    private PlayerStats stats(UUID uuid) {
        StatsStore store = plugin.stats();
        if (store == null) return null;

        PlayerStats live = store.cached(uuid);
        if (live != null) return live;

        // Offline players are served from a short-lived cache that is refreshed asynchronously.
        PlayerStats offlineStats = offlineStats(store, uuid);
        if (offlineStats != null) return offlineStats;

        for (List<PlayerStats> board : tops.values()) {
            for (PlayerStats row : board) if (row.getUuid().equals(uuid)) return row;
        }
        return null;
    }

    /**
     * A missing entry counts as infinitely old, so it triggers a fetch and returns null. An entry
     * 90 s old triggers a refetch but is still returned, and one 6 min old is removed and null is
     * returned.
     */
    private PlayerStats offlineStats(StatsStore store, UUID uuid) {
        if (peekMethod == null) return null;
        CachedStats cached = offline.get(uuid);
        long age = cached == null ? Long.MAX_VALUE : System.currentTimeMillis() - cached.time();
        if (age > OFFLINE_TTL_MS) requestOffline(store, uuid);
        if (age > OFFLINE_MAX_AGE_MS) {
            // The two-argument remove leaves alone a newer entry written by a callback in the
            // meantime.
            if (cached != null) offline.remove(uuid, cached);
            return null;
        }
        // cached is non-null here, since age is at most OFFLINE_MAX_AGE_MS only when an entry
        // exists.
        return cached.stats();
    }

    private void requestOffline(StatsStore store, UUID uuid) {
        if (!databaseUsable(store)) return; // Do not refresh the TTL or queue duplicate work during backoff.
        if (!offlinePending.add(uuid)) return;
        if (offline.size() > OFFLINE_MAX) offline.clear();
        try {
            Object result = peekMethod.invoke(store, uuid);
            // A non-future result ends the request at once and clears the pending mark.
            if (!(result instanceof CompletableFuture<?> future)) {
                offlinePending.remove(uuid); return;
            }
            future.whenComplete((value, error) -> {
                // On error the old entry is kept and the backoff starts; on success a copy, or
                // null when no record was found, is stored with the current time.
                if (error != null) markDatabaseError();
                else offline.put(uuid, new CachedStats(value instanceof PlayerStats stats ? stats.copy() : null,
                        System.currentTimeMillis()));
                // Cleared last, so no second fetch for this UUID can start until this one has
                // finished.
                offlinePending.remove(uuid);
            });
        } catch (Throwable ignored) {
            offlinePending.remove(uuid);
        }
    }

    record ArenaInfo(int players, int max, String state, int countdown, int rooms) {}
    record PlayerInfo(String arena, GamePhase phase, int alive, int gameKills) {}
    record Snapshot(Map<String, ArenaInfo> arenas, Map<UUID, PlayerInfo> players,
                    Map<UUID, String> kits, int running, int waiting) {
        static final Snapshot EMPTY = new Snapshot(Map.of(), Map.of(), Map.of(), 0, 0);
    }

    /**
     * Returns null when the kit is null or its name converts to nothing, so callers show the
     * "none" message.
     */
    private static String liveKit(KitManager.Kit kit) {
        if (kit == null) return null;
        String name = legacy(kit.name());
        return name.isEmpty() ? null : name;
    }

    private PlayerInfo playerInfo(UUID uuid) {
        // Off the main thread, only players who were in a game at the last snapshot are found.
        if (!Bukkit.isPrimaryThread()) return snapshot.players().get(uuid);
        Game game = plugin.games().gameOf(uuid);
        return game == null ? null : playerInfo(game, uuid);
    }

    private static PlayerInfo playerInfo(Game game, UUID uuid) {
        String name = game.arena().displayName();
        // Falls back to the arena's own name when the display name is null or blank.
        if (name == null || name.isBlank()) name = game.arena().name();
        return new PlayerInfo(name, game.phase(), count(game), game.kills(uuid));
    }

    private record CachedStats(PlayerStats stats, long time) {}

    /**
     * Splits at the last underscore, so "arena_sky_wars_players" gives the arena "sky_wars" and
     * the field "players". A key with no name, such as "arena__max", or an unknown field returns
     * null, and an unknown arena returns "".
     */
    private String arena(String p) {
        String rest = p.substring("arena_".length());
        int cut = rest.lastIndexOf('_');
        if (cut <= 0) return null;
        String name = rest.substring(0, cut);
        String field = rest.substring(cut + 1);
        if (!ARENA_FIELDS.contains(field)) return null;

        ArenaInfo info;
        if (Bukkit.isPrimaryThread()) {
            Arena arena = plugin.arenas().get(name);
            info = arena == null ? null : arenaInfo(arena);
        } else {
            info = snapshot.arenas().get(key(name));
        }
        if (info == null) return "";
        return switch (field) {
            case "players" -> String.valueOf(info.players());
            case "max" -> String.valueOf(info.max());
            // Looks up keys such as "placeholder.state.starting" for the state values set in
            // arenaInfo.
            case "state" -> text("placeholder.state." + info.state());
            case "countdown" -> String.valueOf(info.countdown());
            case "rooms" -> String.valueOf(info.rooms());
            default -> "";
        };
    }

    /**
     * An arena without games is "free" when it is enabled and has no readiness problem, otherwise
     * "disabled". Otherwise, any non-test room in a waiting phase makes it "starting" (if a
     * countdown runs) or "waiting", then "in-game", then "ending". For example, rooms counting
     * down from 15, waiting without a countdown, and in play give "starting", countdown 15 and 3
     * rooms.
     */
    private ArenaInfo arenaInfo(Arena arena) {
        int max = arena.capacity();
        List<Game> games = plugin.games().gamesOf(arena);
        if (games.isEmpty()) {
            return new ArenaInfo(0, max, arena.enabled() && arena.readinessProblem() == null ? "free" : "disabled", 0, 0);
        }
        int players = 0, countdown = -1; boolean open = false, live = false;
        for (Game game : games) {
            players += count(game);
            GamePhase phase = game.phase();
            if (isWaitingPhase(phase) && !game.testMode()) {
                open = true;
                // Lowest running countdown among open rooms; negative countdowns are ignored.
                if (game.countdown() >= 0 && (countdown < 0 || game.countdown() < countdown)) countdown = game.countdown();
            } else if (phase != GamePhase.ENDING) live = true;
        }
        // The countdown stays -1 when no open room is counting down and is reported as 0.
        return new ArenaInfo(players, max, open ? (countdown >= 0 ? "starting" : "waiting")
                : (live ? "in-game" : "ending"), Math.max(0, countdown), games.size());
    }

    private int liveRunning() {
        int count = 0;
        for (Game game : plugin.games().games()) if (!isWaitingPhase(game.phase()) && game.phase() != GamePhase.ENDING) count++;
        return count;
    }

    private int liveWaiting() {
        int count = 0;
        for (Game game : plugin.games().games()) if (isWaitingPhase(game.phase())) count += game.waitingCount();
        return count;
    }

    /**
     * Waiting rooms count their waiting players; later phases count only the players still alive.
     */
    private static int count(Game game) { return isWaitingPhase(game.phase()) ? game.waitingCount() : game.aliveCount(); }
    private static boolean isWaitingPhase(GamePhase phase) { return phase == GamePhase.LOADING || phase == GamePhase.WAITING; }

    /** Resolves the top-N boards of the local leaderboard. */
    private String top(String p) {
        // For example, "top_wins_3_name" splits into top, wins, 3 and name, reads the wins board
        // at index 2, and returns the empty-name message when the board has fewer than 3 rows.
        String[] part = p.split("_");
        if (part.length != 4 || !TOP_COLUMNS.contains(part[1])) return null;
        int slot;
        try {
            slot = Integer.parseInt(part[2]);
        } catch (NumberFormatException error) {
            return null;
        }
        if (slot < 1 || slot > TOP_SIZE) return null;
        boolean wantsName = "name".equals(part[3]);
        if (!wantsName && !"value".equals(part[3])) return null;

        List<PlayerStats> board = tops.get(part[1]);
        PlayerStats row = board != null && slot <= board.size() ? board.get(slot - 1) : null;
        if (row == null) return text(wantsName ? "placeholder.top.empty-name" : "placeholder.top.empty-value");
        if (wantsName) {
            String rowName = row.getName();
            return rowName == null || rowName.isEmpty() ? text("placeholder.top.empty-name") : rowName;
        }
        return switch (part[1]) {
            case "points" -> String.valueOf(row.getPoints());
            case "wins" -> String.valueOf(row.getWins());
            // Only kills can reach the default branch, because the column was checked against
            // TOP_COLUMNS.
            default -> String.valueOf(row.getKills());
        };
    }

    private static String key(String name) { return name == null ? "" : name.toLowerCase(Locale.ROOT); }

    private String text(String key) {
        String cached = textCache.get(key);
        if (cached != null) return cached;
        Msg messages = plugin.msg();
        // With no message source the result is "" and nothing is cached.
        if (messages == null) return "";

        String raw = messages.raw(key);
        String converted = legacy(raw);
        // A missing message resolves to the literal key. Do not turn arbitrary mapped placeholder input
        // into an unbounded converter/cache key in that error case.
        if (raw != null && !raw.equals(key)) {
            // Only messages that exist are cached, so the cache holds at most one entry per
            // defined key.
            if (textCache.size() >= CONVERT_CACHE_MAX) textCache.clear();
            textCache.put(key, converted);
        }
        return converted;
    }

    /** Converts a message to the legacy section-sign form expected by PlaceholderAPI. */
    private static String legacy(String text) {
        // Null or empty input returns "" and is never cached.
        if (text == null || text.isEmpty()) return "";
        String cached = LEGACY_CACHE.get(text);
        if (cached != null) return cached;
        // Msg.color runs first, and its result is serialized into the section-sign form.
        String converted = SECTION.serialize(Msg.color(text));
        if (LEGACY_CACHE.size() >= CONVERT_CACHE_MAX) LEGACY_CACHE.clear();
        LEGACY_CACHE.put(text, converted);
        return converted;
    }
}
