/*
 * Runs this Bukkit server as a game server behind a proxy network. Starting it checks the config,
 * registers a proxy messenger and this listener, opens an optional MySQL database and schedules a
 * once-a-second tick. The tick recomputes a ServerState for the server-list MOTD and the heartbeat
 * row. Arriving players get their party hand-off read and are then placed in a room after a delay;
 * players who finish or leave have their stats flushed and party hand-off written before they are
 * connected to the lobby server. One static `active` instance is swapped on reload, carrying a
 * Handover forward, and after a set number of finished games a restart pass empties the server and
 * runs a command.
 */
package com.jaldevik.hungergames.network;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.arena.Arena;
import com.jaldevik.hungergames.game.Game;
import com.jaldevik.hungergames.game.GameManager;
import com.jaldevik.hungergames.game.GamePhase;
import com.jaldevik.hungergames.game.PlayAgain;
import com.jaldevik.hungergames.stats.StatsStore;
import com.jaldevik.hungergames.team.Parties;
import com.jaldevik.hungergames.team.Teams;
import com.jaldevik.hungergames.util.Msg;
import com.jaldevik.hungergames.world.MapWorlds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Only the instance held in `active` acts: every delayed task and async callback compares `active`
 * with `this` first, so work scheduled by an instance that a reload replaced or stopped does
 * nothing.
 */
public final class GameServerRole implements Listener {


    /**
     * Volatile because it is read inside callbacks that can complete on database or executor
     * threads, such as the party-write retry check, and must see the latest swap.
     */
    private static volatile GameServerRole active;

    /**
     * Static, so the count runs across reloads for the whole server process. Nothing shown resets
     * it, and only gameEnded writes it.
     */
    private static int gamesFinished;

    /**
     * Counted in runs of the 20-tick timer, so with 2 the heartbeat row is written every second
     * run, about every two seconds.
     */
    private static final int HEARTBEAT_SECONDS = 2;

    /**
     * Upper bound for the stats flush and for the party hand-off write before a player is
     * connected to the lobby; past it the send goes ahead anyway.
     */
    private static final long FLUSH_TIMEOUT_MS = 3000;


    private final HungerGamesPlugin plugin;
    private final NetworkConfig config;
    private final ProxyMessenger messenger;
    /**
     * Null when MySQL is not configured or could not be created. Set in startDatabase and cleared
     * in stopNow; async code captures its own copy so clearing it does not break a read already in
     * flight.
     */
    private NetworkDatabase database;
    /**
     * True only when a database exists and the status source is not ping-only; it decides both
     * heartbeat writes and whether stopNow passes a name for the final row.
     */
    private boolean heartbeat;
    /**
     * Empty until configured or learned from the proxy, either through the Handover or
     * onProxyName; it is only replaced while still empty.
     */
    private volatile String serverName;
    private BukkitTask task;
    /**
     * Timer runs since the last heartbeat; reset to zero on each write.
     */
    private int ticks;
    /**
     * Written by refreshState and read by onPing; volatile so a reader on another thread sees the
     * latest write. A max of -1 means nothing computed yet, and onPing only applies a max above
     * zero.
     */
    private volatile String cachedMotd;
    private volatile int cachedMax = -1;
    private volatile ServerState cachedState;
    /**
     * Set once gamesFinished reaches network.game.restart-after-games; from then on autoJoin turns
     * players away and the tick runs checkRestart.
     */
    private boolean restartPending;
    /**
     * Milliseconds timestamp of the first restart-pass tick with no games left; 0 means not
     * started, and it is reset to 0 while any game remains.
     */
    private long restartEmptySince;
    /**
     * Guards the restart command so it is dispatched at most once per instance.
     */
    private boolean restartDispatched;
    /**
     * Players already told about the restart and sent away, so the restart pass does not repeat
     * the message and send every tick; onQuit removes them.
     */
    private final Set<UUID> restartNotified = new HashSet<>();
    private boolean warnedShared;
    private boolean warnedOfflineUuid;
    /**
     * Completed once the server name is known, from config in the constructor or later from the
     * handover or proxy. Party hand-off reads chain on it, so they wait until a name exists.
     */
    private final CompletableFuture<String> nameKnown = new CompletableFuture<>();
    /**
     * Players with a lobby send in progress; autoJoin skips them and handover() carries them as in
     * transit.
     */
    private final Set<UUID> leaving = new HashSet<>();
    /**
     * Member to leader, recorded from arrival hand-offs and repinned when a party is written back,
     * so the lobby sees the same leader the party arrived with.
     */
    private final Map<UUID, UUID> travelLeader = new HashMap<>();

    private static final int NAME_WARN_ATTEMPTS = 6;

    private static final int PARTY_WRITE_ATTEMPTS = 3;

    private static final long PARTY_RETRY_MS = 1000L;


    /**
     * What one instance passes to the next on reload.
     */
    private record Handover(Set<UUID> inTransit, boolean restartPending, String learnedName,
                            Map<UUID, UUID> travelLeader) {
        /**
         * Used for the first start, when no previous instance exists: nobody in transit, no
         * restart pending, no learned name.
         */
        static final Handover NONE = new Handover(Set.of(), false, "", Map.of());
    }

    private GameServerRole(HungerGamesPlugin plugin, NetworkConfig config) {
        this.plugin = plugin;
        this.config = config;
        this.messenger = new ProxyMessenger(plugin);
        this.serverName = config.serverName();
        // With a configured name the future completes at once, so arrival reads never wait on the
        // proxy.
        if (!serverName.isEmpty()) nameKnown.complete(serverName);
    }

    /// What survives a reload so players already in flight are not lost.
    private Handover handover() {
        // Players the messenger is still sending plus those waiting in a delayed send-back both
        // count as in transit.
        var inTransit = new HashSet<UUID>(messenger.pendingPlayers());
        inTransit.addAll(leaving);
        // A learned name is only carried when the config has none; with a configured name the new
        // instance reads it from config, and the empty string means nothing was learned.
        String learned = config.serverName().isEmpty() ? serverName : "";
        // A copy, so the new instance's map is independent of this one.
        return new Handover(inTransit, restartPending, learned, new HashMap<>(travelLeader));
    }

