/*
 * Coordinates every hunger-games room on this server and moves players into and out of them.
 * Running games sit in an insertion-ordered map keyed by lowercased arena name and room number. In
 * shared mode, a join first writes the player's inventory to a per-player snapshot file and
 * empties it, and every exit path restores that file; in dedicated mode, players are reset into a
 * lobby instead. start must run before any joins, because it installs the one-second lobby timer,
 * the damage/quit listener and the settling of shutdown markers. At shutdown, snapshot files are
 * kept next to marker files that the next login checks.
 */
package com.jaldevik.hungergames.game;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.arena.Arena;
import com.jaldevik.hungergames.combat.CombatProfile;
import com.jaldevik.hungergames.kit.KitMenu;
import com.jaldevik.hungergames.network.GameServerRole;
import com.jaldevik.hungergames.platform.Platform;
import com.jaldevik.hungergames.team.Teams;
import com.jaldevik.hungergames.util.Compat;
import com.jaldevik.hungergames.util.Locs;
import com.jaldevik.hungergames.vote.MapVoteManager;
import com.jaldevik.hungergames.world.MapWorlds;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitTask;

/** Owns the games running on this server and the lobby behaviour. */
public final class GameManager {

    private final HungerGamesPlugin plugin;
    /**
     * Insertion order matters: bestOpenGame and bestWaitingGame keep the first room on ties, so
     * the room opened earliest wins. Keys come only from key(), so every lookup must go through it
     * to match the lowercased form.
     */
    private final Map<String, Game> games = new LinkedHashMap<>();
    /**
     * The lobby timer; null before start and after shutdown cancels it.
     */
    private BukkitTask task;
    /**
     * Set by beginShutdown or shutdown and never cleared here. While it is true, restoreSnapshot
     * keeps the file with a marker instead of deleting it, and the return paths stop sending
     * players into new rounds.
     */
    private boolean shuttingDown;
    /**
     * True only while join force-stops a room that it has just created. If returnFromGame or
     * playAgainAfterGame is reached during that stop, this flag keeps them from sending the player
     * into another round.
     */
    private boolean abortingJoin;

    /** Effective mode, fixed while games or pending snapshots exist. */
    private boolean dedicatedMode;

    /**
     * When each player was last hurt outside a game world. Decides whether
     * joining is blocked by combat: the timestamp is kept across quits until
     * {@code shared.join-combat-cooldown} seconds have passed.
     */
    private final java.util.Map<java.util.UUID, Long> lastHurt = new java.util.HashMap<>();

    /**
     * Players whose items from shared mode were kept in the lobby instead of
     * being wiped. Backed by a marker file in snapshots/ so the restriction
     * survives a restart; while a player is listed here they can't join a
     * game until their inventory is empty again.
     */
    private final java.util.Set<java.util.UUID> heldItems = new java.util.HashSet<>();

    /** Distance within which a player counts as still at the spot recorded at shutdown. */
    private static final double SHUTDOWN_SPOT_MARGIN = 2.0;

    /** Around the default world's spawn a recorded spot can't be told apart from a fresh spawn. */
    private static final double SPAWN_AMBIGUITY_RADIUS = 16.0;

    //<editor-fold desc="Shutdown safety nets">

    public GameManager(HungerGamesPlugin plugin) {
        this.plugin = plugin;
        // Read once at construction; later config edits only take effect through reloadMode, which
        // may refuse them.
        this.dedicatedMode = configuredDedicated();
    }

