/*
 * Drives a live enemy tracker for game compasses from one Bukkit repeating task. start() cancels
 * any earlier timer, logs the night-only notice if needed and schedules tick() every 2 ticks.
 * tick() waits until the configured interval has passed, then walks every game in combat. For each
 * one it records night/day flips for announcements and, when that game's mode allows, updates the
 * action bar and compass target of each living player who holds a tracker. hasNight, mode(Game)
 * and clickAllowed share the same config and per-game clock memory, so the night-only fallback to
 * classic depends on how often hasNight has sampled a game's clock.
 */
package com.jaldevik.hungergames.compass;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.game.Game;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scheduler.BukkitTask;

/**
 * Compass rules.
 *
 * <ul>
 * <li><b>compass.enabled</b> &mdash; when false, the mode is always
 * classic.</li>
 * <li><b>compass.mode</b> &mdash; what the compass tracks:
 * <ul>
 * <li><i>classic</i>: no live tracking.</li>
 * <li><i>night-bonus</i>: live tracking at night.</li>
 * <li><i>always</i>: tracks the nearest enemy.</li>
 * <li><i>night-only</i>: tracks only at night, and the tracker refuses to be
 * used by day; in a world that never gets dark it falls back to classic.</li>
 * </ul></li>
 * <li><b>compass.night-start / night-end</b> &mdash; when night begins and ends
 * in ticks.</li>
 * <li><b>compass.live-interval-ticks</b> &mdash; how often the arrow and the
 * distance/height text refresh (the timer underneath runs every 2 ticks).</li>
 * <li><b>compass.height-threshold</b> &mdash; height difference (blocks) past
 * which the tracker shows "up" or "down" instead of "level".</li>
 * <li><b>compass.announce-night</b> &mdash; announces dusk and dawn in chat,
 * with sounds.</li>
 * </ul>
 *
 * <p>
 * The arrow and band texts come from the messages &mdash;
 * {@code compass.arrows} (a list of directions relative to where the player
 * looks) and {@code compass.height.up/level/down}.
 *
 * <p>
 * {@link #hasNight} treats a game world as one that can get dark when it is
 * night there or when its full time is seen moving; only in static day worlds
 * does {@code night-only} fade to classic.
 */
public final class NightCompass {

    /** What the compass tracks (see the class docs). */
    public enum Mode {
        CLASSIC, NIGHT_BONUS, ALWAYS, NIGHT_ONLY
    }

    /** Period of the repeating task; the live refresh has its own interval. */
    private static final long TIMER_TICKS = 2L;

    private final HungerGamesPlugin plugin;
    /** Per-game memory of the last night/day reading (announces only flips). */
    private final Map<Game, Boolean> wasNight = new WeakHashMap<>();
    /** First full time seen per game, to detect a moving clock. */
    private final Map<Game, Long> firstTime = new WeakHashMap<>();
    /** Games whose world time has been seen moving. */
    private final Set<Game> cycling = Collections.newSetFromMap(new WeakHashMap<>());
    /** Mode seen last time, so the night-only heads-up prints only on a switch. */
    private Mode lastMode;
    /**
     * Handle of the repeating timer; null before start() and after stop().
     */
    private BukkitTask task;
    /**
     * Ticks counted since the last live refresh; grows by TIMER_TICKS each run and is reset to 0
     * once it reaches the interval.
     */
    private int elapsed;

    /**
     * Nothing is scheduled here; the timer exists only after start().
     */
    public NightCompass(HungerGamesPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Cancelling first means a second start() never leaves two timers running, and it also
        // wipes the per-game memory.
        stop();
        warnNightOnly(mode());

        // First run after 20 ticks (one second), then every TIMER_TICKS.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, TIMER_TICKS);
    }

    public void stop() {
        if (task != null)
            task.cancel();

        task = null;
        // Clearing the memory makes the next start re-read each world's night state and re-sample
        // each world clock from scratch.
        wasNight.clear();
        firstTime.clear();
        cycling.clear();
    }

    /**
     * Heads-up in the log when {@code night-only} is configured. Printed only
     * when the mode switches to night-only, so it doesn't repeat. Called from
     * {@link #start()} and from the repeating tick, so a config reload is
     * noticed too.
     */
    private void warnNightOnly(Mode mode) {
        // lastMode starts null, so the first call in night-only mode always logs.
        if (mode == Mode.NIGHT_ONLY && lastMode != Mode.NIGHT_ONLY) {
            plugin.getLogger().info(
                    "compass.mode is night-only: game worlds are locked at midday, so the compass "
                            + "only waits for night in games with the eternal_night modifier (or a "
                            + "world clock that reaches night); in the other games it works like classic.");
        }
        // Stored whatever the mode is, so switching away from night-only and back logs the notice
        // again.
        lastMode = mode;
    }