    /// Applies the network.* config: returns `null` (and stops any running role) when the server is
    /// not a game server.
    public static GameServerRole startIfEnabled(HungerGamesPlugin plugin) {
        return startIfEnabled(plugin, Handover.NONE);
    }

    private static GameServerRole startIfEnabled(HungerGamesPlugin plugin, Handover handover) {
        // Stops the previous instance without writing a final OFFLINE row, because the instance
        // started next keeps publishing for the same server.
        stop(false);
        NetworkConfig config = NetworkConfig.load(plugin.getConfig());
        if (!config.isGameServer()) return null;
        GameServerRole role = new GameServerRole(plugin, config);
        boolean ready;
        try {
            ready = role.start(handover);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not start the network game server role", e);
            ready = false;
        }
        // A failed or throwing start still undoes what was registered (task, listener, messenger,
        // pool) through stopNow, and leaves `active` null.
        if (!ready) {
            role.stopNow(null);
            plugin.getLogger().warning("network.role is 'game', so this server still runs in dedicated"
                    + " mode, but WITHOUT the network: players are not sent to rooms nor back to the"
                    + " proxy lobby until the problem above is fixed (or set network.enabled: false).");
            return null;
        }
        // `active` is only set once start succeeded, so callbacks from a half-started role see
        // themselves as inactive.
        return active = role;
    }

    /// Convenience for config reloads: (re)builds the role from the current network.* config - keeping
    /// the restart pass, the learned name, the party leaders and the players still in transit -
    /// stopping it if the edit disabled the section, and starting it if it was just enabled.
    public static void reload(HungerGamesPlugin plugin) {
        // The handover is taken before startIfEnabled, whose first step stops this running
        // instance.
        GameServerRole running = active;
        startIfEnabled(plugin, running == null ? Handover.NONE : running.handover());
    }

    /// Stops the role (task, handlers, MySQL) and, if there was one, writes a final OFFLINE (or
    /// RESTARTING) state.
    public static void stopActive() {
        stop(true);
    }

    /**
     * With announceOffline the final row says RESTARTING if a restart pass was pending, else
     * OFFLINE, keeps the last arena name and max (or "-" and 0 if no state was ever computed), and
     * reports zero players.
     */
    private static void stop(boolean announceOffline) {
        GameServerRole role = active;
        // Cleared before teardown so that callbacks still in flight see `active != this` and stop.
        active = null;
        if (role == null) return;
        ServerState last = role.cachedState;
        role.stopNow(!announceOffline ? null : new ServerState(
                role.restartPending ? ServerState.State.RESTARTING : ServerState.State.OFFLINE,
                last == null ? "-" : last.arena(), 0, last == null ? 0 : last.max(), -1));
    }

    public static GameServerRole active() {
        return active;
    }


    private boolean start(Handover handover) {
        // Compared case-insensitively, matching how the proxy name and lobby name are compared in
        // onProxyName.
        if (!config.lobbyServer().isEmpty()
                && config.lobbyServer().equalsIgnoreCase(config.serverName())) {
            plugin.getLogger().severe("network.lobby-server and network.server-name are both '"
                    + config.lobbyServer() + "': a game server can't be its own lobby. The network role"
                    + " is NOT enabled; fix config.yml.");
            return false;
        }
        if (!NetworkConfig.checkProxySetup(plugin)) return false;

        String learned = handover.learnedName();
        // A carried name that equals the lobby server is dropped, so the role keeps asking the
        // proxy instead.
        if (serverName.isEmpty() && !learned.isEmpty()
                && !learned.equalsIgnoreCase(config.lobbyServer())) {
            serverName = learned;
            nameKnown.complete(learned);
        }
        // A pending restart only survives the reload while restart-after-games is still above
        // zero.
        restartPending = handover.restartPending() && config.restartAfterGames() > 0;
        travelLeader.putAll(handover.travelLeader());
        Set<UUID> inTransit = handover.inTransit();

        messenger.register();
        // warnNoName() runs once the proxy has not answered after NAME_WARN_ATTEMPTS attempts
        messenger.discoverServerInfo(this::onProxyName, this::onProxyServers,
                NAME_WARN_ATTEMPTS, this::warnNoName);
        Bukkit.getPluginManager().registerEvents(this, plugin);

        if (!"dedicated".equalsIgnoreCase(plugin.getConfig().getString("server-mode", "shared"))) {
            plugin.getLogger().warning("server-mode is not 'dedicated', but network.role is 'game': the"
                    + " server runs in dedicated mode anyway (copying survival inventories makes no sense"
                    + " on a network game server).");
        }
        // Only checked for a fixed arena; auto and vote modes pick any playable arena later in
        // computeState.
        if (!config.arenaAuto() && !config.arenaVote()) {
            Arena fixed = fixedArena();
            if (fixed == null || !usable(plugin, fixed)) {
                plugin.getLogger().warning("network.game.arena is '" + config.arena()
                        + "' but that arena does not exist or is not playable: players who connect will be"
                        + " sent back to the lobby (state DISABLED).");
            }
        }
        if (config.lobbyServer().isEmpty()) {
            plugin.getLogger().warning("network.lobby-server is empty: players stay in this server's local"
                    + " lobby after their games (no proxy transfer).");
        }

        // The database comes before refreshState and the timer so the first ticks can heartbeat,
        // and refreshState runs once now so pings have a MOTD before the first tick.
        startDatabase();
        refreshState();
        // First run after 20 ticks, then every 20 ticks, about once a second at full tick rate.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);

        plugin.getLogger().info("Network game server '" + (serverName.isEmpty() ? "?" : serverName)
                + "' ready: arena " + config.arena() + ", lobby server '" + config.lobbyServer() + "',"
                + " status " + (database != null && heartbeat ? "MOTD + MySQL heartbeat" : "MOTD")
                + (database != null ? ", party transfers on" : "") + ".");
        // players already online: those that were in transit before the reload go straight back
        // to the lobby, the others arrive as if they had just joined
        for (Player player : Bukkit.getOnlinePlayers()) {
            // In-transit players are sent quietly (no message) unless they bypass the role or are
            // already in a game; everyone else goes through arrive as if they had just joined.
            if (inTransit.contains(player.getUniqueId()) && !bypasses(player)
                    && plugin.games().gameOf(player.getUniqueId()) == null) {
                sendToProxyLobby(player, false);
            } else {
                arrive(player);
            }
        }
        return true;
    }

