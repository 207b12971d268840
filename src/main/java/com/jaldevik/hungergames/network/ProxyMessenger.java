/*
 * Sends BungeeCord plugin-channel commands to the proxy through online players and reads the
 * proxy's GetServer and GetServers replies. Every Connect for a player goes through one per-player
 * task held in pending, first a readiness poll and then an optional verification timer, so a newer
 * request or the player quitting cancels whatever is outstanding. Replies are handed to one-shot
 * callbacks and to a discovery loop that keeps asking through any player the proxy listens for
 * until each requested answer has arrived. register must run before connect, requestServerInfo or
 * discoverServerInfo do anything, and unregister cancels all tasks and drops every stored
 * callback.
 */
package com.jaldevik.hungergames.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scheduler.BukkitTask;

/**
 * Sends BungeeCord-channel commands ("Connect", "GetServer", "GetServers") to the
 * network proxy. Every message for a player is queued and released once the
 * player listens on the BungeeCord channel, or after a bounded number of checks.
 * A Connect can optionally be verified: if the player is still on this server a
 * given number of ticks after the send, it counts as a failure and a throttled
 * warning is logged. This class owns that channel: registration, delayed sending,
 * verification, failure counting, and server name discovery.
 */
public final class ProxyMessenger implements Listener, PluginMessageListener {

    /**
     * Name used to register both directions and to send every message; replies on either this or
     * CHANNEL_MODERN are accepted.
     */
    public static final String CHANNEL = "BungeeCord";
    public static final String CHANNEL_MODERN = "bungeecord:main";
    /**
     * Also the delay before the first discovery round and before the first check on a joining
     * player.
     */
    public static final int SEND_DELAY_TICKS = 10; // delay before the first readiness check
    /** How many polls (of 5 ticks each) to wait for the channel listener. */
    private static final int REGISTER_WAIT_CHECKS = 8;
    /** How often the discovery loop asks the proxy which server this is. */
    private static final long DISCOVERY_PERIOD_TICKS = 100L;
    /** A minute between no-response warnings, so a misconfigured network cannot flood the console. */
    private static final long WARN_EVERY_MS = 60_000L;

    private final JavaPlugin plugin;
    /** Per-player pending sends and verifications, so a leaving player's task is cancelled. */
    private final Map<UUID, BukkitTask> pending = new HashMap<>();
    /**
     * One-shot callbacks; the next GetServer or GetServers reply takes and clears the whole list,
     * whoever asked for it.
     */
    private final List<Consumer<String>> serverNameCallbacks = new ArrayList<>();
    private final List<Consumer<List<String>>> serverListCallbacks = new ArrayList<>();
    /**
     * Non-null while discovery still awaits the server name; set to null once a GetServer reply
     * arrives or discovery stops, which is what discovering() reads.
     */
    private Consumer<String> discoveryName;
    private Consumer<List<String>> discoveryServers;
    private Runnable discoveryNoAnswer;
    /**
     * The counted attempt on which discoveryNoAnswer runs.
     */
    private int discoveryWarnAfter;
    private int discoveryAttempts;
    /**
     * Repeating discovery round; null when no discovery loop runs.
     */
    private BukkitTask discoveryTask;
    /**
     * One readiness poll per joining player, keyed by UUID, so a second join event for the same
     * player is not polled twice.
     */
    private final Map<UUID, BukkitTask> discoveryWaits = new HashMap<>();
    private boolean registered;
    /**
     * lastWarnAt and silentFailures throttle warnNoResponse; sent and failures only ever grow.
     */
    private long lastWarnAt;
    private int silentFailures;
    private int sent;
    private int failures;

