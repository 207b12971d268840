/*
 * Runs the lobby side of a multi-server network as one static instance, which enable rebuilds on
 * every reload. start registers the listeners, polls game-server states by SQL or by ping, and
 * drives tick once a second to redraw signs and menus. Clicks and commands go through requestSend
 * or requestBest, which check blocks and free slots, then into dispatch and connect to hand
 * players to the proxy. A per-send timeout leads to stillHere, which blocks the server for one
 * player or for everyone. Joining players claim party-transfer rows by this lobby's proxy name,
 * rebuilt through memberBack and leaderBack.
 */
package com.jaldevik.hungergames.network;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.platform.Platform;
import com.jaldevik.hungergames.team.Parties;
import com.jaldevik.hungergames.team.Teams;
import com.jaldevik.hungergames.util.Msg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.scheduler.BukkitTask;

/**
 * Everything the <em>lobby</em> role adds to the plugin: sending players to the game servers
 * from a GUI, a command, or a sign, showing their live state, and carrying parties across
 * servers.
 *
 * <p>It exists only while this server is a lobby; {@link #enable} decides whether the current
 * {@code network.role} needs it.</p>
 */
public final class LobbyRole implements Listener
{
    /**
     * The one running instance, or null. Every scheduled task and async callback compares it with
     * this before acting, so work started by an instance that a reload has replaced ends quietly
     * instead of touching the new state.
     */
    private static LobbyRole active;

    private final HungerGamesPlugin plugin;
    /**
     * An unmodifiable view of the list built in enable. Its order sets the tie-break in
     * requestBest and the order of the list command, idList and tab completion.
     */
    private final List<RemoteServer> servers;
    /**
     * Lower-cased network.servers keys to servers, for case-insensitive lookup in server(). Proxy
     * names are not in it and are found by a linear scan instead.
     */
    private final Map<String, RemoteServer> byId = new HashMap<>();
    private final ProxyMessenger messenger;
    private final RemoteSigns signs;

    /**
     * Viewer to the menu they have open. menuOpened fills it, close and quit empty it, and
     * renderMenus walks it whenever a server's snapshot changes.
     */
    private final Map<UUID, NetworkMenu> menus = new HashMap<>();
    /**
     * Player to their pending send. A null timeout means the send is queued and the proxy has not
     * been asked yet. While any entry exists, group refuses a new send for that player; connect,
     * stillHere and onQuit remove entries.
     */
    private final Map<UUID, Sending> sending = new HashMap<>();
    /** Server id -> the state signature last seen, so open menus are redrawn only when
     *  something changed. */
    private final Map<String, String> lastSeen = new HashMap<>();

    /**
     * Leader -> the members of their party who came back without them, and until when each of
     * them waits for the leader.
     */
    private final Map<UUID, Map<UUID, Long>> returning = new HashMap<>();

    /**
     * Servers a player must not be sent to before a given moment.
     *
     * <p>Kept per player: a failed send blocks that server for that player's own sends only.</p>
     */
    private final Map<UUID, Map<String, Long>> blocked = new HashMap<>();

    /**
     * Who failed to reach a server, and when, in its failure window. When enough distinct players
     * fail within it, the server is taken out for everyone.
     */
    private final Map<String, Map<UUID, Long>> failures = new HashMap<>();

    /**
     * Players who joined while this lobby's proxy name was still unknown, and when. Their party
     * is restored once the name is known.
     */
    private final Map<UUID, Long> unrestored = new HashMap<>();

    /**
     * Only one of pinger and sql is created in start, matching source; the other stays null and
     * stop skips it.
     */
    private ServerPinger pinger;
    private LobbyStatusSql sql;
    /**
     * Null when MySQL storage is not configured or could not be created. Party transfers are then
     * neither written in dispatch nor claimed in restoreParty.
     */
    private NetworkDatabase database;
    /** What {@code network.status-source} actually resolved to: {@code mysql} or {@code ping}. */
    private String source = "ping";
    /** This lobby's own name in the proxy, used to claim party-transfer rows. Filled from the
     *  proxy itself when {@code network.server-name} is empty. */
    private String serverName;

    /** The proxy has already answered the name question (its GetServer reply). The answer comes
     *  through a player connection, so it can only settle once a player has joined. */
    private boolean nameAnswered;
    /** The network.servers check against the proxy's server list has run (same mechanism). */
    private boolean listChecked;
    /** How many times the proxy has been asked for the name. */
    private int nameAttempts;
    /** When the next ask may happen: every five seconds at first, every thirty later on. */
    private long nextNameAttempt;

    /**
     * The once-a-second tick, cancelled in stop.
     */
    private BukkitTask task;
    /**
     * Set once NetworkConfig.warnOfflineUuid returns true; later joins skip the check from then
     * on.
     */
    private boolean warnedOfflineUuid;

    /** Attempts after which a missing name is warned about and asked for less often. */
    private static final int NAME_WARN_AFTER = 5;
    /**
     * When the name is not needed for parties, the proxy is asked only this many times, which is
     * enough for the server-list check in diagnose.
     */
    private static final int NAME_CHECK_ATTEMPTS = 3;

    /**
     * Builds the lookup table and helpers but registers nothing; start does the registrations, so
     * an instance whose start fails leaves no listeners or tasks behind.
     */
    private LobbyRole(HungerGamesPlugin plugin, List<RemoteServer> servers)
    {
        this.plugin = plugin;
        this.servers = Collections.unmodifiableList(servers);
        // Keys are lower-cased with the ROOT locale so lookup does not depend on the server's
        // locale. A later id that lower-cases to the same text replaces the earlier one here.
        for (RemoteServer server : servers) this.byId.put(server.id().toLowerCase(Locale.ROOT), server);
        this.messenger = new ProxyMessenger(plugin);
        this.signs = new RemoteSigns(plugin, this);
        // May be empty; diagnose fills it later from the proxy's own answer.
        this.serverName = NetworkConfig.load(plugin.getConfig()).serverName();
    }

    /**
     * Whether this server should run the lobby role.
     *
     * @param plugin the plugin
     * @return true when the network is enabled and this server's role is {@code lobby}
     */
    public static boolean configured(HungerGamesPlugin plugin)
    {
        // Both defaults keep the role off: the network counts as disabled when the key is missing,
        // and the role counts as game.
        return plugin.getConfig().getBoolean("network.enabled", false)
            && "lobby".equalsIgnoreCase(plugin.getConfig().getString("network.role", "game"));
    }

    /**
     * Start, restart, or stop the lobby role to match the config.
     *
     * @param plugin the plugin
     */
    public static void enable(HungerGamesPlugin plugin)
    {
        // Sends the old instance was waiting on go to the new one: a reload must not forget a
        // player mid-send.
        Map<UUID, String> transfer = active == null ? Map.of() : active.inTransit();
        // The old instance is stopped before the new one is built, so its listeners, task and
        // channel registration never run beside the new ones. disable does nothing when no
        // instance is active.
        disable();
        if (!configured(plugin)) return;

        List<RemoteServer> servers = new ArrayList<>();
        // A missing section gives an empty server list, and the role still starts, with nothing to
        // send to.
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("network.servers");
        if (section != null)
        {
            for (String id : section.getKeys(false))
            {
                // fromConfig returns null for an invalid entry; that entry is skipped with a
                // warning and the other servers are still loaded.
                RemoteServer server = RemoteServer.fromConfig(id, section.getConfigurationSection(id));
                if (server == null)
                {
                    plugin.getLogger().warning("[network] network.servers." + id + " is not valid (needs host and a port 1-65535); skipped.");
                    continue;
                }
                servers.add(server);
            }
        }

        LobbyRole role = new LobbyRole(plugin, servers);
        try
        {
            // start returns false when the proxy setup check refuses, before anything is
            // registered. stop still runs so the instance is torn down the same way as on any
            // other failure.
            if (!role.start())
            {
                role.stop();
                return;
            }
            // active is set only after a successful start, so get() never hands out a role that
            // failed. resumeSending comes after it because the stillHere timeouts it arms check
            // active == this when they fire.
            active = role;
            role.resumeSending(transfer);
        }
        catch (RuntimeException exception)
        {
            // Any RuntimeException during start leaves active null and unregisters whatever start
            // had registered so far.
            plugin.getLogger().log(Level.SEVERE, "[network] Could not start the lobby role", exception);
            role.stop();
        }
    }

