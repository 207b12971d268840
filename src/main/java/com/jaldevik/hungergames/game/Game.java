/*
 * Runs one match on a private copy of an arena world, driven by a once-per-second scheduler task.
 * start() loads the copy asynchronously, and onLoaded then either tears the room down or hands the
 * world to onWorldReady. onWorldReady starts tick() and moves the room into WAITING for queued
 * rooms, or straight to PEDESTALS for test rooms. tick() dispatches on the phase field through
 * WAITING, PEDESTALS, LIVE, PRE_DEATHMATCH, DEATHMATCH and ENDING, and each per-phase method
 * advances it. finish() decides the result exactly once and awards points, and cleanup() restores
 * players, frees chunk tickets, discards the world and unregisters the room. Membership is held in
 * UUID sets, so offline players drop out through onlinePlayers, and the finished and cleaningUp
 * flags stop late callbacks from touching a game that is already over.
 */
package com.jaldevik.hungergames.game;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.arena.Arena;
import com.jaldevik.hungergames.combat.CombatProfile;
import com.jaldevik.hungergames.cosmetic.CosmeticHooks;
import com.jaldevik.hungergames.event.GameEvents;
import com.jaldevik.hungergames.kit.KitManager;
import com.jaldevik.hungergames.kit.KitMenu;
import com.jaldevik.hungergames.platform.Platform;
import com.jaldevik.hungergames.rules.GameRules;
import com.jaldevik.hungergames.stats.PlayerStats;
import com.jaldevik.hungergames.team.GameTeams;
import com.jaldevik.hungergames.team.Teams;
import com.jaldevik.hungergames.ui.LobbyItems;
import com.jaldevik.hungergames.ui.Sidebar;
import com.jaldevik.hungergames.util.Compat;
import com.jaldevik.hungergames.util.Locs;
import com.jaldevik.hungergames.util.Msg;
import com.jaldevik.hungergames.world.MapWorlds;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;
import java.util.logging.Level;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * One game running on one copy of an arena world.
 *
 * <p>Every player involved is remembered by UUID so that logouts can be handled, and the
 * game manages its boss bar and sidebar itself.
 */
public final class Game {

    private final HungerGamesPlugin plugin;
    private final Arena arena;
    /**
     * Room number for this arena, clamped to at least 1 in the constructor. cleanup hands it to
     * returnFromGame together with the arena.
     */
    private final int instance;

    /** Players entering the game. TestGames start like this, normal queued games rebuild it from waiting. */
    private final List<UUID> tributes;
    /**
     * Players still fighting. The set keeps insertion order, so when checkWinner or onBotKilled
     * takes the first entry as the winner, that is the earliest-added surviving player. Bots are
     * never stored here; they live in the bots list.
     */
    private final Set<UUID> alive = new LinkedHashSet<>();
    /**
     * Eliminated tributes plus outside viewers added through addSpectator. eliminate moves a UUID
     * here from alive.
     */
    private final Set<UUID> spectators = new HashSet<>();
    /**
     * Kill count per UUID. It is seeded with 0 for every player at the start of the pedestal phase
     * and incremented in eliminate and onBotKilled. Bots can appear as keys when they get kill
     * credit.
     */
    private final Map<UUID, Integer> kills = new HashMap<>();
    /** Chests that have already been filled this cycle (by location key). */
    private final Set<String> filledChests = new HashSet<>();
    /**
     * One bar shared by everyone in the room. updateHud rewrites its name and progress every tick,
     * and restorePlayer hides it from each player who leaves.
     */
    private final BossBar bossBar = BossBar.bossBar(Component.empty(), 1F,
            BossBar.Color.YELLOW, BossBar.Overlay.PROGRESS);

    /**
     * The loaded game copy. It is null until the copy finishes and null again after cleanup, so
     * async callbacks compare their captured world against it before they act.
     */
    private World world;
    private GamePhase phase = GamePhase.LOADING;
    /**
     * The repeating tick task. It is cancelled and cleared in cleanup and abortAfterLoad.
     */
    private BukkitTask task;
    /** Counts down to the next phase. */
    private int timer;
    /** Seconds since the fight started. */
    private int elapsed;
    /**
     * Number of refills so far. It is passed to fillChest as the round, so chests opened before
     * the first refill are filled with round 0.
     */
    private int refillRound;

    // --- refill staging ------------------------------------------------------
    /** Seconds between refills for the whole game — set once when the fight starts.
     *  Lobby joins/leaves must not shift the timer of a running game. */
    private int refillInterval;
    /** elapsed value at which the next refill is due. */
    private int nextRefillAt;
    /** Refills done so far this game. */
    private int refillsDone;

    // --- kill-feed credit ---------------------------------------------------------
    /** Damage each tribute has dealt this game — used to pick the most wanted enemy. */
    private final Map<UUID, Double> damageDealt = new HashMap<>();
    /** Who last hit each victim, so a kill can still be credited after a few seconds or a knockback death. */
    private final Map<UUID, UUID> lastHitBy = new HashMap<>();
    /** When the last hit on each victim landed (System.currentTimeMillis) — drives the combat tag. */
    private final Map<UUID, Long> lastHitAt = new HashMap<>();
    /** Bots currently running away (bot -> flee end time). */
    private final Map<UUID, Long> fleeingUntil = new HashMap<>();
    /** Names for everyone that joined, so the results stay valid after leaving. */
    private final Map<UUID, String> names = new HashMap<>();
    /** Pedestal locations, captured at the start, also used as Deathmatch spawns. */
    private final List<Locs.Pos> pedestalSpots = new ArrayList<>();
    /** All real players who took part in the match — used for rewards after everyone has left. */
    private final Set<UUID> participants = new LinkedHashSet<>();
    /** People eliminated during the game in elimination order; the last player is tracked via {@link #alive}. */
    private final List<UUID> eliminationOrder = new ArrayList<>();
    /** People who gave up instead of dying — excluded from ranking and points. */
    private final Set<UUID> forfeited = new HashSet<>();
    /**
     * Alive player count captured when LIVE begins. The early-deathmatch check needs the alive
     * count to have dropped below it, so a game that starts with only two or three players does
     * not go straight into the deathmatch.
     */
    private int startingTributes;
    /**
     * Running number for bot names, incremented once per spawned bot, so the names read 1, 2, 3
     * and so on.
     */
    private int botCounter;
    /** Result has already been decided and points have been awarded; only wrap up now. */
    private boolean finished;
    /**
     * Set once cleanup or a failed load starts tearing the room down. From then on tick,
     * updateHud, involves, checkWinner and every chunk or teleport callback return early.
     */
    private boolean cleaningUp;
    private final boolean testMode;
    /** Fast timings for TestGames (pedestals 10s, grace 0, short Deathmatch) — otherwise normal flow. */
    private final boolean fast;
    /**
     * Clamped to at least 0. spawnBots never spawns more bots than there are free pedestals.
     */
    private final int botCount;
    /**
     * Bot zombies spawned for this game. onBotKilled removes a bot from this list, so membership
     * here is what isBot and isBotId test.
     */
    private final List<Mob> bots = new ArrayList<>();

    // --- waiting lobby / pre-game --------------------------------------------
    /** Everyone currently in the arena for a queued game. */
    private final Set<UUID> waiting = new LinkedHashSet<>();
    /** Players who marked themselves "Ready" in WAITING. */
    private final Set<UUID> ready = new HashSet<>();
    /** Lobby countdown until the game starts; < 0 = not running yet. */
    private int countdown = -1;
    /** Was the "ready → shorter countdown" shortcut already announced? */
    private boolean readyAnnounced;
    /** Forced start, even below the minimum player count. */
    private boolean forced;
    /** The fight has started (LIVE was reached). */
    private boolean liveReached;
    /** Seconds spent in combat phases. */
    private int playedSeconds;
    /** Eliminations that came out of a fight (no team kills, no plain forfeits). */
    private int fightEliminations;
    /** Game has been forcefully stopped — not a regular finish. */
    private boolean forceStopped;
    /** Anti-farming groups of the participants. */
    private AntiFarm.Groups farmGroups = AntiFarm.Groups.NONE;
    /** Kill rewards ({@code rewards.kill}) may repeat per kill — one entry per point-generating kill. */
    private final Map<UUID, Integer> rewardKills = new HashMap<>();
    /** Chunks kept loaded for the pedestals until the fight starts. */
    private final List<Chunk> pedestalChunks = new ArrayList<>();
    /** Deathmatch spawn chunk tickets, so the teleport does not have to wait for chunk loading. */
    private final List<Chunk> deathmatchChunks = new ArrayList<>();
    /** Last position in the game world per tribute. */
    private final Map<UUID, Location> lastSpot = new HashMap<>();

    /** Extra border radius beyond the outermost Deathmatch spawn. */
    private static final double DEATHMATCH_BORDER_MARGIN = 3.0;

    /** {@code InventoryView.getTopInventory()}, looked up reflectively. */
    private static final Method TOP_INVENTORY = topInventoryMethod();

    /** Airdrops, see {@link AirdropManager}. */
    private final AirdropManager airdrops;

    /** Modifiers voted in for this game — fixed for all players at game start. */
    private GameRules rules = GameRules.NONE;

    /** Team manager: single players are just their own team — see {@link GameTeams}. */
    private final GameTeams teams;

    /** Animated-map / mini-event manager. */
    private final GameEvents events = new GameEvents(this);

    /**
     * Room #1 of the arena in normal queued mode, with no preset tributes and no bots.
     */
    public Game(HungerGamesPlugin plugin, Arena arena) {
        this(plugin, arena, 1);
    }

    /**
     * Queued room with an empty tribute list. beginPedestals fills the list from the waiting set.
     */
    public Game(HungerGamesPlugin plugin, Arena arena, int instance) {
        this(plugin, arena, instance, List.of(), false, false, 0);
    }

    /**
     * Constructor for test games, which come with a fixed tribute list. The room number is 1.
     */
    public Game(HungerGamesPlugin plugin, Arena arena,
                List<UUID> tributes, boolean testMode, boolean fast, int botCount) {
        this(plugin, arena, 1, tributes, testMode, fast, botCount);
    }

    public Game(HungerGamesPlugin plugin, Arena arena, int instance,
                List<UUID> tributes, boolean testMode, boolean fast, int botCount) {
        // The tributes list is copied, so later changes to the caller's list do not reach this
        // game. The room number and bot count are clamped to sane minimums.
        this.plugin = plugin;
        this.arena = arena;
        this.instance = Math.max(1, instance);
        this.tributes = new ArrayList<>(tributes);
        this.testMode = testMode;
        this.fast = fast;
        this.botCount = Math.max(0, botCount);
        this.airdrops = new AirdropManager(plugin, this, fast);
        this.teams = new GameTeams(plugin, this);
    }

    // --- timing helpers ---

    /** Fast durations for TestGames — generous enough for debugging, not for real use. */
    private static final Map<String, Integer> FAST_TIMINGS = Map.of(
            "pedestal", 10,
            "grace", 0,
            "game", 120,
            "pre-deathmatch", 15,
            "deathmatch", 60,
            "ending", 8);
    /** Default pedestal duration. */
    private static final int DEFAULT_PEDESTAL_SECONDS = 15;

    /**
     * Fast games take the value from FAST_TIMINGS when the key is there. Otherwise the value is
     * timings.<key> from the config, falling back to def. For example, timing("game", 1200) gives
     * 120 in a fast game and the configured value (default 1200) otherwise.
     */
    private int timing(String key, int def) {
        if (fast && FAST_TIMINGS.containsKey(key)) return FAST_TIMINGS.get(key);
        return plugin.getConfig().getInt("timings." + key, def);
    }

    private Msg msg() {
        return plugin.msg();
    }

    /**
     * Seconds between refills for the entire game — computed once when the fight starts.
     * <p>{@code refill.base-seconds} (or the arena value for the base) plus the configured
     * per-player bonuses. Once set this never changes during the game.
     */
    private int computeRefillInterval(int players) {
        // A positive refill value on the arena overrides the global refill.base-seconds, whose
        // default is 60.
        int base = arena.refillSeconds() > 0
                ? arena.refillSeconds() : plugin.getConfig().getInt("refill.base-seconds", 60);
        // Fast games never wait more than 30 seconds of base time between refills.
        if (fast) base = Math.min(base, 30);

        // getMapList returns raw maps with untyped values. They are read through number(), so YAML
        // integers and decimals both work.
        List<Map<?, ?>> bonus = plugin.getConfig().getMapList("refill.player-bonus");
        // Without configured tiers, three default tiers apply: up to 3 players, up to 7, and up to
        // 15.
        if (bonus.isEmpty()) {
            bonus = List.of(
                    Map.of("up-to", 3, "seconds", 20),
                    Map.of("up-to", 7, "seconds", 15),
                    Map.of("up-to", 15, "seconds", 12));
        }

        // Each player index from 1 to players adds the seconds of the first tier whose up-to is at
        // least that index, so tiers must be listed in ascending up-to order. Players beyond the
        // last tier add nothing. With the defaults and 10 players: players 1 to 3 add 20 each
        // (60), players 4 to 7 add 15 each (60), and players 8 to 10 add 12 each (36), for a total
        // of 156.
        long total = 0L;
        for (int player = 1; player <= players; player++) {
            for (Map<?, ?> tier : bonus) {
                if (player <= number(tier.get("up-to"), 0)) {
                    // Negative tier seconds count as 0, and the running total is capped at 86,400
                    // so a long tier list cannot overflow.
                    total = Math.min(86_400L, total
                            + Math.max(0, number(tier.get("seconds"), 0)));
                    break;
                }
            }
        }

        // Fast games add only half the bonus, using integer division. The result is clamped to 10
        // through 86,400 seconds. Example: base 60 with the 156-second bonus gives 216. The same
        // lobby in a fast game gives min(60, 30) + 156 / 2 = 30 + 78 = 108.
        return (int) Math.max(10L, Math.min(Arena.MAX_REFILL_SECONDS, base + (fast ? total / 2L : total)));
    }

