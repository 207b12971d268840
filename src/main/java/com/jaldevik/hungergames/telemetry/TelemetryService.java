/*
 * Sends anonymous usage pings over HTTP. start() reads the telemetry.* config, fixes the server
 * id, and schedules a delayed startup ping and a repeating heartbeat on the Bukkit scheduler. Each
 * send builds its JSON payload on the calling thread, which drains the games counter, then posts
 * it on one daemon thread. A failed post hands the drained count back to the counter. shutdown()
 * sends a final ping, waits a few seconds at most, and closes the sender. The failing flag makes
 * sure each run of failures is logged only once.
 */
package com.jaldevik.hungergames.telemetry;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.network.NetworkConfig;
import com.jaldevik.hungergames.panel.PanelJson;
import com.jaldevik.hungergames.platform.Platform;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

/**
 * Anonymous telemetry — on by default and disabled with one config line.
 *
 * <p>What is sent: a random server id (generated locally, no personal data),
 * server and plugin versions, Java/OS, player counts, platform, storage and
 * network mode, the number of playable arenas and a games-since-last-ping
 * count. IPs, player names/UUIDs, arena, world or server names, chat and file
 * contents are not sent.
 */
public final class TelemetryService {

    /**
     * Used when telemetry.endpoint is absent; a configured value replaces it and must still pass
     * validEndpoint, otherwise telemetry is switched off.
     */
    public static final String DEFAULT_ENDPOINT = "https://stats-collector.example/hg-telemetry/collect.php";
    public static final String ID_FILE = "telemetry-id.txt";

    /** Heartbeat interval when the config value is missing. */
    public static final int DEFAULT_INTERVAL_MINUTES = 30;

    /** Floor for the interval so a typo cannot spam the collector. */
    private static final int MIN_INTERVAL_MINUTES = 15;

    /** The startup ping waits ~60 s after the service starts. */
    private static final long STARTUP_DELAY_TICKS = 20L * 60;

    /** Bounded, short wait for the final ping on disable. */
    private static final long SHUTDOWN_WAIT_SECONDS = 3;

    private final HungerGamesPlugin plugin;
    /**
     * Redirects are not followed, and post counts any status below 400 as delivered, so a 3xx
     * answer also clears the failing flag.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    /**
     * Incremented by gameFinished, drained to zero by payload and refilled by a failed post; it is
     * atomic because post runs on the sender thread.
     */
    private final AtomicInteger gamesSinceLast = new AtomicInteger();

    /**
     * Volatile because post and gameFinished read it from threads other than the one that sets it.
     */
    private volatile boolean enabled;
    /** Set once a failure has been logged; cleared when a ping gets through,
     *  so each outage is logged only once. */
    private volatile boolean failing;

    /**
     * Kept so cancelTasks can stop the pending startup ping before rescheduling or shutting down.
     */
    private BukkitTask startupTask;
    private BukkitTask heartbeatTask;
    private ExecutorService sender;
    /**
     * Stays true across reloads, so a second start() sends no new startup ping and only
     * reschedules the heartbeat.
     */
    private boolean startupSent;

    private String serverId;
    private String endpoint = DEFAULT_ENDPOINT;
    /**
     * Never below MIN_INTERVAL_MINUTES once start() has run.
     */
    private int intervalMinutes = DEFAULT_INTERVAL_MINUTES;
    /** The gamesSinceLast value captured by the most recent payload() call —
     *  what a failed send hands back to the counter. */
    private int lastGames;

    public TelemetryService(HungerGamesPlugin plugin) {
        this.plugin = plugin;
    }