    /**
     * Stop the lobby role and undo everything it registered.
     */
    public static void disable()
    {
        // active is cleared before stop, so callbacks that run during the teardown already see
        // this instance as replaced.
        LobbyRole role = active;
        active = null;
        if (role != null) role.stop();
    }

    /**
     * Re-read the config for this role.
     *
     * @param plugin the plugin
     */
    public static void reload(HungerGamesPlugin plugin)
    {
        // A reload is a full rebuild. enable carries over the sends already handed to the proxy,
        // but menus, blocks, failure counts, waiting members and the proxy's name answer all start
        // fresh.
        enable(plugin);
    }

    /**
     * @return the running lobby role, or null when this server is not a lobby
     */
    public static LobbyRole get()
    {
        return active;
    }

    /**
     * @return true when the lobby role is running
     */
    public static boolean active()
    {
        return active != null;
    }

    /**
     * Registers the messenger and both listeners, loads signs, opens the database when MySQL
     * storage is configured, picks the status source and starts the tick. It returns false only
     * when the proxy check fails.
     */
    private boolean start()
    {
        if (!NetworkConfig.checkProxySetup(plugin)) return false;

        this.messenger.register();
        Bukkit.getPluginManager().registerEvents(this, plugin);
        signs.load();
        Bukkit.getPluginManager().registerEvents(signs, plugin);

        // String.valueOf turns a null value into the text null, which matches neither mysql nor
        // auto, so the source falls back to ping.
        String configured = String.valueOf(plugin.getConfig().getString("network.status-source", "auto")).trim().toLowerCase(Locale.ROOT);
        if (NetworkDatabase.configuredMySql(plugin))
        {
            database = NetworkDatabase.create(plugin);
            // create may return null, in which case prepare is skipped and sqlReady below is
            // false.
            if (database != null) database.prepare();
        }
        boolean sqlReady = database != null;

        // Parties coming back from a game find their lobby through this name, so an empty one
        // delays every party restore until the proxy tells it.
        if (sqlReady && serverName.isEmpty())
        {
            plugin.getLogger().warning("[network] network.server-name is empty: parties coming back from a game are rebuilt only once the proxy tells this lobby its name (asked through the players who join). Set it to this server's name in the proxy config.");
        }
        if (configured.equals("mysql") && !sqlReady)
        {
            plugin.getLogger().warning("[network] network.status-source is mysql but storage.type is not mysql: using the server list ping instead.");
        }
        // Worked: auto with a database gives mysql, and auto without one gives ping. mysql without
        // a database gives ping after the warning above. Any other value, including ping itself,
        // gives ping.
        source = (configured.equals("mysql") || configured.equals("auto")) && sqlReady ? "mysql" : "ping";

        // Raised to at least one second. The same value sizes the slot reservation in dispatch.
        int seconds = Math.max(1, plugin.getConfig().getInt("network.lobby.ping-seconds", 3));
        if (source.equals("mysql"))
        {
            sql = new LobbyStatusSql(plugin, database, servers,
                plugin.getConfig().getInt("network.lobby.mysql-stale-seconds", 10),
                configured.equals("auto"),
                plugin.getConfig().getInt("network.lobby.ping-timeout-ms", 1500));
            sql.start(seconds);
        }
        else
        {
            pinger = new ServerPinger(plugin.getLogger(), servers,
                plugin.getConfig().getInt("network.lobby.ping-timeout-ms", 1500));
            pinger.start(seconds);
        }

        // The first run comes after 10 ticks, then every 20 ticks, which is about once a second at
        // the normal tick rate.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 10L, 20L);
        plugin.getLogger().info("[network] Lobby role: " + servers.size()
            + " game server(s), states from " + source + ".");
        return true;
    }

    /**
     * Undoes start and drops all per-player state, so nothing from this instance lingers into the
     * next one.
     */
    private void stop()
    {
        if (task != null) task.cancel();
        task = null;
        if (pinger != null) pinger.stop();
        if (sql != null) sql.stop();
        // Cancelling the armed timeouts keeps stillHere from firing later for this instance.
        // Queued entries have no timeout yet, so there is nothing to cancel for them.
        for (Sending sending : sending.values())
        {
            if (sending.timeout() != null) sending.timeout().cancel();
        }
        sending.clear();
        returning.clear();
        // Blocks, failure counts, waiting members and parked restores are not carried over; only
        // what inTransit captured survives a rebuild.
        blocked.clear();
        failures.clear();
        unrestored.clear();
        if (database != null)
        {
            database.close(null, null);
            // Cleared so that any later path of this instance sees no database.
            database = null;
        }

        // Open menus belong to the role that built them, so close them.
        for (NetworkMenu menu : new ArrayList<>(menus.values()))
        {
            Player player = Bukkit.getPlayer(menu.viewer());
            // Only players who are still viewing the menu are closed. A leftover entry whose
            // inventory has no viewers is skipped.
            if (player != null && !menu.inventory().getViewers().isEmpty()) player.closeInventory();
        }
        menus.clear();

        // The listeners are unregistered only after the menus were closed, so those close events
        // are still seen by this instance.
        HandlerList.unregisterAll(signs);
        HandlerList.unregisterAll(this);
        try
        {
            // A failure here is swallowed so the rest of the teardown, and the restart that
            // follows in enable, go ahead.
            messenger.unregister();
        }
        catch (RuntimeException ignored)
        {
            // The role is shutting down either way.
        }
    }

    /**
     * Runs on the main thread. It prunes expired waits, blocks, failures and parked restores, asks
     * the proxy for its name when due, then compares each server with its last drawn snapshot.
     */
    private void tick()
    {
        long now = System.currentTimeMillis();
        if (!returning.isEmpty())
        {
            // An expiry equal to now survives here. This matches memberBack and leaderBack, which
            // still count it as waiting.
            returning.values().forEach(players -> players.values().removeIf(expiry -> expiry < now));
            returning.values().removeIf(Map::isEmpty);
        }
        if (!blocked.isEmpty())
        {
            // A block that ends exactly now is removed, which matches blockedSeconds, since that
            // already reports 0 at that moment.
            blocked.values().forEach(untilByServer -> untilByServer.values().removeIf(expiry -> expiry <= now));
            blocked.values().removeIf(Map::isEmpty);
        }
        if (!failures.isEmpty())
        {
            // This is the same window stillHere prunes with, so both agree on which failures
            // count. Worked: unreachable-seconds 30 keeps the failures from the last 60 seconds.
            long keep = now - failureWindowMs();
            failures.values().forEach(players -> players.values().removeIf(at -> at < keep));
            failures.values().removeIf(Map::isEmpty);
        }
        if (!unrestored.isEmpty())
        {
            // Past the transfer row's own lifetime a restore will not complete either.
            long keep = now - partyTransferSeconds() * 1000L;
            // Worked: with party-transfer-seconds 60, a player parked more than 60 seconds ago is
            // dropped and is not restored when the name arrives.
            unrestored.values().removeIf(at -> at < keep);
        }
        askNameIfNeeded(now);

        boolean changed = false;
        for (RemoteServer server : servers)
        {
            // Status, state and free slots: any of them changes a menu entry.
            String snapshot = server.status() + "|" + server.stateKey(now) + "|" + server.free(now);
            // put returns the previous snapshot, which is null on the first tick, so every server
            // counts as changed once. stillHere clearing lastSeen forces the same redraw.
            if (!snapshot.equals(lastSeen.put(server.id(), snapshot))) changed = true;
        }

        // Signs are refreshed every tick regardless; only the menus wait for a change.
        signs.refresh();
        // Menus are redrawn once, after every server was compared.
        if (changed) renderMenus();
    }