    public ProxyMessenger(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Calling this twice does nothing. It also registers this object for join and quit events.
     */
    public void register() {
        if (registered) {
            return;
        }
        Bukkit.getMessenger().registerOutgoingPluginChannel(plugin, CHANNEL);
        Bukkit.getMessenger().registerIncomingPluginChannel(plugin, CHANNEL, this);
        Bukkit.getPluginManager().registerEvents(this, plugin);
        registered = true;
    }

    /**
     * Tasks and callbacks are cleared even when not registered, so stored callbacks never fire
     * after this; channel errors during teardown are ignored.
     */
    public void unregister() {
        for (BukkitTask task : pending.values()) {
            cancel(task);
        }
        pending.clear();
        serverNameCallbacks.clear();
        serverListCallbacks.clear();
        stopDiscovery();
        if (!registered) {
            return;
        }
        registered = false;
        HandlerList.unregisterAll(this);
        try {
            Bukkit.getMessenger().unregisterOutgoingPluginChannel(plugin, CHANNEL);
            Bukkit.getMessenger().unregisterIncomingPluginChannel(plugin, CHANNEL, this);
        } catch (RuntimeException ignored) {
            // Already torn down.
        }
    }

    public boolean isRegistered() {
        return registered;
    }

    /** Total Connect messages sent to the proxy this session. */
    public int sentCount() {
        return sent;
    }

    /** Verified Connects after which the player was still on this server. */
    public int failureCount() {
        return failures;
    }

    public boolean isSending(UUID playerId) {
        return pending.containsKey(playerId);
    }

    /**
     * A copy, so the caller cannot change pending and can iterate while tasks edit the map.
     */
    public Set<UUID> pendingPlayers() {
        return new HashSet<>(pending.keySet());
    }

    /**
     * Asks the proxy to move the player to {@code server}. The message goes out as
     * soon as the player listens on the BungeeCord channel or, if that never
     * happens, after a bounded wait. Returns whether the message was queued.
     */
    public boolean connect(Player player, String server) {
        return connect(player, server, 0, null);
    }

    /**
     * Asks the proxy to move the player. If {@code verifyAfterTicks} is positive and
     * the player is still on this server that many ticks after the send, counts a
     * failure, warns (throttled), and runs {@code onFailure}. {@code onFailure} also
     * runs when the message could not be sent at all.
     */
    public boolean connect(Player player, String server, int verifyAfterTicks, Consumer<Player> onFailure) {
        // Rejected requests return false without queuing anything and without running onFailure.
        if (player == null || server == null || server.isBlank() || !registered || !plugin.isEnabled()) {
            return false;
        }
        // Encoded once here, before the wait, so the send itself only writes bytes.
        byte[] data = message("Connect", server);
        // whenReady cancels any earlier pending task for this player, including a running
        // verification from an older connect.
        whenReady(player, () -> {
            // Whether the proxy listened for this player at send time, for the warning below.
            boolean proxyWasListening = proxyListening(player);
            if (!send(player, data)) {
                if (onFailure != null) {
                    onFailure.accept(player);
                }
                return;
            }
            sent++;
            if (verifyAfterTicks <= 0) {
                return;
            }
            // A player the proxy moved has left this server, which cancels this task
            // through onQuit; one still here when it fires was not moved.
            UUID uuid = player.getUniqueId();
            // One-element array so the lambda can see its own task, which only exists after
            // runTaskLater returns.
            BukkitTask[] verify = new BukkitTask[1];
            verify[0] = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // Two-argument remove succeeds only while pending still maps to this exact task; a
                // newer connect, onQuit or forget makes it fail.
                if (!pending.remove(uuid, verify[0])) {
                    return; // replaced by a newer request or the player left
                }
                if (!player.isOnline()) {
                    return;
                }
                failures++;
                warnNoResponse(player, server, verifyAfterTicks, proxyWasListening);
                if (onFailure != null) {
                    onFailure.accept(player);
                }
            }, verifyAfterTicks);
            // Keeping the verification in pending keeps isSending true until it fires and lets
            // onQuit cancel it when the proxy moves the player.
            pending.put(uuid, verify[0]);
        });
        return true;
    }

    /**
     * Asks the proxy for this backend's own server name and/or the server list.
     * A name callback receives the next {@code GetServer} response exactly once,
     * a list callback the next {@code GetServers} response. The reply arrives
     * asynchronously through {@link #onPluginMessageReceived}.
     */
    public void requestServerInfo(Player player, Consumer<String> nameCallback,
                                  Consumer<List<String>> listCallback) {
        // No callback is stored when this returns early, so neither will ever fire for this call.
        if (player == null || !registered) {
            return;
        }
        if (nameCallback != null) {
            serverNameCallbacks.add(nameCallback);
        }
        if (listCallback != null) {
            serverListCallbacks.add(listCallback);
        }
        // The requests are sent once, a second after the call.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!registered || !player.isOnline()) {
                return;
            }
            if (nameCallback != null) {
                send(player, message("GetServer"));
            }
            if (listCallback != null) {
                send(player, message("GetServers"));
            }
        }, 20L);
    }

    /**
     * Repeatedly asks the proxy for this backend's own name and/or the online server
     * list, through a player the proxy listens for, until each requested answer has
     * arrived. Joining players are also used once they listen. {@code onNoAnswer}
     * runs once when the name is still unknown after {@code warnAfterAttempts}
     * attempts.
     */
    public void discoverServerInfo(Consumer<String> nameCallback, Consumer<List<String>> listCallback,
                                   int warnAfterAttempts, Runnable onNoAnswer) {
        // Any running discovery is replaced, including its onNoAnswer, before the new one starts.
        stopDiscovery();
        if (!registered || (nameCallback == null && listCallback == null)) {
            return;
        }
        discoveryName = nameCallback;
        discoveryServers = listCallback;
        discoveryNoAnswer = onNoAnswer;
        // A value of 0 or less becomes 1, so onNoAnswer can still fire on the first counted
        // attempt.
        discoveryWarnAfter = Math.max(1, warnAfterAttempts);
        discoveryAttempts = 0;
        // First round after SEND_DELAY_TICKS, then every DISCOVERY_PERIOD_TICKS until a reply ends
        // it or stopDiscovery runs.
        discoveryTask = Bukkit.getScheduler().runTaskTimer(plugin, this::discoveryRound,
                SEND_DELAY_TICKS, DISCOVERY_PERIOD_TICKS);
    }

    public boolean discovering() {
        return discoveryName != null || discoveryServers != null;
    }

    /** Discovery attempts so far, so a diagnostic can report how long it tried. */
    public int discoveryAttempts() {
        return discoveryAttempts;
    }

    /**
     * A round with players online but none the proxy listens for still counts as an attempt; a
     * round with nobody online does not.
     */
    private void discoveryRound() {
        if (!discovering()) {
            stopDiscovery();
            return;
        }
        // Only a player the proxy already listens for carries the request.
        Player relay = null;
        boolean anyOnline = false;
        for (Player player : Bukkit.getOnlinePlayers()) {
            anyOnline = true;
            if (proxyListening(player)) {
                relay = player;
                break;
            }
        }
        if (!anyOnline) {
            // Nobody here: keep polling silently until someone joins or a reply arrives.
            return;
        }
        if (relay != null) {
            sendDiscovery(relay);
        }
        countDiscoveryAttempt();
    }

    /**
     * Polls the joining player every 5 ticks and sends once the proxy listens for them, giving up
     * after REGISTER_WAIT_CHECKS extra checks or when the player leaves or discovery ends.
     */
    private void discoverThrough(Player player) {
        UUID uuid = player.getUniqueId();
        if (!discovering() || discoveryWaits.containsKey(uuid)) {
            return; // already waiting for this player
        }
        int[] checks = {0};
        BukkitTask[] task = new BukkitTask[1];
        task[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            boolean relaying = player.isOnline() && proxyListening(player);
            // checks[0]++ < 8 holds on the first eight runs, so the ninth run, 50 ticks after the
            // join, ends the wait even if nothing changed.
            if (discovering() && player.isOnline() && !relaying && checks[0]++ < REGISTER_WAIT_CHECKS) {
                return;
            }
            task[0].cancel();
            // Value-checked removal, so a newer wait stored under the same UUID is left alone.
            discoveryWaits.remove(uuid, task[0]);
            // registered is checked because unregister may have run while this task waited.
            if (relaying && discovering() && registered) {
                sendDiscovery(player);
                countDiscoveryAttempt();
            }
        }, SEND_DELAY_TICKS, 5L);
        discoveryWaits.put(uuid, task[0]);
    }

    private void sendDiscovery(Player player) {
        if (discoveryName != null) {
            send(player, message("GetServer")); // the reply carries this server's own name
        }
        if (discoveryServers != null) {
            send(player, message("GetServers"));
        }
    }

    /**
     * Attempts are only counted while the name is still awaited; the != test fires exactly once,
     * e.g. with warnAfter 3 on the third counted attempt and never after it.
     */
    private void countDiscoveryAttempt() {
        if (discoveryName == null || ++discoveryAttempts != discoveryWarnAfter || discoveryNoAnswer == null) {
            return;
        }
        // Still no name after the configured number of attempts: report it once.
        discoveryNoAnswer.run();
    }

    /**
     * discoveryAttempts is left as it is, so discoveryAttempts() still reports the last run after
     * discovery stopped.
     */
    private void stopDiscovery() {
        discoveryName = null;
        discoveryServers = null;
        discoveryNoAnswer = null;
        cancel(discoveryTask);
        discoveryTask = null;
        for (BukkitTask task : discoveryWaits.values()) {
            cancel(task);
        }
        discoveryWaits.clear();
    }

    /**
     * True while the player listens on the BungeeCord channel, under its legacy or
     * its modern name, meaning the proxy can receive plugin messages sent through them.
     */
    public static boolean proxyListening(Player player) {
        // A failure reading the player's channel set counts as not listening.
        try {
            var channels = player.getListeningPluginChannels();
            return channels.contains(CHANNEL_MODERN) || channels.contains(CHANNEL);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Runs {@code action} as soon as the player listens on the proxy channel, or
     * after {@link #REGISTER_WAIT_CHECKS} unsuccessful checks, keeping only the
     * latest pending action per player.
     */
    private void whenReady(Player player, Runnable action) {
        UUID uuid = player.getUniqueId();
        // Only one outstanding task per player: the previous one is removed and cancelled before
        // the new one is stored.
        cancel(pending.remove(uuid));
        BukkitTask[] task = new BukkitTask[1];
        int[] checks = {0};
        task[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Identity check against pending: once another task replaced this one or onQuit
            // removed it, this timer stops itself without running action.
            if (pending.get(uuid) != task[0]) {
                task[0].cancel(); // replaced by a newer request or the player left
                return;
            }
            if (!player.isOnline()) {
                pending.remove(uuid);
                task[0].cancel();
                return;
            }
            // Example: if the proxy never listens, checks 0 to 7 fail and the ninth run, 50 ticks
            // after the call, removes the entry and runs action anyway.
            if (proxyListening(player) || checks[0]++ >= REGISTER_WAIT_CHECKS) {
                pending.remove(uuid);
                task[0].cancel();
                action.run();
            }
        }, SEND_DELAY_TICKS, 5L);
        // Stored right after scheduling; the first run is SEND_DELAY_TICKS later, so the entry is
        // always present by then.
        pending.put(uuid, task[0]);
    }

    /** Sends a message through the player; false if sending threw. */
    private boolean send(Player player, byte[] data) {
        // Any runtime failure is logged with the player's name and reported as false so the caller
        // can run its failure path.
        try {
            player.sendPluginMessage(plugin, CHANNEL, data);
            return true;
        } catch (RuntimeException e) {
            plugin.getLogger().warning(
                    "Could not send a proxy message for " + player.getName() + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Each part is written with writeUTF, a two-byte length then modified UTF-8, so
     * message("Connect", server) yields two such strings back to back; a byte-array stream does
     * not fail in practice, so an IOException becomes unchecked.
     */
    private static byte[] message(String... parts) {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             DataOutputStream out = new DataOutputStream(bytes)) {
            for (String part : parts) {
                out.writeUTF(part);
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] data) {
        // Both channel names are matched case-insensitively; anything else is ignored.
        if (!"BungeeCord".equalsIgnoreCase(channel) && !CHANNEL_MODERN.equalsIgnoreCase(channel)) {
            return;
        }
        // The first string names the sub-channel and selects the branch. Any exception here,
        // including one thrown by a callback, is swallowed, and callbacks after a throwing one in
        // the same batch are not run.
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            String subChannel = in.readUTF();
            if (subChannel.equals("GetServer")) {
                String name = in.readUTF();
                // Swap before calling out, so a callback that requests again is stored
                // for the next response instead of firing on this one.
                var listeners = new ArrayList<>(serverNameCallbacks);
                serverNameCallbacks.clear();
                // The discovery callback is added after the one-shot ones and then cleared, so it
                // receives exactly one name.
                if (discoveryName != null) {
                    listeners.add(discoveryName);
                }
                discoveryName = null;
                for (Consumer<String> listener : listeners) {
                    listener.accept(name);
                }
            } else if (subChannel.equals("GetServers")) {
                List<String> names = new ArrayList<>();
                // The list is comma-separated; blank entries are dropped and the rest trimmed,
                // e.g. "lobby, hg1,," gives [lobby, hg1].
                for (String value : in.readUTF().split(",")) {
                    if (!value.isBlank()) {
                        names.add(value.trim());
                    }
                }
                var listeners = new ArrayList<>(serverListCallbacks);
                serverListCallbacks.clear();
                if (discoveryServers != null) {
                    listeners.add(discoveryServers);
                }
                discoveryServers = null;
                for (Consumer<List<String>> listener : listeners) {
                    listener.accept(names);
                }
            }
            // Discovery ends once every requested answer has arrived.
            if (!discovering() && discoveryTask != null) {
                stopDiscovery();
            }
        } catch (IOException | RuntimeException ignored) {
            // Malformed or foreign plugin message, nothing to do.
        }
    }

    /**
     * Within a minute of the last warning a failure is only counted; the next logged warning
     * reports that count, e.g. three silent failures add "(3 more since the last warning)".
     */
    private void warnNoResponse(Player candidate, String server, int waitTicks, boolean listening) {
        long now = System.currentTimeMillis();
        if (now - lastWarnAt < WARN_EVERY_MS) {
            silentFailures++;
            return;
        }
        lastWarnAt = now;
        String suffix = silentFailures > 0 ? " (" + silentFailures + " more since the last warning)" : "";
        silentFailures = 0;
        plugin.getLogger().warning("The proxy did not move " + candidate.getName()
                + " to server '" + server + "' within " + waitTicks + " ticks" + suffix
                + ". Check that: '" + server + "' is the exact server name in the proxy config"
                + " and it is online and not full; on Velocity bungee-plugin-message-channel = true."
                + (listening ? "" : " The proxy never registered the BungeeCord channel for this"
                + " player: most likely there is no proxy in front of this server or the channel"
                + " is disabled on it."));
    }

    /**
     * MONITOR priority, so this runs after other handlers have seen the join.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // While discovering, a joining player carries a request once the proxy listens for them.
        if (discovering()) {
            discoverThrough(event.getPlayer());
        }
    }

    /**
     * A player the proxy moved leaves here, which cancels the verification; this is how a
     * successful Connect ends without counting a failure.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        cancel(pending.remove(event.getPlayer().getUniqueId()));
    }

    /** Cancels any pending send or verification for a player. */
    public void forget(UUID playerId) {
        // Same cancellation as a quit, for callers that drop a player without a quit event.
        cancel(pending.remove(playerId));
    }

    /**
     * Tolerates null, so callers can pass a map lookup directly.
     */
    private static void cancel(BukkitTask task) {
        if (task == null) {
            return;
        }
        try {
            task.cancel();
        } catch (RuntimeException ignored) {
            // Already cancelled.
        }
    }
}