    /**
     * True when the game's world can get dark: it is night there now, or its
     * full time has been seen moving between two calls. In a static day world
     * the full time never moves, so it stays false.
     */
    public boolean hasNight(Game game) {
        // A null game or a game without a world can never count as having night.
        World w = game == null ? null : game.world();
        if (w == null)
            return false;

        // Once a game is in cycling it stays true without re-reading the clock, until tick() or
        // stop() removes it.
        if (isNight(w) || cycling.contains(game))
            return true;

        long full = w.getFullTime();
        // putIfAbsent stores the full time on first sight and returns null, so a first call is
        // true only if it is already night. Example: the first call stores 6000; a later call that
        // reads 6010 puts the game in cycling.
        Long first = firstTime.putIfAbsent(game, full);
        // The Long is unboxed against the long, so this compares values, not references.
        if (first != null && first != full) {
            cycling.add(game);
            return true;
        }

        return false;
    }

    /**
     * The mode a specific game plays: the config value, except in a world that
     * can never get dark, where {@code NIGHT_ONLY} falls back to {@code CLASSIC}.
     */
    public Mode mode(Game game) {
        Mode mode = mode();
        // hasNight runs only in night-only mode, so the clock is only sampled while that mode is
        // configured.
        return mode == Mode.NIGHT_ONLY && !hasNight(game) ? Mode.CLASSIC : mode;
    }