    /** Read telemetry.* and (re)schedule. Safe to call again. */
    public void start() {
        // Cancelling first means a repeated start() never leaves two heartbeat timers running.
        cancelTasks();
        enabled = plugin.getConfig().getBoolean("telemetry.enabled", true);
        String raw = plugin.getConfig().getString("telemetry.endpoint", DEFAULT_ENDPOINT);
        // A null value becomes empty, which validEndpoint rejects, so telemetry ends up disabled
        // instead of failing later.
        endpoint = raw == null ? "" : raw.trim();
        // Clamped from below: a configured 5 becomes 15, while 60 stays 60.
        intervalMinutes = Math.max(MIN_INTERVAL_MINUTES,
                plugin.getConfig().getInt("telemetry.interval-minutes", DEFAULT_INTERVAL_MINUTES));

        // When disabled, the sender is dropped and both counters are reset, so games played
        // earlier are not reported after a later re-enable.
        if (!enabled || !validEndpoint(endpoint)) {
            enabled = false;
            closeSender();
            gamesSinceLast.set(0);
            lastGames = 0;
            return;
        }

        // resolve (and persist) the id up front
        serverId();
        // Minutes to ticks at 20 ticks per second: 30 minutes gives 36000 ticks.
        long period = intervalMinutes * 60L * 20L;
        if (!startupSent) {
            plugin.getLogger().info("Anonymous telemetry is on (random server id, plugin/server/Java versions, "
                    + "player counts and plugin setup; no names, IPs or worlds). To turn it off: "
                    + "telemetry.enabled: false in config.yml. Details: /hg telemetry");
            // The task clears its own handle and marks startupSent before sending, so a later
            // start() or shutdown() treats the startup ping as done.
            startupTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                startupTask = null;
                startupSent = true;
                send("startup");
            }, STARTUP_DELAY_TICKS);
        }
        // On a fresh start the first heartbeat comes at 1200 + 36000 ticks, one full period after
        // the startup ping; after a reload it comes one period from now.
        heartbeatTask = Bukkit.getScheduler().runTaskTimer(plugin,
                () -> send("heartbeat"),
                (startupSent ? 0L : STARTUP_DELAY_TICKS) + period, period);
    }

    /** Rebuilds the schedule from the current config. */
    public void reload() {
        start();
    }

    /** Plugin disable: best-effort final ping with a short bounded wait, then
     *  everything is cancelled. */
    public void shutdown() {
        // Tasks are cancelled first so no scheduled heartbeat can run alongside the final ping.
        cancelTasks();
        try {
            // No final ping is sent if the plugin is disabled before the startup ping has gone
            // out.
            if (enabled && startupSent) {
                String body = payload("shutdown");
                // Read straight after payload() sets it, so the count matches the body being sent.
                int count = lastGames;
                ExecutorService s = executor();
                try {
                    // Waits at most SHUTDOWN_WAIT_SECONDS; if the post is still running then,
                    // closeSender's shutdownNow interrupts the sender thread.
                    CompletableFuture.runAsync(() -> post(body, count), s)
                            .get(SHUTDOWN_WAIT_SECONDS, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Exception ignored) {
                    // best-effort: no retry, no loud failure
                }
            }
        } finally {
            // Runs even if building the payload throws, so the service always ends disabled with
            // no executor.
            enabled = false;
            closeSender();
        }
    }

    private void cancelTasks() {
        if (startupTask != null) {
            startupTask.cancel();
            startupTask = null;
        }
        if (heartbeatTask != null) {
            heartbeatTask.cancel();
            heartbeatTask = null;
        }
    }

    private void closeSender() {
        // The field is cleared before shutdown so a later executor() call builds a fresh executor
        // instead of reusing a stopped one.
        ExecutorService s = sender;
        sender = null;
        if (s != null) s.shutdownNow();
    }

    private ExecutorService executor() {
        if (sender == null) {
            // One thread sends posts one at a time in the order queued; as a daemon thread it does
            // not keep the JVM alive.
            sender = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "HG-Telemetry");
                t.setDaemon(true);
                return t;
            });
        }
        return sender;
    }

    /** Count one finished game toward the next ping. */
    public void gameFinished() {
        // Games finished while telemetry is off are not counted.
        if (enabled) gamesSinceLast.incrementAndGet();
    }

    public boolean enabled() {
        return enabled;
    }

    /** Effective (clamped) heartbeat cadence. */
    public int intervalMinutes() {
        return intervalMinutes;
    }

    /** The endpoint this server reports to (or would, once enabled). */
    public String endpoint() {
        return endpoint;
    }

    /** The anonymous server id, without creating one — from memory, config or
     *  an existing id file, else null. */
    public String knownServerId() {
        // Unlike serverId(), the in-memory id is checked before the configured override, and
        // nothing is ever generated or written.
        if (serverId != null) return serverId;
        String configured = configuredId();
        if (configured != null) return configured;
        return readIdFile();
    }

    private void send(String event) {
        if (!enabled) return;
        try {
            // The payload is built here on the scheduler's thread because it reads server and
            // config state; only the HTTP post moves to the sender thread.
            String body = payload(event);
            // Copied into a local because the next payload() call overwrites lastGames before this
            // post may finish.
            int count = lastGames;
            executor().execute(() -> post(body, count));
        } catch (RuntimeException e) {
            // cannot serialize or spawn the sender: treat like any failed ping
            logFailure(e.toString());
        }
    }

    private void post(String body, int gamesSnapshot) {
        boolean ok = false;
        try {
            // The endpoint already passed validEndpoint; anything URI.create still rejects arrives
            // below as a RuntimeException.
            HttpRequest request = HttpRequest.newBuilder(URI.create(endpoint))
                    .timeout(Duration.ofSeconds(8))
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "TwoCHungerGames/" + plugin.getDescription().getVersion())
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                    .build();
            HttpResponse<Void> response = http.send(request, HttpResponse.BodyHandlers.discarding());
            // Any status from 200 to 399 counts as delivered; 4xx and 5xx are logged as failures.
            ok = response.statusCode() < 400;
            if (!ok) logFailure("HTTP " + response.statusCode());
        } catch (InterruptedException e) {
            // The interrupt flag is restored and ok stays false. During shutdown, enabled is
            // already false by then, so the count is dropped instead of handed back.
            Thread.currentThread().interrupt();
        } catch (IOException | RuntimeException e) {
            logFailure(e.getClass().getSimpleName());
        }
        // On failure, a count of 4 carried by the ping is added back, so the next successful ping
        // reports those 4 plus any newer games.
        if (ok) {
            failing = false; // reachable again: next failure logs once more
        } else if (gamesSnapshot > 0 && enabled) {
            // a failed ping hands the count it carried back to the counter
            gamesSinceLast.addAndGet(gamesSnapshot);
        }
    }

    private void logFailure(String reason) {
        // Three failed pings in a row produce one log line; the next success clears the flag, so
        // the next outage is logged again.
        if (failing) return;
        failing = true;
        // Logged at FINE, which is below the default INFO threshold, so it only shows when the
        // logger level is lowered.
        plugin.getLogger().fine("Telemetry could not be sent (" + reason + "); retried on the next heartbeat.");
    }

    /** Builds and serializes this event's payload (consumes the games-since-
     *  last counter as a side effect). */
    String payload(String event) {
        // getAndSet drains the counter in one atomic step, so a game finished during the call is
        // kept for the next ping instead of being lost.
        lastGames = gamesSinceLast.getAndSet(0);
        PanelJson json = new PanelJson().beginObject();
        json.field("event", event);
        // This may create and persist the id file if no id exists yet.
        json.field("server_id", serverId());
        json.field("plugin", "TwoCHungerGames");
        json.field("plugin_version", plugin.getDescription().getVersion());
        json.field("minecraft_version", Bukkit.getBukkitVersion());
        json.field("server_software", Bukkit.getName());
        json.field("server_version", Bukkit.getVersion());
        json.field("java_version", System.getProperty("java.version", ""));
        json.field("os", System.getProperty("os.name", ""));
        json.field("timestamp", System.currentTimeMillis());
        // Player counts are left out entirely when telemetry.include-online-count is false.
        if (plugin.getConfig().getBoolean("telemetry.include-online-count", true)) {
            json.field("online_players", Bukkit.getOnlinePlayers().size());
            json.field("max_players", Bukkit.getMaxPlayers());
        }
        json.field("platform", platformName());
        // Null guards report "shared", "sqlite" and 0 arenas while those subsystems are not
        // available.
        json.field("server_mode", plugin.games() != null && plugin.games().dedicated() ? "dedicated" : "shared");
        json.field("network_role", networkRole());
        json.field("storage", plugin.stats() != null && plugin.stats().isMySql() ? "mysql" : "sqlite");
        json.field("arenas", plugin.arenas() == null ? 0L : plugin.arenas().playable().size());
        json.field("games_since_last", lastGames);
        return json.endObject().toString();
    }

    private static String platformName() {
        try {
            // Any runtime error from the platform lookup is reported as "unknown" rather than
            // aborting the payload.
            return Platform.get().name();
        } catch (RuntimeException e) {
            return "unknown";
        }
    }

    private String networkRole() {
        // Parsed from the current config on every payload, so the reported role follows the config
        // without a restart of the service.
        NetworkConfig nc = NetworkConfig.load(plugin.getConfig());
        return nc.enabled() ? nc.roleName() : "none";
    }

    private static boolean validEndpoint(String value) {
        if (value == null || value.isBlank()) return false;
        try {
            // URI.create throws IllegalArgumentException for malformed text; a value without a
            // scheme yields null and is rejected, and only http and https pass.
            String scheme = URI.create(value).getScheme();
            return "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Resolve the server id: the configured override wins, then an id already
     * resolved this run, then one persisted by a previous run; only if all of
     * those are missing is a fresh random UUID created and written to the id
     * file in the data folder, so it survives restarts without touching
     * config.yml.
     */
    private String serverId() {
        // The override is checked on every call, so a changed telemetry.server-id replaces the
        // cached id once the config is reloaded.
        String configured = configuredId();
        if (configured != null) {
            serverId = configured;
            return configured;
        }
        if (serverId != null) return serverId;
        String fromFile = readIdFile();
        if (fromFile != null) {
            serverId = fromFile;
            return fromFile;
        }
        String fresh = UUID.randomUUID().toString();
        // If the write fails the fresh id is still used, but a later restart will generate a
        // different one.
        try {
            Path file = idFile();
            Files.createDirectories(file.getParent());
            // The trailing line separator is harmless because readIdFile trims the text.
            Files.writeString(file, fresh + System.lineSeparator(), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            // unwritable data folder: keep reporting with a per-run id
            logFailure("could not write " + ID_FILE);
        }
        serverId = fresh;
        return fresh;
    }

    private String configuredId() {
        String raw = plugin.getConfig().getString("telemetry.server-id", "");
        if (raw == null || raw.isBlank()) return null;
        raw = raw.trim();
        // Longer overrides are cut to their first 64 characters.
        return raw.length() > 64 ? raw.substring(0, 64) : raw;
    }

    private String readIdFile() {
        try {
            Path file = idFile();
            // A missing file, an empty file or any read error all yield null, which lets
            // serverId() generate a new id.
            if (!Files.isRegularFile(file)) return null;
            String text = Files.readString(file, StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? null : text;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private Path idFile() {
        return plugin.getDataFolder().toPath().resolve(ID_FILE);
    }
}