    /** YAML {@code 2.0} and {@code 2} must both behave as an integer setting. */
    private static int number(Object raw, int def) {
        // Numbers are truncated through intValue, so 2.7 becomes 2. Anything else is stringified,
        // trimmed and parsed; null turns into the text "null", fails to parse and yields def.
        if (raw instanceof Number number) return number.intValue();
        try {
            return Integer.parseInt(String.valueOf(raw).trim());
        } catch (NumberFormatException invalid) {
            return def;
        }
    }

    /** Current refill interval in seconds. */
    public int refillInterval() {
        // Stays 0 until the fight starts, so refillPending reports nothing during the lobby and
        // pedestal phases.
        return refillInterval;
    }

    /* --- lifecycle ------------------------------------------------------ */

    /** Loads the game copy and starts the scheduler. */
    public void start() {
        // Only test games have tributes at this point; a queued room's list is still empty, and
        // addWaiting sends its own loading message.
        for (Player p : onlinePlayers(tributes)) {
            msg().send(p, "loading-map");
        }
        // The copy loads asynchronously and whenComplete hands either the world or the failure to
        // onLoaded. Any runtime exception thrown while setting up is routed to abortAfterLoad, so
        // a broken start still releases the players and the world.
        plugin.maps().loadGameCopy(arena.name(), arena.generator()).whenComplete((w, ex) -> {
            try {
                onLoaded(w, ex);
            } catch (RuntimeException unexpected) {
                abortAfterLoad(w, unexpected);
            }
        });
    }

    private void onLoaded(World w, Throwable ex) {
        // The room was torn down while the copy was loading, for example by forceStop. The new
        // world is no longer wanted and is discarded at once.
        if (cleaningUp) {
            if (w != null) plugin.maps().discard(w, plugin.games().lobbyLocation());
            return;
        }
        if (ex != null || w == null) {
            plugin.getLogger().severe("Could not load map " + arena.name()
                    + ": " + (ex == null ? "unknown error" : ex.getMessage()));
            // Both the preset tributes and anyone who queued during loading are told about the
            // failure and sent back.
            Set<UUID> all = new LinkedHashSet<>(tributes);
            all.addAll(waiting);
            // Tear down before messaging so room state and abort flags are consistent.
            finished = true;
            cleaningUp = true;
            plugin.games().onGameEnded(this);

            // Walks the whole cause chain, so a space error wrapped inside another exception still
            // produces its own message.
            for (Throwable cause = ex; cause != null; cause = cause.getCause()) {
                if (cause instanceof MapWorlds.InsufficientSpaceException) {
                    // Actionable message, identical for everyone queued here.
                    String reason = cause.getMessage();
                    for (Player player : onlinePlayers(all)) {
                        // A space error without a message falls back to the generic
                        // map-load-failed text.
                        if (reason != null) {
                            Platform.get().sendMessage(player, Msg.color(msg().raw("prefix") + reason));
                        } else {
                            msg().send(player, "map-load-failed", "map", arena.displayName());
                        }
                        plugin.games().abortJoin(player);
                    }
                    return;
                }
            }
            for (Player p : onlinePlayers(all)) {
                msg().send(p, "map-load-failed", "map", arena.displayName());
                plugin.games().abortJoin(p);
            }
            return;
        }
        // Only a successful load with the room still open reaches world setup.
        onWorldReady(w);
    }

    /** Last-resort cleanup if synchronous setup throws after the async copy has completed. */
    private void abortAfterLoad(World w, RuntimeException failure) {
        // The exception is logged with its stack trace before any cleanup, so the cause is kept
        // even if the cleanup steps below also fail.
        plugin.getLogger().log(Level.SEVERE,
                "Could not start the game on " + arena.name() + " #" + instance + "; the room was cancelled.",
                failure);
        Location lobby = plugin.games().lobbyLocation();

        if (cleaningUp) {
            // cleanup() already detached players and unregistered the room. Only discard a world
            // that is still attached.
            World created = world;
            world = null;
            if (created != null) {
                try {
                    plugin.maps().discard(created, lobby);
                } catch (RuntimeException cleanupFailure) {
                    plugin.getLogger().log(Level.WARNING,
                            "Could not discard the map of " + arena.name(), cleanupFailure);
                }
            }
            return;
        }

        // Everyone from every membership set is collected before the sets are cleared, because the
        // failure could have happened at any stage of setup.
        Set<UUID> all = new LinkedHashSet<>(tributes);
        all.addAll(waiting);
        all.addAll(alive);
        all.addAll(spectators);
        List<Player> players = onlinePlayers(all);
        // These flags are set before teardown, so checkWinner, finish, involves and pending chunk
        // or teleport callbacks all treat the room as over.
        finished = true;
        forceStopped = true;
        cleaningUp = true;
        if (task != null) {
            task.cancel();
            task = null;
        }
        alive.clear();
        spectators.clear();
        waiting.clear();
        ready.clear();
        lastSpot.clear();

        // Each player is restored in its own try block, so one failing player does not stop the
        // others from being reset.
        for (Player p : players) {
            try {
                restorePlayer(p);
            } catch (RuntimeException restoreFailure) {
                plugin.getLogger().log(Level.WARNING,
                        "Could not reset " + p.getName(), restoreFailure);
            }
        }
        bots.clear();
        // Chunk tickets and airdrops are released together under one guard. A failure there is
        // only logged, so the world can still be discarded below.
        try {
            releasePedestalChunks();
            releaseChunks(deathmatchChunks);
            airdrops.stop();
        } catch (RuntimeException chunkFailure) {
            plugin.getLogger().log(Level.WARNING,
                    "Could not release the chunks of " + arena.name(), chunkFailure);
        }

        // Prefers the stored world, which is set once onWorldReady runs. It falls back to the
        // freshly loaded one when the failure came before that assignment.
        World created = world != null ? world : w;
        world = null;
        if (created != null) {
            try {
                plugin.maps().discard(created, lobby);
            } catch (RuntimeException cleanupFailure) {
                plugin.getLogger().log(Level.WARNING,
                        "Could not discard the map of " + arena.name(), cleanupFailure);
            }
        }

        // Unregisters the room before the players are sent back.
        plugin.games().onGameEnded(this);
        // Players are messaged and sent back only after the room is unregistered, so abortJoin
        // does not see a half-open room.
        for (Player p : players) {
            msg().send(p, "map-load-failed", "map", arena.displayName());
            plugin.games().abortJoin(p);
        }
    }

    private void onWorldReady(World w) {
        // The world is stored before any other step, so a cleanup triggered below can still
        // discard it.
        world = w;
        // A test game whose tributes have all gone offline has nothing to run.
        if (testMode && onlinePlayers(tributes).isEmpty()) {
            cleanup();
            return;
        }

        // An initial border is set only when the arena defines both a positive start size and a
        // center. The value goes straight to setSize, which takes the full width.
        if (arena.borderStart() > 0 && arena.center() != null) {
            WorldBorder border = world.getWorldBorder();
            border.setCenter(arena.center().in(world));
            border.setSize(arena.borderStart());
        }

        // Starts after a 20-tick delay and repeats every 20 ticks. Every timer and countdown in
        // this class counts in these one-second steps.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
        // Pedestal chunks start loading now, so they are ready by the time the pedestal countdown
        // teleports players.
        preloadPedestalChunks();

        // TestGames start immediately with their given tributes.
        if (testMode) {
            beginPedestals();
            return;
        }

        // Normal flow waits in the lobby until the minimum player count is reached.
        phase = GamePhase.WAITING;
        for (Player p : onlinePlayers(waiting)) {
            enterWaiting(p);
        }
        updateHud();
    }

    // --- map preload --------------------------------

    /**
     * Loads and keeps all pedestal chunks loaded while the countdown runs, so the start does not
     * hit chunks that first have to be loaded.
     */
    private void preloadPedestalChunks() {
        // The world is captured up front so that callbacks can tell whether the room still uses
        // the same world when they arrive.
        World w = world;
        Set<Long> done = new HashSet<>();
        for (Locs.Pos p : arena.pedestals()) {
            Location at = p.in(w);
            // Block coordinates shifted right by 4 give chunk coordinates, since a chunk is 16
            // blocks wide.
            int cx = at.getBlockX() >> 4, cz = at.getBlockZ() >> 4;
            // Packs chunk x into the high 32 bits and chunk z into the low 32 bits, so each chunk
            // is requested only once even when several pedestals share it. Example: cx = 1 and cz
            // = -1 give 0x1FFFFFFFF.
            if (!done.add(((long) cx << 32) ^ (cz & 0xFFFFFFFFL))) continue;
            try {
                SpigotCompat.whenLoaded(plugin, Platform.get().chunkAsync(w, cx, cz, true),
                        (chunk, failure) -> {
                    if (failure != null || chunk == null) {
                        return;
                    }
                    // No ticket is taken once the fight has started, the room is gone or the world
                    // has changed. The LIVE transition has already released pedestal tickets, so a
                    // late ticket would keep the chunk held for the rest of the game.
                    if (cleaningUp || world != w || liveReached) return;
                    // Only hold a successfully acquired ticket.
                    if (chunk.addPluginChunkTicket(plugin)) pedestalChunks.add(chunk);
                });
            } catch (RuntimeException ex) {
                // Preloading is optional, so a failure is only logged at fine level and the
                // teleport still works without it.
                plugin.getLogger().fine("Could not preload a pedestal chunk of "
                        + arena.name() + ": " + ex.getMessage());
            }
        }
    }

    /** Frees the pedestal chunks again. */
    private void releasePedestalChunks() {
        releaseChunks(pedestalChunks);
    }

    /**
     * Removes this plugin's ticket from each held chunk and ignores per-chunk failures. The list
     * is then emptied, so a second release does nothing.
     */
    private void releaseChunks(List<Chunk> chunks) {
        for (Chunk c : chunks) {
            try {
                c.removePluginChunkTicket(plugin);
            } catch (RuntimeException ignored) {
                // Best effort.
            }
        }
        chunks.clear();
    }

    /* --- deathmatch chunk preload ---------------------------------------- */

    /**
     * Loads the Deathmatch spawn chunks during the pre-deathmatch countdown, so the teleport
     * does not have to wait for them.
     */
    private void preloadDeathmatchChunks() {
        // Called at the start of PRE_DEATHMATCH. A missing world means the room is already gone.
        World w = world;
        if (w == null) return;
        // These targets are the same spots startDeathmatch teleports to: the pedestals, the arena
        // center, or deathmatchSpot's fallback when neither exists.
        List<Location> targets = new ArrayList<>();
        for (Locs.Pos p : pedestalSpots) targets.add(p.in(w));
        if (arena.center() != null) targets.add(arena.center().in(w));
        if (targets.isEmpty()) targets.add(deathmatchSpot(List.of(), 0));

        Set<Long> started = new HashSet<>();
        for (Location target : targets) {
            int cx = target.getBlockX() >> 4, cz = target.getBlockZ() >> 4;
            // The same chunk-key packing as the pedestal preload, so each chunk is requested once.
            if (!started.add(((long) cx << 32) ^ (cz & 0xFFFFFFFFL))) continue;
            try {
                SpigotCompat.whenLoaded(plugin, Platform.get().chunkAsync(w, cx, cz, true),
                        (chunk, failure) -> {
                            if (failure != null || chunk == null) {
                                return;
                            }
                            // Unlike the pedestal preload there is no liveReached check, because
                            // this runs after LIVE. These tickets are held until cleanup.
                            if (cleaningUp || world != w) return;
                            if (chunk.addPluginChunkTicket(plugin)) deathmatchChunks.add(chunk);
                        });
            } catch (RuntimeException ex) {
                plugin.getLogger().fine("Could not preload a deathmatch chunk of "
                        + arena.name() + ": " + ex.getMessage());
            }
        }
    }

    /* --- join / leave (waiting phase) ----------------------------------------------------- */
    /**
     * Teleports a player once the target chunk is loaded, without blocking on the chunk load.
     * The teleport is skipped if the player is no longer relevant by then.
     */
    private void teleportWhenLoaded(Player player, Location target, Predicate<Player> stillRelevant) {
        // waitingLocation and spectatorLocation return null once the world is gone, so this check
        // is what makes late calls harmless.
        if (target == null || target.getWorld() == null) return;

        World targetWorld = target.getWorld();
        int chunkX = target.getBlockX() >> 4;
        int chunkZ = target.getBlockZ() >> 4;
        // A chunk that is already loaded needs no async step, so the player moves in the same
        // tick.
        if (targetWorld.isChunkLoaded(chunkX, chunkZ)) {
            player.teleport(target);
            return;
        }

        try {
            CompletableFuture<?> load = Platform.get().chunkAsync(targetWorld, chunkX, chunkZ, true);
            // When SpigotCompat.ready reports the load as already done, the player is moved right
            // away instead of waiting for a callback.
            if (SpigotCompat.ready(load)) {
                player.teleport(target);
                return;
            }
            SpigotCompat.whenLoaded(plugin, load, (chunk, ex) -> {
                // The callback fires later, so it checks everything again: the room has not been
                // torn down, the world is the same, the player is online, and the caller's
                // predicate still holds. For example, a waiting player who has left the queue is
                // not pulled back in.
                if (cleaningUp || world != targetWorld) return;
                if (!player.isOnline() || !stillRelevant.test(player)) return;
                player.teleport(target);
            });
        } catch (RuntimeException unsupported) {
            // If the async load cannot be started, the player is teleported directly instead.
            player.teleport(target);
        }
    }

    /**
     * The player's current game position. If the player is no longer in the game world, fall
     * back to the last position sampled there.
     */
    private Location gameLocationOf(Player player) {
        // Used for item drops and death lightning. It prefers the player's live position;
        // otherwise it uses the last position tick sampled in the game world, cloned so the caller
        // can change it without touching the stored sample. It returns null when neither exists,
        // for example when the player was never sampled there.
        if (world == null) return null;
        if (world.equals(player.getWorld())) return player.getLocation();
        Location sample = lastSpot.get(player.getUniqueId());
        return sample != null && world.equals(sample.getWorld()) ? sample.clone() : null;
    }