    /** Redraw every open menu's icons from the current state. */
    private void renderMenus()
    {
        for (NetworkMenu menu : menus.values()) menu.render();
    }

    /**
     * Close the given player's menu on the next tick, after the current event settles.
     *
     * @param player the player
     */
    void closeMenuLater(Player player)
    {
        // Deferred to the next tick so the inventory is not closed inside its own event. The check
        // on menus skips players whose menu is already gone, so an inventory they opened since is
        // left open.
        Bukkit.getScheduler().runTask(plugin, () ->
        {
            if (player.isOnline() && menus.containsKey(player.getUniqueId())) player.closeInventory();
        });
    }

    void menuOpened(NetworkMenu menu)
    {
        // A new menu replaces the player's old entry. onMenuClose then removes the entry only when
        // it is still that same menu.
        menus.put(menu.viewer(), menu);
    }

    /**
     * @return the configured game servers
     */
    public List<RemoteServer> servers()
    {
        return servers;
    }

    /**
     * Look a server up by its {@code network.servers} key or its proxy name, matched
     * case-insensitively.
     *
     * @param id the id typed by the player
     * @return the server, or null when unknown
     */
    public RemoteServer server(String id)
    {
        if (id == null) return null;
        // Config ids are tried first, then proxy names by a linear scan. A word that is one
        // server's id and another server's proxy name resolves to the id.
        RemoteServer found = byId.get(id.toLowerCase(Locale.ROOT));
        if (found != null) return found;

        for (RemoteServer server : servers)
        {
            if (server.proxyName().equalsIgnoreCase(id)) return server;
        }
        return null;
    }

    boolean replacesArenaMenu()
    {
        return plugin.getConfig().getBoolean("network.lobby.replace-arena-menu", true);
    }

    /** The configured ids as one line, for unknown-server messages and usage lines. */
    String idList()
    {
        List<String> ids = new ArrayList<>();
        for (RemoteServer server : servers) ids.add(server.id());
        // With no servers configured, the none message is shown instead of an empty join.
        return ids.isEmpty() ? plugin.msg().raw("network.lobby.none")
            : String.join(plugin.msg().raw("command.list-separator"), ids);
    }

    /**
     * @param player the player
     * @param server a configured game server
     * @return true while that player's send to that server is still being waited for
     */
    boolean isSending(UUID player, RemoteServer server)
    {
        // Compares server ids, so a queued send already shows on the matching menu entry before
        // the proxy has been asked.
        Sending sending = this.sending.get(player);
        return sending != null && sending.server().equals(server.id());
    }

    /**
     * The order of the checks sets the precedence: unreachable or offline first, then an unknown
     * phase, then full, then the phase itself. Worked: an online, joinable WAITING server with 0
     * free reads full, not waiting; a non-joinable server with 0 free falls through to its phase.
     */
    String iconKey(RemoteServer server, long now)
    {
        RemoteServer.Status status = server.status();

        // A server that could not be reached reads as offline, whatever its last ping said.
        if (server.unreachable(now) || !status.online()) return "offline";
        if (status.phase() == RemoteServer.Phase.UNKNOWN) return "unknown";
        // A joinable server at its player limit reads as full.
        if (status.joinable() && server.free(now) <= 0) return "full";
        if (status.phase() == RemoteServer.Phase.WAITING) return "waiting";
        if (status.phase() == RemoteServer.Phase.STARTING) return "starting";
        return "in-game";
    }

    /** Placeholder pairs for a server's panels, icon items and action lines. */
    Object[] pairs(RemoteServer server, long now)
    {
        Msg msg = plugin.msg();
        RemoteServer.Status status = server.status();
        String stateKey = server.stateKey(now);
        // A joinable server at its player limit shows the full line.
        if (status.joinable() && !server.unreachable(now) && server.free(now) <= 0) stateKey = "full";
        // A negative countdown is shown as 0 here and in the seconds pair below.
        String state = msg.raw("network.server.state." + stateKey, "seconds", Math.max(0, status.countdown()));
        String arena = status.arena().isEmpty() ? msg.raw("network.server.no-arena") : status.arena();
        // Alternating name and value pairs. pairsWith appends more pairs after these, and each
        // message uses the names it needs.
        return new Object[]{
            "server", server.display(),
            "id", server.id(),
            "proxy", server.proxyName(),
            "state", state,
            "players", status.players(),
            "max", status.max(),
            "free", server.free(now),
            "arena", arena,
            "seconds", Math.max(0, status.countdown()),
            "address", server.host() + ":" + server.port()
        };
    }

    /**
     * Send the player, together with any same-server party members they lead, to a game server.
     *
     * @param player the player who clicked
     * @param server the destination
     * @param openMenu true when asked from the menu, which plays the click and denial sounds;
     *                 false by the command
     */
    public void requestSend(Player player, RemoteServer server, boolean openMenu)
    {
        // group has already sent its own message when it returns null, so nothing more is said
        // here.
        List<Player> group = group(player);
        if (group == null) return;

        // Check the whole group against the free slots: a party costs one slot per member.
        long now = System.currentTimeMillis();
        // A block on the clicker stops the whole send. A block on a member only drops that member
        // in withoutBlocked below.
        long blocked = blockedSeconds(player.getUniqueId(), server, now);
        if (blocked > 0)
        {
            plugin.msg().send(player, "network.lobby.send-blocked", "server", server.display(), "seconds", blocked);
            if (openMenu) plugin.msg().playSound(player, "action-denied", "block.note_block.bass 0.6 0.8");
            return;
        }
        // The clicker is always kept, so travelling holds at least one player. refusal then checks
        // the free slots against the members who actually go.
        List<Player> travelling = withoutBlocked(player, group, server, now, true);
        String refusal = refusal(server, travelling.size(), now);
        if (refusal != null)
        {
            // The count pair lets the party-too-big line say how many slots were needed.
            plugin.msg().send(player, refusal, pairsWith(server, now, "count", travelling.size()));
            if (openMenu) plugin.msg().playSound(player, "action-denied", "block.note_block.bass 0.6 0.8");
            return;
        }

        if (openMenu) plugin.msg().playSound(player, "menu-click", "ui.button.click 1 1");
        dispatch(player, travelling, server);
    }

