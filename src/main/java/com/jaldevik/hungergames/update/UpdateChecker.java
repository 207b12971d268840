/*
 * Looks up the newest released version from two public plugin stores, compares it with the version
 * of the running plugin, and reports it when it is newer. start() reads the config flags,
 * registers the join listener once and schedules check() as a repeating asynchronous task. check()
 * calls fetch() on Hangar and, only if that yields nothing, on Spiget, then filters the text
 * through clean() and compare() and stores the outcome in latest and latestUrl. onJoin() reads
 * those volatile fields and flags on the main thread to message permitted players.
 */
package com.jaldevik.hungergames.update;

import com.jaldevik.hungergames.HungerGamesPlugin;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Checks for a newer TwoCHungerGames release and tells operators / console about it.
 *
 * <p>The version it compares against is the one built into the running jar. The check runs asynchronously
 * off the main thread and never blocks server start-up. On a network error it's silently skipped and
 * tried again later — it'll never slow down game play.</p>
 *
 * <p>Nothing is downloaded or installed automatically. Instead, when a newer version is out, the console
 * gets one warning and a player with {@code hg.updates} gets a notice on join.
 * Turn it off with <b>update-checker.enabled: false</b>.</p>
 */
public final class UpdateChecker implements Listener {

    /** This plugin's versions on Hangar. */
    public static final String HANGAR_API = "https://hangar.papermc.io/api/v1/projects/TwoCHungerGames/latestrelease";
    /**
     * Store page named when Hangar supplied the version, and the link used in join notices
     * whenever latestUrl is null.
     */
    public static final String HANGAR_PAGE = "https://hangar.papermc.io/_It2c_/TwoCHungerGames";
    /** Fallback source: this plugin's versions on Spigot. */
    public static final String SPIGET_API = "https://api.spiget.org/v2/resources/140696/versions/latest";
    /**
     * Store page given as the download link when the version came from Spiget.
     */
    public static final String SPIGOT_PAGE = "https://www.spigotmc.org/resources/140696/";
    /** User-Agent to send with each request. */
    private static final String USER_AGENT = "TwoCHungerGames-UpdateChecker";

    /** Re-check every 12 hours. */
    private static final long PERIOD_MILLIS = 43_200_000L;
    /** How long to wait after startup before the first check (15 seconds, 20 ticks ≈ 1 second). */
    private static final long FIRST_DELAY_TICKS = 300L;
    /** Short pause after an op joins, then we send the notice. */
    private static final long JOIN_DELAY_TICKS = 40L;