    /**
     * Teleports a player to their pedestal. If the player already is in the game world and the
     * pedestal chunk is not loaded yet, the teleport waits for the chunk.
     */
    private void sendToPedestal(Player player, Location pedestal) {
        // Teleports at once when the pedestal chunk is loaded, or when the player is still in
        // another world.
        if (world.isChunkLoaded(pedestal.getBlockX() >> 4, pedestal.getBlockZ() >> 4)
                || player.getWorld() != world) {
            player.teleport(pedestal);
            return;
        }

        UUID id = player.getUniqueId();
        World expected = world;
        CompletableFuture<?> load = Platform.get().chunkAsync(expected,
                pedestal.getBlockX() >> 4, pedestal.getBlockZ() >> 4, true);
        if (SpigotCompat.ready(load)) {
            player.teleport(pedestal);
            return;
        }
        SpigotCompat.whenLoaded(plugin, load, (chunk, ex) -> {
                    // The late callback moves the player only if the room is still in PEDESTALS on
                    // the same world and the player is still alive and online.
                    if (cleaningUp || world != expected || phase != GamePhase.PEDESTALS) return;
                    if (!alive.contains(id) || !player.isOnline()) return;
                    player.teleport(pedestal);
                });
    }

    /** Whether this room can take another player from the queue. */
    public boolean acceptsPlayers() {
        // Only queued rooms in LOADING or WAITING that are below arena capacity. Test rooms never
        // take players from the queue.
        return !cleaningUp && !finished && !testMode
                && (phase == GamePhase.LOADING || phase == GamePhase.WAITING)
                && waiting.size() < arena.capacity();
    }

    /**
     * Adds a player to the waiting lobby. At game start everyone is teleported again to their pedestal.
     *
     * @return false if the room has meanwhile filled up or is already finished
     */
    public boolean addWaiting(Player p) {
        // This check is repeated here because the room may have filled or closed since the caller
        // picked it.
        if (!acceptsPlayers()) return false;
        waiting.add(p.getUniqueId());
        // During LOADING the player only waits in the set; onWorldReady calls enterWaiting for
        // everyone queued once the world is there.
        if (phase == GamePhase.WAITING && world != null) {
            enterWaiting(p);
        } else {
            // Still loading the map — teleport comes right after the copy.
            msg().send(p, "loading-map");
        }
        return true;
    }

    private void enterWaiting(Player p) {
        p.closeInventory();
        // The teleport may wait for the chunk. It is dropped if the room leaves WAITING or the
        // player leaves the queue first.
        teleportWhenLoaded(p, waitingLocation(), player ->
                phase == GamePhase.WAITING && waiting.contains(player.getUniqueId()));
        // Adventure mode plus a full reset of health, hunger, experience, fire, fall distance and
        // potion effects, so nothing carries into the lobby.
        p.setGameMode(GameMode.ADVENTURE);
        p.getInventory().clear();
        p.getInventory().setArmorContents(null);
        p.setHealth(Compat.maxHealth(p));
        p.setFoodLevel(20);
        p.setSaturation(5f);
        p.setExp(0f);
        p.setLevel(0);
        p.setFireTicks(0);
        p.setFallDistance(0f);
        for (PotionEffect effect : p.getActivePotionEffects()) {
            p.removePotionEffect(effect.getType());
        }
        CombatProfile.reset(p);
        // The ready item shows the player's current ready state.
        p.getInventory().setItem(0, KitMenu.menuItem());
        p.getInventory().setItem(4, LobbyItems.readyItem(ready.contains(p.getUniqueId())));
        p.getInventory().setItem(8, LobbyItems.leaveItem());
        plugin.modifiers().giveVoteItem(this, p);
        p.getInventory().setHeldItemSlot(0);
        Platform.get().showBossBar(p, bossBar);

        // The count already includes this player, since addWaiting added the UUID before calling
        // here.
        int count = waiting.size();
        msg().send(p, "joined-arena", "map", arena.displayName(),
                "count", count, "max", arena.capacity(), "min", minPlayers());
        for (Player other : onlinePlayers(waiting)) {
            if (!other.equals(p)) {
                msg().send(other, "player-joined-arena", "player", p.getName(),
                        "count", count, "max", arena.capacity());
            }
        }
        updateHud();
    }

    /** Waiting position in the lobby — if the arena sets no {@code waiting-spawn}, the world spawn. */
    public Location waitingLocation() {
        // Returns null until the world is loaded; callers such as teleportWhenLoaded then skip the
        // teleport.
        if (world == null) return null;
        Locs.Pos pos = arena.waitingSpawn();
        if (pos == null) return world.getSpawnLocation();
        // When waitingSpawn() returns a position but hasWaitingSpawn() is false, the position is
        // raised by one block; a configured waiting spawn is used exactly as stored.
        return pos.in(world).add(0, arena.hasWaitingSpawn() ? 0 : 1, 0);
    }

    /** Minimum size for a game (at least 2, never more than the capacity). */
    private int minPlayers() {
        // Takes the largest of 2, the arena minimum and lobby.min-players, then caps it at
        // capacity, but never below 2. Example: arena minimum 4, config 2, capacity 3 gives max(2,
        // 4) = 4, then min(4, 3) = 3. A capacity of 1 still gives 2.
        int min = Math.max(2, Math.max(arena.minPlayers(),
                plugin.getConfig().getInt("lobby.min-players", 2)));
        return Math.max(2, Math.min(min, arena.capacity()));
    }

    /** Countdown and exit check while waiting for the minimum player count. */
    private void tickWaiting() {
        // Offline players are pruned every second, and ready is trimmed to match, so the counts
        // below only cover online players.
        waiting.removeIf(uuid -> {
            Player p = Bukkit.getPlayer(uuid);
            return p == null || !p.isOnline();
        });
        ready.retainAll(waiting);

        List<Player> all = onlinePlayers(waiting);
        // An empty lobby ends the room at once, which frees the world copy.
        if (all.isEmpty()) {
            // Everyone has left — reclaim the lobby world.
            cleanup();
            return;
        }

        // Pull players that strayed too far or fell out of the world back to the waiting spawn.
        Location home = waitingLocation();
        // The radius is at least 3 blocks, default 20, and is compared squared to avoid a square
        // root.
        double radius = Math.max(3.0, plugin.getConfig().getDouble("waiting.radius", 20.0));
        for (Player p : all) {
            Location at = p.getLocation();
            // A player stays where they are only when they are in this world, inside the radius
            // and above the world's minimum height. Anyone else is pulled back to the waiting
            // spawn.
            if (at.getWorld() == world && at.distanceSquared(home) <= radius * radius
                    && at.getY() >= world.getMinHeight()) {
                continue;
            }
            teleportWhenLoaded(p, home, player -> phase == GamePhase.WAITING
                    && waiting.contains(player.getUniqueId()));
        }

        int min = minPlayers();
        // A forced start needs only 2 online players; otherwise the minimum applies. Falling below
        // it resets the countdown, the ready announcement and the forced flag. The waiting message
        // is sent only when a countdown was actually running, so it is not repeated every second.
        if (all.size() < (forced ? 2 : min)) {
            if (countdown >= 0) {
                countdown = -1;
                readyAnnounced = false;
                forced = false;
                for (Player p : all) {
                    msg().send(p, "waiting-players", "count", all.size(), "min", min);
                }
            }
            return;
        }
        if (countdown < 0) {
            // The countdown starts from timings.lobby-countdown, default 60, the first second the
            // player count is enough.
            countdown = plugin.getConfig().getInt("timings.lobby-countdown", 60);
        }

        // At least half the lobby is ready → shorten the countdown.
        int readySeconds = plugin.getConfig().getInt("timings.ready-countdown", 10);
        // Half or more of the lobby being ready cuts the countdown. With 5 players, 3 ready gives
        // 6 >= 5 and drops a 60-second countdown to ready-countdown (default 10); 2 ready gives 4
        // < 5 and changes nothing. The cut only ever lowers the countdown.
        if (!ready.isEmpty() && ready.size() * 2 >= all.size() && countdown > readySeconds) {
            countdown = readySeconds;
            if (!readyAnnounced) {
                readyAnnounced = true;
                for (Player p : all) msg().send(p, "ready-start", "seconds", readySeconds);
            }
        }

        // A full room has nothing to wait for — shorten the countdown.
        int fullSeconds = plugin.getConfig().getInt("timings.lobby-full-countdown", 15);
        // A room at capacity drops to lobby-full-countdown, default 15, unless the countdown is
        // already lower.
        if (all.size() >= arena.capacity() && countdown > fullSeconds) {
            countdown = fullSeconds;
        }

        // Chat and sound announcements at 60, 30, 15 and 10 seconds, then every second from 5 down
        // to 1.
        if (countdown == 60 || countdown == 30 || countdown == 15 || countdown == 10
                || (countdown <= 5 && countdown > 0)) {
            for (Player p : all) {
                msg().send(p, "countdown", "seconds", countdown);
                msg().playSound(p, "lobby-countdown", "block.note_block.hat 1 1.2");
            }
        }
        // Post-decrement, so the check sees the value before it is lowered. A countdown of 1
        // becomes 0 on one tick, and the next tick, seeing 0, starts the pedestals. A forced
        // countdown of 1 therefore starts two ticks later.
        if (countdown-- > 0) return;
        beginPedestals();
    }

    /** Ready toggle during WAITING (from the lobby item). */
    public void toggleReady(Player p) {
        UUID id = p.getUniqueId();
        if (phase != GamePhase.WAITING || !waiting.contains(id)) return;
        // add returns false when the player was already ready, and the player is then removed, so
        // each call flips the state.
        boolean nowReady = ready.add(id);
        if (!nowReady) ready.remove(id);
        // The hotbar item is swapped so it shows the new state.
        p.getInventory().setItem(4, LobbyItems.readyItem(nowReady));
        List<Player> all = onlinePlayers(waiting);
        for (Player other : all) {
            msg().send(other, nowReady ? "ready-on" : "ready-off",
                    "player", p.getName(), "ready", ready.size(), "total", all.size());
        }
        updateHud();
    }

    /** Forces the countdown to start regardless of the minimum player count. */
    public boolean forceStart(int seconds) {
        // Refused outside WAITING or with fewer than two online players, because tickWaiting would
        // immediately cancel a forced countdown below 2.
        if (phase != GamePhase.WAITING || onlinePlayers(waiting).size() < 2) return false;
        forced = true;
        // At least 1 second, so the forced countdown still passes through tickWaiting's normal
        // start path.
        countdown = Math.max(1, seconds);
        return true;
    }

    /** Is this player waiting in this room for the game to start? */
    public boolean isWaiting(UUID id) {
        return waiting.contains(id);
    }

    /** Number of people in the lobby room. */
    public int waitingCount() {
        return waiting.size();
    }

    /** Seconds to go in the waiting phase (-1 = no countdown running). */
    public int countdown() {
        return countdown;
    }

    private void beginPedestals() {
        // Queued rooms rebuild tributes from the players online in the lobby at this moment. Test
        // rooms keep the list given to the constructor.
        if (!testMode) {
            // The online waiting players become the tributes of this game.
            tributes.clear();
            for (Player waitingPlayer : onlinePlayers(waiting)) tributes.add(waitingPlayer.getUniqueId());
        }
        // Pedestals are snapshotted once. The same list later provides the deathmatch spawns.
        pedestalSpots.clear();
        pedestalSpots.addAll(arena.pedestals());
        if (pedestalSpots.isEmpty()) {
            plugin.getLogger().warning("Arena " + arena.name()
                    + " has no pedestals: game cancelled.");
            for (Player p : players()) {
                msg().send(p, "game.no-pedestals", "map", arena.displayName());
            }

            // Tributes that involves() does not count are collected before cleanup, because
            // cleanup only sends back involved players. These get their message and abortJoin here
            // instead.
            List<Player> released = new ArrayList<>();
            for (Player p : onlinePlayers(tributes)) {
                if (!involves(p.getUniqueId())) released.add(p);
            }
            finished = true;
            cleanup();
            for (Player p : released) {
                msg().send(p, "game.no-pedestals", "map", arena.displayName());
                plugin.games().abortJoin(p);
            }
            return;
        }
        // The waiting room has handed its players over to the pedestals — clear leftovers.
        if (!testMode) {
            waiting.clear();
            ready.clear();
            countdown = -1;
        }

        // Shuffled, so pedestal assignment is random each game. teams.assign gets the same
        // shuffled spots that the players are given below.
        List<Locs.Pos> spots = new ArrayList<>(pedestalSpots);
        Collections.shuffle(spots);
        teams.assign(tributes, spots);
        int i = 0;
        // The loop iterates over a copy, because tributes that do not fit are removed from the
        // list inside it. Offline tributes are skipped; they stay in the list but never become
        // alive.
        for (UUID id : new ArrayList<>(tributes)) {
            Player p = Bukkit.getPlayer(id);
            if (p == null || !p.isOnline()) continue;
            if (i >= spots.size()) {
                // More tributes than pedestals: send the extra player back.
                tributes.remove(id);
                restorePlayer(p);
                msg().send(p, "arena-full", "map", arena.displayName());
                plugin.games().abortJoin(p);
                continue;
            }
            p.closeInventory();
            // Each online tribute takes the next shuffled spot and is reset and given a kit. The
            // tribute is then registered in alive, participants, names and kills, with a kill
            // count of 0.
            sendToPedestal(p, spots.get(i++).in(world));
            prepareTribute(p);
            plugin.kits().giveKit(p);
            alive.add(id);
            participants.add(id);
            names.put(id, p.getName());
            kills.put(id, 0);
        }

        // Anti-farming groups; test games award no points.
        if (!testMode) {
            // Anti-farming groups are built only from online participants and logged per game.
            // Test rooms skip this and keep Groups.NONE.
            farmGroups = AntiFarm.group(onlinePlayers(participants));
            plugin.antiFarm().logGame(arena.name(), farmGroups, participants.size(), this::nameOf);
        }

        // Any pedestals left over belong to bots.
        List<Locs.Pos> free = spots.subList(Math.min(i, spots.size()), spots.size());
        spawnBots(free);

        // The voted modifiers are fixed here for the rest of the game.
        rules = plugin.modifiers().start(this);
        phase = GamePhase.PEDESTALS;
        timer = timing("pedestal", DEFAULT_PEDESTAL_SECONDS);
        updateHud();
    }