    public Mode mode() {
        // A disabled compass overrides compass.mode entirely.
        if (!plugin.getConfig().getBoolean("compass.enabled", true))
            return Mode.CLASSIC;

        String raw = plugin.getConfig().getString("compass.mode", "night-bonus");
        // Trimming, lowercasing and turning underscores into hyphens lets "NIGHT_ONLY" and "
        // night-only " both match. Null, unknown or misspelt values fall to NIGHT_BONUS.
        String mode = (raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT)).replace('_', '-');
        return switch (mode) {
            case "always" -> Mode.ALWAYS;
            case "night-only" -> Mode.NIGHT_ONLY;
            case "classic", "off", "none" -> Mode.CLASSIC;
            default -> Mode.NIGHT_BONUS;
        };
    }

    public boolean isNight(World world) {
        if (world == null)
            return false;

        // Reduces the day time to 0..23999.
        long time = world.getTime() % 24000L;
        // floorMod keeps negative or oversized config values in range: -1000 becomes 23000, and
        // 37000 becomes 13000.
        long start = Math.floorMod(plugin.getConfig().getLong("compass.night-start", 13000L), 24000L);
        long end = Math.floorMod(plugin.getConfig().getLong("compass.night-end", 23000L), 24000L);
        // When start <= end the window is [start, end). Otherwise it wraps past midnight: with
        // start 22000 and end 2000, times 23000 and 1000 are night and 5000 is day. When start
        // equals end, the window is empty.
        return start <= end ? time >= start && time < end : time >= start || time < end;
    }

    /**
     * Right-click gate for {@code night-only}: while it is day, the tracker does
     * nothing and says so. Other modes are always allowed.
     */
    public boolean clickAllowed(Player player, Game game) {
        // Outside a game the tracker is never blocked.
        if (game == null)
            return true;

        Mode mode = mode(game);
        // A night-only game that mode(game) turned into classic lets every click through.
        if (mode != Mode.NIGHT_ONLY || isNight(game.world()))
            return true;

        plugin.msg().actionBar(player, "compass.day-only");
        plugin.msg().playSound(player, "compass-day", "none");
        return false;
    }

    // ----- The repeating task ----------------------------------------------------

    private void tick() {
        // Each run adds 2, so the real refresh period is the interval rounded up to an even
        // number. With an interval of 5, runs at 2 and 4 return and the run at 6 refreshes.
        elapsed += (int) TIMER_TICKS;
        // The interval is clamped to 2..200 ticks; the default of 10 refreshes every fifth run.
        int interval = Math.max(2, Math.min(200, plugin.getConfig().getInt("compass.live-interval-ticks", 10)));
        if (elapsed < interval)
            return;
        elapsed = 0;

        Mode mode = mode();
        warnNightOnly(mode); // the config may have been reloaded
        // Classic mode drops the night memory, so switching back to another mode starts announcing
        // afresh.
        if (mode == Mode.CLASSIC || plugin.games() == null) {
            wasNight.clear();
            return;
        }

        boolean announce = plugin.getConfig().getBoolean("compass.announce-night", true);
        for (Game game : plugin.games().games()) {
            World world = game.world();
            // Games out of combat or without a world lose all their memory, so their clock is
            // sampled again in the next combat phase.
            if (world == null || !game.phase().isCombat()) {
                wasNight.remove(game);
                firstTime.remove(game);
                cycling.remove(game);
                continue;
            }

            Mode gameMode = mode(game);
            // Only the night reading is dropped here; the clock memory is kept so hasNight stays
            // settled.
            if (gameMode == Mode.CLASSIC) {
                wasNight.remove(game);
                continue;
            }

            boolean night = isNight(world);
            // put returns the previous reading, or null for a game seen for the first time.
            Boolean previous = wasNight.put(game, night);
            // A first reading announces only if it is already night; after that only a flip
            // announces. Example: previous false and now true announces dusk; previous null and
            // now false says nothing.
            if (announce && (previous == null ? night : previous != night))
                announce(game, gameMode, night);

            // always tracks throughout; the night modes only at night.
            if (gameMode == Mode.ALWAYS || night) {
                for (Player player : game.players())
                    if (game.isAlive(player.getUniqueId()) && holdsTracker(player))
                        track(game, player);
            }
        }
    }

    private void announce(Game game, Mode mode, boolean night) {
        String key;
        // Night-only announces both dusk and dawn, night-bonus only dusk, and always never
        // announces.
        if (mode == Mode.NIGHT_ONLY)
            key = night ? "compass.night-falls-only" : "compass.day-breaks-only";
        else if (mode == Mode.NIGHT_BONUS && night)
            key = "compass.night-falls";
        else
            return;

        for (Player player : game.players()) {
            // Announcements reach anyone carrying a tracker anywhere in the inventory, while live
            // tracking needs one held in a hand.
            if (!game.isAlive(player.getUniqueId()) || !carriesTracker(player))
                continue;

            plugin.msg().send(player, key);
            // Dawn falls back to "none" when no compass-day sound is configured, and dusk falls
            // back to a cave ambience.
            plugin.msg().playSound(player, night ? "compass-night" : "compass-day",
                    night ? "ambient.cave 0.6 1.4" : "none");
        }
    }

    private void track(Game game, Player player) {
        Player enemy = game.nearestEnemy(player);
        // With no enemy, the bar says so and the compass target is left unchanged.
        if (enemy == null) {
            plugin.msg().actionBar(player, "compass.live-none");
            return;
        }

        // Also point the real compass needle at the enemy.
        Location from = player.getLocation();
        Location to = enemy.getLocation();
        // The needle is reset on every refresh, so it points where the enemy stood at that
        // refresh.
        player.setCompassTarget(to);

        // Straight-line distance in three dimensions, in whole blocks.
        int distance = (int) Math.round(to.distance(from));
        plugin.msg().actionBar(player, "compass.live",
                "player", enemy.getName(),
                "distance", distance,
                "arrow", arrow(from, to),
                "height", height(from, to));
    }

    /**
     * Arrow from the bearing relative to the player's yaw: the bearing is
     * computed in Minecraft's yaw convention (south = 0, west = 90), so a
     * difference of 0 means straight ahead. The arrows come from the
     * {@code compass.arrows} list, spread evenly around the circle starting
     * with "ahead", and the nearest one is picked; with no entries the arrow
     * stays empty.
     */
    private String arrow(Location from, Location to) {
        List<String> arrows = plugin.msg().list("compass.arrows");
        if (arrows.isEmpty())
            return "";

        // Only the horizontal offset sets the direction; height is shown separately.
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        // Within 0.01 blocks horizontally the bearing is meaningless, so the first arrow is used.
        if (dx * dx + dz * dz < 0.0001)
            return arrows.get(0); // standing on top of them

        // atan2(-dx, dz) gives 0 for a target due south (dz > 0) and 90 for one due west (dx < 0).
        double bearing = Math.toDegrees(Math.atan2(-dx, dz)); // south = 0, west = 90
        // The double modulo keeps the result in [0, 360). Example: bearing 10 and yaw 350 give
        // -340, which becomes 20.
        double diff = ((bearing - from.getYaw()) % 360 + 360) % 360;
        double sector = 360d / arrows.size();
        // With 8 arrows each sector is 45 degrees. A diff of 20 rounds to 0 (ahead), and a diff of
        // 350 rounds to 8, which the modulo wraps back to 0.
        return arrows.get((int) Math.round(diff / sector) % arrows.size());
    }

    /**
     * Height vs. target: "up"/"level"/"down" band plus the block difference.
     * Past the threshold in either direction it shows up or down.
     */
    private String height(Location from, Location to) {
        // Positive means the target is above the player.
        double diff = to.getY() - from.getY();
        // The threshold is at least 1, and the bands are strict: with a threshold of 4, a
        // difference of exactly 4 is still level.
        int threshold = Math.max(1, plugin.getConfig().getInt("compass.height-threshold", 4));

        String key = diff > threshold ? "compass.height.up"
                : diff < -threshold ? "compass.height.down"
                : "compass.height.level";
        // The block count is the absolute rounded difference; only the band text carries the
        // direction.
        return plugin.msg().raw(key, "blocks", (int) Math.round(Math.abs(diff)));
    }

    // ----- Inventory checks --------------------------------------------------------

    /** True while the player HOLDS a tracker (any hand). */
    private boolean holdsTracker(Player player) {
        PlayerInventory inv = player.getInventory();
        return isTracker(inv.getItemInMainHand()) || isTracker(inv.getItemInOffHand());
    }

    /** True while the player CARRIES one anywhere in the inventory. */
    private boolean carriesTracker(Player player) {
        // Empty slots may be null; isTracker handles them.
        for (ItemStack stack : player.getInventory().getContents())
            if (isTracker(stack))
                return true;
        return false;
    }

    private boolean isTracker(ItemStack stack) {
        // With no loot manager nothing counts as a tracker, so both tracking and announcements
        // skip everyone.
        return stack != null && plugin.loot() != null && plugin.loot().isTrackerCompass(stack);
    }
}