    /**
     * Send the player, with their party, to the server that can take them and currently has the
     * most players and reserved slots. Ties go to the server listed first.
     *
     * @param player the player who used the button
     */
    public void requestBest(Player player)
    {
        List<Player> group = group(player);
        if (group == null) return;

        long now = System.currentTimeMillis();
        RemoteServer best = null;
        for (RemoteServer server : servers)
        {
            // The whole group must fit, as in requestSend.
            if (blockedSeconds(player.getUniqueId(), server, now) > 0) continue;
            // announce is off here, so dropped members are reported only once, for the server
            // finally chosen.
            if (refusal(server, withoutBlocked(player, group, server, now, false).size(), now) != null) continue;
            // The strict greater-than keeps the earlier server on a tie. Worked: A with 5 players
            // and 1 reserved against B with 6 players and 0 reserved: 6 is not greater than 6, so
            // A stays.
            if (best == null || server.status().players() + server.reserved(now)
                > best.status().players() + best.reserved(now)) best = server;
        }
        if (best == null)
        {
            // The party message is chosen by the full group size, counted before any member is
            // dropped for a block.
            plugin.msg().send(player, group.size() > 1 ? "network.lobby.no-free-server-party" : "network.lobby.no-free-server", "count", group.size());
            plugin.msg().playSound(player, "action-denied", "block.note_block.bass 0.6 0.8");
            return;
        }

        plugin.msg().playSound(player, "menu-click", "ui.button.click 1 1");
        // withoutBlocked runs again, this time with announce on, so each dropped member is
        // reported once.
        dispatch(player, withoutBlocked(player, group, best, now, true), best);
    }

    /**
     * @param player the player
     * @param server the server
     * @param now the current time, to read against
     * @return the seconds until the player may be sent there again, 0 when they may
     */
    private long blockedSeconds(UUID player, RemoteServer server, long now)
    {
        Map<String, Long> blocks = blocked.get(player);
        Long until = blocks == null ? null : blocks.get(server.id());
        // Rounds up to whole seconds. Worked: 1500 ms left gives (1500 + 999) / 1000 = 2; exactly
        // 1000 ms gives 1; a past or missing entry gives 0.
        return until != null && until > now ? (until - now + 999) / 1000 : 0;
    }

    /**
     * The send group without the members who may not be sent here, saying as it drops them.
     *
     * @param player the player clicking, who stays regardless
     * @param group the group as {@link #group} built it
     * @param server the server the group would be sent to
     * @param now the current time, to read against
     * @param announce whether each dropped member is told about it
     * @return the group to send
     */
    private List<Player> withoutBlocked(Player player, List<Player> group, RemoteServer server, long now, boolean announce)
    {
        List<Player> travelling = new ArrayList<>(group.size());
        for (Player member : group)
        {
            // The clicker passes even when blocked. requestSend has already returned in that case,
            // and requestBest skipped such servers.
            if (member.equals(player) || blockedSeconds(member.getUniqueId(), server, now) == 0)
            {
                travelling.add(member);
                continue;
            }
            if (announce) plugin.msg().send(player, "network.lobby.party-member-busy", "player", member.getName());
        }
        return travelling;
    }