    private void startDatabase() {
        if (!NetworkDatabase.configuredMySql(plugin)) {
            if (config.statusSource() == NetworkConfig.StatusSource.MYSQL) {
                plugin.getLogger().warning("network.status-source is 'mysql' but storage.type is not"
                        + " mysql: only the MOTD is published.");
            }
            return;
        }
        database = NetworkDatabase.create(plugin);
        if (database == null) return;
        // The ping source still gets a database for party transfers, but writes no heartbeat.
        heartbeat = config.statusSource() != NetworkConfig.StatusSource.PING;
        if (serverName.isEmpty()) {
            plugin.getLogger().warning("network.server-name is empty: no heartbeat in "
                    + database.serversTable() + " and no party transfers until the proxy tells this"
                    + " server its name (asked through the players who join, until it answers). Set it to"
                    + " this server's name in the proxy config.");
        }
    }

    /// Tears this lifetime down: the repeating task, the listeners and the MySQL pool. `finalState`
    /// (written to this server's row when it is about to stop) is handed to the database's teardown.
    private void stopNow(ServerState finalState) {
        if (task != null) {
            // Cancelling is wrapped so that a failing cancel does not stop the listener, messenger
            // and pool from being torn down.
            try { task.cancel(); } catch (RuntimeException ignored) { }
            task = null;
        }
        HandlerList.unregisterAll(this);
        messenger.unregister();
        if (database != null) {
            // no server name when this role never wrote a heartbeat
            database.close(heartbeat ? serverName : null, finalState);
            database = null;
        }
    }


    /// A game ended for the player: they go back to the proxy lobby.
    public static void afterGame(Player player) {
        // Both hooks do nothing when no role is active, so callers can invoke them
        // unconditionally.
        GameServerRole role = active;
        if (role != null) role.sendToProxyLobby(player);
    }

    /// The player left a room: they go back to the proxy lobby.
    public static void afterLeave(Player player) {
        GameServerRole role = active;
        if (role != null) role.sendToProxyLobby(player);
    }

    /// Leave without being in a game: `true` = the player is being sent to the proxy lobby.
    /// `false` = the player is queued in the map vote, or no role applies.
    public static boolean leaveWithoutGame(Player player) {
        GameServerRole role = active;
        // A disabled plugin cannot schedule the send, so the caller handles the leave itself.
        if (role == null || !role.plugin.isEnabled()) return false;
        if (role.plugin.mapVotes() != null && role.plugin.mapVotes().isQueued(player.getUniqueId())) {
            return false;
        }
        // Returns true even when no lobby server is set, because sendToProxyLobby then runs the
        // configured fallback.
        role.sendToProxyLobby(player);
        return true;
    }

    /// `true` when a fixed network.game.arena is configured and the player (without the bypass
    /// permission) asked for a different arena. No-op (false) when the role is off or the arena is
    /// picked automatically or by vote.
    public static boolean blocksJoin(Player player, String requestedArena) {
        GameServerRole role = active;
        if (role == null || role.config.arenaAuto() || role.config.arenaVote() || role.bypasses(player)) {
            return false;
        }
        // Both names are sanitized before comparing, so a request that differs only in what
        // MapWorlds.sanitize normalizes, or in case, still matches the fixed arena.
        String fixed = MapWorlds.sanitize(role.config.arena());
        if (requestedArena != null && MapWorlds.sanitize(requestedArena).equalsIgnoreCase(fixed)) {
            return false;
        }
        // The message names the arena's display name when it exists, else the sanitized config
        // name.
        Arena arena = role.fixedArena();
        role.plugin.msg().send(player, "network.game.only-arena",
                "arena", arena == null ? fixed : arena.displayName());
        return true;
    }

    /// Counts a finished (ENDING, non-test) game for network.game.restart-after-games.
    public static void gameEnded(Game game) {
        GameServerRole role = active;
        if (role == null || game == null || game.testMode()) return;
        // Only a game in ENDING counts, so a game stopped in another phase does not bring the
        // restart closer.
        if (game.phase() != GamePhase.ENDING) return;
        gamesFinished++;
        int after = role.config.restartAfterGames();
        // Example: with restart-after-games 5, the fifth ENDING game sets restartPending; later
        // games keep counting but the flag and log line are not repeated.
        if (after > 0 && gamesFinished >= after && !role.restartPending) {
            role.restartPending = true;
            // Reset so the restart pass measures its grace period from its own first tick with no
            // games.
            role.restartEmptySince = 0;
            role.plugin.getLogger().info(gamesFinished + " games played (network.game.restart-after-games:"
                    + " " + after + "): the server will run '" + role.config.restartCommand()
                    + "' once it is empty.");
        }
    }