    /**
     * Full reset into survival mode. The configured combat settings are applied after potion
     * effects are cleared, so they are not removed again.
     */
    private void prepareTribute(Player p) {
        p.getInventory().clear();
        p.getInventory().setArmorContents(null);
        p.setGameMode(GameMode.SURVIVAL);
        p.setHealth(Compat.maxHealth(p));
        p.setFoodLevel(20);
        p.setSaturation(5f);
        p.setExp(0f);
        p.setLevel(0);
        p.setFireTicks(0);
        p.setFallDistance(0f);
        for (PotionEffect effect : p.getActivePotionEffects()) {
            p.removePotionEffect(effect.getType());
        }
        // Apply the configured combat settings.
        plugin.combat().apply(p);
        Platform.get().showBossBar(p, bossBar);
    }

    /* --- scheduler ------------------------------------------------------ */

    private void tick() {
        // Once teardown has started, a tick that is still queued does nothing.
        if (cleaningUp) return;

        if (phase.isCombat()) {
            // playedSeconds counts only combat seconds and feeds the too-short check in
            // unrankedReason.
            playedSeconds++;
        }
        // Bots are steered before the phase logic runs each second.
        if (phase.isCombat()) tickBots();

        // Remember each tribute's last position in the game world.
        if (world != null && (phase.isCombat() || phase == GamePhase.PEDESTALS)) {
            for (Player p : onlinePlayers(alive)) {
                if (world.equals(p.getWorld())) lastSpot.put(p.getUniqueId(), p.getLocation());
            }
        }

        switch (phase) {
            case WAITING -> tickWaiting();
            case PEDESTALS -> tickPedestals();
            case LIVE -> tickLive();
            case PRE_DEATHMATCH -> tickPreDeathmatch();
            case DEATHMATCH -> tickDeathmatch();
            case ENDING -> tickEnding();
            default -> {
            }
        }
        // A phase handler may have called cleanup, for example on an empty lobby or a finished
        // ending, so the HUD is not redrawn.
        if (cleaningUp) return;

        updateHud();
    }

    private void tickPedestals() {
        // Ends the game before the fight when tributes leave, for example a normal game with one
        // tribute left, or a test game with nobody alive.
        if (checkWinner()) return;

        // In the last 10 seconds a title shows every second; above 10 a chat message is sent every
        // 5 seconds.
        if (timer <= 10 && timer > 0) {
            for (Player p : players()) {
                msg().showTitle(p, "game.title.countdown", "game.title.countdown-sub",
                        0, 22, 0, "seconds", timer);
                msg().playSound(p, "countdown", "block.note_block.pling 1 1");
            }
        } else if (timer % 5 == 0 && timer > 10) {
            for (Player p : players()) {
                msg().send(p, "pedestal", "seconds", timer);
            }
        }

        // Pre-decrement. The tick that lowers the timer from 0 to -1 starts the fight, so a
        // 15-second phase lasts 16 ticks.
        if (--timer >= 0) return;

        // GO!
        phase = GamePhase.LIVE;
        liveReached = true;
        // Pedestal tickets are freed here; any preload callback arriving later sees liveReached
        // and takes no ticket.
        releasePedestalChunks();
        elapsed = 0;
        // Counts players only. Bots are included in the refill interval below, but not in the
        // early-deathmatch check.
        startingTributes = alive.size();
        wakeBots();
        refillsDone = 0;
        // The refill interval is computed once from players plus live bots and kept for the whole
        // game, so later joins or leaves cannot shift it.
        refillInterval = computeRefillInterval(alive.size() + liveBots());
        // The first refill is due one full interval after the start.
        nextRefillAt = refillInterval;

        for (Player p : players()) {
            msg().showTitle(p, "game.title.go", "game.title.go-sub", 0, 40, 10);
            msg().playSound(p, "game-start", "entity.ender_dragon.growl 0.6 1");
            msg().send(p, "game-started");
        }

        if (!testMode && plugin.antiFarm().tooFewPlayers(farmGroups)) {
            for (Player p : players()) {
                msg().send(p, "fairplay.unranked.warning",
                        "min", plugin.antiFarm().minDistinctPlayers());
            }
        }

        // Optional: slowly close the border down during the round.
        if (arena.borderStart() > 0 && arena.borderEnd() > 0 && arena.borderEnd() < arena.borderStart()) {
            int seconds = timing("game", 1200);
            Compat.resizeBorder(world.getWorldBorder(), arena.borderEnd(), seconds);
        }
    }

    /** Whether a refill is still due in this game. */
    private boolean refillPending() {
        // refill.max of 0 or less means unlimited. Refills also require the modifiers to allow
        // them and only happen in LIVE, so none occur during the deathmatch.
        int maxRefills = plugin.getConfig().getInt("refill.max", 0);
        return rules.refillEnabled()
                && phase == GamePhase.LIVE
                && refillInterval > 0
                && (maxRefills <= 0 || refillsDone < maxRefills);
    }

    private void tickLive() {
        // Incremented before any check, so the first LIVE tick sees elapsed 1 and grace is
        // measured from the start.
        elapsed++;
        if (checkWinner()) return;

        // Announce that grace is over.
        int grace = timing("grace", 0);
        // Announced once, on the exact second grace ends. A grace of 0 never announces.
        if (grace > 0 && elapsed == grace) {
            for (Player p : players()) msg().send(p, "grace-over");
        }

        // nextRefillAt advances by the fixed interval rather than from the current time, so
        // refills keep a steady schedule: with an interval of 216 they fall at 216, 432, 648 and
        // so on.
        if (refillPending() && elapsed >= nextRefillAt) {
            refillsDone++;
            nextRefillAt += refillInterval;
            refill();
        }

        airdrops.tickLive(elapsed);

        // Animated map and mini events.
        int gameDuration = timing("game", 1200);
        events.tickLive(elapsed, gameDuration);

        // Deathmatch starts once few tributes remain (after a minimum time) or the game time is up.
        if (shouldTriggerDeathmatchByPlayers() || elapsed >= gameDuration) {
            phase = GamePhase.PRE_DEATHMATCH;
            timer = timing("pre-deathmatch", 60);
            // The deathmatch chunks start loading at the beginning of the countdown, so the
            // teleport in startDeathmatch rarely has to wait.
            preloadDeathmatchChunks();
            announceDeathmatchSoon();
        }
    }

    /** Should the Deathmatch start early because only a few tributes are left? */
    private boolean shouldTriggerDeathmatchByPlayers() {
        // Test games only reach the deathmatch through the timer.
        if (testMode) return false;
        int triggerAt = plugin.getConfig().getInt("deathmatch.trigger-players", 3);
        int minimumElapsed = Math.max(0,
                plugin.getConfig().getInt("deathmatch.min-game-seconds", 300));
        // All three must hold. With the defaults of 3 players and 300 seconds and 8 starting
        // tributes: 3 alive at second 310 triggers, while 3 alive at second 200 waits until second
        // 300. Only players count, not bots.
        return alive.size() <= triggerAt && alive.size() < startingTributes
                && elapsed >= minimumElapsed;
    }

    private void tickPreDeathmatch() {
        if (checkWinner()) return;
        // Decrements first, so announcements go out at 30, 10 and 5 down to 1 with the new value.
        // A 60-second phase starts the deathmatch on its 60th tick.
        timer--;
        if (timer == 30 || timer == 10 || (timer <= 5 && timer > 0)) {
            announceDeathmatchSoon();
        }
        if (timer > 0) return;
        startDeathmatch();
    }

    private void tickDeathmatch() {
        if (checkWinner()) return;
        // Pre-decrement, so the deathmatch ends on the tick where the timer reaches 0, unless
        // checkWinner has ended it first.
        if (--timer > 0) return;

        // Time is up — rank by team kills, then living team mates, then own kills, then health.
        List<Player> ranked = new ArrayList<>(onlinePlayers(alive));
        // With no alive player online, nobody can be ranked and the game ends without a winner.
        if (ranked.isEmpty()) {
            finish(null);
            return;
        }
        // Java's List.sort is stable, so shuffling first leaves players who tie on every key in
        // random order.
        Collections.shuffle(ranked); // random among exact ties
        ranked.sort((a, b) -> {
            int byTeamKills = Integer.compare(teamKills(b.getUniqueId()), teamKills(a.getUniqueId()));
            if (byTeamKills != 0) return byTeamKills;
            int byTeamLives = Integer.compare(teamAlive(b.getUniqueId()), teamAlive(a.getUniqueId()));
            if (byTeamLives != 0) return byTeamLives;
            int bySolo = Integer.compare(kills.getOrDefault(b.getUniqueId(), 0),
                    kills.getOrDefault(a.getUniqueId(), 0));
            if (bySolo != 0) return bySolo;
            return Double.compare(b.getHealth(), a.getHealth());
        });
        List<UUID> order = new ArrayList<>();
        for (Player p : ranked) order.add(p.getUniqueId());
        // The top-ranked player wins, and the whole order is passed on for second and third place.
        finish(order.get(0), order);
    }

    /** A team's combined kills (a solo player = own team). */
    private int teamKills(UUID id) {
        // Without a team the player's own kills count. With a team, the kills of all members are
        // summed, including eliminated members.
        GameTeams.Team team = teams.teamOf(id);
        if (team == null) return kills.getOrDefault(id, 0);
        int sum = 0;
        for (UUID member : team.members()) sum += kills.getOrDefault(member, 0);
        return sum;
    }

    /** How many living members a player's team has (a solo player = 1). */
    private int teamAlive(UUID id) {
        GameTeams.Team team = teams.teamOf(id);
        // A player without a team counts as one living member.
        return team == null ? 1 : teams.aliveCount(team);
    }

    private void tickEnding() {
        // Pre-decrement, so the default 12-second ending cleans up on its 12th tick.
        if (--timer > 0) return;
        cleanup();
    }

    private void announceDeathmatchSoon() {
        for (Player p : players()) {
            // Sends the current timer value, so it must be called after the timer is set or
            // decremented.
            msg().send(p, "deathmatch-soon", "seconds", timer);
            msg().playSound(p, "deathmatch-soon", "block.note_block.bass 1 0.6");
        }
    }

    /**
     * The spot for the Deathmatch. Without pedestals fall back to the arena center, then to the
     * lobby, then the world spawn.
     */
    private Location deathmatchSpot(List<Locs.Pos> spots, int i) {
        // Cycles through the spots with a modulo, so extra entrants share spots: with 4 spots the
        // fifth entrant gets the first one again.
        if (!spots.isEmpty()) return spots.get(i % spots.size()).in(world);
        if (arena.center() != null) {
            // The arena center is raised one block.
            return arena.center().in(world).add(0, 1, 0);
        }
        Location lobby = waitingLocation();
        return lobby != null ? lobby : world.getSpawnLocation();
    }

    private void startDeathmatch() {
        // The timer is set before the border code below, because the border shrink uses it as its
        // duration.
        phase = GamePhase.DEATHMATCH;
        timer = timing("deathmatch", 180);
        airdrops.stop();

        // Reassign spawns: living tributes go back to the pedestals, spectators high above the center.
        List<Locs.Pos> spots = new ArrayList<>(pedestalSpots);
        Collections.shuffle(spots);
        int i = 0;
        List<Location> spawns = new ArrayList<>();
        // The index is shared with the bot loop below, so bots take the spots after the players.
        for (Player p : onlinePlayers(alive)) {
            Location at = deathmatchSpot(spots, i++);
            spawns.add(at);
            p.teleport(at);
        }
        // Spectators are lifted 8 blocks above the center; without a center they stay where they
        // are.
        for (Player p : onlinePlayers(spectators)) {
            if (arena.center() != null) {
                p.teleport(arena.center().in(world).add(0, 8, 0));
            }
        }
        for (Mob bot : bots) {
            if (!bot.isValid()) continue;
            Location at = deathmatchSpot(spots, i++);
            spawns.add(at);
            bot.teleport(at);
        }

        // Close the Deathmatch circle: from around all spawns down to the final size.
        if (arena.center() != null) {
            WorldBorder border = world.getWorldBorder();
            Location center = arena.center().in(world);
            border.setCenter(center);

            // Starts at deathmatch-radius and grows to cover the farthest spawn on either axis
            // plus 3 blocks, since the border is square. A spawn 25 blocks east of the center with
            // radius 20 gives 28, so the border starts 56 blocks wide.
            double radius = arena.deathmatchRadius();
            for (Location spawn : spawns) {
                double dx = Math.abs(spawn.getX() - center.getX());
                double dz = Math.abs(spawn.getZ() - center.getZ());
                radius = Math.max(radius, Math.max(dx, dz) + DEATHMATCH_BORDER_MARGIN);
            }
            if (radius > arena.deathmatchRadius()) {
                plugin.getLogger().warning("Arena " + arena.name()
                        + ": some pedestals are outside deathmatch-radius "
                        + arena.deathmatchRadius() + "; the deathmatch border starts at radius "
                        + (int) Math.ceil(radius) + '.');
            }

            // setSize takes the full width, so the radius is doubled.
            border.setSize(radius * 2);
            // The final size is at least 4, default 12. It is reached over the whole deathmatch
            // duration through Compat.resizeBorder.
            int finalSize = Math.max(4, plugin.getConfig().getInt("border.deathmatch-final-size", 12));
            Compat.resizeBorder(border, finalSize, timer);
        }

        for (Player p : players()) {
            msg().send(p, "deathmatch-start");
            msg().showTitle(p, "game.title.deathmatch", "game.title.deathmatch-sub", 5, 50, 10);
            msg().playSound(p, "deathmatch", "entity.wither.spawn 0.5 1");
        }
    }

    /* --- refill ---------------------------------------------------------- */

    private void refill() {
        // Clearing filledChests makes every chest fill again on its next opening, now with the new
        // round number.
        refillRound++;
        filledChests.clear();
        for (Player p : players()) {
            msg().send(p, "refill");
            msg().playSound(p, "refill", "block.chest.open 1 0.8");
        }
    }

    /** Position key for a block. */
    private static String blockKey(Block b) {
        // Coordinates only, without the world. This is the same x,y,z form looked up in
        // arena.tier2Chests(), so both must match.
        return b.getX() + "," + b.getY() + "," + b.getZ();
    }