    private Object[] pairsWith(RemoteServer server, long now, Object... extra)
    {
        // The extra values should come in name and value pairs too, so the alternation of the base
        // array carries on.
        Object[] base = pairs(server, now);
        Object[] all = new Object[base.length + extra.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(extra, 0, all, base.length, extra.length);
        return all;
    }

    /**
     * The reason, as a message path, a server refuses {@code needed} more players; null when it
     * may receive them.
     */
    private String refusal(RemoteServer server, int needed, long now)
    {
        // Checks run in the order unreachable, offline, not joinable, free slots; the first to
        // fail decides the message. Worked: a joinable server with 3 free refuses a group of 4
        // with party-too-big, while a lone player is refused with server-full.
        RemoteServer.Status status = server.status();
        if (server.unreachable(now)) return "network.lobby.server-unreachable";
        if (!status.online()) return "network.lobby.server-offline";
        if (!status.joinable()) return "network.lobby.server-not-joinable";
        if (server.free(now) >= needed) return null;
        return needed > 1 ? "network.lobby.party-too-big" : "network.lobby.server-full";
    }

    /**
     * @param player the player who asked, named when a send has to be said out loud
     * @return the player plus their party members who stand on this server and are free, or null
     *         on an error message
     */
    private List<Player> group(Player player)
    {
        UUID uuid = player.getUniqueId();
        // A pending send for the clicker, whether queued or already with the proxy, blocks a
        // second one.
        if (sending.containsKey(uuid))
        {
            plugin.msg().send(player, "network.lobby.already-sending");
            return null;
        }
        if (!player.hasPermission("hg.join"))
        {
            plugin.msg().send(player, "no-permission");
            return null;
        }
        // A non-null game means the player is already in a local game.
        if (plugin.games().gameOf(uuid) != null)
        {
            plugin.msg().send(player, "already-in-game");
            return null;
        }

        // The leader's party members online on this server go along.
        List<Player> group = new ArrayList<>();
        group.add(player);
        Teams teams = Teams.get();
        // Without the team system loaded, or with no party, the player travels alone.
        UUID leader = teams == null ? null : teams.parties().leaderOf(uuid);
        if (leader == null) return group;

        if (!leader.equals(uuid))
        {
            // A member does not start a group of their own: the party goes where the leader
            // chooses. Silence here reads like a broken button.
            if (plugin.getConfig().getBoolean("network.lobby.party-follow-leader", true))
            {
                Player chief = Bukkit.getPlayer(leader);
                plugin.msg().send(player, "network.lobby.party-not-leader", "leader", chief == null ? "?" : chief.getName());
                return null;
            }
            // With party-follow-leader off, a member is not refused but travels alone, without the
            // party.
            return group;
        }

        // Only the leader builds a group. Each online member is added unless busy; a busy member
        // is named to the leader and left behind. The leader's own entry in the member list is
        // skipped.
        for (UUID member : teams.parties().membersOf(uuid))
        {
            if (member.equals(uuid)) continue;
            Player online = Bukkit.getPlayer(member);
            if (online == null || !online.isOnline()) continue;
            if (sending.containsKey(member) || plugin.games().gameOf(member) != null || !online.hasPermission("hg.join"))
            {
                plugin.msg().send(player, "network.lobby.party-member-busy", "player", online.getName());
                continue;
            }
            group.add(online);
        }
        return group;
    }

    /**
     * Reserve the slots, then send the group one by one through this proxy.
     */
    private void dispatch(Player player, List<Player> group, RemoteServer server)
    {
        long now = System.currentTimeMillis();
        int timeout = sendTimeoutSeconds();
        // Worked: send-timeout 6 and ping 3 reserve the slots for 6 + 2 * 3 + 2 = 14 seconds.
        int ping = Math.max(1, plugin.getConfig().getInt("network.lobby.ping-seconds", 3));

        // Reserve for the send timeout plus two ping cycles, so a reading taken before the group
        // arrives does not show their slots as free.
        server.reserve(group.size(), now + (timeout + 2L * ping + 2L) * 1000L);

        // Every member is marked at once with a null timeout, so clicks during the delay are
        // refused by group. inTransit leaves these queued entries out until connect arms their
        // timeout.
        for (Player member : group) sending.put(member.getUniqueId(), new Sending(server.id(), null));
        // This is the clicker, because group adds them first and withoutBlocked keeps the order.
        Player chief = group.get(0);
        for (Player member : group) closeMenuLater(member);
        // Redrawn now so isSending shows the pending state in any menu that stays open until the
        // deferred close runs.
        renderMenus();

        // A lone player writes no transfer row and connects two ticks later with no leader named.
        if (group.size() == 1)
        {
            Bukkit.getScheduler().runTaskLater(plugin, () -> connect(chief, server, null), 2L);
            return;
        }

        // Without the database no party-transfer rows can be written: the party is still sent,
        // and the leader is told it will not be rebuilt there.
        if (database == null)
        {
            plugin.msg().send(player, "network.lobby.party-no-team", "server", server.display());
            connectOneByOne(player, group, server);
            return;
        }
        List<UUID> uuids = new ArrayList<>();
        for (Player member : group) uuids.add(member.getUniqueId());
        // The rows live this many seconds, so members who arrive later than that cannot claim
        // them.
        int ttl = partyTransferSeconds();
        UUID leaderUuid = player.getUniqueId();

        // Written before anyone connects: the rows must already be there when the party lands
        // on the game server.
        database.writePartyTransfer(leaderUuid, uuids, server.proxyName(), ttl).whenComplete((done, error) ->
        {
            if (error != null)
            {
                plugin.getLogger().warning("[network] Could not write the party transfer for " + player.getName() + ": " + error.getMessage());
            }

            // The callback may run on any thread and after a reload. It checks the plugin and this
            // instance here, then again on the main thread before connecting.
            if (!plugin.isEnabled() || active != this) return;
            Bukkit.getScheduler().runTask(plugin, () ->
            {
                if (active != this) return;
                // A failed write still connects everyone; only the leader is told that the party
                // will not be rebuilt there.
                if (error != null && player.isOnline())
                {
                    plugin.msg().send(player, "network.lobby.party-no-team", "server", server.display());
                }
                connectOneByOne(player, group, server);
            });
        });
    }

    /**
     * Ask the proxy to move the group a few ticks apart, the members first and the leader last.
     */
    private void connectOneByOne(Player leader, List<Player> group, RemoteServer server)
    {
        // The leader is moved to the end. Worked: three members and the leader connect at ticks 2,
        // 5, 8 and 11. Members see the leader named in their message, and the leader sees the
        // plain one.
        List<Player> order = new ArrayList<>(group);
        order.remove(leader);
        order.add(leader);
        long delay = 2L;
        for (Player member : order)
        {
            Bukkit.getScheduler().runTaskLater(plugin,
                () -> connect(member, server, member.equals(leader) ? null : leader), delay);
            delay += 3L;
        }
    }

    private void connect(Player player, RemoteServer server, Player leader)
    {
        // A replaced instance does nothing here.
        if (active != this) return;

        UUID uuid = player.getUniqueId();
        if (!player.isOnline())
        {
            // A player who left before their turn frees their entry, so nothing waits on them.
            sending.remove(uuid);
            return;
        }

        String name = server.display();
        if (leader == null)
        {
            plugin.msg().send(player, "network.lobby.sending", "server", name);
        }
        else
        {
            plugin.msg().send(player, "network.lobby.party-sending", "server", name, "leader", leader.getName());
        }

        boolean sent;
        try
        {
            // connect may return false or throw; both end the send here without blocking the
            // server or counting a failure.
            sent = messenger.connect(player, server.proxyName());
        }
        catch (RuntimeException exception)
        {
            sent = false;
            plugin.getLogger().warning("[network] Connect to " + server.proxyName() + " failed for "
                + player.getName() + ": " + exception.getMessage());
        }

        if (!sent)
        {
            sending.remove(uuid);
            plugin.msg().send(player, "network.lobby.proxy-unavailable", "server", name);
            // Redraws so the pending marker disappears from open menus.
            renderMenus();
            return;
        }

        // A player still here when the timeout runs is treated as a failed send.
        long timeoutTicks = sendTimeoutSeconds() * 20L;
        BukkitTask timeout = Bukkit.getScheduler().runTaskLater(plugin, () -> stillHere(player, server), timeoutTicks);
        // Replaces the queued entry from dispatch. Any timeout already held by the old entry is
        // cancelled, so only one stillHere runs per send.
        Sending entry = sending.put(uuid, new Sending(server.id(), timeout));
        if (entry != null && entry.timeout() != null) entry.timeout().cancel();
    }

    /**
     * Called when a send timed out with the player still on this server.
     *
     * <p>The player is kept from that server for a while. When enough distinct players failed
     * to reach it within the failure window, or it reads offline, the server is marked
     * unreachable for everyone.</p>
     *
     * @param player the player
     * @param server the destination
     */
    private void stillHere(Player player, RemoteServer server)
    {
        if (active != this) return;

        UUID uuid = player.getUniqueId();
        // The entry is cleared first, so the player can try again even if they have just left.
        sending.remove(uuid);
        if (!player.isOnline()) return;
        long now = System.currentTimeMillis();

        // The player is blocked from this server either way.
        int seconds = Math.max(5, plugin.getConfig().getInt("network.lobby.unreachable-seconds", 30));
        // Worked: unreachable-seconds 30 blocks this server for this player for 30 seconds. Values
        // below 5 are raised to 5.
        blocked.computeIfAbsent(uuid, k -> new HashMap<>()).put(server.id(), now + seconds * 1000L);
        Map<UUID, Long> recent = failures.computeIfAbsent(server.id(), k -> new HashMap<>());
        long keep = now - failureWindowMs();
        // Pruning here as well as in tick makes sure stale failures never count toward the
        // threshold.
        recent.values().removeIf(at -> at < keep);
        // Keyed by player, so the same player failing twice counts once.
        recent.put(uuid, now);

        // Enough distinct failures inside the window, or a server that reads offline, take the
        // server out for everyone; a single failure only blocks this player.
        int players = Math.max(1, plugin.getConfig().getInt("network.lobby.unreachable-players", 2));
        // Worked with unreachable-players 2: the first player to time out is blocked alone. A
        // second, different player within the window takes the server out for everyone. An offline
        // reading does so at the first failure.
        boolean wholeServer = recent.size() >= players || !server.status().online();

        if (wholeServer)
        {
            server.markUnreachable(now + seconds * 1000L);
            // The count restarts after a takeout, so the next takeout needs the full number of
            // fresh failures.
            recent.clear();
            // Forget the drawn states so the next tick redraws the menus.
            lastSeen.clear();
        }

        plugin.msg().send(player, wholeServer ? "network.lobby.send-failed" : "network.lobby.send-failed-player",
            "server", server.display(), "seconds", seconds);
        plugin.msg().playSound(player, "action-denied", "block.note_block.bass 0.6 0.8");
        renderMenus();
    }

    /**
     * The window in which failed sends to one server count together.
     *
     * @return the window, in milliseconds
     */
    private long failureWindowMs()
    {
        // Twice unreachable-seconds, but at least 60 seconds. Worked: 30 gives 60000 ms, and 45
        // gives 90000 ms.
        return Math.max(60, 2L * plugin.getConfig().getInt("network.lobby.unreachable-seconds", 30)) * 1000L;
    }

    /**
     * @return how long a party transfer is kept, in seconds
     */
    private int partyTransferSeconds()
    {
        // Raised to 10 when set lower. It is the row lifetime in dispatch and the lifetime of a
        // parked restore in tick.
        return Math.max(10, plugin.getConfig().getInt("network.lobby.party-transfer-seconds", 60));
    }

    /**
     * @return seconds to wait for a server switch before noticing the player is back here
     */
    private int sendTimeoutSeconds()
    {
        // Clamped to 3 through 30. Worked: 1 gives 3, 50 gives 30, and the default is 6.
        return Math.max(3, Math.min(30, plugin.getConfig().getInt("network.lobby.send-timeout-seconds", 6)));
    }

    // --- menu ---

    private NetworkMenu menuOf(Inventory inventory)
    {
        // The holder is read through the platform layer.
        return Platform.get().holder(inventory) instanceof NetworkMenu menu ? menu : null;
    }

    /**
     * LOW priority, so the cancellation is already in place when normal-priority listeners see the
     * click.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onMenuClick(InventoryClickEvent event)
    {
        NetworkMenu menu = menuOf(event.getInventory());
        if (menu == null) return;

        // Everything is cancelled first: no click in this menu may move an item anywhere.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // A double click comes after its own single clicks, which have already acted, so it is
        // ignored to keep one action per click.
        if (event.getClick() == ClickType.DOUBLE_CLICK) return;

        int slot = event.getRawSlot();
        // Raw slots outside the top inventory are clicks in the player's own inventory and do
        // nothing.
        if (slot < 0 || slot >= event.getInventory().getSize()) return;

        String serverId = menu.serverAt(slot);
        if (serverId != null)
        {
            RemoteServer server = server(serverId);
            // requestSend runs a tick later, outside the click event, and only if the player and
            // this instance are both still there.
            if (server != null) Bukkit.getScheduler().runTask(plugin, () ->
            {
                if (!player.isOnline() || active != this) return;
                requestSend(player, server, true);
            });
            return;
        }
        if (menu.isBestButton(slot))
        {
            Bukkit.getScheduler().runTask(plugin, () ->
            {
                if (!player.isOnline() || active != this) return;
                requestBest(player);
            });
            return;
        }
        if (menu.isLocalButton(slot))
        {
            // The local arena menu is opened on the next tick, outside the click event.
            plugin.msg().playSound(player, "menu-click", "ui.button.click 1 1");
            Bukkit.getScheduler().runTask(plugin, () ->
            {
                if (!player.isOnline()) return;
                player.closeInventory();
                NetworkMenu.openLocalArenas(plugin, player);
            });
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onMenuDrag(InventoryDragEvent event)
    {
        // A drag that touches the menu is cancelled as a whole, so no item lands in it.
        if (menuOf(event.getInventory()) != null) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onMenuClose(InventoryCloseEvent event)
    {
        NetworkMenu menu = menuOf(event.getInventory());
        // Removed only when the closed menu is the one on file. Closing an old menu after a new
        // one opened keeps the new entry.
        if (menu != null && menus.get(menu.viewer()) == menu) menus.remove(menu.viewer());
    }

    // --- returning without a party ---

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event)
    {
        Player player = event.getPlayer();
        if (!warnedOfflineUuid) warnedOfflineUuid = NetworkConfig.warnOfflineUuid(plugin, player);

        // Members who came back before this leader are regrouped with them.
        Map<UUID, Long> sentWith = returning.remove(player.getUniqueId());
        // This runs before the player's own restore: if the player led a party, members who came
        // back earlier are folded in now.
        if (sentWith != null) leaderBack(player, sentWith);

        // Without our own name there is nothing to claim the transfer rows with, so the restore
        // is parked: the name is asked of the proxy (see askNameIfNeeded) and the restore runs
        // when it answers.
        if (database != null && serverName.isEmpty()) unrestored.put(player.getUniqueId(), System.currentTimeMillis());
        else restoreParty(player);
    }

    private void restoreParty(Player player)
    {
        // Nothing is done without a database or a name. Joins without a name were parked in
        // unrestored and come back here through diagnose.
        if (database == null || serverName.isEmpty()) return;
        UUID member = player.getUniqueId();
        // A slow lookup is still applied when it arrives, since the row is claimed either way.
        database.takePartyTransfer(member, serverName)
            .thenAccept(row ->
            {
                // An empty row means no transfer was found.
                if (row.isEmpty() || !plugin.isEnabled()) return;
                UUID leader = row.get().leader();
                // The leader's own row: there is no party to rejoin.
                if (leader.equals(member)) return;
                // memberBack changes parties and messages players, so it runs on the main thread
                // and first checks again that this instance is live and the player is still here.
                try
                {
                    Bukkit.getScheduler().runTask(plugin, () ->
                    {
                        if (active != this || !player.isOnline()) return;
                        memberBack(leader, player);
                    });
                }
                catch (RuntimeException ignored)
                {
                    // Scheduling fails while the plugin is disabling.
                }
            });
    }

    /**
     * One member of a party came back alone: join the leader's party, or a party another
     * returning member already formed, or wait for the leader.
     *
     * @param leader the member's leader from their transfer row
     * @param player the member
     */
    private void memberBack(UUID leader, Player player)
    {
        Teams teams = Teams.get();
        if (teams == null) return;
        Parties parties = teams.parties();
        UUID member = player.getUniqueId();
        // A player who already has a party is left in it.
        if (parties.leaderOf(member) != null) return;

        // The leader made it: the member joins them directly.
        Player lead = Bukkit.getPlayer(leader);
        if (lead != null && lead.isOnline())
        {
            // When the leader is online, the member joins them directly and is not recorded in
            // returning.
            rejoin(leader, player);
            return;
        }

        long now = System.currentTimeMillis();
        // A LinkedHashMap keeps arrival order, so the earliest eligible returned member is the
        // fallback target.
        Map<UUID, Long> party = returning.computeIfAbsent(leader, k -> new LinkedHashMap<>());

        // Look for another member of the same party who is already back and still waiting.
        UUID target = null;
        for (Map.Entry<UUID, Long> earlier : party.entrySet())
        {
            UUID candidate = earlier.getKey();
            Player cp = Bukkit.getPlayer(candidate);
            // Skips this player, expired waits and members who are no longer online.
            if (candidate.equals(member) || earlier.getValue() < now || cp == null || !cp.isOnline()) continue;
            UUID chief = parties.leaderOf(candidate);
            if (chief == null)
            {
                // A returned member without a party yet: kept as a fallback.
                if (target == null) target = candidate;
                continue;
            }
            // A party already led by one of the returning members is joined first.
            if (party.containsKey(chief))
            {
                // Worked: members A and B came back, and A formed a party with B. When C returns,
                // B's leader A is in this map, so C joins A's party instead of pairing with anyone
                // else.
                target = chief;
                break;
            }
        }
        // The member is recorded whether or not a target was found, waiting until now plus
        // waitLeaderSeconds, so a later member or the leader can find them.
        party.put(member, now + waitLeaderSeconds() * 1000L);
        if (target == null) return;

        // Whether the target had no party yet is read before joining, so they can be told too.
        boolean targetHadNoParty = parties.leaderOf(target) == null;
        // When the join fails, nobody is told.
        if (!parties.joinParty(target, member)) return;

        String name = nameOf(leader);
        Player targetPlayer = Bukkit.getPlayer(target);
        plugin.msg().send(player, "network.lobby.party-regrouped", "player", targetPlayer == null ? "?" : targetPlayer.getName(), "leader", name);
        // The target is told only when they had no party before, that is, when this join made the
        // pair.
        if (targetHadNoParty && targetPlayer != null) plugin.msg().send(targetPlayer, "network.lobby.party-regrouped", "player", player.getName(), "leader", name);
    }

    /**
     * The leader has just arrived: fold the members of their party that came back alone so far
     * into it.
     *
     * @param leader the leader
     * @param waited the members back so far, with when the wait runs out
     */
    private void leaderBack(Player leader, Map<UUID, Long> waited)
    {
        Teams teams = Teams.get();
        if (teams == null) return;
        Parties parties = teams.parties();
        UUID chief = leader.getUniqueId();
        long now = System.currentTimeMillis();

        // A party already formed among the returning members is taken over by the leader.
        for (UUID first : waited.keySet())
        {
            // Looks for a returned member whose own leader is also a returned member. The first
            // such party is handed to the arriving leader through joinAsLeader, and the loop stops
            // after that first match whether or not the handover worked.
            UUID leaderFirst = parties.leaderOf(first);
            Player came = Bukkit.getPlayer(first);
            if (leaderFirst != null && waited.containsKey(leaderFirst) && came != null && came.isOnline())
            {
                if (parties.joinAsLeader(chief, leaderFirst))
                {
                    List<UUID> party = parties.membersOf(chief);
                    // The count covers every member of the party after the takeover, the leader
                    // included.
                    plugin.msg().send(leader, "network.lobby.party-leader-back", "count", party.size());
                    for (UUID member : party)
                    {
                        Player online = Bukkit.getPlayer(member);
                        if (!member.equals(chief) && online != null) plugin.msg().send(online, "network.lobby.party-restored", "leader", leader.getName());
                    }
                }
                break;
            }
        }

        // Members still waiting and without a party join the leader's.
        waited.forEach((member, until) ->
        {
            Player online = Bukkit.getPlayer(member);
            // Members whose wait is still running, who are online and still have no party, join
            // the leader one by one. Those in the taken-over party already have a leader and are
            // skipped.
            if (until >= now && online != null && online.isOnline() && parties.leaderOf(member) == null) rejoin(chief, online);
        });
    }

    private void rejoin(UUID leader, Player player)
    {
        Teams teams = Teams.get();
        // When teams are missing or the join fails, the player is told nothing.
        if (teams == null || !teams.parties().joinParty(leader, player.getUniqueId())) return;
        Player chief = Bukkit.getPlayer(leader);
        plugin.msg().send(player, "network.lobby.party-restored", "leader", chief == null ? "?" : chief.getName());
    }

    private static String nameOf(UUID player)
    {
        Player online = Bukkit.getPlayer(player);
        if (online != null) return online.getName();
        // Falls back to the stored offline record, and to ? when that has no name either.
        String name = Bukkit.getOfflinePlayer(player).getName();
        return name == null ? "?" : name;
    }

    /**
     * How long members who came back wait for their leader, in seconds; never shorter than the
     * party transfer time.
     *
     * @return the wait, in seconds
     */
    private int waitLeaderSeconds()
    {
        // Worked: the default 600 with transfer 60 gives 600. A value of 30 is raised to 60.
        return Math.max(partyTransferSeconds(), plugin.getConfig().getInt("network.lobby.party-wait-leader-seconds", 600));
    }

    /**
     * Ask the proxy, through an online player, for this lobby's name and its server list until
     * it answers.
     *
     * @param now the current time from the tick
     */
    private void askNameIfNeeded(long now)
    {
        // Stops for good once the proxy has answered; otherwise attempts are paced by
        // nextNameAttempt.
        if (nameAnswered || now < nextNameAttempt) return;
        // While parties depend on the missing name it is asked until answered; otherwise only a
        // few times, for the server list check.
        boolean urgent = database != null && serverName.isEmpty();
        // Without urgency the proxy is asked at most three times, and later ticks stop asking.
        if (!urgent && nameAttempts >= NAME_CHECK_ATTEMPTS) return;

        Player carrier = null;
        // Prefers a player the proxy is listening on; otherwise keeps the first online player
        // seen.
        for (Player online : Bukkit.getOnlinePlayers())
        {
            // A player the proxy is listening on is preferred; any player will do otherwise.
            if (ProxyMessenger.proxyListening(online))
            {
                carrier = online;
                break;
            }
            if (carrier == null) carrier = online;
        }
        // With nobody online the attempt is neither counted nor delayed, so it is tried again on
        // the next tick.
        if (carrier == null) return;

        nameAttempts++;
        // Worked: attempts 1 to 4 wait five seconds before the next one; from attempt 5 on, they
        // wait thirty seconds.
        nextNameAttempt = now + (nameAttempts < NAME_WARN_AFTER ? 5_000L : 30_000L);

        // Logged once, on the fifth attempt, and only when the name is needed for parties.
        if (urgent && nameAttempts == NAME_WARN_AFTER)
        {
            plugin.getLogger().warning("[network] The proxy has not told this lobby its name after " + NAME_WARN_AFTER
                + " attempts (GetServer on the BungeeCord channel): parties coming back from the games are not rebuilt until"
                + " it does. Set network.server-name in config.yml to this server's name in the proxy. Still trying every 30 s.");
        }

        diagnose(carrier);
    }

    /**
     * Ask the proxy the two things it alone knows: this server's own name and the servers it
     * actually has.
     *
     * @param via a player on this server, who carries the question and its answer
     */
    private void diagnose(Player via)
    {
        messenger.requestServerInfo(via, name ->
        {
            // The first answer wins; answers to repeated asks are ignored.
            if (active != this || nameAnswered) return;
            nameAnswered = true;
            if (serverName.isEmpty())
            {
                serverName = name;
                plugin.getLogger().warning("[network] network.server-name is empty: using the name the proxy gives this"
                    + " lobby, '" + name + "'. Set network.server-name: " + name + " in config.yml.");

                // Everything that came in before the name did is waiting on it.
                List<UUID> waiting = new ArrayList<>(unrestored.keySet());
                // Emptied before the restores start. Since serverName is now set, a join during
                // them goes straight to restoreParty through onJoin.
                unrestored.clear();
                for (UUID player : waiting)
                {
                    Player online = Bukkit.getPlayer(player);
                    if (online != null && online.isOnline()) restoreParty(online);
                }
            }
            else if (!name.equalsIgnoreCase(serverName))
            {
                // Only said, not repaired: which of the two is intended cannot be known from here.
                plugin.getLogger().warning("[network] The proxy calls this lobby '" + name + "' but network.server-name is '"
                    + serverName + "': game servers send parties back to network.lobby-server, which must be '" + name
                    + "'. Set network.server-name: " + name + ".");
            }
        }, listChecked ? null : list ->
        {
            // The callback is passed as null once the check has run, so later asks only want the
            // name.
            if (active != this || listChecked) return;
            listChecked = true;
            // A proxy-name that matches no server on the proxy cannot be sent to.
            for (RemoteServer server : servers)
            {
                // Compared case-insensitively. Each unmatched server is warned about but kept in
                // the list.
                if (list.stream().noneMatch(server.proxyName()::equalsIgnoreCase))
                {
                    plugin.getLogger().warning("[network] network.servers." + server.id() + " has proxy-name '"
                        + server.proxyName() + "' but the proxy has no such server (it has: "
                        + String.join(", ", list) + "). Players can't be sent there.");
                }
            }
        });
    }

    /**
     * The sends already handed to the proxy and still waited for, so a reload can carry them
     * across the role rebuild.
     *
     * @return player to server id
     */
    private Map<UUID, String> inTransit()
    {
        Map<UUID, String> inTransit = new HashMap<>();
        sending.forEach((uuid, sending) ->
        {
            // Only sends already handed to the proxy are carried over; queued entries with no
            // timeout yet are left out.
            if (sending.timeout() != null) inTransit.put(uuid, sending.server());
        });
        return inTransit;
    }

    /**
     * Re-arm the send timeouts the old role had, so a player whose send failed during the
     * reload is still told.
     *
     * @param inTransit what {@link #inTransit} captured
     */
    private void resumeSending(Map<UUID, String> inTransit)
    {
        inTransit.forEach((uuid, serverId) ->
        {
            Player player = Bukkit.getPlayer(uuid);
            RemoteServer server = server(serverId);
            // Entries whose player left, or whose server id is no longer configured after the
            // reload, are dropped.
            if (player == null || !player.isOnline() || server == null) return;

            // The full timeout is armed again, so the wait restarts at the reload rather than at
            // the original connect.
            BukkitTask timeout = Bukkit.getScheduler().runTaskLater(plugin,
                () -> stillHere(player, server), sendTimeoutSeconds() * 20L);
            sending.put(uuid, new Sending(server.id(), timeout));
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event)
    {
        UUID uuid = event.getPlayer().getUniqueId();
        menus.remove(uuid);
        Sending sending = this.sending.remove(uuid);
        // Cancelling the timeout keeps stillHere from running for someone who is gone.
        if (sending != null && sending.timeout() != null) sending.timeout().cancel();

        // A player who was being sent has left here: the destination is told so.
        if (sending != null)
        {
            RemoteServer destination = server(sending.server());
            // Leaving while a send was pending, whether queued or in flight, is reported to the
            // destination with the current time.
            if (destination != null) destination.arrived(System.currentTimeMillis());
        }
        // Drops the player from parked restores and from every leader's waiting list; leaders left
        // with nobody waiting are removed too.
        unrestored.remove(uuid);
        returning.values().forEach(players -> players.remove(uuid));
        returning.values().removeIf(Map::isEmpty);
    }

    // --- commands ---

    /**
     * Handle {@code /hg join server <id>}, and a bare {@code /hg join} when there are no local
     * arenas.
     *
     * @param plugin the plugin
     * @param player the sender
     * @param args the command arguments, {@code args[0]} being {@code join}
     * @return true when the command was handled
     */
    public static boolean onJoinCommand(HungerGamesPlugin plugin, Player player, String[] args)
    {
        LobbyRole role = active;
        if (role == null) return false;
        // Both server and servidor are accepted as the keyword.
        if (args.length >= 2 && (args[1].equalsIgnoreCase("server") || args[1].equalsIgnoreCase("servidor")))
        {
            if (args.length < 3)
            {
                plugin.msg().send(player, "network.lobby.join-usage", "list", role.idList());
                return true;
            }
            RemoteServer server = role.server(args[2]);
            if (server == null)
            {
                plugin.msg().send(player, "network.lobby.unknown-server", "server", args[2], "list", role.idList());
                return true;
            }
            role.requestSend(player, server, false);
            return true;
        }

        // With no arg and no local arenas, pick the best server.
        if (args.length == 1 && plugin.arenas().playable().isEmpty())
        {
            role.requestBest(player);
            return true;
        }
        return false;
    }

    /**
     * Handle {@code /hg servers} on a lobby: open the browser, send the player to a server
     * directly, or list the servers and their live state.
     *
     * @param plugin the plugin
     * @param sender the sender
     * @param args the command arguments
     */
    public static void serversCommand(HungerGamesPlugin plugin, CommandSender sender, String[] args)
    {
        LobbyRole role = active;
        if (role == null)
        {
            plugin.msg().send(sender, "network.lobby.not-lobby");
            return;
        }
        // list or lista forces the listing. A console always gets the listing, since it can
        // neither open a menu nor be sent.
        boolean listRequested = args.length >= 2 && (args[1].equalsIgnoreCase("list") || args[1].equalsIgnoreCase("lista"));
        if (!(sender instanceof Player player) || listRequested)
        {
            role.list(sender);
            return;
        }
        // Any other argument is read as a server id or a proxy name.
        if (args.length >= 2)
        {
            RemoteServer server = role.server(args[1]);
            if (server == null)
            {
                plugin.msg().send(player, "network.lobby.unknown-server", "server", args[1], "list", role.idList());
                return;
            }
            role.requestSend(player, server, false);
            return;
        }
        // With no argument, the browser menu opens.
        NetworkMenu.open(plugin, player);
    }

    private void list(CommandSender sender)
    {
        long now = System.currentTimeMillis();
        plugin.msg().send(sender, "network.lobby.list.header", "count", servers.size(), "source", source);
        if (servers.isEmpty())
        {
            plugin.msg().sendRaw(sender, "network.lobby.list.empty");
            return;
        }
        // Holders of hg.admin.reload get the admin line. Both lines receive the same pairs plus
        // the number of signs for that server.
        boolean admin = sender.hasPermission("hg.admin.reload");
        for (RemoteServer server : servers)
        {
            plugin.msg().sendRaw(sender, admin ? "network.lobby.list.line-admin" : "network.lobby.list.line",
                pairsWith(server, now, "signs", signs.countFor(server.id())));
        }
    }

    /**
     * Append the lobby lines to {@code /hg} help while the lobby role runs.
     *
     * @param plugin the plugin
     * @param sender the viewer
     * @param lines the help lines being built
     */
    public static void helpLines(HungerGamesPlugin plugin, CommandSender sender, List<String> lines)
    {
        if (active == null) return;
        if (sender.hasPermission("hg.arenas"))
        {
            addLine(lines, plugin.msg().raw("network.lobby.help.servers"));
        }
        if (sender.hasPermission("hg.join"))
        {
            addLine(lines, plugin.msg().raw("network.lobby.help.join-server"));
        }
    }

    private static void addLine(List<String> lines, String line)
    {
        // A missing or empty translation adds no help line.
        if (line == null || line.isEmpty()) return;
        lines.add(line);
    }

    /**
     * Add the lobby subcommand names to the root tab list, where that permission shows them.
     *
     * @param sender the player completing
     * @param subs the list being built
     */
    public static void completeSubs(CommandSender sender, List<String> subs)
    {
        // The entry is added only while the lobby role runs and the sender holds hg.arenas.
        if (active != null && sender.hasPermission("hg.arenas")) subs.add("servers");
    }

    /**
     * Complete {@code /hg join server <id>} and {@code /hg servers <id>}.
     *
     * @param sender the player completing
     * @param command the matched command name
     * @param args the typed arguments ending with the partial token
     * @param suggestions the list being built
     */
    public static void complete(CommandSender sender, String command, String[] args, List<String> suggestions)
    {
        LobbyRole role = active;
        if (role == null) return;
        int n = args.length;
        if (command.equals("join") && sender.hasPermission("hg.join"))
        {
            // n counts the partial token as well: n 2 is the word after join, and n 3 is the id
            // after server.
            if (n == 2) suggestions.add("server");
            else if (n == 3 && args[1].equalsIgnoreCase("server")) role.ids(suggestions);
        }
        else if ((command.equals("servers") || command.equals("servidores")) && n == 2
            && sender.hasPermission("hg.arenas"))
        {
            // Both list and every configured id are offered. Filtering by the typed prefix is left
            // to whoever uses the list.
            suggestions.add("list");
            role.ids(suggestions);
        }
    }

    private void ids(List<String> suggestions)
    {
        for (RemoteServer server : servers) suggestions.add(server.id());
    }

    /**
     * A send in progress.
     *
     * @param server the id of the server the player is sent to
     * @param timeout the timeout armed once the proxy was asked, null before that
     */
    private record Sending(String server, BukkitTask timeout)
    {
    }
}