    /**
     * MONITOR runs after other plugins have handled the join.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Keeps asking on each join until the check reports true, then never again.
        if (!warnedOfflineUuid) warnedOfflineUuid = NetworkConfig.warnOfflineUuid(plugin, player);
        arrive(player);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Forgets the player in every per-player set so a later rejoin starts fresh.
        leaving.remove(uuid);
        restartNotified.remove(uuid);
        travelLeader.remove(uuid);
    }

    /// A player arrived: their party hand-off (if any) is read first, then network.game.join-delay-ticks
    /// after arriving they join a room.
    private void arrive(Player player) {
        // Bypassing players only get a message; they are neither placed in a room nor sent away.
        if (bypasses(player)) {
            plugin.msg().send(player, "network.game.bypass");
            return;
        }
        long delay = config.joinDelayTicks();
        if (this.database == null) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> autoJoin(player), delay);
            return;
        }
        // the time spent reading the hand-off is subtracted from the join delay
        long started = System.currentTimeMillis();
        UUID uuid = player.getUniqueId();
        NetworkDatabase database = this.database;
        // If no name is ever learned, thenCompose never runs the read, and the three-second
        // timeout completes the chain with an empty result instead.
        nameKnown.thenCompose(name -> database.takePartyTransfer(uuid, name))
                // a slow or dead pool must not keep the player from joining
                .completeOnTimeout(Optional.empty(), 3, TimeUnit.SECONDS)
                .whenComplete((transfer, error) -> runMain(() -> {
                    // The callback may run on a database thread, so runMain moves it to the main
                    // thread before touching players or games.
                    if (active != this || !player.isOnline()) return; // role replaced or player gone
                    // A null transfer means the read failed; the player still joins, only without
                    // the party.
                    if (transfer != null) transfer.ifPresent(this::applyParty);
                    long spent = (System.currentTimeMillis() - started) / 50;
                    Bukkit.getScheduler().runTaskLater(plugin, () -> autoJoin(player),
                            Math.max(1, delay - spent));
                }));
    }

    /// Applies one hand-off row: the party travels with its leader.
    private void applyParty(NetworkDatabase.PartyTransfer transfer) {
        Teams teams = Teams.get();
        if (teams != null) {
            // The member is added to the leader's party only when the teams feature is present;
            // the travel leader is pinned either way.
            teams.parties().joinParty(transfer.leader(), transfer.member());
        }
        travelLeader.put(transfer.member(), transfer.leader());
        // pin the leader too, so the party can be written back with the same leader on the way out
        travelLeader.put(transfer.leader(), transfer.leader());
    }

    private void autoJoin(Player player) {
        if (active != this || !player.isOnline()) return;
        GameManager games = plugin.games();
        UUID uuid = player.getUniqueId();
        // Skipped when the player is already in a game, being sent by the messenger, or waiting in
        // a delayed send-back.
        if (games.gameOf(uuid) != null || messenger.isSending(uuid) || leaving.contains(uuid)) return;
        // the map vote places queued players itself
        if (plugin.mapVotes() != null && plugin.mapVotes().isQueued(uuid)) return;
        // map editors are never placed anywhere
        if (MapWorlds.isEditorWorld(player.getWorld())) return;
        if (!games.dedicated()) {
            if (!warnedShared) {
                warnedShared = true;
                plugin.getLogger().warning("The network game role is on but the server is still in shared"
                        + " mode (games or inventory snapshots were pending when it changed). Players are"
                        + " not sent to rooms until it switches to dedicated (/hg reload once the games"
                        + " end).");
            }
            return;
        }
        // A pending restart turns every new arrival away before any room is looked up.
        if (restartPending) {
            plugin.msg().send(player, "network.game.restarting");
            sendBackLater(player);
            return;
        }
        // Computed with restarting false because the pending-restart case was handled just above.
        ServerState state = computeState(plugin, config, false);
        if (state.state() == ServerState.State.DISABLED) {
            plugin.msg().send(player, "network.game.disabled");
            sendBackLater(player);
            return;
        }
        // In INGAME or ENDING no room takes players, so the player watches a running game if
        // allowed, else is sent back.
        if (state.state() == ServerState.State.INGAME || state.state() == ServerState.State.ENDING) {
            if (config.spectateRunning() && spectate(player)) return;
            plugin.msg().send(player, "network.game.in-progress");
            sendBackLater(player);
            return;
        }

        boolean joined;
        // The map vote is only used when the vote mode is configured and the vote feature exists
        // and is enabled; otherwise the game manager joins directly.
        if (config.arenaVote() && plugin.mapVotes() != null && plugin.mapVotes().enabled()) {
            joined = plugin.mapVotes().join(player, null);
        } else {
            // a fixed network.game.arena is joined by name; otherwise the game manager picks the room
            joined = games.join(player, config.arenaAuto() || config.arenaVote()
                    ? null : config.arena());
        }
        // Called after the join attempt whether or not it succeeded.
        plugin.membershipChanged();
        if (!joined) {
            plugin.msg().send(player, "network.game.no-room");
            sendBackLater(player);
        }
    }

    /// Spectates the best running game (network.game.spectate-running-games) - the one with the most
    /// players still alive.
    private boolean spectate(Player player) {
        // The arena filter applies only in fixed mode; auto and vote modes consider every running
        // game.
        Arena fixed = config.arenaAuto() || config.arenaVote() ? null : fixedArena();
        Game target = null;
        for (Game game : plugin.games().games()) {
            if (game.testMode()) continue;
            if (fixed != null && !game.arena().name().equalsIgnoreCase(fixed.name())) continue;
            if (!game.phase().isCombat() && game.phase() != GamePhase.PEDESTALS) continue;
            // Only games in combat or at the pedestals are candidates; on equal alive counts the
            // first one found stays.
            if (target == null || game.aliveCount() > target.aliveCount()) target = game;
        }
        // Returns false when there is no candidate or the game refuses the spectator, so autoJoin
        // falls back to the in-progress message.
        if (target != null && target.addSpectator(player)) {
            plugin.membershipChanged();
            plugin.msg().send(player, "network.game.spectating", "arena", target.arena().displayName());
            return true;
        }
        return false;
    }

    /// Room unavailable: keep the player where they are briefly so the messages are read, then send
    /// them to the proxy lobby.
    private void sendBackLater(Player player) {
        UUID uuid = player.getUniqueId();
        // The player stays marked while waiting, so autoJoin and the restart pass skip them during
        // the delay.
        leaving.add(uuid); // onQuit is the other writer of this set; the delayed send releases it
        int delay = config.sendBackDelayTicks();
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (active != this) return; // replaced or stopped by a reload
            leaving.remove(uuid);
            // A player who joined a game during the delay is not sent away.
            if (player.isOnline() && plugin.games().gameOf(uuid) == null) {
                sendToProxyLobby(player);
            }
        }, Math.max(1, delay));
    }


    private void onProxyName(String proxyName) {
        if (active != this) return; // replaced or stopped by a reload
        // A proxy name equal to the lobby server is rejected and never stored, so the role keeps
        // its empty name.
        if (proxyName.equalsIgnoreCase(config.lobbyServer())) {
            plugin.getLogger().severe("The proxy calls this server '" + proxyName + "', which is"
                    + " network.lobby-server: a game server can't be the lobby. Fix network.lobby-server"
                    + " / network.server-name.");
        } else if (serverName.isEmpty()) {
            serverName = proxyName;
            nameKnown.complete(proxyName);
            plugin.getLogger().warning("network.server-name is empty: using the name the proxy gives this"
                    + " server, '" + proxyName + "'" + (database != null ? " (heartbeat and party"
                    + " transfers start now)" : "") + ". Set network.server-name: " + proxyName
                    + " in config.yml.");
            // publish now under the learned name (only the mysql source has a row to write)
            if (database != null && heartbeat) database.heartbeat(serverName, cachedState);
        } else if (!proxyName.equalsIgnoreCase(serverName)) {
            plugin.getLogger().warning("The proxy calls this server '" + proxyName + "' but"
                    + " network.server-name is '" + serverName + "'. Set network.server-name: "
                    + proxyName + " (the lobby looks it up by name).");
        }
    }

    /// The proxy's full server list: only the lobby is checked against it.
    private void onProxyServers(List<String> servers) {
        if (active != this) return;
        if (!config.lobbyServer().isEmpty()
                && servers.stream().noneMatch(config.lobbyServer()::equalsIgnoreCase)) {
            plugin.getLogger().severe("network.lobby-server is '" + config.lobbyServer() + "' but the"
                    + " proxy has no such server (it has: " + String.join(", ", servers) + ")."
                    + " Players can't be sent back to the lobby.");
        }
    }

    private void warnNoName() {
        // Also silent when a name became known in the meantime.
        if (active != this || !serverName.isEmpty()) return;
        plugin.getLogger().warning("[network] The proxy has not told this server its name after "
                + messenger.discoveryAttempts() + " attempts: no heartbeat"
                + (database != null ? " and no party transfers" : "") + " until it answers (it keeps"
                + " asking), so the lobby may show this server as offline. Set network.server-name to"
                + " this server's name in the proxy config, and check that there is a proxy in front of"
                + " it (on Velocity, bungee-plugin-message-channel = true).");
    }


    // ---------------------------------------------------------------- return on death

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        // Only players who respawn as spectators of a non-test game they are still in are taken
        // out after the delay.
        if (!config.returnOnDeath()) return;
        Player player = event.getPlayer();
        if (bypasses(player)) return;
        Game game = plugin.games().gameOf(player.getUniqueId());
        // only players who died in a real game and now watch it as spectators
        if (game == null || game.testMode() || !game.isSpectator(player.getUniqueId())) return;
        // Example: a delay of 5 seconds shows the message and leaves after 100 ticks; a delay of 0
        // shows no message and leaves after 1 tick.
        int delay = config.returnOnDeathDelaySeconds();
        if (delay > 0) {
            plugin.msg().send(player, "network.game.death-return", "seconds", delay);
        }
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (active != this || !player.isOnline()) return;
            Game stillThere = plugin.games().gameOf(player.getUniqueId());
            // The player must still be a spectator of the same game, so one who moved on to
            // another game during the delay is left alone.
            if (stillThere != game || !stillThere.isSpectator(player.getUniqueId())) return;
            // players who chose to keep watching stay
            if (PlayAgain.keepsWatching(player.getUniqueId())) return;
            // Leaving the game here is expected to route the player onward through the afterLeave
            // hook.
            plugin.games().leave(player, false);
            plugin.membershipChanged();
        }, Math.max(1, delay * 20L));
    }


    /// Sends the player to the proxy lobby (network.lobby-server), or falls back as configured when
    /// no lobby server is set or the connect fails.
    public void sendToProxyLobby(Player player) {
        sendToProxyLobby(player, true);
    }

    /**
     * The quiet variant is used for players found in transit after a reload.
     */
    private void sendToProxyLobby(Player player, boolean verbose) {
        String target = config.lobbyServer();
        // With no lobby server configured the fallback runs at once.
        if (target.isEmpty()) {
            fallback(player);
            return;
        }
        if (verbose) plugin.msg().send(player, "network.sending-lobby", "server", target);
        UUID uuid = player.getUniqueId();
        // Marked before the async work so autoJoin and the restart pass leave the player alone
        // until the connect step.
        leaving.add(uuid); // released when the send settles
        // flush pending stats and write the party hand-off (both bounded), then connect
        CompletableFuture.allOf(flushStats(uuid), writePartyBack(uuid, target)).thenRun(() -> runMain(() -> {
            if (active != this) return; // replaced by a reload mid-send
            leaving.remove(uuid);
            if (!player.isOnline()) return;
            // A player who joined a game while the flush and write ran stays.
            if (plugin.games().gameOf(player.getUniqueId()) != null) return;
            // The fallback runs both when the connect request cannot be sent and, through the
            // callback, when it does not succeed within the connect timeout.
            if (!messenger.connect(player, target, config.connectTimeoutTicks(), this::fallback)) {
                fallback(player);
            }
        }));
    }