    /** A chest was opened — fill it if it hasn't been filled yet this cycle. */
    public void onChestOpen(Block block, Inventory inventory) {
        // Chests are only filled during combat phases; chests opened earlier keep whatever they
        // hold.
        if (phase.isCombat() && world != null && !cleaningUp) {
            // Double chests use the left side as their key; the right side still counts for tier 2.
            Block origin = block;
            Block opposite = null;
            // A double chest is keyed by its left half, so both halves share one fill per cycle.
            if (Platform.get().holder(inventory) instanceof DoubleChest doubleChest) {
                if (doubleChest.getLeftSide() instanceof Chest left) origin = left.getBlock();
                if (doubleChest.getRightSide() instanceof Chest right) opposite = right.getBlock();
            }
            String originKey = blockKey(origin);

            // Airdrop crates are handled by the airdrop manager, not filled as normal chests.
            if (airdrops.onChestOpen(originKey) || airdrops.onChestOpen(blockKey(block))) {
                return;
            }

            // Mini event chests are handled by the event manager.
            if (events.onChestOpen(originKey) || events.onChestOpen(blockKey(block))) {
                return;
            }

            // add returns false when this chest was already filled in this cycle.
            if (!filledChests.add(originKey)) return; // already filled

            int tier = 1;
            Set<String> tier2 = arena.tier2Chests();
            // Tier 2 applies when either half is listed in the arena, or when the block's
            // horizontal center lies within tier2Radius of the arena center in 3D distance.
            // Example: radius 10 with a chest 6 blocks east and 8 north at the same height gives
            // 36 + 64 = 100 <= 100, so the chest is tier 2.
            if (tier2.contains(originKey) || tier2.contains(blockKey(block))
                    || (opposite != null && tier2.contains(blockKey(opposite)))) {
                tier = 2;
            } else if (arena.center() != null) {
                Location centerOfBlock = origin.getLocation().add(0.5, 0, 0.5);
                if (centerOfBlock.distanceSquared(arena.center().in(world))
                        <= (double) arena.tier2Radius() * arena.tier2Radius()) {
                    tier = 2;
                }
            }
            plugin.loot().fillChest(inventory, tier, refillRound);
        }
    }

    /* --- eliminations ---- */

    /** A tribute has died — roll over into spectator mode. */
    public void eliminate(Player dead, Player killer) {
        eliminate(dead, killer, false);
    }

    /**
     * A tribute leaves the round through death or by forfeiting. Bots do not enter here.
     */
    private void eliminate(Player dead, Player killer, boolean forfeit) {
        UUID id = dead.getUniqueId();
        // remove returns false for someone already out, which keeps a double death from being
        // counted twice.
        if (!alive.remove(id)) return; // already out (e.g. two in one tick)
        spectators.add(id);
        // Once the result is decided, a death only turns the player into a spectator: no stats,
        // messages or credit.
        if (finished || cleaningUp) {
            updateHud();
            return;
        }

        names.putIfAbsent(id, dead.getName());
        eliminationOrder.add(id);
        // Forfeiters are kept out of places and play points later.
        if (forfeit) forfeited.add(id);
        if (!testMode) plugin.stats().recordDeath(id);

        // Strikes the lightning effect at the last known game position. It is skipped when no
        // position is known.
        if (world != null && plugin.getConfig().getBoolean("effects.lightning-on-death", true)) {
            Location at = gameLocationOf(dead);
            if (at != null) world.strikeLightningEffect(at);
        }

        // Credit the direct killer, otherwise the last attacker within the combat tag.
        UUID attackerId = lastAttacker(id, killer == null ? null : killer.getUniqueId());
        // Team mates get no credit.
        boolean friendlyFire = teams.sameTeam(attackerId, id);
        UUID killerId = friendlyFire ? null : attackerId;
        // fightEliminations counts every elimination not caused by a team mate. A forfeit counts
        // only when someone gets credit, for example a player who quits shortly after being hit.
        if (!friendlyFire && (!forfeit || killerId != null)) fightEliminations++;

        // Hit tracking for the victim is cleared, so it cannot credit anyone again.
        lastHitBy.remove(id);
        lastHitAt.remove(id);

        String name = dead.getName();
        if (killerId == null) {
            broadcast(forfeit ? "game.death.quit" : "tribute-fallen", "player", name, "alive", alive.size());
        } else {
            kills.merge(killerId, 1, Integer::sum);
            String killerName = nameOf(killerId);
            Player killerOnline = Bukkit.getPlayer(killerId);
            // Points go only to an online killer who is still alive, outside test games. Bots and
            // eliminated killers still get the kill count.
            if (killerOnline != null && alive.contains(killerId) && !testMode) {
                creditKill(killerOnline, dead, forfeit);
            }
            // The message key depends on how the kill happened: a forfeit, a bot killer, direct
            // entity damage, or an indirect kill credited through the combat tag.
            String key;
            if (forfeit) {
                key = "game.death.quit-combat";
            } else if (isBotId(killerId)) {
                key = "game.death.bot";
            } else if (dead.getLastDamageCause() instanceof EntityDamageByEntityEvent) {
                key = "tribute-killed";
            } else {
                key = "game.death.indirect";
            }
            // The cosmetic hook may swap the key for the killer's chosen kill message.
            key = CosmeticHooks.killMessageKey(plugin, key, killerId);
            broadcast(key, "player", name, "killer", killerName, "alive", alive.size());
        }

        for (Player p : players()) {
            msg().playSound(p, "death", "entity.generic.explode 0.5 1.4");
        }

        updateHud();
        // Forfeits skip this, because leave() calls checkWinner itself after removing the player
        // from every set.
        if (!forfeit) checkWinner();
    }

    /**
     * Kill credit for a victim: the last attacker, unless it is a team mate.
     */
    private UUID creditFor(UUID victim, UUID weaponKiller) {
        // The same credit rule as in eliminate, used for bot deaths.
        UUID killer = lastAttacker(victim, weaponKiller);
        return teams.sameTeam(killer, victim) ? null : killer;
    }

    /**
     * Resolves who should receive credit for the fatal hit. A known direct killer wins; otherwise
     * the last recorded hit counts while it is within the combat tag.
     */
    private UUID lastAttacker(UUID victim, UUID weaponKiller) {
        // A known direct killer wins when it is not the victim and is still in the fight.
        if (weaponKiller != null && !weaponKiller.equals(victim) && isLiveTribute(weaponKiller)) {
            return weaponKiller;
        }
        UUID hitter = lastHitBy.get(victim);
        Long hitAt = lastHitAt.get(victim);
        if (hitter == null || hitAt == null || hitter.equals(victim)) return null;
        // combat-tag-seconds defaults to 15 and negative values count as 0. With the default, a
        // hit 16 seconds old gives no credit.
        int combatTagSeconds = Math.max(0, plugin.getConfig().getInt("combat-tag-seconds", 15));
        long tagMillis = combatTagSeconds * 1000L;
        if (System.currentTimeMillis() - hitAt > tagMillis) return null; // the fight timed out -> no credit
        // An attacker who has since been eliminated gets no credit.
        return isLiveTribute(hitter) ? hitter : null;
    }

    /** A tribute (player or bot) still participating in this fight. */
    private boolean isLiveTribute(UUID id) {
        // Players count while they are in alive; bots count while they are in the list, valid and
        // not dead.
        if (alive.contains(id)) return true;
        for (Mob bot : bots) {
            if (bot.getUniqueId().equals(id) && bot.isValid() && !bot.isDead()) return true;
        }
        return false;
    }

    /**
     * Matches only bots still in the list; onBotKilled has already removed a dead bot.
     */
    private boolean isBotId(UUID id) {
        for (Mob bot : bots) {
            if (bot.getUniqueId().equals(id)) return true;
        }
        return false;
    }

    /** Display name for the kill feed — also for players who have already left. */
    private String nameOf(UUID id) {
        // Falls back to the configured "none" text when no name can be found.
        String known = knownName(id);
        return known != null ? known : msg().raw("scoreboard.none");
    }

    /** Name for reward placeholders, or null if unknown. */
    private String knownName(UUID id) {
        // Tries the online player first, then the name stored during the game (bots included),
        // then the server's offline player record, which may have no name.
        Player online = Bukkit.getPlayer(id);
        if (online != null) return online.getName();
        String known = names.get(id);
        if (known != null) return known;

        return Bukkit.getOfflinePlayer(id).getName();
    }

    private void broadcast(String key, Object... replacements) {
        // Reaches alive players, spectators and anyone waiting.
        for (Player p : players()) msg().send(p, key, replacements);
    }

    /* --- spectator mode -------------------------------------------------- */

    /** Switches a spectator to spectator mode and moves them to the spectator spot. */
    public void makeSpectator(Player p) {
        // Acts only on UUIDs already in spectators, so callers must register the player first, as
        // eliminate and addSpectator do.
        if (world == null || cleaningUp || !spectators.contains(p.getUniqueId())
                || !p.isOnline()) {
            return;
        }
        p.getInventory().clear();
        p.setGameMode(GameMode.SPECTATOR);
        CombatProfile.reset(p);
        Location stand = spectatorLocation();
        UUID id = p.getUniqueId();
        if (stand != null) {
            // The teleport is dropped if the player stops being a spectator before the chunk
            // loads.
            teleportWhenLoaded(p, stand, player -> spectators.contains(id));
        }
        msg().send(p, "spectating");
        // Offer to play again after a death.
        if (participants.contains(id) && !testMode && !finished) {
            PlayAgain.offerAfterDeath(plugin, p);
        }
    }

    /** Spectator spot: above the arena's spectator spawn, else the lobby or the world spawn. */
    public Location spectatorLocation() {
        if (world == null) return null;
        Locs.Pos center = arena.spectatorSpawn();
        // Raised 2 blocks above the arena's spectator spawn.
        if (center != null) return center.in(world).add(0, 2, 0);
        Location lobby = waitingLocation();
        return lobby != null ? lobby : world.getSpawnLocation();
    }

    /* --- leaving ---------------------------------------------------------- */

    /**
     * A player leaves the game. A tribute leaving during a fight drops their items and is
     * eliminated as a forfeit.
     */
    public void leave(Player p, boolean forfeit) {
        UUID id = p.getUniqueId();
        // During combat, the tribute's items are dropped at the last game position so nothing
        // leaves the match with them.
        if (alive.contains(id) && phase.isCombat() && world != null) {
            // Drop the items at the last position in the game world.
            Location at = gameLocationOf(p);
            if (at != null) {
                for (ItemStack item : p.getInventory().getContents()) {
                    if (item != null && !item.getType().isAir()) world.dropItemNaturally(at, item);
                }
            }
            // The inventory is cleared after dropping, so the dropped items are not also kept by
            // the player.
            p.getInventory().clear();
            // A combat leave is a forfeit elimination; the last attacker within the combat tag may
            // still get credit.
            eliminate(p, null, true);
        } else if (alive.contains(id) && !finished) {
            // Leaving before the fight counts as a forfeit, not an elimination.
            forfeited.add(id);
        }
        // Removal from every set happens unconditionally, whatever branch ran above.
        alive.remove(id);
        spectators.remove(id);
        tributes.remove(id);
        ready.remove(id);
        boolean removedFromQueue = waiting.remove(id);
        // Other lobby players hear about the leave only when this player was actually in the
        // queue.
        if (removedFromQueue) {
            for (Player other : onlinePlayers(waiting)) {
                msg().send(other, "player-left-arena", "player", p.getName(),
                        "count", waiting.size(), "max", arena.capacity());
            }
        }
        lastSpot.remove(id);
        restorePlayer(p);

        // Runs after the player is removed, so a leave that leaves one tribute, or one team, ends
        // the game right away.
        checkWinner();
        if (testMode && !cleaningUp && players().isEmpty()
                && onlinePlayers(tributes).isEmpty()) {
            // A test game with nobody left ends.
            cleanup();
        }
        // The team board is republished when present, so the change shows up there too.
        Teams board = Teams.get();
        if (board != null) board.publish();
    }

    private void restorePlayer(Player p) {
        try {
            // Items on the cursor or in the crafting grid could otherwise carry over.
            p.setItemOnCursor(null);
            clearCraftingGrid(p);
            p.closeInventory();
        } catch (RuntimeException safety) {
            plugin.getLogger().log(Level.WARNING,
                    "Could not empty the cursor/crafting grid of " + p.getName(), safety);
        }
        // Resets the combat profile and powers, then the modifiers, boss bar and sidebar, so
        // nothing game-specific stays on the player.
        CombatProfile.reset(p);
        try {
            plugin.powers().resetPlayer(p);
        } catch (RuntimeException safety) {
            // A broken power must not block the boss bar and scoreboard cleanup.
            plugin.getLogger().log(Level.WARNING,
                    "Could not reset the powers of " + p.getName(), safety);
        }
        plugin.modifiers().resetPlayer(p);
        Platform.get().hideBossBar(p, bossBar);
        Sidebar.hide(p);
    }

    /**
     * Resolved once, when the class is first used. A failed lookup leaves it null, which turns
     * clearCraftingGrid into a no-op.
     */
    private static Method topInventoryMethod() {
        try {
            return Class.forName("org.bukkit.inventory.InventoryView").getMethod("getTopInventory");
        } catch (ReflectiveOperationException | RuntimeException absent) {
            return null;
        }
    }

    private static void clearCraftingGrid(Player p) {
        if (TOP_INVENTORY == null) return;
        Object top;
        try {
            InventoryView view = p.getOpenInventory();
            // The method is invoked reflectively on the open view; a failing call simply leaves
            // the grid as it is.
            top = view == null ? null : TOP_INVENTORY.invoke(view);
        } catch (ReflectiveOperationException unknownIncompatibility) {
            return;
        }
        // Only the player's own crafting grid or a crafting table is emptied. The matrix is
        // replaced by an all-null array of the same size, and the result slot is cleared.
        if (!(top instanceof CraftingInventory crafting)) return;
        InventoryType type = crafting.getType();
        if (type != InventoryType.CRAFTING && type != InventoryType.WORKBENCH) return;
        crafting.setMatrix(new ItemStack[crafting.getMatrix().length]);
        crafting.setResult(null);
    }