    public void start() {
        // Runs tickLobby first after 20 ticks and then every 20 ticks (one second at the normal
        // tick rate).
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tickLobby, 20L, 20L);
        Bukkit.getPluginManager().registerEvents(new SafetyListener(), plugin);
        // Settle the restores recorded at the last shutdown.
        settleShutdownRestores();
        // Only a warning. The files stay on disk for handleJoin, which in dedicated mode gives
        // each back on login and marks those items as held.
        if (dedicated() && hasPendingSnapshots()) {
            File folder = snapshotFolder();
            // listFiles returns null when the folder can't be read; the message then reports 0
            // files.
            File[] files = folder.listFiles((dir, name) -> name.endsWith(".yml"));
            plugin.getLogger().warning("server-mode is dedicated but "
                    + (files == null ? 0 : files.length)
                    + " inventory snapshot(s) from shared mode are still pending in snapshots/."
                    + " Each player gets theirs back when joining and keeps those items"
                    + " (they are not wiped by the lobby, but the player can't join a game"
                    + " until the inventory is empty)."
                    + " To give them back in shared mode instead, set server-mode: shared and restart.");
        }
    }

    /** Records that shutdown has begun. */
    public void beginShutdown() {
        shuttingDown = true;
    }

    /**
     * Safety net: during shutdown every game is stopped and its players are
     * returned; in shared mode anyone still standing in a game world gets
     * their pending snapshot back.
     */
    public void shutdown() {
        // Set again here so the keep-with-marker path in restoreSnapshot also applies when
        // beginShutdown was never called.
        shuttingDown = true;
        if (task != null) {
            // A failing cancel is swallowed so it can't stop the players below from being
            // returned.
            try { task.cancel(); } catch (RuntimeException ignored) {}
            task = null;
        }

        // Each player is isolated: a failure returning one must not prevent
        // returning the others. The snapshot files of anyone who couldn't be
        // restored are kept on disk and given back on their next login.
        for (Game game : new ArrayList<>(games.values())) {
            // The roster is read before forceStop, so the manual fallback still knows who was in
            // the room if the stop throws halfway through.
            List<Player> listed;
            try {
                listed = game.players();
            } catch (Throwable ignored) {
                listed = List.of();
            }
            try {
                game.forceStop();
            } catch (Throwable error) {
                // forceStop may have been cut short: return whoever was in
                // the roster by hand.
                plugin.getLogger().log(java.util.logging.Level.SEVERE,
                        "Error stopping game " + game.arena().name()
                                + " during shutdown; returning its players manually", error);
                for (Player player : listed) {
                    try {
                        // The combat profile is reset before the return in both modes, so no
                        // in-game attack setting outlives the room.
                        CombatProfile.reset(player);
                        if (dedicated()) {
                            sendToLobby(player);
                        } else {
                            restoreSnapshot(player);
                        }
                    } catch (Throwable failure) {
                        plugin.getLogger().log(java.util.logging.Level.SEVERE, "Could not return "
                                + player.getName() + " during shutdown (snapshot stays on disk)",
                                failure);
                    }
                }
            }
        }
        // Cleared after the loop whatever forceStop left behind, so every later gameOf lookup
        // finds no game.
        games.clear();
        // Shared mode: anyone still in a game world with a pending snapshot
        // gets it back, unless that snapshot already carries a shutdown mark
        // (it was given back at an earlier shutdown and is kept on purpose).
        if (!dedicated()) {
            // Iterates over a copy, because restoring teleports players while the online
            // collection is being walked.
            for (Player player : new ArrayList<>(Bukkit.getOnlinePlayers())) {
                try {
                    if (MapWorlds.isGameWorld(player.getWorld())
                            && hasPendingSnapshot(player.getUniqueId())
                            && shutdownMark(player.getUniqueId()) == null) {
                        restoreSnapshot(player);
                    }
                } catch (Throwable problem) {
                    plugin.getLogger().log(java.util.logging.Level.SEVERE,
                            "Could not return " + player.getName() + " during shutdown (snapshot stays on disk)",
                            problem);
                }
            }
        }
    }

    //</editor-fold>

    //<editor-fold desc="Server mode">

    /** True when players joining should be sent to the lobby world. */
    public boolean dedicated() {
        // Returns the cached effective mode, which can differ from the config until reloadMode
        // succeeds.
        return dedicatedMode;
    }

    private boolean configuredDedicated() {
        // A network setting that forces dedicated mode takes precedence over server-mode. Any
        // other value than dedicated (case-insensitive), including a missing key, means shared.
        if (com.jaldevik.hungergames.network.NetworkConfig.forcesDedicated(plugin.getConfig())) {
            return true;
        }
        return "dedicated".equalsIgnoreCase(plugin.getConfig().getString("server-mode", "shared"));
    }

    /**
     * Reapplies server-mode on /hg reload. The switch is refused while games
     * run or inventory snapshots are pending. Returns whether the effective
     * mode is now the configured one.
     */
    public boolean reloadMode() {
        boolean configured = configuredDedicated();
        // An unchanged mode counts as success and logs nothing.
        if (configured == dedicatedMode) {
            return true;
        }
        // The return paths branch on dedicated() to choose between the lobby and restoring a
        // snapshot. Switching with players inside games, or with files pending, would send them
        // down a different path from the one they entered by.
        if (isBusy() || hasPendingSnapshots()) {
            plugin.getLogger().warning("server-mode changed to "
                    + (configured ? "dedicated" : "shared")
                    + " but there are running games or pending inventory snapshots;"
                    + " keeping " + (dedicatedMode ? "dedicated" : "shared")
                    + " until they are gone (then /hg reload).");
            return false;
        }
        dedicatedMode = configured;
        plugin.getLogger().info("Server mode is now " + (configured ? "dedicated" : "shared"));
        return true;
    }

    //</editor-fold>

    //<editor-fold desc="Rooms">

    /** Room keys are "arena-name#instance" so room 2 of an arena is its own game. */
    private static String key(Arena arena, int instance) {
        // Locale.ROOT lowercasing lets "Forest" and "forest" share keys; for example, room 2 of
        // Forest becomes "forest#2".
        return arena.name().toLowerCase(Locale.ROOT) + "#" + instance;
    }

    private static boolean sameArena(Game game, Arena arena) {
        // Case-insensitive, matching how key() lowercases names.
        return game.arena().name().equalsIgnoreCase(arena.name());
    }

    private int maxGames() {
        // Defaults to 2; any value below 1, such as 0, is raised to 1.
        return Math.max(1, plugin.getConfig().getInt("lobby.max-games", 2));
    }

    public int maxRoomsPerArena() {
        // Defaults to 3; values below 1 are raised to 1.
        return Math.max(1, plugin.getConfig().getInt("lobby.max-rooms-per-arena", 3));
    }

    /** Rooms of an arena serving players (test rooms excluded). */
    private int normalRooms(Arena arena) {
        // Test rooms escape this per-arena count, but they still count toward maxGames, which uses
        // games.size().
        int count = 0;
        for (Game game : games.values()) {
            if (sameArena(game, arena) && !game.testMode()) {
                count++;
            }
        }
        return count;
    }

    /** True when a brand new room of this arena could be opened right now. */
    public boolean canOpenRoom(Arena arena) {
        // Both caps must hold: the server-wide number of rooms and this arena's number of non-test
        // rooms.
        return games.size() < maxGames() && normalRooms(arena) < maxRoomsPerArena();
    }

    /** Lowest room number matching no running game, nor one in keptOpen. */
    private int nextFreeRoom(Arena arena, Set<Integer> keptOpen) {
        // Climbs from 1 past taken numbers. With rooms 1 and 3 running and keptOpen {2}, it checks
        // 1, 2 and 3 and returns 4.
        int room = 1;
        while (games.containsKey(key(arena, room))
                || (keptOpen != null && keptOpen.contains(room))) {
            room++;
        }
        return room;
    }

    //</editor-fold>

    //<editor-fold desc="Joining">

    private long joinCombatCooldownMillis() {
        // Negative config values clamp to 0, which turns the combat check off; the default of 10
        // gives 10000 ms.
        return Math.max(0, plugin.getConfig().getInt("shared.join-combat-cooldown", 10)) * 1000L;
    }

    /**
     * True when joining must be refused because the snapshot would capture
     * an unusual state: fresh combat damage, falling, or burning.
     */
    private boolean blockedBySurvivalDanger(Player player) {
        long cooldown = joinCombatCooldownMillis();
        Long lastHit = lastHurt.get(player.getUniqueId());
        if (cooldown > 0L && lastHit != null) {
            // Time left in the cooldown; it is rounded up for the message, so 2300 ms shows as
            // (2300 + 999) / 1000 = 3 seconds and a blocked player never sees 0.
            long remaining = cooldown - (System.currentTimeMillis() - lastHit);
            if (remaining > 0L) {
                plugin.msg().send(player, "join.blocked.combat", "seconds", (remaining + 999L) / 1000L);
                return true;
            }
        }
        // A fall of more than three blocks blocks the join unless the player is flying.
        if (player.getFallDistance() > 3.0F && !player.isFlying()) {
            plugin.msg().send(player, "join.blocked.falling");
            return true;
        }
        // Both burning and standing in lava refuse the join.
        if (player.getFireTicks() > 0 || SpigotCompat.isInLava(player)) {
            plugin.msg().send(player, "join.blocked.burning");
            return true;
        }
        return false;
    }

    /** Joins (or creates) a game for the player. Returns true on success. */
    public boolean join(Player player, String requestedArena) {
        // Auto room (0) and a player-issued join, so every check and hook runs.
        return join(player, requestedArena, 0, false);
    }

    /** Same as {@link #join(Player, String)} but targets one specific room ({@code <= 0} = auto). */
    public boolean join(Player player, String requestedArena, int requestedRoom) {
        return join(player, requestedArena, requestedRoom, false);
    }

    /**
     * @param internalJoin true for automatic joins (queue, play again, switching
     *                     from watching): skips the vote-queue leave, the danger
     *                     and stale-snapshot checks and the team/play-again hooks
     */
    private boolean join(Player player, String requestedArena, int requestedRoom, boolean internalJoin) {
        UUID uuid = player.getUniqueId();
        // gameOf scans every room, so this catches a player waiting, playing, spectating or in an
        // ending game anywhere.
        if (gameOf(uuid) != null) {
            // A player watching a round switches games in place.
            if (!internalJoin && isWatching(uuid)) {
                return joinFromWatch(player, requestedArena, requestedRoom);
            }
            plugin.msg().send(player, "already-in-game");
            return false;
        }
        // Joining a game pulls the player out of a map-vote waiting room.
        if (!internalJoin) {
            // The vote queue is left before any refusal below, so even a refused join takes the
            // player out of the queue.
            leaveVoteQueue(player);
        }
        if (MapWorlds.isEditorWorld(player.getWorld())) {
            plugin.msg().send(player, "leave-editor-first");
            return false;
        }

        // When this returns true the join stops here; this method sends no message of its own.
        if (GameServerRole.blocksJoin(player, requestedArena)) {
            return false;
        }

        // In dedicated mode nobody may join while holding items kept from
        // shared mode; in shared mode the snapshot must not capture an
        // unusual state.
        if (dedicated()) {
            // holdsSurvivalItems also lifts the held state once the player's inventory and cursor
            // are empty, so emptying them is enough to join.
            if (holdsSurvivalItems(player)) {
                plugin.msg().send(player, "join.blocked.held-items");
                return false;
            }
        } else if (!internalJoin && blockedBySurvivalDanger(player)) {
            return false;
        }

        Game target = null;
        Arena arena;
        int instance;
        if (requestedArena != null && !requestedArena.isBlank()) {
            // The name is sanitized before lookup, and the arena must also have an existing map,
            // or it is reported as unknown.
            arena = plugin.arenas().get(MapWorlds.sanitize(requestedArena));
            if (arena == null || !plugin.maps().mapExists(arena.name())) {
                plugin.msg().send(player, "arena-unknown", "map", requestedArena);
                return false;
            }
            if (!arena.enabled() || arena.readinessProblem() != null) {
                plugin.msg().send(player, "arena-unavailable", "map", arena.displayName());
                return false;
            }
            // A specific room was chosen: the player goes to that exact room.
            if (requestedRoom > 0) {
                // A requested room that isn't running leaves target null, so that exact room
                // number is opened below, subject to the caps.
                instance = requestedRoom;
                target = games.get(key(arena, requestedRoom));
            } else {
                // Without a room number, the fullest joinable room of the arena is preferred;
                // otherwise the lowest free number is opened.
                target = bestOpenGame(arena);
                instance = target != null ? target.instance() : nextFreeRoom(arena, null);
            }
        } else {
            target = bestOpenGame(null);
            if (target != null) {
                arena = target.arena();
                instance = target.instance();
            } else {
                // A quick match with nothing open picks an arena with the fewest rooms, or null
                // when every arena is at a cap.
                arena = randomArenaWithRoom();
                if (arena == null) {
                    // The message tells "no playable arenas at all" apart from "all of them are at
                    // their room limits".
                    plugin.msg().send(player, plugin.arenas().playable().isEmpty()
                            ? "no-arenas"
                            : "no-free-arenas");
                    return false;
                }
                instance = nextFreeRoom(arena, null);
            }
        }

        // A chosen room that no longer accepts players is either full (still
        // loading or waiting) or already in game.
        if (target != null && !target.acceptsPlayers()) {
            // A room in LOADING or WAITING that refuses players has no free spot; in any other
            // phase the round has already begun.
            boolean space = target.phase() == GamePhase.LOADING
                    || target.phase() == GamePhase.WAITING;
            plugin.msg().send(player, space ? "arena-full" : "arena-in-game", "map", arena.displayName());
            return false;
        }

        // Opening a brand new room is subject to the caps on parallel games.
        if (target == null) {
            // The caps apply only when a new room would be opened; joining an existing room never
            // checks them.
            if (games.size() >= maxGames()) {
                plugin.msg().send(player, "too-many-games", "max", maxGames());
                return false;
            }
            if (normalRooms(arena) >= maxRoomsPerArena()) {
                plugin.msg().send(player, "join.too-many-rooms",
                        "map", arena.displayName(), "max", maxRoomsPerArena());
                return false;
            }
            // A zero-capacity arena could never hold the first player of a new room.
            if (arena.capacity() < 1) {
                plugin.msg().send(player, "arena-unavailable", "map", arena.displayName());
                return false;
            }
        }

        // Shared mode only: an old snapshot still waiting for this player
        // must not be overwritten by a new one.
        if (!dedicated() && !internalJoin && blockedByStaleSnapshot(player)) {
            return false;
        }
        if (!dedicated()) {
            // Finish a pending move right away so the snapshot records the
            // location the player was heading to.
            Location destination = pendingTargets.remove(player.getUniqueId());
            // Both maps are cleared either way. The teleport only happens when a deferred move was
            // really pending and its target world still exists.
            if (pendingMoves.remove(player.getUniqueId()) != null
                    && destination != null && destination.getWorld() != null) {
                player.teleport(destination);
            }
            // Shared mode: save the inventory now and clear it.
            if (!saveSnapshot(player)) {
                // Without the snapshot the items stay with the player: better
                // to refuse than to start a game that would wipe them.
                plugin.msg().send(player, "snapshot-failed");
                return false;
            }
            // Emptied only after a successful save, so a failed save never costs the player their
            // items.
            emptyInventory(player);
        }

        // Hidden here; tickLobby skips players in a game and won't show it again until they leave.
        com.jaldevik.hungergames.ui.Sidebar.hide(player);
        // Records whether this call owns the room, so the rollback below only tears down rooms
        // opened by this join.
        boolean creating = target == null;
        try {
            if (target == null) {
                Game created = new Game(plugin, arena, instance);
                target = created;
                // The player is added before the room is registered, so a new room that refuses
                // its first player is never put in the map and never started.
                if (!created.addWaiting(player)) {
                    plugin.msg().send(player, "arena-full", "map", arena.displayName());
                    abortJoin(player);
                    return false;
                }
                // Registered before start, so the room can already be found by gameOf and
                // onGameEnded while it starts.
                games.put(key(arena, instance), created);
                created.start();
            } else if (!target.addWaiting(player)) {
                plugin.msg().send(player, "arena-full", "map", arena.displayName());
                abortJoin(player);
                return false;
            }
        } catch (RuntimeException error) {
            plugin.getLogger().log(Level.SEVERE, "Error while " + player.getName() + " was joining "
                    + arena.name() + " #" + instance, error);
            // Only a room created by this join is stopped; an existing room the player tried to
            // enter is left running for the others.
            if (creating && target != null) {
                // The room was created by this join: stop and drop it.
                abortingJoin = true;
                try {
                    target.forceStop();
                } catch (RuntimeException ignored) {
                } finally {
                    abortingJoin = false;
                }
                // The two-argument remove drops the key only while it still maps to this room, so
                // a different room stored under the same key is untouched.
                games.remove(key(arena, instance), target);
            }
            // Never leave the player stranded with their inventory in the
            // snapshot file.
            if (gameOf(uuid) == null && (dedicated() || hasPendingSnapshot(uuid))) {
                abortJoin(player);
            }
            return false;
        }
        if (!dedicated()) {
            plugin.msg().send(player, "how-to-leave");
        }
        if (!internalJoin) {
            // The team and play-again hooks run only for player-issued joins. The internal callers
            // in this class (rejoinFromWatch, joinFromQueue, playAgainAfterGame) call
            // Teams.afterJoin themselves.
            com.jaldevik.hungergames.team.Teams.afterJoin(plugin, player, target);
        }
        if (!internalJoin) {
            com.jaldevik.hungergames.game.PlayAgain.noteJoin(plugin, uuid);
        }
        return true;
    }

    /** Most populated joinable room of an arena (or of any arena when null). */
    private Game bestOpenGame(Arena ofArena) {
        // The strict comparison keeps the earlier room on ties: with rooms holding 3, 5 and 5
        // waiting players, the first room with 5 is chosen.
        Game best = null;
        for (Game game : games.values()) {
            if (!game.acceptsPlayers()) {
                continue;
            }
            if (ofArena != null && !sameArena(game, ofArena)) {
                continue;
            }
            if (best == null || game.waitingCount() > best.waitingCount()) {
                best = game;
            }
        }
        return best;
    }

    /** Most populated non-test room of an arena (or of any arena when null) still waiting. */
    private Game bestWaitingGame(Arena ofArena) {
        // Unlike bestOpenGame, this only looks at the WAITING phase, not at acceptsPlayers, and it
        // never picks a test room.
        Game best = null;
        for (Game game : games.values()) {
            if (game.phase() != GamePhase.WAITING || game.testMode()) {
                continue;
            }
            if (ofArena != null && !sameArena(game, ofArena)) {
                continue;
            }
            if (best == null || game.waitingCount() > best.waitingCount()) {
                best = game;
            }
        }
        return best;
    }

    /**
     * Arena for a quick match (/hg join with no arena): a random one among
     * the playable arenas that can still open a room and have the fewest rooms.
     */
    private Arena randomArenaWithRoom() {
        // The server-wide cap is checked once up front, since no arena could open a room past it.
        if (games.size() >= maxGames()) {
            return null;
        }
        List<Arena> eligible = new ArrayList<>();
        int lowest = Integer.MAX_VALUE;
        for (Arena arena : plugin.arenas().playable()) {
            if (!plugin.maps().mapExists(arena.name())) {
                continue;
            }
            int rooms = normalRooms(arena);
            if (rooms >= maxRoomsPerArena()) {
                continue;
            }
            // Keeps only the arenas tied for the fewest rooms. With A at 1 room and B and C at 0,
            // the list ends as B and C.
            if (rooms < lowest) {
                lowest = rooms;
                eligible.clear();
            }
            if (rooms == lowest) {
                eligible.add(arena);
            }
        }
        if (eligible.isEmpty()) {
            return null;
        }
        // The shuffle makes the pick among tied arenas random.
        Collections.shuffle(eligible);
        return eligible.get(0);
    }

    /** Flips the player's ready state in the room they are waiting in. */
    public void toggleReady(Player player) {
        Game game = gameOf(player.getUniqueId());
        // Only players in the waiting list can toggle ready; spectators and players in a running
        // round get "not-in-game".
        if (game == null || !game.isWaiting(player.getUniqueId())) {
            plugin.msg().send(player, "not-in-game");
            return;
        }
        game.toggleReady(player);
    }

    public int freeRoom(Arena arena) {
        return nextFreeRoom(arena, null);
    }

    /** True when the player is in a game only to watch it (spectating or at its end). */
    public boolean isWatching(UUID uuid) {
        Game game = gameOf(uuid);
        // A player counts as watching when involved in a game but not waiting in it, and either
        // spectating or in a game that is ending.
        return game != null && !game.isWaiting(uuid)
                && (game.isSpectator(uuid) || game.phase() == GamePhase.ENDING);
    }

    /** True when a join for this arena (or any arena when blank) could find or open a room. */
    public boolean hasOpenRoom(String arenaName) {
        if (arenaName == null || arenaName.isBlank()) {
            // A quick match is possible when some room accepts players or some arena can open a
            // new room.
            return bestOpenGame(null) != null || randomArenaWithRoom() != null;
        }
        Arena arena = plugin.arenas().get(MapWorlds.sanitize(arenaName));
        // The same arena checks as join, plus capacity, so a true answer means join won't refuse
        // on arena grounds.
        if (arena == null || !arena.enabled() || arena.readinessProblem() != null
                || arena.capacity() < 1 || !plugin.maps().mapExists(arena.name())) {
            return false;
        }
        return bestOpenGame(arena) != null || canOpenRoom(arena);
    }

    public boolean canOpenAnyRoom() {
        return randomArenaWithRoom() != null;
    }

    /**
     * Join request from a player watching a round. Without any open room the
     * player is queued to play again after the game instead.
     */
    private boolean joinFromWatch(Player player, String requestedArena, int requestedRoom) {
        String arenaName = requestedArena;
        // With neither an arena nor a room given, the name from PlayAgain.fixedArenaName is used
        // instead.
        if ((arenaName == null || arenaName.isBlank()) && requestedRoom <= 0) {
            arenaName = PlayAgain.fixedArenaName();
        }
        // With nothing open, the player keeps watching and is queued; the join itself reports
        // failure.
        if (requestedRoom <= 0 && !hasOpenRoom(arenaName)) {
            PlayAgain.queueAfterGame(plugin, player, arenaName);
            return false;
        }
        return rejoinFromWatch(player, arenaName, requestedRoom, false, null);
    }

    /**
     * Takes a watching player out of their game and into another one, or into
     * the map vote when {@code viaVote} is set and voting is enabled.
     */
    public boolean rejoinFromWatch(Player player, String arenaName, int room, boolean viaVote, String pool) {
        UUID uuid = player.getUniqueId();
        Game game = gameOf(uuid);
        // Only a player who is watching may switch. A waiting or playing player gets false, and
        // nothing changes.
        if (game == null || !isWatching(uuid)) {
            return false;
        }
        // The play-again offer is forgotten before leaving, so the old game can't also act on it.
        PlayAgain.forget(uuid);
        // The silent leave neither moves the player nor sends a message; this method chooses the
        // destination below.
        game.leave(player, false);
        MapVoteManager votes = plugin.mapVotes();
        boolean useVote = viaVote && votes != null && votes.enabled();
        boolean joined;
        if (useVote) {
            // The vote path empties the pending file in shared mode before queueing, so the player
            // holds their own items again while voting.
            if (dedicated()) {
                sendToLobby(player);
            } else {
                restoreSnapshot(player);
            }
            joined = votes.join(player, pool);
        } else {
            if (dedicated()) {
                sendToLobby(player);
            } else {
                // The snapshot taken at the first join stays pending; only
                // the watching state is cleared before the next join.
                prepareForQueue(player);
                Location lobby = lobbyLocation();
                if (lobby != null && lobby.getWorld() != null) {
                    player.teleport(lobby);
                }
            }
            // internalJoin skips the stale-snapshot check, which would otherwise refuse because
            // the first join's file is still pending.
            joined = join(player, arenaName, room, true);
            if (joined) {
                Teams.afterJoin(plugin, player, gameOf(uuid));
            }
        }
        plugin.membershipChanged();
        if (joined) {
            return true;
        }
        // The vote path has already restored the snapshot, so only the direct path still has a
        // pending file to give back on failure.
        if (!dedicated() && !useVote) {
            restoreSnapshot(player);
        }
        plugin.msg().send(player, "left-game");
        if (dedicated()) {
            GameServerRole.afterLeave(player);
        }
        return false;
    }

    //</editor-fold>

    //<editor-fold desc="Leaving">

    /**
     * Prepares a player for the map-vote queue: checks that they may join a
     * game and, in shared mode, saves and clears their inventory.
     */
    public boolean enterQueue(Player player) {
        UUID uuid = player.getUniqueId();
        // Performs the same gatekeeping as join, but opens no room; the map vote calls
        // joinFromQueue later.
        if (gameOf(uuid) != null) {
            plugin.msg().send(player, "already-in-game");
            return false;
        }
        if (MapWorlds.isEditorWorld(player.getWorld())) {
            plugin.msg().send(player, "leave-editor-first");
            return false;
        }

        // In dedicated mode no snapshot is taken, so the only obstacle is items still held from
        // shared mode.
        if (dedicated()) {
            if (!holdsSurvivalItems(player)) {
                return true;
            }
            plugin.msg().send(player, "join.blocked.held-items");
            return false;
        }

        // Both checks run before anything is saved, so a refused player keeps their inventory
        // untouched.
        if (blockedBySurvivalDanger(player) || blockedByStaleSnapshot(player)) {
            return false;
        }

        // Finish a pending move right away so the snapshot records the
        // location the player was heading to.
        Location destination = pendingTargets.remove(uuid);
        if (pendingMoves.remove(uuid) != null && destination != null && destination.getWorld() != null) {
            player.teleport(destination);
        }

        if (!saveSnapshot(player)) {
            plugin.msg().send(player, "snapshot-failed");
            return false;
        }
        emptyInventory(player);
        return true;
    }

    /**
     * Map-vote callback after a player has left the queued lobby state.
     */
    public boolean joinFromQueue(Player player, String map, int room) {
        // An internal join, because enterQueue has already run the danger and stale-snapshot
        // checks and taken the snapshot.
        if (!join(player, map, room, true)) {
            return false;
        }
        com.jaldevik.hungergames.team.Teams.afterJoin(
                plugin, player, gameOf(player.getUniqueId()));
        return true;
    }

    /** Pull a player out of a map-vote waiting room. */
    private void leaveVoteQueue(Player player) {
        com.jaldevik.hungergames.vote.MapVoteManager votes = plugin.mapVotes();
        if (votes != null && votes.isQueued(player.getUniqueId())) {
            votes.leave(player, true);
        }
    }

    /**
     * Removes a player from their game and returns them to the right lobby.
     *
     * @param silent when true no "left" message is sent and the player is not moved
     */
    public void leave(Player player, boolean silent) {
        // Choosing to leave withdraws any pending play-again offer.
        com.jaldevik.hungergames.game.PlayAgain.forget(player.getUniqueId());
        Game game = gameOf(player.getUniqueId());
        if (game == null) {
            // When GameServerRole handles the leave for a player in no game, no "not-in-game"
            // message is sent.
            if (!silent && GameServerRole.leaveWithoutGame(player)) {
                return;
            }
            if (!silent) {
                plugin.msg().send(player, "not-in-game");
            }
            return;
        }
        game.leave(player, silent);
        // Silent callers pick the player's next destination themselves, so no move and no restore
        // happen here.
        if (silent) {
            return;
        }
        if (dedicated()) {
            sendToLobby(player);
        } else {
            restoreSnapshot(player);
        }
        plugin.msg().send(player, "left-game");
        if (dedicated()) {
            GameServerRole.afterLeave(player);
        }
    }

    /**
     * Returns a player whose game is over: into a play-again target when one
     * is pending, back to the lobby in dedicated mode, straight into the next
     * round of the same room when shared.return-after-game is off, or home
     * with their snapshot otherwise.
     */
    void returnFromGame(Player player, Arena arena, int instance, boolean played) {
        // A pending play-again target takes precedence over every other return path.
        if (played && playAgainAfterGame(player, arena, instance)) {
            return;
        }
        if (dedicated()) {
            sendToLobby(player);
            GameServerRole.afterGame(player);
            return;
        }
        // A direct rejoin needs a played round, a plugin that isn't stopping, no join rollback in
        // progress and shared.return-after-game set to false.
        if (played && !shuttingDown && !abortingJoin && plugin.isEnabled()
                && !plugin.getConfig().getBoolean("shared.return-after-game", true)) {
            // Empty the game inventory before the next join.
            prepareForQueue(player);
            // Join on the next tick, once the finished game is torn down.
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Checked again on the next tick, since the player may have quit or been placed in
                // another game meanwhile.
                if (!player.isOnline() || gameOf(player.getUniqueId()) != null) {
                    return;
                }
                // Rejoins the same arena and room number. If that fails, the pending file from the
                // first join is given back.
                if (!join(player, arena.name(), instance, true)) {
                    restoreSnapshot(player);
                }
            });
            return;
        }
        // restoreSnapshot returns false when there is no file or the player is offline, so the
        // message is only sent after a real restore.
        if (restoreSnapshot(player)) {
            plugin.msg().send(player, "returned-home");
        }
    }

    /** Sends the player to their pending play-again target. Returns false when there is none. */
    private boolean playAgainAfterGame(Player player, Arena arena, int instance) {
        // takePending is called before the other checks, so if any of them fails below, nothing is
        // retried later from this method.
        PlayAgain.Target target = PlayAgain.takePending(player.getUniqueId(), arena, instance);
        if (target == null || shuttingDown || abortingJoin || !plugin.isEnabled() || !player.isOnline()) {
            return false;
        }
        if (PlayAgain.restartPending()) {
            return false;
        }
        MapVoteManager votes = plugin.mapVotes();
        boolean useVote = target.vote() && votes != null && votes.enabled();
        // Prepared before the deferred join: dedicated players go to the lobby, vote players get
        // their items back, and direct shared rejoins keep their pending file and are only
        // cleaned.
        if (dedicated()) {
            sendToLobby(player);
        } else if (useVote) {
            restoreSnapshot(player);
        } else {
            prepareForQueue(player);
        }
        UUID uuid = player.getUniqueId();
        // Deferred one tick, like returnFromGame, so the finished game can be torn down first.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline() || gameOf(uuid) != null) {
                return;
            }
            boolean joined = useVote
                    ? votes.join(player, target.pool())
                    : join(player, target.arena(), 0, true);
            if (joined && !useVote) {
                Teams.afterJoin(plugin, player, gameOf(uuid));
            }
            plugin.membershipChanged();
            if (joined) {
                return;
            }
            if (dedicated()) {
                GameServerRole.afterGame(player);
            } else if (!useVote && restoreSnapshot(player)) {
                plugin.msg().send(player, "returned-home");
            }
        });
        return true;
    }

    /** Clears the inventory and resets health, food and effects before the next join. */
    private static void prepareForQueue(Player player) {
        // The snapshot file isn't touched here; it stays pending for the next join or the final
        // restore.
        emptyInventory(player);
        // The reset values are adventure mode, full health, food 20, no fire and no fall distance.
        player.setGameMode(GameMode.ADVENTURE);
        player.setHealth(Compat.maxHealth(player));
        player.setFoodLevel(20);
        player.setFireTicks(0);
        player.setFallDistance(0F);
        for (PotionEffect effect : player.getActivePotionEffects()) {
            player.removePotionEffect(effect.getType());
        }
    }

    /** Rolls back a join that failed after the player was prepared for it. */
    void abortJoin(Player player) {
        com.jaldevik.hungergames.ui.Sidebar.hide(player);
        // Dedicated mode has no snapshot to undo, so the lobby reset alone rolls the join back.
        if (dedicated()) {
            sendToLobby(player);
            return;
        }
        // Without a snapshot file restoreSnapshot is a no-op.
        restoreSnapshot(player);
    }

    /**
     * Clears every slot: contents, armour, offhand, the cursor item and
     * active potion effects.
     */
    private static void emptyInventory(Player player) {
        // The open window is closed first, then the cursor item is dropped, so no open container
        // or cursor still holds items after the clear.
        player.closeInventory();
        player.setItemOnCursor(null);
        player.getInventory().clear();
        player.getInventory().setArmorContents(null);
        player.getInventory().setItemInOffHand(null);
        for (PotionEffect effect : player.getActivePotionEffects()) {
            player.removePotionEffect(effect.getType());
        }
    }

    //</editor-fold>

    //<editor-fold desc="Inventory snapshots">

    /**
     * True when joining must be blocked because an earlier session left a
     * snapshot pending for a player who is in no game: a new snapshot
     * would overwrite the items waiting in it.
     */
    private boolean blockedByStaleSnapshot(Player player) {
        UUID uuid = player.getUniqueId();
        // No block when there is no file, or when the player is in a game, because the file then
        // belongs to the current session.
        if (!hasPendingSnapshot(uuid) || gameOf(uuid) != null) {
            return false;
        }
        plugin.getLogger().severe(player.getName() + " (" + uuid
                + ") tried to join but an old inventory snapshot is still in snapshots/"
                + PlayerSnapshot.fileFor(snapshotFolder(), uuid).getName()
                + ". Check it and delete or restore it by hand; the player can't join until then.");
        plugin.msg().send(player, "join.blocked.pending-snapshot");
        return true;
    }

    private File snapshotFolder() {
        // Called by every snapshot lookup, so a deleted folder is created again on the next use.
        File folder = new File(plugin.getDataFolder(), "snapshots");
        if (!folder.isDirectory() && !folder.mkdirs()) {
            plugin.getLogger().warning("Could not create " + folder);
        }
        return folder;
    }

    /**
     * Snapshots the player's inventory to disk. Idempotent: if a snapshot
     * already exists it is a pending restore and is never overwritten.
     */
    public boolean saveSnapshot(Player player) {
        File file = PlayerSnapshot.fileFor(snapshotFolder(), player.getUniqueId());
        // An existing file is a pending restore and stays untouched. This is also why join checks
        // blockedByStaleSnapshot first.
        if (file.isFile()) {
            return true;
        }
        // A shutdown mark left from an earlier cycle belongs to an old file.
        deleteMarker(shutdownMarker(player.getUniqueId()));
        // Close any open window before capturing the inventory.
        player.closeInventory();
        PlayerSnapshot snapshot = PlayerSnapshot.capture(player);
        try {
            snapshot.save(file);
            // Once the items are in a file, any held-items state from dedicated mode no longer
            // applies.
            clearHeld(player.getUniqueId());
            return true;
        } catch (IOException | RuntimeException error) {
            plugin.getLogger().severe("Could not save the snapshot of "
                    + player.getName() + ": " + error.getMessage());
            return false;
        }
    }

    /**
     * Returns the player's inventory and location as they were when the
     * snapshot was saved, and deletes the pending file. No-op when there is
     * no snapshot.
     */
    public boolean restoreSnapshot(Player player) {
        // An offline player gets false and their file stays on disk for the next login.
        if (!player.isOnline()) {
            return false;
        }
        // Drop the attack-cooldown override whatever the outcome.
        CombatProfile.reset(player);
        com.jaldevik.hungergames.ui.Sidebar.hide(player);

        File folder = snapshotFolder();
        File file = PlayerSnapshot.fileFor(folder, player.getUniqueId());
        PlayerSnapshot snapshot;
        try {
            snapshot = PlayerSnapshot.load(file, plugin.getLogger());
        } catch (PlayerSnapshot.CorruptSnapshotException error) {
            // The snapshot exists but is unreadable: the file is kept on disk
            // so an admin can recover the items by hand.
            handleCorruptSnapshot(player, file, error);
            return false;
        }
        // A null load means there is no file, so nothing is restored.
        if (snapshot == null) {
            return false;
        }
        // Outside temporary worlds the move back may wait for its chunk.
        boolean moveLater = canMoveLater(player);
        Location origin;
        try {
            // The third argument is !moveLater, so restore teleports only when no delayed move
            // follows; its return value is the destination that moveTo uses below.
            origin = snapshot.restore(player, safeLocation(), !moveLater);
        } catch (RuntimeException error) {
            plugin.getLogger().log(java.util.logging.Level.SEVERE, "Could not restore the snapshot of "
                    + player.getName() + "; the file is kept at " + file, error);
            return false;
        }
        // At shutdown the items are given back but the file is kept for the
        // next login (see keepUntilNextLogin).
        if (shuttingDown || !plugin.isEnabled()) {
            keepUntilNextLogin(player, file);
            return true;
        }
        // The file and marker are deleted before the delayed move starts, so a second restore in
        // the meantime finds nothing to give back twice.
        discardRestoredFile(file);
        if (moveLater) {
            moveTo(player, origin);
        }
        return true;
    }

    /**
     * Shutdown path of {@link #restoreSnapshot}: the items are given back and
     * the player is moved out of temporary worlds, but the snapshot file is
     * kept with a shutdown marker, so the next login can tell whether the
     * player data saved here is current (see settlePendingSnapshot).
     * The move, the data save and the marker each have their own guard.
     */
    private void keepUntilNextLogin(Player player, File file) {
        try {
            World world = player.getWorld();
            if (MapWorlds.isGameWorld(world) || MapWorlds.isEditorWorld(world)) {
                if (player.isInsideVehicle()) {
                    player.leaveVehicle();
                }
                // teleport returning false leaves the player in the temporary world; the marker
                // written below then records no spot.
                if (!player.teleport(safeLocation())) {
                    plugin.getLogger().warning("Could not move " + player.getName()
                            + " out of " + world.getName() + " during shutdown; the"
                            + " snapshot is kept and given back on the next login.");
                }
            }
        } catch (RuntimeException error) {
            plugin.getLogger().log(java.util.logging.Level.WARNING,
                    "Could not move " + player.getName() + " during shutdown", error);
        }
        boolean dataSaved = false;
        try {
            // Saving now lets the next login compare the saved player data with the spot recorded
            // in the marker.
            player.saveData();
            dataSaved = true;
        } catch (RuntimeException | LinkageError error) {
            plugin.getLogger().warning("Could not save the player data of "
                    + player.getName() + " during shutdown: " + error.getMessage()
                    + " (the snapshot is kept and given back on the next login).");
        }
        // Record where the player was left, but only when their data was
        // saved and they are outside a temporary world: a position inside
        // one proves nothing.
        try {
            World world = player.getWorld();
            boolean inGameWorld = MapWorlds.isGameWorld(world) || MapWorlds.isEditorWorld(world);
            // When the data save failed or the player is still in a temporary world, a null spot
            // is written instead of the current location.
            PlayerSnapshot.ShutdownMark.write(shutdownMarker(player.getUniqueId()), file,
                    dataSaved && !inGameWorld ? player.getLocation() : null);
        } catch (IOException | RuntimeException error) {
            plugin.getLogger().warning("Could not mark the snapshot of "
                    + player.getName() + " as restored at shutdown: " + error.getMessage()
                    + " (it will be given back again on the next login).");
            // Without a valid marker the snapshot is applied again at login.
            deleteMarker(shutdownMarker(player.getUniqueId()));
        }
        plugin.getLogger().info("Shutdown: restored " + player.getName() + "; "
                + file.getName() + " is kept until the next login (applied again only"
                + " if the player data was not saved correctly).");
    }

    /** Marker of a snapshot given back at shutdown; see {@link #keepUntilNextLogin}. */
    private File shutdownMarker(UUID uuid) {
        // The marker sits next to the snapshot, for example "<uuid>.shutdown" beside "<uuid>.yml".
        return new File(snapshotFolder(), uuid + ".shutdown");
    }

    /** The shutdown marker of a player's pending snapshot, or null when it has none that is valid. */
    private PlayerSnapshot.ShutdownMark shutdownMark(UUID uuid) {
        // A non-null result means a marker that is valid for the current snapshot file.
        return PlayerSnapshot.ShutdownMark.read(
                shutdownMarker(uuid), PlayerSnapshot.fileFor(snapshotFolder(), uuid));
    }

    private void deleteMarker(File marker) {
        if (marker.isFile() && !marker.delete()) {
            plugin.getLogger().warning("Could not delete " + marker);
        }
    }

    /**
     * Start-up pass over the shutdown markers: markers that no longer match
     * their snapshot are removed, and for a player already online whose
     * marker was not checked at a login yet, the snapshot is discarded.
     */
    private void settleShutdownRestores() {
        File folder = snapshotFolder();
        File[] markers = folder.listFiles((dir, name) -> name.endsWith(".shutdown"));
        if (markers == null) {
            return;
        }
        for (File marker : markers) {
            // The ".shutdown" suffix is cut off to recover the id; for example "abc.shutdown"
            // gives "abc".
            String id = marker.getName().substring(0,
                    marker.getName().length() - ".shutdown".length());
            // The ".yml" name matches the naming used by discardRestoredFile and
            // hasPendingSnapshots.
            File snapshotFile = new File(folder, id + ".yml");
            PlayerSnapshot.ShutdownMark shutdown = PlayerSnapshot.ShutdownMark.read(marker, snapshotFile);
            if (shutdown == null) {
                plugin.getLogger().info("Removed stale shutdown marker snapshots/"
                        + marker.getName() + (snapshotFile.isFile()
                        ? " (it belongs to an older snapshot)" : " (its snapshot is gone)"));
                deleteMarker(marker);
                continue;
            }
            // Markers already checked at a login are left as they are; settlePendingSnapshot
            // handles them when the player next logs in.
            if (shutdown.loginChecked()) {
                continue;
            }
            UUID uuid;
            try {
                // File names that aren't UUIDs are skipped silently.
                uuid = UUID.fromString(id);
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            Player online = Bukkit.getPlayer(uuid);
            // A player already online at start-up has been holding the restored items the whole
            // time, so the kept file is dropped instead of being applied at a later login.
            if (online != null && online.isOnline()) {
                discardRestoredFile(snapshotFile);
            }
        }
    }

    /**
     * Decides at login what happens to a pending snapshot. Without a valid
     * shutdown marker it is restored (crash recovery). With one, it was
     * already given back at shutdown: it is discarded when the player is
     * still where the shutdown left them or already has that inventory, left
     * alone when the marker is older than shared.shutdown-restore-max-days,
     * and applied again otherwise.
     *
     * @return true when the player may now hold the snapshot's items
     */
    private boolean settlePendingSnapshot(Player player) {
        UUID uuid = player.getUniqueId();
        File snapshotFile = PlayerSnapshot.fileFor(snapshotFolder(), uuid);
        File marker = shutdownMarker(uuid);
        PlayerSnapshot.ShutdownMark shutdown = PlayerSnapshot.ShutdownMark.read(marker, snapshotFile);
        // Without a valid marker, the file was never given back, so it is restored like after a
        // crash.
        if (shutdown == null) {
            deleteMarker(marker);
            boolean restored = restoreSnapshot(player);
            if (restored) {
                plugin.msg().send(player, "restored-after-crash");
            }
            return restored;
        }
        // The spot check comes first because it needs no file read; only when it fails is the
        // snapshot loaded and compared.
        if (leftAtShutdownSpot(shutdown, player)) {
            // The player data saved at shutdown can be trusted.
            discardRestoredFile(snapshotFile);
            plugin.getLogger().info(player.getName() + " is where the shutdown left them;"
                    + " their player data was saved correctly, so " + snapshotFile.getName()
                    + " was discarded without applying it again.");
            return true;
        }
        PlayerSnapshot snapshot;
        try {
            snapshot = PlayerSnapshot.load(snapshotFile, plugin.getLogger());
        } catch (PlayerSnapshot.CorruptSnapshotException error) {
            // Keep the bytes for a human under a name that is no longer pending.
            String kept = snapshotFile.getName();
            try {
                kept = PlayerSnapshot.quarantine(snapshotFile).getName();
            } catch (java.io.IOException renameFailed) {
                plugin.getLogger().severe("Could not rename the corrupt snapshot"
                        + " " + snapshotFile + ": " + renameFailed.getMessage());
            }
            deleteMarker(marker);
            plugin.getLogger().warning("The inventory snapshot of " + player.getName()
                    + " (" + uuid + ") can't be read (" + error.getMessage()
                    + "), but it was already given back at shutdown: their inventory was"
                    + " left as it is and the file was kept as snapshots/" + kept + ".");
            return false;
        }
        if (snapshot == null) {
            return false;
        }
        // matchesState is only trusted outside temporary worlds, where the position means
        // something.
        World inWorld = player.getWorld();
        // A position in a temporary world proves nothing (see keepUntilNextLogin).
        if (!MapWorlds.isGameWorld(inWorld) && !MapWorlds.isEditorWorld(inWorld)
                && snapshot.matchesState(player)) {
            discardRestoredFile(snapshotFile);
            plugin.getLogger().info(player.getName() + " already has the inventory given back at"
                    + " shutdown; " + snapshotFile.getName() + " was discarded.");
            return true;
        }
        // Defaults to 7 days; 0 or less turns the age limit off, so an old marker is always
        // applied again.
        long maxDays = plugin.getConfig().getInt("shared.shutdown-restore-max-days", 7);
        long markerAge = System.currentTimeMillis() - shutdown.restoredAt();
        // For example, 7 days is 604,800,000 ms, so a marker 8 days old is left alone rather than
        // applied.
        if (maxDays > 0 && markerAge > maxDays * 86_400_000L) {
            // Too old to compare: apply nothing, and mark it checked so the
            // warning isn't repeated.
            try {
                shutdown.saveLoginChecked(marker, snapshotFile);
            } catch (IOException | RuntimeException writeError) {
                plugin.getLogger().warning("Could not update " + marker
                        + ": " + writeError.getMessage());
            }
            plugin.getLogger().warning(player.getName() + " (" + uuid + ") logged in "
                    + markerAge / 86_400_000L + " day(s) after a shutdown that gave back"
                    + " snapshots/" + snapshotFile.getName() + ", and their player data"
                    + " does not look like the one saved then. It is older than"
                    + " shared.shutdown-restore-max-days, so it was NOT applied again"
                    + " and nothing was changed. Delete snapshots/" + snapshotFile.getName()
                    + " to let the player keep what they have now, or delete snapshots/"
                    + marker.getName() + " to give the snapshot back on the next login."
                    + " Until then the player can't join a game.");
            // Returns true although nothing was applied. The file stays pending, so
            // blockedByStaleSnapshot keeps this player out of games until an admin removes a file.
            return true;
        }
        plugin.getLogger().warning(player.getName() + " is not where the shutdown left them and does"
                + " not have the inventory given back then; their player data may not have been"
                + " saved correctly, so " + snapshotFile.getName() + " is applied again.");
        // restoreSnapshot runs its normal path here, deleting the file and marker after a
        // successful restore.
        boolean restored = restoreSnapshot(player);
        if (restored) {
            plugin.msg().send(player, "restored-after-restart");
        }
        return restored;
    }

    /**
     * True when the player is still at the spot recorded at shutdown, outside
     * temporary worlds. Positions near the default world's spawn don't count,
     * since a player can end up there without the saved data being current.
     */
    private boolean leftAtShutdownSpot(PlayerSnapshot.ShutdownMark shutdown, Player player) {
        // A position inside a temporary world, or one with no world, never counts as the shutdown
        // spot.
        Location now = player.getLocation();
        World inWorld = now.getWorld();
        if (inWorld == null
                || MapWorlds.isGameWorld(inWorld) || MapWorlds.isEditorWorld(inWorld)) {
            return false;
        }
        if (!shutdown.leftAt(now, SHUTDOWN_SPOT_MARGIN)) {
            return false;
        }
        // Bukkit.getWorlds().get(0) is the default world, whose spawn is also where safeLocation
        // sends players in shared mode.
        if (inWorld.equals(Bukkit.getWorlds().get(0))) {
            Location spawn = inWorld.getSpawnLocation();
            double dx = now.getX() - spawn.getX();
            double dz = now.getZ() - spawn.getZ();
            // Compares the squared horizontal distance with 16 squared (256). An offset of 10,10
            // gives 200 and is ambiguous; 12,12 gives 288 and counts.
            if (dx * dx + dz * dz <= SPAWN_AMBIGUITY_RADIUS * SPAWN_AMBIGUITY_RADIUS) {
                return false;
            }
        }
        return true;
    }

    /**
     * Deletes a snapshot file that was given back, together with its
     * shutdown marker.
     */
    private void discardRestoredFile(File snapshotFile) {
        // The marker name comes from the snapshot name; for example "abc.yml" pairs with
        // "abc.shutdown".
        File marker = new File(snapshotFile.getParentFile(),
                snapshotFile.getName().replaceFirst("\\.yml$", "") + ".shutdown");
        if (marker.isFile() && !marker.delete()) {
            plugin.getLogger().warning("Could not delete " + marker);
        }
        // A failed delete only matters if the file still exists; a file that is already gone
        // counts as discarded.
        if (!snapshotFile.delete() && snapshotFile.exists()) {
            // A file that can't be deleted would be restored again; renaming
            // removes it from the pending `.yml` set while keeping the data.
            File backup = new File(snapshotFile.getParentFile(),
                    snapshotFile.getName() + ".restored-" + System.currentTimeMillis());
            if (snapshotFile.renameTo(backup)) {
                plugin.getLogger().warning("Could not delete " + snapshotFile
                        + "; renamed to " + backup.getName());
            } else {
                plugin.getLogger().severe("Could not delete nor rename the restored snapshot "
                        + snapshotFile + ". Delete it by hand or the player could get the items again!");
            }
        }
    }

    /**
     * Moves an unreadable snapshot file aside (not deleting it) so an admin
     * can recover the inventory, clears the player and tells them and the
     * online admins.
     */
    private void handleCorruptSnapshot(Player player, File file, Exception error) {
        // Rename first so the corrupt file is no longer read as pending.
        String kept = file.getName();
        try {
            kept = PlayerSnapshot.quarantine(file).getName();
        } catch (java.io.IOException renameFailed) {
            plugin.getLogger().severe("Could not rename the corrupt snapshot "
                    + file + ": " + renameFailed.getMessage());
        }
        // Any marker is removed too, since it referred to a file that is no longer pending.
        deleteMarker(shutdownMarker(player.getUniqueId()));

        plugin.getLogger().severe("Corrupt inventory snapshot for " + player.getName()
                + " (" + player.getUniqueId() + "): " + error.getMessage()
                + ". Nothing was restored; the file was kept as snapshots/" + kept
                + " for manual recovery.");

        try {
            emptyInventory(player);
            for (PotionEffect effect : player.getActivePotionEffects()) {
                player.removePotionEffect(effect.getType());
            }
            // Only game worlds are left; a player anywhere else stays where they are.
            if (MapWorlds.isGameWorld(player.getWorld())) {
                player.teleport(safeLocation());
            }
        } catch (RuntimeException cleanupError) {
            plugin.getLogger().warning("Could not clean up "
                    + player.getName() + ": " + cleanupError.getMessage());
        }
        plugin.msg().send(player, "snapshot.corrupt.player", "file", kept);

        // Every online holder of hg.admin is told, except the affected player, who already got
        // their own message.
        for (Player admin : Bukkit.getOnlinePlayers()) {
            if (admin.hasPermission("hg.admin") && !admin.equals(player)) {
                plugin.msg().send(admin, "snapshot.corrupt.admin",
                        "player", player.getName(), "file", kept);
            }
        }
    }

    /** Fallback destination when a player must be removed from a game world. */
    private Location safeLocation() {
        // Dedicated mode uses the configured lobby; shared mode uses the default world's spawn.
        return dedicated() ? lobbyLocation() : Bukkit.getWorlds().get(0).getSpawnLocation();
    }

    /** True when this player has a snapshot waiting to be restored. */
    public boolean hasPendingSnapshot(UUID uuid) {
        return PlayerSnapshot.fileFor(snapshotFolder(), uuid).isFile();
    }

    /** True while any snapshot is pending. */
    public boolean hasPendingSnapshots() {
        // Any ".yml" file counts, so a renamed or quarantined file no longer keeps the mode
        // locked.
        File[] files = snapshotFolder().listFiles((dir, name) -> name.endsWith(".yml"));
        return files != null && files.length > 0;
    }

    /**
     * Handles a player joining the server: settles any pending snapshot and,
     * in dedicated mode, sends them to the lobby.
     */
    public void handleJoin(Player player) {
        UUID uuid = player.getUniqueId();
        // A player still in a game is skipped entirely; the game handles them.
        if (gameOf(uuid) != null) {
            return;
        }
        boolean restored = false;
        // Without a pending file, a leftover shutdown marker can't belong to anything, so it is
        // deleted.
        if (hasPendingSnapshot(uuid)) {
            restored = settlePendingSnapshot(player);
        } else {
            // Nothing waits for this player, so no shutdown mark may survive.
            deleteMarker(shutdownMarker(uuid));
        }

        // In shared mode, items from a snapshot are ordinary inventory, so any held state is
        // dropped.
        if (!dedicated()) {
            clearHeld(uuid);
            return;
        }
        // In dedicated mode a restored shared-mode inventory is kept and marked held, and the
        // lobby move below is skipped.
        if (restored) {
            // Items from a shared-mode snapshot are kept; the lobby must not wipe them.
            markHeld(uuid);
            plugin.getLogger().warning(player.getName() + " had a pending shared-mode snapshot while"
                    + " the server is in dedicated mode; the player has those items (the lobby will"
                    + " not wipe them and the player can't join a game until the inventory is empty).");
            plugin.msg().send(player, "lobby.held-items");
            return;
        }
        // Players in an editor world are left there instead of being pulled to the lobby.
        if (MapWorlds.isEditorWorld(player.getWorld())) {
            return;
        }
        sendToLobby(player);
    }

    private File heldMarker(UUID uuid) {
        return new File(snapshotFolder(), uuid + ".held");
    }

    private void markHeld(UUID uuid) {
        // Recorded in memory first. If the file can't be created, the restriction still holds
        // until restart or quit.
        heldItems.add(uuid);
        try {
            File marker = heldMarker(uuid);
            if (!marker.isFile() && !marker.createNewFile()) {
                plugin.getLogger().warning("Could not create " + marker);
            }
        } catch (IOException | RuntimeException error) {
            plugin.getLogger().warning("Could not create the held-items marker for "
                    + uuid + ": " + error.getMessage());
        }
    }

    private void clearHeld(UUID uuid) {
        heldItems.remove(uuid);
        File marker = heldMarker(uuid);
        if (marker.isFile() && !marker.delete()) {
            plugin.getLogger().warning("Could not delete " + marker);
        }
    }

    /**
     * True when kept items must stay with the player. The marker file counts
     * too, so the restriction survives a restart.
     */
    private boolean holdsSurvivalItems(Player player) {
        UUID uuid = player.getUniqueId();
        // Either the in-memory entry or the marker file counts, so the state survives a quit or
        // restart.
        if (!heldItems.contains(uuid) && !heldMarker(uuid).isFile()) {
            return false;
        }
        ItemStack cursor = player.getItemOnCursor();
        // Both the inventory and the cursor must be empty before the hold is lifted.
        if (player.getInventory().isEmpty()
                && (cursor == null || cursor.getType().isAir())) {
            // The items are gone: wipe as usual from here on.
            clearHeld(uuid);
            return false;
        }
        // The player is added back to the in-memory set when only the file proved the hold, for
        // example after a restart.
        heldItems.add(uuid);
        return true;
    }

    /**
     * Copies every file of the snapshots folder into a timestamped subfolder
     * of snapshots-backup/ and prunes old backups.
     */
    public void backupSnapshots() {
        File folder = snapshotFolder();
        File[] files = folder.listFiles(File::isFile);
        if (files == null || files.length == 0) {
            return;
        }

        File backupRoot = new File(plugin.getDataFolder(), "snapshots-backup");
        File backupDir = new File(backupRoot,
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")));
        try {
            Files.createDirectories(backupDir.toPath());
            for (File file : files) {
                // REPLACE_EXISTING lets two backups within the same second reuse one folder
                // without failing.
                Files.copy(file.toPath(), backupDir.toPath().resolve(file.getName()),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            plugin.getLogger().info("Backed up " + files.length
                    + " snapshot file(s) to snapshots-backup/" + backupDir.getName());
        } catch (IOException error) {
            plugin.getLogger().warning("Could not back up the snapshots folder: " + error.getMessage());
            // Pruning is skipped when the copy failed, so old backups are never removed without a
            // new one in place.
            return;
        }

        // Keep only the most recent backups.
        final int keep = 3;
        File[] backups = backupRoot.listFiles(File::isDirectory);
        if (backups == null || backups.length <= keep) {
            return;
        }
        Arrays.sort(backups, Comparator.comparing(File::getName));
        // With 5 backups and keep = 3, indices 0 and 1 (the oldest by name) are deleted.
        for (int i = 0; i < backups.length - keep; i++) {
            try {
                deleteTree(backups[i].toPath());
            } catch (IOException error) {
                plugin.getLogger().warning("Could not delete old snapshot backup "
                        + backups[i] + ": " + error.getMessage());
            }
        }
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            // The walk lists a folder before its contents; it is reversed so each folder is empty
            // when it is deleted.
            List<Path> all = new ArrayList<>(paths.toList());
            Collections.reverse(all); // children before their folder
            for (Path path : all) {
                Files.deleteIfExists(path);
            }
        }
    }

    /** Sends a player to the lobby with a clean adventure-mode inventory. */
    public void sendToLobby(Player player) {
        Location lobby = lobbyLocation();
        // Kept items from shared mode are not wiped.
        boolean held = dedicated() && holdsSurvivalItems(player);
        if (!held) {
            PlayerSnapshot.discardLooseItems(player);
        }
        if (player.isInsideVehicle()) {
            player.leaveVehicle();
        }
        // moveTo may defer the teleport until the chunk loads, while the game mode and inventory
        // change immediately.
        moveTo(player, lobby);
        player.setGameMode(GameMode.ADVENTURE);
        // Held players only lose fire and hunger; their inventory, health, experience and effects
        // are kept.
        if (held) {
            player.setFireTicks(0);
            player.setFoodLevel(20);
            plugin.msg().send(player, "lobby.held-items");
            return;
        }
        player.getInventory().clear();
        player.getInventory().setArmorContents(null);
        player.setHealth(Compat.maxHealth(player));
        player.setFoodLevel(20);
        player.setExp(0F);
        player.setLevel(0);
        player.setFireTicks(0);
        for (PotionEffect effect : player.getActivePotionEffects()) {
            player.removePotionEffect(effect.getType());
        }
        // The kit menu goes in slot 0, the arena browser in 4 and stats in 8 when available; the
        // held slot is set to 4.
        player.getInventory().setItem(0, KitMenu.menuItem());
        // Arena browser in the middle and stats at the end.
        player.getInventory().setItem(4, com.jaldevik.hungergames.ui.LobbyItems.arenasItem());
        org.bukkit.inventory.ItemStack stats = com.jaldevik.hungergames.ui.LobbyItems.statsItem();
        if (stats != null) {
            player.getInventory().setItem(8, stats);
        }
        player.getInventory().setHeldItemSlot(4);
    }

    public Location lobbyLocation() {
        // The stored form is "world;position", as written by setLobby, and the string is split at
        // the first ';' only.
        String raw = plugin.getConfig().getString("lobby-location", "");
        if (raw != null && raw.contains(";")) {
            String[] parts = raw.split(";", 2);
            World world = Bukkit.getWorld(parts[0]);
            Locs.Pos pos = Locs.Pos.parse(parts[1]);
            // Missing/unloaded/invalid world → fall back to the default world's spawn.
            if (world != null && pos != null && isValidLobbyWorld(world)) {
                return pos.in(world);
            }
        }
        // The default world's spawn is also used when lobby-location is empty or has no ';'.
        return Bukkit.getWorlds().get(0).getSpawnLocation();
    }

    public boolean canUseAsLobby(Location location) {
        return location != null && isValidLobbyWorld(location.getWorld());
    }

    private static boolean isValidLobbyWorld(World world) {
        return world != null
                && !MapWorlds.isEditorWorld(world)
                && !MapWorlds.isGameWorld(world);
    }

    public void setLobby(Location location) {
        if (!canUseAsLobby(location)) {
            plugin.getLogger().warning("Refused to set the lobby inside "
                    + (location != null && location.getWorld() != null ? location.getWorld().getName() : "no world")
                    + " (temporary editor/game worlds can't hold the lobby).");
            return;
        }
        // World name separated from the coordinates by ';'.
        plugin.getConfig().set("lobby-location",
                location.getWorld().getName() + ";" + Locs.Pos.of(location).serialize());
        plugin.saveConfig();
    }

    //</editor-fold>

    //<editor-fold desc="Pending teleports">

    // Token of the move each player is waiting for; a newer move or a join
    // replaces it.
    private final Map<UUID, Long> pendingMoves = new HashMap<>();
    // The destination each pending move is heading to, so a join can finish
    // the move right away.
    private final Map<UUID, Location> pendingTargets = new HashMap<>();
    /**
     * Increases with each deferred move, so every callback holds a unique token and can tell
     * whether it is still current.
     */
    private long moveCounter;

    private boolean canMoveLater(Player player) {
        // Deferred moves aren't scheduled during shutdown, because the scheduled task could not
        // run.
        if (shuttingDown || !plugin.isEnabled()) {
            return false;
        }
        World current = player.getWorld();
        // Players in temporary worlds are moved at once rather than left there while a chunk
        // loads.
        return !MapWorlds.isGameWorld(current) && !MapWorlds.isEditorWorld(current);
    }

    /**
     * Moves the player without blocking the main thread while the target
     * chunk loads. The teleport then happens on the main thread, and only if
     * the player is still online, in no game, outside temporary worlds and
     * has not moved far from where they were.
     */
    private void moveTo(Player player, Location target) {
        if (target == null || target.getWorld() == null) {
            return;
        }
        UUID uuid = player.getUniqueId();
        // Teleporting somewhere overrides any earlier pending location.
        pendingMoves.remove(uuid);
        pendingTargets.remove(uuid);
        World world = target.getWorld();
        // Block to chunk by shifting four bits; block -17 gives chunk -2 and block 31 gives chunk
        // 1.
        int chunkX = target.getBlockX() >> 4;
        int chunkZ = target.getBlockZ() >> 4;
        // When the chunk is already loaded, or deferring isn't allowed, the player is teleported
        // at once.
        if (!canMoveLater(player) || world.isChunkLoaded(chunkX, chunkZ)) {
            player.teleport(target);
            return;
        }
        long moveToken = ++moveCounter;
        pendingMoves.put(uuid, moveToken);
        pendingTargets.put(uuid, target);
        // The starting position is recorded so the callback can skip the move if the player has
        // walked away.
        Location from = player.getLocation();
        Runnable finishMove = () -> {
            // The two-argument remove succeeds only while this token is still the current one for
            // the player.
            if (!pendingMoves.remove(uuid, moveToken)) {
                return; // superseded by a newer move or a join
            }
            pendingTargets.remove(uuid, target);
            if (!player.isOnline() || gameOf(uuid) != null) {
                return;
            }
            World currentWorld = player.getWorld();
            if (MapWorlds.isGameWorld(currentWorld) || MapWorlds.isEditorWorld(currentWorld)) {
                return;
            }
            // A player in another world, or more than 24 blocks from the starting point, keeps
            // their new position.
            if (!currentWorld.equals(from.getWorld())
                    || player.getLocation().distanceSquared(from) > 24D * 24D) {
                return;
            }
            if (player.isInsideVehicle()) {
                player.leaveVehicle();
            }
            player.teleport(target);
        };

        try {
            // whenComplete runs whether the chunk load succeeded or failed, so the move is
            // attempted in both cases.
            Platform.get().chunkAsync(world, chunkX, chunkZ, true)
                    .whenComplete((ignored, error) -> {
                        // A completion already on the main thread runs the move directly; any
                        // other thread hands it to the scheduler.
                        if (Bukkit.isPrimaryThread()) {
                            finishMove.run();
                            return;
                        }
                        try {
                            Bukkit.getScheduler().runTask(plugin, finishMove);
                        } catch (RuntimeException ignoredLifecycleStop) {
                            pendingMoves.remove(uuid, moveToken);
                        }
                    });
        } catch (RuntimeException couldNotWarm) {
            // When the load can't even start, the player is teleported at once as the fallback.
            pendingMoves.remove(uuid, moveToken);
            player.teleport(target);
        }
    }

    /** Every second: expires combat records and updates the lobby sidebar. */
    private void tickLobby() {
        // The cooldown itself is enforced in blockedBySurvivalDanger; this
        // purge only keeps the map small.
        if (!lastHurt.isEmpty()) {
            long now = System.currentTimeMillis();
            long cooldown = joinCombatCooldownMillis();
            // Removes entries whose cooldown has passed; for example, with 10 s a hit 10000 ms old
            // is removed.
            lastHurt.values().removeIf(stamp -> now - stamp >= cooldown);
        }

        boolean dedicated = dedicated();
        int totalWaiting = 0;
        // Only rooms that still accept players add to the waiting total shown on the sidebar.
        for (Game game : this.games.values()) {
            if (game.acceptsPlayers()) {
                totalWaiting += game.waitingCount();
            }
        }
        String none = plugin.msg().raw("scoreboard.none");
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Players in a game are skipped, so the game's own display is left alone.
            if (gameOf(player.getUniqueId()) != null) {
                continue;
            }
            // The lobby sidebar appears only in dedicated mode and outside editor worlds;
            // everywhere else a shown sidebar is removed.
            if (dedicated && !MapWorlds.isEditorWorld(player.getWorld())) {
                com.jaldevik.hungergames.stats.PlayerStats cached =
                        plugin.stats().cached(player.getUniqueId());
                java.util.List<String> lines = plugin.msg().list("scoreboard.lobby.lines",
                        "games", this.games.size(),
                        "waiting", totalWaiting,
                        "points", cached == null ? none : cached.getPoints(),
                        "wins", cached == null ? none : cached.getWins(),
                        "kills", cached == null ? none : cached.getKills());
                com.jaldevik.hungergames.ui.Sidebar.show(player,
                        plugin.msg().raw("scoreboard.lobby.title"), lines);
            } else if (com.jaldevik.hungergames.ui.Sidebar.isShown(player)) {
                com.jaldevik.hungergames.ui.Sidebar.hide(player);
            }
        }
    }

    //</editor-fold>

    //<editor-fold desc="Game control">

    /** Opens a test room of the arena for the player alone. */
    public boolean startTest(Player player, Arena arena, boolean fast, int botCount) {
        // A test room follows the same gatekeeping as join, except the danger check and the caps.
        if (gameOf(player.getUniqueId()) != null) {
            plugin.msg().send(player, "already-in-game");
            return false;
        }
        leaveVoteQueue(player);
        if (dedicated() && holdsSurvivalItems(player)) {
            plugin.msg().send(player, "join.blocked.held-items");
            return false;
        }
        if (!dedicated() && blockedByStaleSnapshot(player)) {
            return false;
        }
        if (!dedicated()) {
            if (!saveSnapshot(player)) {
                plugin.msg().send(player, "snapshot-failed");
                return false;
            }
            emptyInventory(player);
        }
        // Skip room numbers used by this arena's signs.
        int room = nextFreeRoom(arena,
                plugin.signs() == null ? Set.of() : plugin.signs().roomsOf(arena.name()));
        Game game = new Game(plugin, arena, room, List.of(player.getUniqueId()), true, fast,
                Math.min(botCount, Math.max(0, arena.pedestals().size() - 1)));
        // Registered without checking maxGames or maxRoomsPerArena, so test rooms can go past both
        // caps.
        games.put(key(arena, room), game);
        game.start();
        return true;
    }

    /**
     * Force-starts the most populated waiting room of the named arena, or the
     * player's own game, or else the most populated waiting room of any arena.
     */
    public boolean forceStart(Player player, String arenaName) {
        Game game = null;
        // With a name given, only that arena's waiting rooms are considered; an unknown name gives
        // null and no fallback to other arenas.
        if (arenaName != null) {
            Arena arena = plugin.arenas().get(MapWorlds.sanitize(arenaName));
            game = arena == null ? null : bestWaitingGame(arena);
        } else if (player != null) {
            game = gameOf(player.getUniqueId());
        }
        if (game == null && arenaName == null) {
            game = bestWaitingGame(null);
        }
        return game != null && game.forceStart(5);
    }

    /** Stops every game, or those of one arena. Returns how many, or -1 for an unknown arena. */
    public int stopGames(String arenaName) {
        // The rooms are copied first, because stopping a room can remove it from the map through
        // onGameEnded.
        List<Game> stopping = new ArrayList<>();
        if (arenaName == null) {
            stopping.addAll(games.values());
        } else {
            Arena arena = plugin.arenas().get(MapWorlds.sanitize(arenaName));
            if (arena == null) {
                return -1;
            }
            stopping.addAll(gamesOf(arena));
        }
        for (Game game : stopping) {
            game.forceStop();
        }
        return stopping.size();
    }

    void onGameEnded(Game game) {
        // Removes the key only while it still maps to this exact game.
        games.remove(key(game.arena(), game.instance()), game);
        GameServerRole.gameEnded(game);
    }

    //</editor-fold>

    //<editor-fold desc="Signs">

    public String[] signLines(String arenaName) {
        return signLines(arenaName, 1, false);
    }

    /** The four lines of a join sign for an arena room, or of the random-arena sign when blank. */
    public String[] signLines(String arenaName, int room, boolean showRoom) {
        String header = sign("sign.header");
        if (arenaName == null || arenaName.isBlank()) {
            // The random-arena sign shows the total number of players waiting in all joinable
            // rooms.
            int waiting = 0;
            for (Game game : games.values()) {
                if (game.acceptsPlayers()) {
                    waiting += game.waitingCount();
                }
            }
            return new String[]{header, sign("sign.random.name"),
                    sign("sign.random.count", "waiting", waiting), sign("sign.random.action")};
        }
        Arena arena = plugin.arenas().get(arenaName);
        if (arena == null) {
            return new String[]{header, sign("sign.unknown.name", "arena", arenaName.toUpperCase(Locale.ROOT)),
                    sign("sign.unknown.count"), sign("sign.unknown.state")};
        }
        String display = strip(arena.displayName()).toUpperCase(Locale.ROOT);
        String name = showRoom
                ? sign("sign.name-room", "arena", display, "room", room)
                : sign("sign.name", "arena", display);
        int capacity = arena.capacity();
        if (!arena.enabled() || arena.readinessProblem() != null) {
            return new String[]{header, name, sign("sign.count.disabled", "count", 0, "max", capacity),
                    sign("sign.state.disabled")};
        }
        // Room numbers below 1 are read as room 1.
        Game game = games.get(key(arena, Math.max(1, room)));
        if (game == null) {
            return new String[]{header, name, sign("sign.count.idle", "count", 0, "max", capacity),
                    canOpenRoom(arena) ? sign("sign.state.join") : sign("sign.state.no-room")};
        }
        switch (game.phase()) {
            case LOADING:
            case WAITING: {
                int waiting = game.waitingCount();
                // Full means the waiting count has reached the arena's capacity.
                boolean full = waiting >= capacity;
                // The state is chosen in order: test room, then a running countdown (0 or more),
                // then full, then waiting.
                String state = game.testMode() ? sign("sign.state.test")
                        : game.countdown() >= 0 ? sign("sign.state.starting", "seconds", game.countdown())
                        : full ? sign("sign.state.full") : sign("sign.state.waiting");
                return new String[]{header, name,
                        sign(full ? "sign.count.full" : "sign.count.waiting", "count", waiting, "max", capacity),
                        state};
            }
            case ENDING:
                return new String[]{header, name,
                        sign("sign.count.ending", "count", game.aliveCount(), "max", capacity),
                        sign("sign.state.ending")};
            default:
                return new String[]{header, name,
                        sign("sign.count.playing", "count", game.aliveCount(), "max", capacity),
                        game.testMode() ? sign("sign.state.test") : sign("sign.state.playing")};
        }
    }

    private String sign(String key, Object... args) {
        return plugin.msg().raw(key, args);
    }

    private static final Pattern LEGACY_CODES = Pattern.compile("(?i)[&\u00a7][0-9a-fk-orx]");

    /** Removes legacy colour codes. */
    private static String strip(String text) {
        // Null text gives an empty string, so the upper-casing in signLines can't fail.
        return text == null ? "" : LEGACY_CODES.matcher(text).replaceAll("");
    }

    //</editor-fold>

    //<editor-fold desc="Lookups">

    public Collection<Game> games() {
        // A read-only live view; it reflects later room changes.
        return Collections.unmodifiableCollection(games.values());
    }

    /** The arena's most populated open room, or else its lowest room. */
    public Game gameOf(Arena arena) {
        if (arena == null) {
            return null;
        }
        Game open = bestOpenGame(arena);
        if (open != null) {
            return open;
        }
        List<Game> rooms = gamesOf(arena);
        // When no room of the arena accepts players, the lowest-numbered room is returned.
        return rooms.isEmpty() ? null : rooms.get(0);
    }

    /** All rooms of an arena, by room number. */
    public List<Game> gamesOf(Arena arena) {
        List<Game> rooms = new ArrayList<>();
        if (arena == null) {
            return rooms;
        }
        for (Game game : games.values()) {
            if (sameArena(game, arena)) {
                rooms.add(game);
            }
        }
        // Sorted by room number, so callers get rooms in a stable order.
        rooms.sort(Comparator.comparingInt(Game::instance));
        return rooms;
    }

    public Game gameOf(Arena arena, int room) {
        return arena == null ? null : games.get(key(arena, room));
    }

    public Game gameOf(UUID uuid) {
        // A linear scan over all rooms; the first room that involves the player wins.
        for (Game game : games.values()) {
            if (game.involves(uuid)) {
                return game;
            }
        }
        return null;
    }

    public Game gameInWorld(World world) {
        if (world == null) {
            return null;
        }
        for (Game game : games.values()) {
            if (world.equals(game.world())) {
                return game;
            }
        }
        return null;
    }

    public boolean isBusy() {
        return !games.isEmpty();
    }

    //</editor-fold>

    //<editor-fold desc="Lobby safety">

    private final class SafetyListener implements Listener {

        /** Records when a player outside game worlds is hurt by someone else. */
        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onHurt(EntityDamageByEntityEvent event) {
            // Only damage to players matters; harm inside game worlds is handled by the game.
            if (!(event.getEntity() instanceof Player victim)) {
                return;
            }
            if (MapWorlds.isGameWorld(victim.getWorld())) {
                return;
            }
            // Damage the player dealt to themselves never starts the combat cooldown.
            if (event.getDamager().equals(victim)) {
                return;
            }
            if (event.getDamager() instanceof Projectile projectile
                    && victim.equals(projectile.getShooter())) {
                return; // self-shot is not combat
            }
            // MONITOR with ignoreCancelled records only hits that went through, after every other
            // listener has decided.
            lastHurt.put(victim.getUniqueId(), System.currentTimeMillis());
        }

        /** Forgets the quitting player's in-memory state; a running combat cooldown is kept. */
        @EventHandler(priority = EventPriority.MONITOR)
        public void onQuit(PlayerQuitEvent event) {
            UUID uuid = event.getPlayer().getUniqueId();
            // Expire only an elapsed cooldown, so quitting doesn't reset it.
            Long lastHit = lastHurt.get(uuid);
            // Only an elapsed cooldown is removed, so quitting and rejoining can't skip the wait.
            if (lastHit != null && System.currentTimeMillis() - lastHit >= joinCombatCooldownMillis()) {
                lastHurt.remove(uuid);
            }
            // Only memory is cleared; the held marker file keeps the restriction for the next
            // login.
            heldItems.remove(uuid);
            pendingMoves.remove(uuid);
            pendingTargets.remove(uuid);
        }
    }

    //</editor-fold>
}