    /// Writes the player's pending stats out before the hand-off. Always completes: a failed (or
    /// missing) flush only delays the lobby leave, never blocks it.
    private CompletableFuture<Void> flushStats(UUID uuid) {
        CompletableFuture<Void> flushed = new CompletableFuture<>();
        StatsStore stats = plugin.stats();
        try {
            // A missing stats store counts as flushed at once; a flush that fails or throws also
            // just completes, with no error passed on.
            if (stats == null) flushed.complete(null);
            else stats.flush(uuid).whenComplete((ignored, error) -> flushed.complete(null));
        } catch (RuntimeException e) {
            flushed.complete(null);
        }
        // never hold the player for long behind a slow database
        return flushed.completeOnTimeout(null, FLUSH_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    /// Writes the lobby hand-off for the player under their party leader and completes once the row
    /// is in. Always completes: a failed write only loses the party transfer, never the lobby leave.
    /// Bounded wait for the same reason as [#flushStats].
    private CompletableFuture<Void> writePartyBack(UUID uuid, String lobby) {
        // Without a database or a party leader there is nothing to write and the send proceeds
        // immediately.
        if (database == null) return CompletableFuture.completedFuture(null);
        UUID leader = lobbyPartyLeader(uuid);
        if (leader == null) return CompletableFuture.completedFuture(null);
        // The hand-off row's time to live in seconds, 60 when the key is absent.
        int ttl = plugin.getConfig().getInt("network.lobby.party-transfer-seconds", 60);
        var written = new CompletableFuture<Void>();
        writePartyAttempt(database, leader, uuid, lobby, ttl, 1, written);
        // The bound can complete `written` before later retries finish; those retries still run,
        // and their complete call is then a no-op.
        return written.completeOnTimeout(null, FLUSH_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    /// Who leads the player's party for the write: the current party (of at least two) pins one
    /// leader for all its members; otherwise the leader the player travelled with, or `null`.
    private UUID lobbyPartyLeader(UUID uuid) {
        Teams teams = Teams.get();
        if (teams == null) return null;
        Parties parties = teams.parties();
        // A party of at least two uses the current party; a solo player falls back to the leader
        // they travelled with.
        UUID current = parties.leaderOf(uuid);
        List<UUID> members = parties.membersOf(uuid);
        if (current != null && members.size() >= 2) {
            // keep the leader the party arrived with while it still applies to the current leader too
            UUID carried = travelLeader.get(uuid);
            // Example: member B arrived under leader C and current leader A is also pinned to C,
            // so C is kept; if A has no pinned leader or a different one, A becomes the leader.
            UUID leader = carried != null && carried.equals(travelLeader.get(current)) ? carried : current;
            // Every member is repinned to the same leader, so each member's later write uses one
            // leader for the whole party.
            for (UUID member : members) travelLeader.put(member, leader);
            return leader;
        }
        return travelLeader.get(uuid);
    }

    private void writePartyAttempt(NetworkDatabase database, UUID leader, UUID uuid, String lobby,
                                   int ttl, int attempt, CompletableFuture<Void> written) {
        CompletableFuture<Void> future;
        try {
            // A synchronous throw is turned into a failed future so it follows the same retry path
            // as an async failure.
            future = database.writePartyTransfer(leader, List.of(uuid), lobby, ttl);
        } catch (RuntimeException e) {
            future = CompletableFuture.failedFuture(e);
        }
        future.whenComplete((ignored, error) -> {
            if (error == null) {
                written.complete(null);
                return;
            }
            // Retries up to PARTY_WRITE_ATTEMPTS in total, one second apart on an executor thread,
            // only while the plugin is enabled and this instance is still active.
            if (attempt < PARTY_WRITE_ATTEMPTS && plugin.isEnabled() && active == this) {
                CompletableFuture.delayedExecutor(PARTY_RETRY_MS, TimeUnit.MILLISECONDS)
                        .execute(() -> writePartyAttempt(database, leader, uuid, lobby, ttl, attempt + 1, written));
                return;
            }
            // Unwraps the cause so the log shows the database error, not the wrapping completion
            // exception.
            Throwable cause = error.getCause() != null ? error.getCause() : error;
            plugin.getLogger().warning("[network] Could not save the party of " + uuid + " for the lobby"
                    + " after " + attempt + " attempt(s) (" + cause.getMessage() + "); the player goes"
                    + " to the lobby without it.");
            // Completes even after the last failure, so the lobby send is never held back by a
            // lost hand-off.
            written.complete(null);
        });
    }

    /// Connecting to the lobby failed (or no lobby is set): fall back as configured - kick with a
    /// message or send to the local lobby. A player who is in a game in the meantime is left alone.
    private void fallback(Player player) {
        // May be called from the messenger's failure callback long after the send, so it rechecks
        // that this role is active and the player is online.
        if (active != this || !player.isOnline()) return;
        if (plugin.games().gameOf(player.getUniqueId()) != null) return;
        if (config.fallback() == NetworkConfig.Fallback.KICK) {
            String text = plugin.msg().raw("network.proxy.kick", "server", config.lobbyServer());
            // The message text is colour-translated with Msg.color and serialized to legacy
            // section codes for the kick reason.
            player.kickPlayer(LegacyComponentSerializer.legacySection().serialize(Msg.color(text)));
        } else {
            plugin.games().sendToLobby(player);
            plugin.msg().send(player, "network.proxy.failed-local", "server", config.lobbyServer());
        }
    }


    /// True when the player has the explicitly set network.game.bypass-permission: they are neither
    /// placed in rooms nor sent to the proxy lobby.
    private boolean bypasses(Player player) {
        // isPermissionSet makes the bypass need an explicit grant, so a player who only gets the
        // permission by default is still handled.
        String permission = config.bypassPermission();
        return !permission.isEmpty() && player.isPermissionSet(permission)
                && player.hasPermission(permission);
    }

    /**
     * Runs at once on the main thread; from another thread it is scheduled, and dropped if the
     * plugin is disabled or scheduling throws.
     */
    private void runMain(Runnable task) {
        if (Bukkit.isPrimaryThread()) {
            task.run();
            return;
        }
        try {
            if (plugin.isEnabled()) Bukkit.getScheduler().runTask(plugin, task);
        } catch (RuntimeException ignored) { // plugin disabling - nothing left to do
        }
    }

    private Arena fixedArena() {
        // Null when the configured arena does not exist under its sanitized name.
        return plugin.arenas().get(MapWorlds.sanitize(config.arena()));
    }


    /**
     * HIGHEST so this MOTD and max replace those set by handlers at lower priorities.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPing(ServerListPingEvent event) {
        if (!config.motdEnabled()) return;
        String motd = cachedMotd;
        // Pings before the first refresh leave the server's own MOTD.
        if (motd != null) event.setMotd(motd);
        int max = cachedMax;
        // The max player count is only overridden when enabled and the cached state reports a
        // capacity above zero.
        if (config.pingMaxPlayers() && max > 0) {
            try {
                event.setMaxPlayers(max);
            } catch (UnsupportedOperationException ignored) {
                // not supported by every server implementation
            }
        }
    }


    private void tick() {
        try { // a throw must not stop the state refresh and heartbeat below
            // The restart check is isolated so a throw there still lets the state refresh and
            // heartbeat run.
            checkRestart();
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "Network restart check failed", e);
        }
        refreshState();
        // The heartbeat may carry an empty name when none is known yet; heartbeatEnabled is the
        // check that excludes that case.
        if (database != null && heartbeat && ++ticks >= HEARTBEAT_SECONDS) {
            ticks = 0;
            database.heartbeat(serverName, cachedState);
        }
    }

    private void refreshState() {
        // a pending restart is published as RESTARTING right away
        ServerState next = computeState(plugin, config, restartPending);
        cachedState = next;
        // Placeholders in network.motd-format are filled by ServerState.format, then '&' colour
        // codes are translated to section codes.
        cachedMotd = ChatColor.translateAlternateColorCodes('&', next.format(config.motdFormat()));
        cachedMax = next.max();
    }

    /// The state the MOTD and the next heartbeat publish.
    public ServerState state() {
        return cachedState;
    }

    public NetworkConfig config() {
        return config;
    }

    /// The plugin-messaging helper (player transfers).
    public ProxyMessenger messenger() {
        return messenger;
    }

    /// True once network.game.restart-after-games games have been played ([#gamesFinished]): no new
    /// games start, players are moved out, and once the server is empty the restart command runs.
    public boolean restartPending() {
        return restartPending;
    }

    /// Whether this lifetime writes a MySQL heartbeat row: a pool exists, the status source is not
    /// ping-only, and this server's name is known.
    public boolean heartbeatEnabled() {
        // Unlike the `heartbeat` field, this also needs a known server name.
        return database != null && heartbeat && !serverName.isEmpty();
    }

    /// The network name of this server, learned from the proxy when network.server-name is empty
    /// (otherwise the configured one).
    public String serverName() {
        return serverName;
    }

    /// Games finished on this server lifetime (the network.game.restart-after-games counter).
    public static int gamesFinished() {
        return gamesFinished;
    }


    /// The state of the whole game server. `restarting` wins over every other state; a fixed arena
    /// that is missing or not usable is DISABLED. Otherwise, in this order: the fullest room that
    /// accepts players, a room that could be opened (WAITING), the fullest room still loading or
    /// counting down, the best running game (INGAME/ENDING); with no playable arena at all the
    /// server is DISABLED, else INGAME.
    public static ServerState computeState(HungerGamesPlugin plugin, NetworkConfig config, boolean restarting) {
        GameManager games = plugin.games();
        Arena fixed = null;
        // In auto and vote modes `fixed` stays null, so every non-test game and every playable
        // arena counts.
        boolean auto = config.arenaAuto() || config.arenaVote(); // votes pick from any playable map on the server
        if (!auto) fixed = plugin.arenas().get(MapWorlds.sanitize(config.arena()));
        // The published arena name: the fixed arena's own name, "-" in auto or vote mode, or the
        // sanitized config name when the fixed arena is missing.
        String arenaName = fixed != null ? fixed.name() : auto ? "-" : MapWorlds.sanitize(config.arena());

        // Restarting wins over every other state and reports zero players.
        if (restarting) {
            return new ServerState(ServerState.State.RESTARTING, arenaName, 0,
                    fixed == null ? 0 : fixed.capacity(), -1);
        }

        if (!auto && (fixed == null || !usable(plugin, fixed))) {
            return new ServerState(ServerState.State.DISABLED, arenaName, 0,
                    fixed == null ? 0 : fixed.capacity(), -1);
        }

        // one pass picks the best room of each kind
        Game open = null;
        Game starting = null;
        Game runningGame = null;
        // Each game falls into exactly one kind: accepting players, loading or waiting without
        // accepting, or anything else as running.
        if (games != null) {
            for (Game game : games.games()) {
                if (game.testMode()) continue;
                if (fixed != null && !game.arena().name().equalsIgnoreCase(fixed.name())) continue;
                GamePhase phase = game.phase();
                if (game.acceptsPlayers()) {
                    if (open == null || game.waitingCount() > open.waitingCount()) open = game;
                } else if (phase == GamePhase.LOADING || phase == GamePhase.WAITING) {
                    if (starting == null || game.waitingCount() > starting.waitingCount()) starting = game;
                } else if (runningGame == null || betterRunning(game, runningGame)) {
                    runningGame = game;
                }
            }
        }
        if (open != null) return waitingState(open); // fullest room
        // A fixed arena needs the game manager to allow a new room; otherwise the playable arena
        // with the largest capacity that can open one is taken.
        Arena free = fixed != null ? (games != null && games.canOpenRoom(fixed) ? fixed : null)
                : arenaWithRoom(plugin);
        if (free != null) {
            return new ServerState(ServerState.State.WAITING, free.name(), 0, free.capacity(), -1);
        }
        // Reached only when no room accepts players and none can be opened.
        if (starting != null) return waitingState(starting);
        if (runningGame != null) {
            ServerState.State state = runningGame.phase() == GamePhase.ENDING
                    ? ServerState.State.ENDING : ServerState.State.INGAME;
            // A running game reports its alive count as the player count and its arena's capacity
            // as max.
            return new ServerState(state, runningGame.arena().name(), runningGame.aliveCount(),
                    runningGame.arena().capacity(), -1);
        }
        // Only in auto or vote mode can the server be left with no playable arena at all, which
        // makes it DISABLED.
        if (fixed == null && plugin.arenas().playable().isEmpty()) {
            return new ServerState(ServerState.State.DISABLED, "-", 0, 0, -1);
        }
        // Every room is busy or none can open: reported as INGAME with zero players.
        return new ServerState(ServerState.State.INGAME, arenaName, 0, fixed == null ? 0 : fixed.capacity(), -1);
    }

    private static ServerState waitingState(Game room) {
        // Example: a WAITING room with countdown 10 publishes STARTING with countdown 10; a
        // LOADING room, or a waiting one with countdown -1, publishes WAITING.
        int countdown = room.phase() == GamePhase.WAITING ? room.countdown() : -1; // -1 during loading
        return new ServerState(countdown >= 0 ? ServerState.State.STARTING : ServerState.State.WAITING,
                        room.arena().name(), room.waitingCount(), room.arena().capacity(), countdown);
    }

    /// A game that is not ending beats an ending one; otherwise the game with more players alive wins.
    private static boolean betterRunning(Game candidate, Game current) {
        boolean candEnding = candidate.phase() == GamePhase.ENDING;
        boolean currEnding = current.phase() == GamePhase.ENDING;
        // Example: candidate INGAME against current ENDING returns true; both INGAME with 4 and 6
        // alive returns false.
        if (candEnding != currEnding) return currEnding;
        return candidate.aliveCount() > current.aliveCount();
    }

    /// The playable arena with an existing map that the game manager can open a room for - the
    /// biggest capacity wins.
    private static Arena arenaWithRoom(HungerGamesPlugin plugin) {
        GameManager games = plugin.games();
        if (games == null) return null;
        Arena best = null;
        for (Arena arena : plugin.arenas().playable()) {
            // An arena is skipped when its map is missing or the game manager will not open
            // another room for it.
            if (!plugin.maps().mapExists(arena.name())) continue;
            if (!games.canOpenRoom(arena)) continue;
            if (best == null || arena.capacity() > best.capacity()) best = arena;
        }
        return best;
    }

    /// Enabled, fully configured, map present and room for players.
    private static boolean usable(HungerGamesPlugin plugin, Arena arena) {
        // All four must hold; a non-null readinessProblem means the arena is not fully configured.
        return arena.enabled() && arena.readinessProblem() == null
                && plugin.maps().mapExists(arena.name()) && arena.capacity() > 0;
    }

    /// The restart pass (network.game.restart-after-games): waiting rooms are closed, once no game is
    /// left the players are sent to the proxy lobby, and once the server is empty (or the grace
    /// period has passed) the restart command runs - once.
    private void checkRestart() {
        // Nothing to do until a restart is pending, and nothing after the command was dispatched.
        if (!restartPending || restartDispatched) return;
        closeWaitingRooms();
        // While any game remains, running or in a countdown, players stay and the timer is reset.
        if (!plugin.games().games().isEmpty()) {
            restartEmptySince = 0;
            return;
        }
        long now = System.currentTimeMillis();
        if (restartEmptySince == 0) restartEmptySince = now;
        List<Player> onServer = new ArrayList<>(Bukkit.getOnlinePlayers());
        for (Player player : onServer) {
            UUID uuid = player.getUniqueId();
            // Players being sent, waiting to be sent or bypassing are not sent again.
            if (leaving.contains(uuid) || messenger.isSending(uuid) || bypasses(player)) continue;
            if (restartNotified.add(uuid)) {
                plugin.msg().send(player, "network.game.restarting");
                sendToProxyLobby(player);
            }
        }
        // Example: with a 30-second grace the command runs as soon as nobody is online, or 30
        // seconds after the first tick with no games even if bypassing or stuck players remain.
        boolean grace = now - restartEmptySince >= config.restartGraceSeconds() * 1000L;
        if (!onServer.isEmpty() && !grace) return;
        // Set before the empty-command check, so that warning is logged only once.
        restartDispatched = true;
        String command = config.restartCommand();
        if (command.isEmpty()) {
            plugin.getLogger().warning("restart-after-games reached but network.game.restart-command is empty.");
            return;
        }
        plugin.getLogger().info("Running '" + command + "' (network.game.restart-after-games reached).");
        // publish the RESTARTING state before the server goes down
        if (database != null && heartbeat) {
            // A RESTARTING row is written right before the command, since the server may not get
            // another tick to write it.
            database.heartbeat(serverName, computeState(plugin, config, true));
        }
        try {
            // Dispatched as the console sender; a throw is logged and not retried.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Restart command failed: " + command, e);
        }
    }

    /// Tears down every non-test room that is still loading or waiting without a running countdown,
    /// telling its players why. Iterates a copy: stopping a room removes it from the list.
    private void closeWaitingRooms() {
        for (Game game : new ArrayList<>(plugin.games().games())) {
            if (game.testMode()) continue;
            GamePhase phase = game.phase();
            // Rooms with a running countdown are kept so they still start; they count as games and
            // keep the restart waiting until they end.
            boolean waiting = phase == GamePhase.LOADING
                    || (phase == GamePhase.WAITING && game.countdown() < 0);
            if (!waiting) continue;
            for (Player player : game.players()) {
                plugin.msg().send(player, "network.game.room-closed-restart");
            }
            plugin.getLogger().info("Closing the waiting room of " + game.arena().name()
                    + " (network.game.restart-after-games reached).");
            // Each closed room triggers a membership update right after it is stopped.
            game.forceStop();
            plugin.membershipChanged();
        }
    }
}