    /** Pulls the latest version out of Spiget's {"name": "..."} JSON response. */
    private static final Pattern SPIGET_NAME = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]{1,64})\"");
    /** Allowed version string characters, so a mangled response can't smuggle junk through. */
    private static final Pattern SAFE_VERSION = Pattern.compile("[A-Za-z0-9._+-]{1,40}");

    private final HungerGamesPlugin plugin;
    /**
     * One client is reused for every request: it stops trying to connect after 5 seconds and
     * follows ordinary redirects, while fetch() adds a 10-second overall timeout to each request.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /** Newest known version after a check, or null if already up to date / unknown. */
    private volatile String latest;
    /** Downloadable/landing URL of whichever store reported the newest version (null until a check finds one). */
    private volatile String latestUrl;
    /** The newest version we've already warned the console about (so we warn once per found release). */
    private String announced;
    /** When we last ran a check (used to decide how soon to check next). */
    private volatile long lastCheck;

    /**
     * Handle of the repeating asynchronous check; it is null while stopped, so stop() can be
     * called any number of times.
     */
    private BukkitTask task;
    /**
     * Set on the first start() so later start() calls never register the join listener a second
     * time.
     */
    private boolean registered;
    /**
     * Read by the async check and by joins on the main thread, hence volatile; start() refreshes
     * it from config each time.
     */
    private volatile boolean enabled;
    private volatile boolean notifyOps;

    public UpdateChecker(HungerGamesPlugin plugin) {
        this.plugin = plugin;
    }

    /** Start (or restart). Safe to call again to stop any old task, then run a fresh one. */
    public void start() {
        // Cancelling first means a restart never leaves two timers running checks side by side.
        stop();
        enabled = plugin.getConfig().getBoolean("update-checker.enabled", true);
        notifyOps = plugin.getConfig().getBoolean("update-checker.notify-ops", true);
        // The join listener is registered once; the flags are checked at join time so a restart can pause notices.
        if (!registered) {
            Bukkit.getPluginManager().registerEvents(this, plugin);
            registered = true;
        }
        // When disabled, the listener stays registered but onJoin() returns early on the flag, and
        // no timer is scheduled.
        if (!enabled) return;

        // First check after whatever is left of the 12 hours since the last check, but never sooner than the startup delay.
        final long periodTicks = PERIOD_MILLIS / 50; // 12 hours in ticks
        // lastCheck is 0 until this instance has run a check, so elapsed becomes Long.MAX_VALUE
        // and the startup delay is chosen.
        final long elapsed = lastCheck == 0 ? Long.MAX_VALUE : System.currentTimeMillis() - lastCheck;
        // Example: a restart 11 hours after the last check gives elapsed 39,600,000 ms, leaving
        // 3,600,000 ms, or 72,000 ticks at 50 ms per tick; that exceeds 300, so the first check
        // waits about an hour. A restart 12 or more hours later waits only the 300-tick startup
        // delay.
        final long delay = elapsed >= PERIOD_MILLIS ? FIRST_DELAY_TICKS
                : Math.max(FIRST_DELAY_TICKS, (PERIOD_MILLIS - elapsed) / 50);
        // Later runs repeat every periodTicks ticks (864,000, that is 12 hours at 20 ticks per second)
        // on a scheduler thread, so check() does only network and logging work.
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::check, delay, periodTicks);
    }

    /** Stop the repeating check. */
    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * Look up the latest released version and warn the console once if it's newer than this
     * installed version. Runs off the main thread and fails quietly (tried again later) if Hangar and Spiget are down.
     */
    private void check() {
        if (!enabled) return;
        // Stamped before fetching, so a failed check still counts toward the 12-hour wait that a
        // later start() computes.
        lastCheck = System.currentTimeMillis();

        final String current = plugin.getDescription().getVersion();
        String found = null;
        String foundUrl = null;

        // Preferred source: Hangar.
        final String hangarBody = fetch(plugin.getConfig().getString("update-checker.hangar-url", HANGAR_API));
        if (hangarBody != null) {
            // The Hangar body is taken whole as the version text, so clean() accepts it only if it
            // is a bare version string; anything else leaves found null and lets Spiget be tried.
            found = clean(hangarBody);
            foundUrl = HANGAR_PAGE;
        }
        // Fallback: Spiget. Only tried when Hangar gave nothing usable.
        if (found == null) {
            final String json = fetch(plugin.getConfig().getString("update-checker.spiget-url", SPIGET_API));
            // A null body skips matching, and only the first name field in the possibly capped
            // body is used.
            final Matcher matcher = json == null ? null : SPIGET_NAME.matcher(json);
            if (matcher != null && matcher.find()) {
                found = clean(matcher.group(1));
                foundUrl = SPIGOT_PAGE;
            }
        }

        if (found == null) {
            // Logged at fine level, so default logging hides it; the timer's next run serves as
            // the retry.
            plugin.getLogger().fine("Update check: Hangar and Spiget could not be reached; trying again in 12 hours.");
            return;
        }
        // Example: found 2.10.0 against current 2.9.0 compares positive and is stored; a found
        // version equal to or older than current clears any earlier result.
        if (compare(found, current) <= 0) {
            latest = null; // already on the newest version (covers a downgrade, too)
            latestUrl = null;
            return;
        }
        latest = found;
        latestUrl = foundUrl;

        // Warn the console once for this found release.
        if (!found.equals(announced)) {
            announced = found;
            plugin.getLogger().warning("A new version of TwoCHungerGames is available: " + found
                    + " (you have " + current + "). Download: " + foundUrl
                    + "  (update-checker.enabled: false turns this check off)");
        }
    }

    /**
     * GET one version endpoint. Returns the body text on success (capped to 4KB), or null on a bad status,
     * timeout, interrupt, or any other error.
     */
    private String fetch(String url) {
        try {
            // URI.create throws IllegalArgumentException on a malformed URL, which the
            // RuntimeException branch below turns into null.
            final HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(10))
                    .header("User-Agent", USER_AGENT)
                    .GET()
                    .build();
            final HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Only an exact 200 counts; the client has already followed redirects, and every other
            // status gives null.
            if (response.statusCode() != 200) return null;
            // The handler has already read the whole body; the cap below only limits what is kept
            // and scanned, counting characters, so a 10,000-character body keeps its first 4,096.
            final String body = response.body();
            if (body == null) return null;
            // Cap the body so that if it's ever huge we only keep and regex-scan the first bit.
            return body.length() > 4096 ? body.substring(0, 4096) : body;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the scheduler thread can still see the interruption
            // after the check gives up.
            Thread.currentThread().interrupt();
            return null;
        } catch (IOException | RuntimeException ignored) {
            // Offline, DNS failure, non-HTTP response, parse hiccup... just try again later.
            return null;
        }
    }

    /**
     * Clean one raw version reported by a store: trim whitespace, drop a leading "v", and reject anything
     * that isn't a plain version string.
     * Returns null if what's left isn't a plain version.
     */
    static String clean(String raw) {
        if (raw == null) return null;
        String v = raw.trim();
        // Only one leading v is removed: v2.9.0 becomes 2.9.0.
        if (v.startsWith("v") || v.startsWith("V")) v = v.substring(1);
        // The pattern needs at least one character, so charAt(0) never sees an empty string; text
        // such as a JSON object or a word like latest fails and yields null.
        return SAFE_VERSION.matcher(v).matches() && Character.isDigit(v.charAt(0)) ? v : null;
    }

    /**
     * Compare two version strings (like 2.9.0, 2.10.0, 5.0.0, or 2.9.1-beta).
     * Compares number groups left to right (so 2.10.0 is newer than 2.9.0 even though text says otherwise).
     * Anything after a "-" prerelease label is older than the same version without one; so 2.9.1-beta is
     * older than 2.9.1, but newer than 2.9.0. Text after "+" (build metadata) is ignored.
     *
     * @return negative when {@code a} is older, 0 when equal, positive when newer
     */
    static int compare(String a, String b) {
        // Example: 2.9.1-beta against 2.9.1 splits into {2.9.1, beta} and {2.9.1, empty label}.
        final String[] pa = splitPre(a), pb = splitPre(b);
        // Compare the number part first.
        final int core = compareParts(pa[0].split("\\."), pb[0].split("\\."), true);
        if (core != 0) return core;
        // Numbers are equal: no label beats a label (the plain release is the newer of the two).
        if (pa[1].isEmpty() || pb[1].isEmpty()) return Boolean.compare(pa[1].isEmpty(), pb[1].isEmpty());
        // Both have a label: compare dot/dash chunks the same way (so beta.10 is newer than beta.9).
        return compareParts(pa[1].split("[.-]"), pb[1].split("[.-]"), false);
    }

    /** Split a version into {number part, prerelease label}. A "+build" tail is dropped; case doesn't matter. */
    private static String[] splitPre(String v) {
        // A null version becomes the empty string, which leaves a single empty core piece.
        String s = v == null ? "" : v.trim().toLowerCase(Locale.ROOT);
        final int plus = s.indexOf('+');
        // Build metadata is cut before looking for a dash, so 1.0+build-5 keeps no label.
        if (plus >= 0) s = s.substring(0, plus);
        final int dash = s.indexOf('-');
        if (dash < 0) return new String[]{s, ""};
        // Only the first dash splits, so 1.0-rc-2 gives core 1.0 and label rc-2.
        return new String[]{s.substring(0, dash), s.substring(dash + 1)};
    }

    /**
     * Compare two lists of version pieces (already split on "." or "-").
     * <p>Core mode (numbers) pads the shorter list with "0" pieces, so 1.0 equals 1.0.0.
     * Label mode walks the pieces both lists share and returns the first difference; when they all match,
     * the list with more pieces sorts newer (so beta is older than beta.1).</p>
     */
    private static int compareParts(String[] a, String[] b, boolean padEmptyAsZero) {
        // Core mode walks the longer list and reads missing pieces as 0; label mode walks only the
        // shared prefix and breaks ties by length at the end.
        final int n = padEmptyAsZero ? Math.max(a.length, b.length) : Math.min(a.length, b.length);
        for (int i = 0; i < n; i++) {
            final String x = i < a.length ? a[i] : "0";
            final String y = i < b.length ? b[i] : "0";
            final int c;
            if (isNumber(x) && isNumber(y)) {
                c = Long.compare(parse(x), parse(y));
            } else if (isNumber(x) != isNumber(y)) {
                // With mixed pieces the numeric one is older, so in labels 1 sorts before beta,
                // and a core piece like 1a sorts after 9.
                c = isNumber(x) ? -1 : 1; // plain numbers rank before rc/beta/b1/b12 labels
            } else {
                // Two non-numbers compare as text already lowercased by splitPre, so alpha < beta
                // < rc.
                c = x.compareTo(y);
            }
            if (c != 0) return c;
        }
        // Label example: beta against beta.1 match on their one shared piece, then lengths 1 and 2
        // make beta older.
        return padEmptyAsZero ? 0 : Integer.compare(a.length, b.length);
    }

    /** True when text is 1–9 plain digits. Longer runs fall back to text comparison so the result can't overflow. */
    private static boolean isNumber(String s) {
        // Empty pieces, such as those from 1..2, count as text rather than as numbers.
        if (s.isEmpty() || s.length() > 9) return false;
        for (int i = 0; i < s.length(); i++) if (!Character.isDigit(s.charAt(i))) return false;
        return true;
    }

    /** Parse a digit string already confirmed by {@link #isNumber}. */
    private static long parse(String s) {
        return Long.parseLong(s);
    }

    /**
     * MONITOR runs this after the other handlers; it only reads the event and never changes it.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // latest stays null until a check finds a newer version, so otherwise nothing is queued
        // for the player.
        if (!enabled || !notifyOps || latest == null) return;
        final Player player = event.getPlayer();
        if (!player.hasPermission("hg.updates")) return;
        // Shortly after joining, send the notice and include the current newest version.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Re-read because a check during the delay may have cleared or replaced the version.
            final String newer = latest;
            if (newer == null || !player.isOnline()) return;
            // The text comes from the update.available message key, filled with the latest,
            // current and url placeholders.
            plugin.msg().send(player, "update.available",
                    "latest", newer, "current", plugin.getDescription().getVersion(),
                    "url", latestUrl == null ? HANGAR_PAGE : latestUrl);
        }, JOIN_DELAY_TICKS);
    }

    /** Newest known version, or null if up to date / unknown. */
    public String latest() {
        return latest;
    }

}