    /* --- win check ---------------------------------------------------------- */

    /** @return true if the game is decided */
    private boolean checkWinner() {
        // A room that is being torn down or already decided counts as decided, so phase handlers
        // stop at once.
        if (cleaningUp) return true;
        if (finished) return true;
        // The lobby and ending phases never produce a winner here.
        if (phase == GamePhase.ENDING || phase == GamePhase.LOADING || phase == GamePhase.WAITING) {
            return false;
        }
        if (testMode) {
            // Test games end without a winner once nobody is alive.
            if (!alive.isEmpty()) return false;
            finish(null);
            return true;
        }
        // One tribute or one team left wins; nobody left is a draw.
        if (alive.size() > 1 && !teams.oneTeamLeft(alive)) return false;
        // The winner is the first alive player in insertion order; with teams, that player stands
        // for the team. An empty set is a draw.
        finish(alive.isEmpty() ? null : alive.iterator().next());
        return true;
    }

    /** Ends the game with the given winner, or without one. */
    private void finish(UUID winner) {
        finish(winner, List.of());
    }

    private void finish(UUID winner, List<UUID> finalOrder) {
        // Guarded, so a second call in the same tick cannot announce or award twice.
        if (finished) return;
        finished = true;
        // Switches to ENDING with the ending timer, default 12 seconds, after which tickEnding
        // calls cleanup.
        phase = GamePhase.ENDING;
        airdrops.stop();
        timer = timing("ending", 12);

        Player w = winner == null ? null : Bukkit.getPlayer(winner);
        String name = winner == null ? null : nameOf(winner);
        // With active teams, the announcement uses the team label instead of the player's name.
        if (winner != null && teams.active()) {
            // With teams the winner is announced as the team.
            name = teams.winnerLabel(winner);
        }
        for (Player p : players()) {
            if (name != null) {
                msg().send(p, "winner", "player", name);
                msg().showTitle(p, "game.title.winner", "game.title.winner-sub",
                        5, 80, 20, "player", name);
            } else {
                msg().send(p, "no-winner");
            }
            msg().playSound(p, "win", "ui.toast.challenge_complete 1 1");
        }
        // Fireworks go to the winner and to every team mate who is still alive and online.
        if (w != null) launchWinFireworks(w);
        if (winner != null) {
            for (UUID mate : teams.matesOf(winner)) {
                Player mateOnline = Bukkit.getPlayer(mate);
                if (mateOnline != null && alive.contains(mate)) launchWinFireworks(mateOnline);
            }
        }
        CosmeticHooks.victory(plugin, this, w);

        // The play-again hook runs before the test-mode return, so test games get it too.
        PlayAgain.gameFinished(plugin, this, winner, finalOrder);
        // Test games stop here: no telemetry, stats, points or rewards.
        if (testMode) return;

        if (plugin.telemetry() != null) plugin.telemetry().gameFinished();

        // Any gate reason skips every end-of-game point and reward and only tells the players why.
        String gateReason = unrankedReason(finalOrder);
        if (gateReason == null) {
            // Count a played game for every participant.
            for (UUID tribute : participants) plugin.stats().recordGamePlayed(tribute);
            awardEndOfGame(winner, finalOrder);
            return;
        }

        plugin.getLogger().info("Game on " + arena.name() + " ended without end-of-game points ("
                + gateReason + ", " + playedSeconds + "s played).");
        String gateNoticeKey = "few-players".equals(gateReason)
                ? "fairplay.unranked.few-players" : "game.unranked." + gateReason;
        for (Player p : players()) {
            msg().send(p, gateNoticeKey, "seconds", minGameSeconds(),
                    "min", plugin.antiFarm().minDistinctPlayers());
        }
    }

    /** Minimum duration below which a match is too short for end-of-game points. */
    private int minGameSeconds() {
        // Default 60 seconds, and never negative.
        return Math.max(0, plugin.getConfig().getInt("points.min-game-seconds", 60));
    }

    /** Why this game gives NO end-of-game points, or null = normal scoring. */
    private String unrankedReason(List<UUID> finalOrder) {
        // The checks run in order and the first match wins: not started, then too few distinct
        // players, then too short, then no fight.
        if (!liveReached) return "not-started";
        if (plugin.antiFarm().tooFewPlayers(farmGroups)) return "few-players";
        if (playedSeconds < minGameSeconds()) return "too-short";
        // "No fight": nobody was eliminated in a fight.
        if (fightEliminations == 0 && teams.oneTeamLeft(alive)) return "no-fight";
        if (fightEliminations == 0 && finalOrder.size() <= 1 && alive.size() <= 1) return "no-fight";
        return null;
    }

    /** Points and rewards for 1st/2nd/3rd place, play points and kill rewards. */
    private void awardEndOfGame(UUID winner, List<UUID> finalOrder) {
        if (winner != null) {
            // The winner's points pass through the anti-farming cap, and the message shows only
            // what was actually granted.
            int pts = recordWin(winner);
            Player w = Bukkit.getPlayer(winner);
            if (w != null && pts > 0) msg().send(w, "win-points", "points", pts);
            runRewards("win", winner, knownName(winner));
            awardTeamWin(winner);

            // Place order: the winner, then the deathmatch ranking, then anyone still alive, then
            // the eliminated players from last out to first out. Forfeits get no place.
            List<UUID> order = new ArrayList<>();
            order.add(winner);
            for (UUID id : finalOrder) if (!order.contains(id)) order.add(id);
            for (UUID id : alive) if (!order.contains(id)) order.add(id);
            // Then eliminated tributes, last out first; forfeits get no place.
            for (int i = eliminationOrder.size() - 1; i >= 0; i--) {
                UUID id = eliminationOrder.get(i);
                if (!forfeited.contains(id) && !order.contains(id)) order.add(id);
            }

            if (teams.active()) {
                // 2nd/3rd go to whole teams.
                awardTeamPlaces(order);
                order = List.of(); // already awarded — don't let the blocks below do it again
            }
            // Second place defaults to 10 points and third to 5, read from points.second and
            // points.third.
            if (order.size() > 1) awardPlace(order.get(1), "second", 10);
            if (order.size() > 2) awardPlace(order.get(2), "third", 5);
        }

        // Play points for every participant that did not forfeit.
        int playPoints = Math.max(0, plugin.getConfig().getInt("points.play", 5));
        for (UUID tribute : participants) {
            if (forfeited.contains(tribute)) continue;
            if (playPoints > 0) {
                int given = givePoints(tribute, playPoints);
                Player pp = Bukkit.getPlayer(tribute);
                if (pp != null && given > 0) {
                    msg().send(pp, "game.points.play", "points", given);
                }
            }
            runRewards("play", tribute, knownName(tribute));
        }

        // Kill rewards stack per kill — e.g. 5 kills → 5× rewards.kill.
        for (Map.Entry<UUID, Integer> entry : rewardKills.entrySet()) {
            // One run of rewards.kill per point-giving kill; rewardKills is only filled in
            // creditKill.
            for (int i = 0; i < entry.getValue(); i++) {
                runRewards("kill", entry.getKey(), knownName(entry.getKey()));
            }
        }
    }

    /** Points and rewards for a place (second or third). */
    private void awardPlace(UUID id, String rank, int defaultPoints) {
        // Negative config values count as 0. The rank reward still runs when no points are set.
        int pts = Math.max(0, plugin.getConfig().getInt("points." + rank, defaultPoints));
        if (pts > 0) {
            int given = givePoints(id, pts);
            Player pp = Bukkit.getPlayer(id);
            if (pp != null && given > 0) {
                msg().send(pp, "game.points." + rank, "points", given);
            }
        }
        runRewards(rank, id, knownName(id));
    }

    /** Winning is shared — every team mate earns it, not just the winner. */
    private void awardTeamWin(UUID winner) {
        // Each team mate who took part and did not forfeit gets a win recorded through the same
        // cap, plus the win reward.
        for (UUID mate : teams.matesOf(winner)) {
            if (!forfeited.contains(mate) && participants.contains(mate)) {
                int pts = recordWin(mate);
                Player pp = Bukkit.getPlayer(mate);
                if (pp != null && pts > 0) msg().send(pp, "win-points", "points", pts);
                runRewards("win", mate, knownName(mate));
            }
        }
    }

    private void awardTeamPlaces(List<UUID> order) {
        // placeOrder groups the order by team. Group 0 is the winning team, already rewarded;
        // groups 1 and 2 get second and third. Non-participants, such as bots, are skipped.
        List<List<UUID>> places = teams.placeOrder(order, forfeited);
        if (places.size() > 1) {
            for (UUID id : places.get(1)) {
                if (participants.contains(id)) awardPlace(id, "second", 10);
            }
        }
        if (places.size() > 2) {
            for (UUID id : places.get(2)) {
                if (participants.contains(id)) awardPlace(id, "third", 5);
            }
        }
    }

    /**
     * Kill points, judged by the anti-farming check, plus kill reward bookkeeping.
     */
    private void creditKill(Player killer, Player dead, boolean hidePoints) {
        UUID killerId = killer.getUniqueId();
        UUID deadId = dead.getUniqueId();
        String deadName = dead.getName();
        AntiFarm af = plugin.antiFarm();

        // The verdict's percent scales the base kill points. For example, 50 percent of a base of
        // 10 requests 5 points, which allowPoints may lower further under the daily cap.
        AntiFarm.KillVerdict verdict = af.judgeKill(killerId, deadId, farmGroups,
                killer.getName(), deadName);
        int percent = verdict.percent();

        if (percent > 0) {
            int gained = plugin.stats().recordKill(killerId, deadId, base ->
                    af.allowPoints(killerId, base * percent / 100));
            // The granted amount is reported back, so the daily cap counts what was really given.
            af.pointsGiven(killerId, gained);
            msg().send(killer, "points-gained", "points", gained, "player", deadName);
            // hidePoints is set for forfeits, so a player who quit does not get a points-lost
            // message.
            if (!hidePoints) msg().send(dead, "points-lost", "points", gained);
            // Only kills that gave points count toward repeated kill rewards.
            rewardKills.merge(killerId, 1, Integer::sum);
        }
        // The verdict may carry a message, such as a reduced-points notice, with the percent and
        // the pair window in hours.
        if (verdict.messageKey() != null) {
            msg().send(killer, verdict.messageKey(), "player", deadName,
                    "percent", percent, "hours", af.pairWindowHours());
        }
        if (percent > 0) {
            pointsCapNotice(killerId);
        }
    }

    /** Grants points through the anti-farming cap — returns the points actually given. */
    private int givePoints(UUID id, int base) {
        // The requested points are first capped by allowPoints, then awarded, and the amount
        // actually granted is reported back and returned.
        int granted = plugin.stats().awardPoints(id, plugin.antiFarm().allowPoints(id, base));
        plugin.antiFarm().pointsGiven(id, granted);
        pointsCapNotice(id);
        return granted;
    }

    /** Win points go through the same cap as kill points. */
    private int recordWin(UUID id) {
        // recordWin gets the cap as a function, so the cap applies to whatever base win points the
        // stats store uses.
        int granted = plugin.stats().recordWin(id,
                base -> plugin.antiFarm().allowPoints(id, base));
        plugin.antiFarm().pointsGiven(id, granted);
        pointsCapNotice(id);
        return granted;
    }

    private void pointsCapNotice(UUID id) {
        Player online = Bukkit.getPlayer(id);
        // Sends the daily-cap notice to online players when pollPointsCapNotice says so.
        if (online != null && plugin.antiFarm().pollPointsCapNotice(id)) {
            msg().send(online, "fairplay.daily-cap", "max", plugin.antiFarm().dailyPointsCap());
        }
    }

    /**
     * Runs the configured reward commands for a result. Always runs as console.
     */
    private void runRewards(String key, UUID id, String player) {
        // No rewards in test games or without a known player name.
        if (testMode || player == null) return;
        // rewards.<key> is a list of console commands. An empty list does nothing, and does not
        // touch the daily rewards cap.
        List<String> commands = plugin.getConfig().getStringList("rewards." + key);
        if (commands.isEmpty()) return;
        // Daily rewards cap.
        if (!plugin.antiFarm().allowReward(id)) {
            Player gated = Bukkit.getPlayer(id);
            if (gated != null && plugin.antiFarm().firstRewardsCapNotice(id)) {
                msg().send(gated, "fairplay.daily-rewards-cap",
                        "max", plugin.antiFarm().dailyRewardsCap());
            }
            return;
        }
        // Blank entries are skipped and a leading slash is stripped. {player}, {arena} and {kills}
        // are filled in, with kills read at award time. Example: "give {player} diamond {kills}"
        // for a player with 3 kills becomes "give <name> diamond 3".
        for (String raw : commands) {
            if (raw == null || raw.isBlank()) continue;
            String command = raw.trim();
            if (command.startsWith("/")) command = command.substring(1);
            command = command.replace("{player}", player)
                    .replace("{arena}", arena.name())
                    .replace("{kills}", String.valueOf(kills.getOrDefault(id, 0)));

            // Each command runs in its own try block, so one failing command does not stop the
            // rest.
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
            } catch (RuntimeException ex) {
                plugin.getLogger().log(Level.WARNING,
                        "Reward command failed (rewards." + key + "): " + command, ex);
            }
        }
    }

    /* --- wrap up -------------------------------------------------------------- */

    /** Forced end, e.g. on server shutdown — no winner, no points. */
    public void forceStop() {
        // Marked finished and force-stopped before cleanup, so no result is awarded and the return
        // is not treated as a regular end.
        finished = true;
        forceStopped = true;
        cleanup();
    }

    private void cleanup() {
        // Guarded, so cleanup runs only once, even when reached from several paths in one tick.
        if (cleaningUp) return;

        if (task != null) {
            task.cancel();
            task = null;
        }
        Location lobby = plugin.games().lobbyLocation();

        // Everyone in the room is collected before the sets are cleared. During LOADING the
        // tributes are included, because no other set holds them yet.
        Set<UUID> online = new LinkedHashSet<>(alive);
        online.addAll(spectators);
        online.addAll(waiting);
        // In LOADING the tributes count as part of the room as well.
        if (phase == GamePhase.LOADING) online.addAll(tributes);
        List<Player> players = onlinePlayers(online);
        // Only a regular end of a normal game counts as a finished game.
        boolean regular = !forceStopped && phase == GamePhase.ENDING && !testMode;

        // Set before players are restored, so callbacks and involves() already see the room as
        // closed.
        cleaningUp = true;
        lastSpot.clear();
        alive.clear();
        spectators.clear();
        waiting.clear();
        ready.clear();

        for (Player p : players) restorePlayer(p);
        bots.clear();

        releasePedestalChunks();
        releaseChunks(deathmatchChunks);
        airdrops.stop();
        events.stop();
        // The world is discarded with the lobby location as its target.
        if (world != null) {
            plugin.maps().discard(world, lobby);
        }
        world = null;
        // Free the game slot before sending the players back.
        plugin.games().onGameEnded(this);
        for (Player p : players) {
            // Every collected player is sent back with the arena, room number and regular flag.
            plugin.games().returnFromGame(p, arena, instance, regular);
        }
    }

    /**
     * Spawns the bot tributes on free pedestals. Bots stand still (AI off) during the countdown;
     * {@link #wakeBots()} switches their AI on when the fight starts.
     */
    private void spawnBots(List<Locs.Pos> spots) {
        // Spawns at most botCount bots and never more than the free spots allow.
        if (botCount <= 0) return;
        for (int i = 0; i < botCount && i < spots.size(); i++) {
            Location at = spots.get(i).in(world);
            int number = ++botCounter;
            // The display name comes from the game.bot.name message with the running number filled
            // in.
            String name = msg().raw("game.bot.name", "number", number);

            ThreadLocalRandom rng = ThreadLocalRandom.current();
            // Everything is configured in the spawn callback, so the bot is set up before it
            // enters the world.
            Zombie bot = world.spawn(at, Zombie.class, z -> {
                Platform.get().customName(z, Msg.color(name));
                z.setCustomNameVisible(true);
                z.setAdult();
                // Keep bots from burning in sunlight.
                SpigotCompat.noSunBurn(plugin, z);
                z.setRemoveWhenFarAway(false);
                z.setCanPickupItems(true);
                // No AI while the countdown runs; wakeBots switches it on when the game goes live.
                z.setAI(false);
                // Base movement speed 0.27 and follow range 48, set through Compat's attribute
                // helper.
                Compat.setBaseAttribute(z, "movement_speed", 0.27);
                Compat.setBaseAttribute(z, "follow_range", 48D);

                // Random cheap gear.
                EntityEquipment eq = z.getEquipment();
                if (eq != null) {
                    eq.setHelmet(new ItemStack(rng.nextBoolean()
                            ? Material.LEATHER_HELMET : Material.CHAINMAIL_HELMET));
                    eq.setChestplate(new ItemStack(rng.nextInt(4) == 0
                            ? Material.CHAINMAIL_CHESTPLATE : Material.LEATHER_CHESTPLATE));
                    eq.setLeggings(new ItemStack(Material.LEATHER_LEGGINGS));
                    eq.setBoots(new ItemStack(rng.nextBoolean()
                            ? Material.LEATHER_BOOTS : Material.GOLDEN_BOOTS));
                    // The wooden sword is listed twice, so about half of the bots carry one; stone
                    // axe and stone sword each come up about a quarter of the time.
                    Material[] weapons = {Material.WOODEN_SWORD, Material.WOODEN_SWORD,
                            Material.STONE_AXE, Material.STONE_SWORD};
                    eq.setItemInMainHand(new ItemStack(weapons[rng.nextInt(weapons.length)]));
                    // Bot gear is never dropped.
                    eq.setHelmetDropChance(0);
                    eq.setChestplateDropChance(0);
                    eq.setLeggingsDropChance(0);
                    eq.setBootsDropChance(0);
                    eq.setItemInMainHandDropChance(0);
                }
            });

            // The plain name is stored without colour codes, so kill-feed messages for bot kills
            // show it cleanly.
            names.put(bot.getUniqueId(), Msg.strip(name));
            bots.add(bot);
        }
    }

    /** Switches bot AI on when the fight starts. */
    private void wakeBots() {
        // Bots that are no longer valid are skipped.
        for (Mob b : bots) {
            if (!b.isValid()) continue;
            b.setAI(true);
        }
        // Steers the bots at once, so they pick a target on the first second of the fight.
        tickBots();
    }

    /**
     * Bot behaviour: chase the nearest tribute, otherwise walk toward the center, and sometimes
     * flee for a few seconds when low on health.
     */
    private void tickBots() {
        if (bots.isEmpty() || world == null) return;
        long now = System.currentTimeMillis();
        ThreadLocalRandom rng = ThreadLocalRandom.current();

        // Iterates over a copy, so the list can change during the loop without breaking it.
        for (Mob bot : new ArrayList<>(bots)) {
            if (!bot.isValid() || bot.isDead()) continue;
            // AI still off (countdown) — no navigation.
            if (!bot.hasAI()) continue;

            // Fleeing bots keep running until the flight is over.
            Long fleeUntil = fleeingUntil.get(bot.getUniqueId());
            // A fleeing bot is left alone until its flee time ends.
            if (fleeUntil != null && fleeUntil > now) continue;

            LivingEntity target = nearestTarget(bot, 64D);
            double maxHealth = Compat.maxHealth(bot);

            // Below 30 percent health with a target in range, a bot has a 1-in-3 chance each
            // second to flee, but only when it has no flee entry yet. Example: max health 20 and
            // health 5 is below 6.
            if (target != null && bot.getHealth() < maxHealth * 0.3D && rng.nextInt(3) == 0
                    && fleeUntil == null) {
                // Low on health and unlucky: turn around and run for 4 s.
                Vector away = bot.getLocation().toVector()
                        .subtract(target.getLocation().toVector()).setY(0);
                // When the bot stands right on its target the direction is undefined, so it flees
                // along +x instead.
                if (away.lengthSquared() < 0.01D) away = new Vector(1, 0, 0);
                // The bot runs 12 blocks straight away from the target at speed 1.3 and drops its
                // target, so it does not turn back during the 4 seconds.
                Location breakAway = bot.getLocation().add(away.normalize().multiply(12));
                bot.setTarget(null);
                Platform.get().moveTo(bot, breakAway, 1.3D);
                fleeingUntil.put(bot.getUniqueId(), now + 4_000L);
                continue;
            }
            // The expired entry is kept while health stays under 30 percent, and the fleeUntil ==
            // null condition above then stops the bot from fleeing again until it has healed.
            if (fleeUntil != null && fleeUntil <= now && bot.getHealth() >= maxHealth * 0.3D) {
                fleeingUntil.remove(bot.getUniqueId());
            }

            if (target != null) {
                // The target is only reset when it changed or became invalid, so a chase is not
                // restarted every second.
                if (bot.getTarget() == null || !bot.getTarget().isValid()
                        || bot.getTarget().isDead() || !bot.getTarget().equals(target)) {
                    bot.setTarget(target);
                }
            } else if (arena.center() != null) {
                // A bot without a target in range walks toward the arena center, which brings it
                // toward the other tributes.
                Platform.get().moveTo(bot, arena.center().in(world), 1.0D);
            }
        }
    }

    /** Nearest tribute (player or bot) within the given range — same world, not in spectator mode. */
    private LivingEntity nearestTarget(Mob bot, double range) {
        LivingEntity best = null;
        // Distances are compared squared; anything at or beyond the range is ignored.
        double bestDist = range * range;
        List<LivingEntity> candidates = new ArrayList<>(onlinePlayers(alive));
        // Bots are candidates too, so bots also fight each other. Teams are not checked here.
        candidates.addAll(bots);
        for (LivingEntity e : candidates) {
            if (e.equals(bot) || !e.isValid() || e.isDead()) continue;
            if (e.getWorld() != bot.getWorld()) continue;
            if (e instanceof Player p && p.getGameMode() == GameMode.SPECTATOR) continue;
            double d = e.getLocation().distanceSquared(bot.getLocation());
            if (d < bestDist) { bestDist = d; best = e; }
        }
        return best;
    }

    /** A player or bot tribute has hurt someone — remembers damage and the last attacker (kill credit). */
    public void recordHit(LivingEntity victim, LivingEntity attacker, double damage) {
        // Self-hits and missing entities are ignored; only players and this game's bots count as
        // attackers.
        if (attacker == null || victim == null || attacker.equals(victim)) return;
        // Only players and bots count as attackers.
        if (!(attacker instanceof Player) && !isBot(attacker)) return;
        // Players who are no longer alive in the game get no credit.
        if (attacker instanceof Player p && !alive.contains(p.getUniqueId())) return;
        // Damage counts against any victim and feeds mostWanted's tiebreak.
        damageDealt.merge(attacker.getUniqueId(), Math.max(0D, damage), Double::sum);
        UUID victimId = victim.getUniqueId();
        // Last-hit tracking is kept only for victims that can still die in the game: bots and
        // alive players.
        if (isBot(victim) || (victim instanceof Player && alive.contains(victimId))) {
            lastHitBy.put(victimId, attacker.getUniqueId());
            lastHitAt.put(victimId, System.currentTimeMillis());
        }
    }

    /** All living enemies of a player (other tributes and bots); team mates are excluded. */
    public List<LivingEntity> enemiesOf(Player p) {
        // Alive players other than p, plus valid bots; team mates are removed at the end.
        List<LivingEntity> list = new ArrayList<>();
        for (Player other : onlinePlayers(alive)) {
            if (!other.equals(p)) list.add(other);
        }
        for (Mob bot : bots) {
            if (bot.isValid() && !bot.isDead()) list.add(bot);
        }
        list.removeIf(enemy -> teams.sameTeam(p.getUniqueId(), enemy.getUniqueId()));
        return list;
    }

    /**
     * The enemy with the most kills, then the most damage dealt, with a random tiebreak.
     */
    public LivingEntity mostWanted(Player player) {
        LivingEntity best = null;
        int bestKills = -1;
        double bestDamage = -1;
        List<LivingEntity> candidates = enemiesOf(player);
        // Shuffling first makes ties random, because only a strictly better candidate replaces the
        // current one.
        Collections.shuffle(candidates);
        for (LivingEntity e : candidates) {
            int k = kills.getOrDefault(e.getUniqueId(), 0);
            double d = damageDealt.getOrDefault(e.getUniqueId(), 0D);
            // Kills decide first; damage decides only when the kill counts are equal.
            if (k > bestKills || (k == bestKills && d > bestDamage)) {
                best = e;
                bestKills = k;
                bestDamage = d;
            }
        }
        return best;
    }

    /** Nearest enemy (bot or player) in the same world within the given range, or null. */
    public LivingEntity nearestEnemy(Player p, double range) {
        // Uses the same team filter as enemiesOf. The range is compared squared, and only the same
        // world counts.
        LivingEntity best = null;
        double bestDist = range * range;
        for (LivingEntity e : enemiesOf(p)) {
            if (e.getWorld() != p.getWorld()) continue;
            double d = e.getLocation().distanceSquared(p.getLocation());
            if (d < bestDist) { bestDist = d; best = e; }
        }
        return best;
    }

    /** Three staged fireworks around a winner. */
    private void launchWinFireworks(Player winner) {
        // Each salvo holds two effects and is launched as one firework.
        FireworkEffect[][] salvos = {
                {FireworkEffect.builder().with(FireworkEffect.Type.BALL_LARGE)
                        .withColor(Color.ORANGE, Color.YELLOW, Color.RED)
                        .withFade(Color.WHITE).flicker(true).trail(true).build(),
                        FireworkEffect.builder().with(FireworkEffect.Type.STAR)
                                .withColor(Color.YELLOW).withFade(Color.ORANGE)
                                .flicker(true).trail(true).build()},
                {FireworkEffect.builder().with(FireworkEffect.Type.BALL_LARGE)
                        .withColor(Color.AQUA, Color.BLUE, Color.WHITE)
                        .withFade(Color.PURPLE).flicker(true).trail(true).build(),
                        FireworkEffect.builder().with(FireworkEffect.Type.BURST)
                                .withColor(Color.FUCHSIA, Color.AQUA)
                                .withFade(Color.WHITE).flicker(true).trail(true).build()},
                {FireworkEffect.builder().with(FireworkEffect.Type.BALL_LARGE)
                        .withColor(Color.LIME, Color.GREEN, Color.YELLOW)
                        .withFade(Color.ORANGE).flicker(true).trail(true).build(),
                        FireworkEffect.builder().with(FireworkEffect.Type.STAR)
                                .withColor(Color.WHITE, Color.FUCHSIA)
                                .withFade(Color.RED).flicker(true).trail(true).build()}
        };
        // Offsets around the winner, one per salvo.
        double[][] offsets = {{2, 0}, {-1, 1.7}, {-1, -1.7}};
        // Salvos go off at 0, 12 and 24 ticks, at three points about 2 blocks from the winner,
        // spaced roughly a third of a turn apart. Each one checks first that the winner is still
        // online in this world.
        for (int i = 0; i < salvos.length; i++) {
            final int salvo = i;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (world == null || !winner.isOnline() || winner.getWorld() != world) return;
                Location at = winner.getLocation().add(offsets[salvo][0], 0.5, offsets[salvo][1]);
                world.spawn(at, Firework.class, fw -> {
                    FireworkMeta meta = fw.getFireworkMeta();
                    for (FireworkEffect effect : salvos[salvo]) meta.addEffect(effect);
                    meta.setPower(1);
                    fw.setFireworkMeta(meta);
                });
            }, i * 12L);
        }
    }

    /** A bot has been killed — announce it and strike lightning. */
    public void onBotKilled(Mob bot, Player killer) {
        // A bot that is not in the list belongs to no game here, or was already counted.
        if (!bots.remove(bot)) return; // not our bot
        UUID id = bot.getUniqueId();

        // Credit the direct killer or the last recent attacker, never a team mate.
        UUID killerId = creditFor(id, killer == null ? null : killer.getUniqueId());
        lastHitBy.remove(id);
        lastHitAt.remove(id);

        // A bot death without credit names an unknown killer from the messages.
        String name;
        if (killerId != null) {
            kills.merge(killerId, 1, Integer::sum);
            name = nameOf(killerId);
        } else {
            name = Msg.strip(msg().raw("game.bot.unknown-killer")); // no credit
        }
        // The broadcast includes how many bots are still up.
        broadcast("bot-killed", "player", name, "left", liveBots());
        if (world != null) world.strikeLightningEffect(bot.getLocation());
        // In a test game the remaining player wins once all bots are dead.
        if (testMode && liveBots() == 0 && !alive.isEmpty() && !finished && phase.isCombat()) {
            finish(alive.iterator().next());
        }
    }

    public boolean isBot(Entity entity) {
        // Only bots still in this game's list count; killed bots were removed.
        return entity instanceof Mob mob && bots.contains(mob);
    }

    private int liveBots() {
        // Counts bots that are still valid; dead or removed ones drop out.
        int n = 0;
        for (Mob b : bots) if (b.isValid()) n++;
        return n;
    }

    /** Whether this game is a test game. */
    public boolean testMode() {
        return testMode;
    }

    /** The game's map events. */
    public GameEvents events() {
        return events;
    }

    /** Launches an airdrop. */
    public AirdropManager.Launch launchAirdrop() {
        return launchAirdrop(null);
    }

    /**
     * As {@link #launchAirdrop()}, with the command sender that requested it (may be null).
     */
    public AirdropManager.Launch launchAirdrop(CommandSender requester) {
        // A game that is over or tearing down reports NOT_COMBAT with zero values instead of
        // launching.
        if (cleaningUp || finished) {
            return new AirdropManager.Launch(AirdropManager.Result.NOT_COMBAT, 0, 0);
        }
        return airdrops.launch(requester);
    }

    /** Where the living tributes and bots are standing in the game world. */
    List<Location> tributeLocations() {
        // Only entities currently standing in the game world are included; the list is empty when
        // there is no world.
        List<Location> spots = new ArrayList<>();
        if (world == null) return spots;
        for (Player p : onlinePlayers(alive)) {
            if (world.equals(p.getWorld())) spots.add(p.getLocation());
        }
        for (Mob bot : bots) {
            if (bot.isValid() && world.equals(bot.getWorld())) spots.add(bot.getLocation());
        }
        return spots;
    }

    /* --- HUD --------------------------------------------------------------- */

    private void updateHud() {
        // Nothing is drawn once teardown has started.
        if (cleaningUp) return;

        if (phase == GamePhase.WAITING) {
            updateWaitingHud();
            return;
        }

        // Countdown phases show the remaining time; LIVE shows the time since the fight started.
        String time = switch (phase) {
            case PEDESTALS, PRE_DEATHMATCH, DEATHMATCH, ENDING -> format(Math.max(0, timer));
            case LIVE -> format(elapsed);
            default -> "--:--";
        };

        // Bar progress is the share of the phase still left. Example: LIVE at second 300 of 1200
        // gives 1 - 0.25 = 0.75. Divisors are at least 1, and every value is clamped to between 0
        // and 1.
        float progress = 1f;
        String bossKey;
        switch (phase) {
            case PEDESTALS -> {
                progress = clamp((float) timer / Math.max(1, timing("pedestal", DEFAULT_PEDESTAL_SECONDS)));
                bossKey = "game.bossbar.pedestals";
            }
            case LIVE -> {
                int gameSeconds = timing("game", 1200);
                progress = clamp(1f - (float) elapsed / Math.max(1, gameSeconds));
                bossKey = "game.bossbar.live";
            }
            case PRE_DEATHMATCH -> {
                progress = clamp((float) timer / Math.max(1, timing("pre-deathmatch", 60)));
                bossKey = "game.bossbar.pre-deathmatch";
            }
            case DEATHMATCH -> {
                progress = clamp((float) timer / Math.max(1, timing("deathmatch", 180)));
                bossKey = "game.bossbar.deathmatch";
            }
            default -> bossKey = "game.bossbar.ending";
        }

        int liveBotCount = liveBots();
        bossBar.name(msg().component(bossKey,
                "seconds", Math.max(0, timer), "alive", alive.size(),
                "bots", liveBotCount, "time", time));
        bossBar.progress(progress);

        // The refill countdown shows only while refillPending holds, and the matching sidebar row
        // is dropped otherwise.
        boolean refillVisible = refillPending();
        String refillIn = refillVisible ? format(Math.max(0, nextRefillAt - elapsed)) : "";
        // The bot suffix appears only in games that spawned bots.
        String botSuffix = bots.isEmpty() ? "" : msg().raw("scoreboard.game.bots-suffix", "count", liveBotCount);
        String modeSuffix = testMode
                ? msg().raw(fast ? "scoreboard.game.mode-test-fast" : "scoreboard.game.mode-test")
                : msg().raw("scoreboard.game.mode-normal", "combat", combatModeName());

        // The sidebar uses each player's cached stats — no blocking calls in the tick.
        List<Player> present = players();
        for (Player p : present) {
            PlayerStats s = plugin.stats().cached(p.getUniqueId());
            Object[] values = {"map", arena.displayName(), "phase", phase.label(),
                    "time", time, "refill", refillIn, "alive", alive.size(), "bots", botSuffix,
                    "kills", kills.getOrDefault(p.getUniqueId(), 0),
                    "points", s == null ? msg().raw("scoreboard.none") : s.getPoints(),
                    "mode", modeSuffix, "players", present.size(), "max", arena.capacity()};

            List<String> lines = new ArrayList<>();
            // Each configured sidebar line is filled with this player's values. The modifier, team
            // and event hooks then add their lines before the sidebar is shown and name colours
            // are applied.
            for (String line : msg().list("scoreboard.game.lines")) {
                // Show the refill row only while a refill is pending.
                if (!refillVisible && line.contains("{refill}")) continue;
                lines.add(apply(line, values));
            }
            plugin.modifiers().addHudLines(rules, lines);
            teams.decorateLines(p, lines);
            if (phase == GamePhase.LIVE) events.decorateSidebar(lines);
            Sidebar.show(p, msg().raw("scoreboard.game.title", values), lines);
            teams.applyNames(p);
        }
    }

    /** Boss bar + scoreboard while waiting for the minimum player count. */
    private void updateWaitingHud() {
        List<Player> all = onlinePlayers(waiting);
        int min = minPlayers();
        int base = plugin.getConfig().getInt("timings.lobby-countdown", 60);

        // A running countdown fills the bar by the remaining share of lobby-countdown.
        if (countdown >= 0) {
            bossBar.name(msg().component("game.bossbar.starting",
                    "seconds", countdown, "ready", ready.size(), "count", all.size()));
            bossBar.progress(clamp((float) countdown / Math.max(1, base)));
        } else {
            bossBar.name(msg().component("game.bossbar.waiting",
                    "count", all.size(), "min", min, "max", arena.capacity()));
            // Without a countdown the bar shows how full the lobby is relative to the minimum: 3
            // of 4 gives 0.75. Values above 1 are clamped.
            bossBar.progress(clamp((float) all.size() / min));
        }

        // The sidebar shows either the countdown or how many more players are needed, never a
        // negative number.
        String starting = countdown >= 0
                ? msg().raw("scoreboard.waiting.starting", "seconds", countdown)
                : msg().raw("scoreboard.waiting.needed", "count", Math.max(0, min - all.size()));

        for (Player p : all) {
            PlayerStats s = plugin.stats().cached(p.getUniqueId());
            KitManager.Kit kit = plugin.kits().selected(p);
            Object[] values = {"map", arena.displayName(), "phase", phase.label(),
                    "players", all.size(), "max", arena.capacity(), "min", min,
                    "ready", ready.size(), "countdown", starting,
                    "kit", kit == null ? msg().raw("scoreboard.none") : kit.name(),
                    "points", s == null ? msg().raw("scoreboard.none") : s.getPoints(),
                    "mode", combatModeName()};
            List<String> lines = new ArrayList<>();
            for (String line : msg().list("scoreboard.waiting.lines")) lines.add(apply(line, values));
            Sidebar.show(p, msg().raw("scoreboard.waiting.title", values), lines);
        }
    }

    private String combatModeName() {
        String mode = plugin.combat().mode();
        String key = "combat.mode." + mode;
        // Uses the localized mode name when a message exists, otherwise the raw mode id.
        return msg().has(key) ? msg().raw(key) : mode;
    }

    private static String apply(String text, Object... replacements) {
        // Arguments come in key/value pairs and each {key} is replaced; an odd trailing argument
        // is ignored.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            text = text.replace("{" + replacements[i] + "}", String.valueOf(replacements[i + 1]));
        }
        return text;
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    private static String format(int seconds) {
        // Minutes are not wrapped into hours: 125 gives "02:05" and 3600 gives "60:00".
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    /* --- queries --------------------------------------------------------------- */

    /** Everyone still on the server and tied to this game (alive, spectators, waiting). */
    public List<Player> players() {
        // The LinkedHashSet removes duplicates and keeps the order alive, then spectators, then
        // waiting.
        Set<UUID> all = new LinkedHashSet<>(alive);
        all.addAll(spectators);
        all.addAll(waiting);
        return onlinePlayers(all);
    }

    /**
     * UUIDs whose players are offline are skipped, so every caller gets only online players.
     */
    private static List<Player> onlinePlayers(Iterable<UUID> ids) {
        List<Player> list = new ArrayList<>();
        for (UUID id : ids) {
            Player p = Bukkit.getPlayer(id);
            if (p != null && p.isOnline()) list.add(p);
        }
        return list;
    }

    /** Nearest living enemy player in the same world, or null without one. */
    public Player nearestEnemy(Player p) {
        // Players only, with no range limit; team mates and other worlds are skipped.
        Player best = null;
        double bestDist = Double.MAX_VALUE;
        for (Player other : onlinePlayers(alive)) {
            if (other.equals(p) || other.getWorld() != p.getWorld()) continue;
            if (teams.sameTeam(p.getUniqueId(), other.getUniqueId())) continue;
            double d = other.getLocation().distanceSquared(p.getLocation());
            if (d < bestDist) { bestDist = d; best = other; }
        }
        return best;
    }

    /** A player not in this game joins a running game as a spectator. */
    public boolean addSpectator(Player p) {
        UUID id = p.getUniqueId();
        // Only running normal games accept outside spectators.
        if (world == null || cleaningUp || finished || testMode) return false;
        // Anyone already tied to the game cannot also join as a viewer.
        if (involves(id)) return false;
        // Viewers may join from the pedestal phase onward.
        if (!phase.isCombat() && phase != GamePhase.PEDESTALS) return false;
        spectators.add(id);
        names.putIfAbsent(id, p.getName());
        makeSpectator(p);
        updateHud();
        return true;
    }

    /** Is this player (alive, spectator or waiting) tied to this game? */
    public boolean involves(UUID id) {
        // Nobody counts as involved once teardown starts. During LOADING the preset tributes count
        // as well, because they are not in any other set yet.
        if (cleaningUp) return false;
        return alive.contains(id)
                || spectators.contains(id)
                || waiting.contains(id)
                || (phase == GamePhase.LOADING && tributes.contains(id));
    }

    public boolean isAlive(UUID id) {
        return alive.contains(id);
    }

    public boolean isSpectator(UUID id) {
        return spectators.contains(id);
    }

    public GamePhase phase() {
        return phase;
    }

    public World world() {
        return world;
    }

    public Arena arena() {
        return arena;
    }

    public int instance() {
        return instance;
    }

    /** Seconds since the fight started. */
    public int elapsed() {
        return elapsed;
    }

    public int secondsLeft() {
        // Returns -1 during LIVE and LOADING, and the lobby countdown (which may itself be -1)
        // during WAITING.
        return switch (phase) {
            case PEDESTALS, PRE_DEATHMATCH, DEATHMATCH, ENDING -> Math.max(0, timer);
            case WAITING -> countdown;
            default -> -1;
        };
    }

    public int aliveCount() {
        return alive.size();
    }

    /** Kills scored so far this game. */
    public int kills(UUID id) {
        return kills.getOrDefault(id, 0);
    }

    /** The modifiers voted in for this game. */
    public GameRules rules() {
        return rules;
    }

    /** Teams of this game — single players are their own one-player team. */
    public GameTeams teams() {
        return teams;
    }

    /** Is PvP allowed? Only in combat phases, and in LIVE only after grace. */
    public boolean pvpAllowed() {
        // Outside combat there is no PvP. In LIVE, PvP is allowed once elapsed reaches grace, so a
        // grace of 0 allows it from the first second.
        if (!phase.isCombat()) return false;
        int grace = timing("grace", 0);
        return phase != GamePhase.LIVE || elapsed >= grace;
    }

    /** Damage the tribute has dealt this game. */
    public double damageDealt(UUID id) {
        return damageDealt.getOrDefault(id, 0D);
    }

    /** Did this UUID actually fight in the game (even if already eliminated)? */
    public boolean isParticipant(UUID id) {
        return participants.contains(id);
    }

    /**
     * Final places: the winner, then the given order, the remaining living tributes, then the
     * eliminated ones, last out first (forfeits excluded). With teams, places are grouped per team.
     */
    public List<List<UUID>> finalPlaces(UUID winner, List<UUID> forcedOrder) {
        // A bot winner is left out of the places. The order follows awardEndOfGame: winner, given
        // order, remaining alive, then eliminated players from last out to first out.
        List<UUID> ordered = new ArrayList<>();
        if (winner != null && !isBotId(winner)) ordered.add(winner);
        if (forcedOrder != null) {
            for (UUID id : forcedOrder) if (!ordered.contains(id)) ordered.add(id);
        }
        for (UUID id : alive) if (!ordered.contains(id)) ordered.add(id);
        for (int i = eliminationOrder.size() - 1; i >= 0; i--) {
            UUID id = eliminationOrder.get(i);
            if (!forfeited.contains(id) && !ordered.contains(id)) ordered.add(id);
        }
        // With teams, places are grouped per team; otherwise each place is a one-person list.
        if (teams.active()) return teams.placeOrder(ordered, forfeited);
        List<List<UUID>> singles = new ArrayList<>();
        for (UUID id : ordered) singles.add(List.of(id));
        return singles;
    }
}
