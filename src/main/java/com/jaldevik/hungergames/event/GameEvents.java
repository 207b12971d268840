/*
 * Runs the midgame events of one game, driven by the game's own second counter: the first tickLive
 * (or a manual trigger) plans the runs and starts a half-second visual timer, and each later tick
 * moves every run through announce, countdown, start, per-second work and end. Planning first
 * places events with a configured time, then fills random weighted events. Each random event
 * slides forward until it overlaps no airdrop or earlier event window, and everything must end
 * before a margin ahead of the game's end. The visual timer stops itself and ends all runs once
 * the game leaves LIVE; stop additionally restores any feast that was placed.
 */
package com.jaldevik.hungergames.event;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.arena.Arena;
import com.jaldevik.hungergames.game.Game;
import com.jaldevik.hungergames.game.GamePhase;
import com.jaldevik.hungergames.util.Msg;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * The midgame events of one running game; announcements reach the players of that game only.
 */
public final class GameEvents {
    /** Airdrop times used in scaled-down games. */
    private static final List<Integer> FAST_AIRDROP_TIMES = List.of(30, 60);

    /**
     * Used only when airdrops.times is absent from the config; a present but empty list means no
     * airdrops.
     */
    private static final List<Integer> DEFAULT_AIRDROP_TIMES = List.of(240, 480);

    /** The game length the configured times are written for; short test games scale to theirs. */
    private static final double REFERENCE_LENGTH = 1200.0;

    private final HungerGamesPlugin plugin;
    private final Game game;

    /**
     * Planned and running events, sorted by announceAt after planning; manual triggers append to
     * the end. Ended runs are pruned at the end of each tick.
     */
    private final List<EventRun> runs = new ArrayList<>();
    /**
     * Kept apart from runs because runs drops a feast once it ends, while stop still has to
     * restore every feast that was ever created.
     */
    private final List<FeastEvent> feasts = new ArrayList<>();

    /** Keys of the chests placed by a feast. */
    private final Set<String> feastChests = new HashSet<>();

    /**
     * The repeating visual timer; null before begin and after cancelTask.
     */
    private BukkitTask task;
    private boolean begun;
    /**
     * Once set, by stop or by the watcher, tickLive and trigger do nothing for the rest of this
     * object's life.
     */
    private boolean closed;
    private boolean suppressed;

    /** The game second the clock is currently on. */
    private int elapsed;

    /** The scheduled length of the game the events were planned for. */
    private int gameLength = 1200;

    /** Factor applied to configured seconds; below 1 only in short test-mode games. */
    private double scale = 1.0;

    public GameEvents(Game game) {
        this.game = game;
        this.plugin = JavaPlugin.getPlugin(HungerGamesPlugin.class);
    }

    /**
     * Advances the events to the given game second; the first call plans them for a game of the
     * given length.
     */
    public void tickLive(int elapsed, int length) {
        if (closed) {
            return;
        }
        this.elapsed = elapsed;
        try {
            // Planning happens exactly once, on the first live tick, using the length passed on
            // that call.
            if (!begun) {
                begin(length);
            }
            // Iterates a copy so that any change to runs made while an event acts cannot break the
            // loop.
            for (EventRun run : new ArrayList<>(runs)) {
                step(run);
            }
            // If an exception skipped this line, the ended runs are simply pruned on the next
            // tick.
            runs.removeIf(run -> run.ended);
        } catch (RuntimeException e) {
            // The game is far more important than any event riding on top of it.
            plugin.getLogger().log(Level.WARNING, "Game events failed on " + gameName(), e);
        }
    }

    /** Ends all events and removes the feasts. */
    public void stop() {
        // Set first so the watcher and any later tick stop touching the runs.
        closed = true;
        cancelTask();
        endAll();
        for (FeastEvent feast : feasts) {
            // Each feast is restored on its own, so one failure does not leave the other feasts
            // standing.
            try {
                feast.restore();
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.WARNING, "Could not remove the feast on " + gameName(), e);
            }
        }
        feasts.clear();
        feastChests.clear();
    }

    /** Whether a chest belongs to a feast. */
    public boolean onChestOpen(String chest) {
        return chest != null && feastChests.contains(chest);
    }

    /** The live countdown in the game's sidebar: the active event, or the next one on its way. */
    public void decorateSidebar(List<String> lines) {
        try {
            String line = sidebarLine();
            // A sidebar that already holds 15 lines is left untouched.
            if (line == null || line.isEmpty() || lines.size() >= 15) {
                return;
            }
            // Insert before the first blank line, or at the end if there is none.
            int insertAt = lines.size();
            for (int i = 0; i < lines.size(); i++) {
                String existing = lines.get(i);
                if (existing == null || Msg.strip(existing).isBlank()) {
                    insertAt = i;
                    break;
                }
            }
            lines.add(insertAt, line);
        } catch (RuntimeException e) {
            // The scoreboard is not worth the game.
        }
    }

    /** Runs this event right now, unless the game is over or this event is already running. */
    public Trigger trigger(EventType type) {
        if (closed || !isLive()) {
            return new Trigger(Result.NOT_LIVE, 0);
        }
        // Only an announced, unfinished run of the same type blocks; a run that is merely
        // scheduled does not.
        for (EventRun run : runs) {
            if (run.type == type && run.announced && !run.ended) {
                return new Trigger(Result.BUSY, 0);
            }
        }
        // A trigger before the first tick plans with the default length of 1200 and also starts
        // the visual timer.
        if (!begun) {
            begin(gameLength);
        }
        // A run that is only scheduled gives way; one that is already warning somebody stays.
        runs.removeIf(run -> run.type == type && !run.announced);

        EventRun run = create(type);
        run.announceAt = elapsed;
        // Example: elapsed 100, lead 15 and duration 40 give startAt 115, endAt 155, and a
        // reported wait of 15 seconds.
        run.startAt = elapsed + lead(type);
        run.endAt = run.startAt + duration(type);
        runs.add(run);
        // Announced at once instead of on the next tick; if announce throws, guard ends the run,
        // yet STARTED is still returned.
        guard(run, () -> {
            run.announced = true;
            run.announce();
        });
        return new Trigger(Result.STARTED, run.startAt - elapsed);
    }

    /** While suppressed, runs not yet announced are dropped; announced ones carry on. */
    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
        if (suppressed) {
            // Announced runs keep going; later planned runs are dropped here and again in step if
            // they come due while suppressed.
            runs.removeIf(run -> !run.announced);
        }
    }

    public boolean suppressed() {
        return suppressed;
    }

    // --- Planning and clock ---

    /**
     * Starts the visual tick and plans the events for a game of the given length. Events that do
     * not fit are skipped.
     */
    private void begin(int length) {
        begun = true;
        gameLength = Math.max(1, length);
        // Scaling applies only in test mode and only below half the reference length, and the
        // factor never drops under 0.05.
        scale = game.testMode() && gameLength < REFERENCE_LENGTH * 0.5 ? Math.max(0.05, gameLength / REFERENCE_LENGTH) : 1.0;
        // First run after 10 ticks, then every 10 ticks, on the main thread.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::watch, 10L, 10L);
        // With suppression or events.enabled off, nothing is planned, but the timer still runs so
        // manual triggers get their visuals.
        if (!suppressed && config().getBoolean("events.enabled", true)) {
            plan();
        }
    }

    private void plan() {
        FileConfiguration config = config();
        // Example: a 1200-second game with the default margin of 60 gives a deadline of 1140; no
        // event may end later.
        int deadline = gameLength - seconds("events.deathmatch-margin", 60, 5);
        int gap = seconds("events.gap", 30, 3);
        // Occupied windows include both events and airdrops; nothing may overlap any of them.
        List<int[]> windows = new ArrayList<>();
        if (config.getBoolean("airdrops.enabled", true)) {
            // The fall time is at least 2 seconds, and at most 10 in scaled games.
            int fall = Math.max(2, config.getInt("airdrops.fall-seconds", 15));
            if (scale < 1.0) {
                // Scaled games cap the airdrop fall time.
                fall = Math.min(fall, 10);
            }
            for (int at : airdropTimes()) {
                if (at > 0) {
                    // Example: an airdrop at 240 with gap 30 and fall 15 occupies [210, 285].
                    windows.add(new int[]{at - gap, at + fall + gap});
                }
            }
        }

        Map<EventType, Integer> planned = new EnumMap<>(EventType.class);

        // Scheduled events: lead and duration scale with the same factor as their "times".
        for (EventType type : EventType.values()) {
            if (!enabled(type)) {
                continue;
            }
            // Configured times are in unscaled seconds; zero or less means the type is left to the
            // random fill.
            int at = config.getInt(type.path("at"), defaultAt(type));
            if (at <= 0) {
                continue;
            }
            int mainAt = Math.max(1, (int) Math.round(at * scale));
            int announceAt = mainAt - lead(type);
            int endAt = mainAt + duration(type);
            // Scheduled events are placed without checking the occupied windows; only the game
            // start and the deadline can reject them.
            if (announceAt < 1 || endAt > deadline) {
                plugin.getLogger().info("Event " + type.id() + " (at " + at + "s) does not fit in the game time of "
                        + gameName() + ": skipped.");
                continue;
            }
            add(type, mainAt, windows, gap);
            planned.merge(type, 1, Integer::sum);
        }

        // Random fill: weighted types, each up to its own cap.
        int count = Math.max(0, config.getInt("events.max-random", 2));
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // The first random event aims between 150 and 240 seconds, both scaled with a floor of 10.
        int at = between("events.first-delay", 150, 240, 10);
        for (int i = 0; i < count; i++) {
            EventType type = pick(planned, random);
            if (type == null) {
                break;
            }
            int lead = lead(type);
            int duration = duration(type);
            // The start is kept at lead + 1 or later so its announcement never falls before second
            // 1.
            int start = Math.max(at, lead + 1);
            // Slide forward until it fits, leaving the gap both ways; slides can chain, so loop.
            for (int guard = 0; guard < 64; guard++) {
                boolean moved = false;
                for (int[] window : windows) {
                    // Overlap test between the span from announcement to end and the window.
                    // Example: window [210, 285], lead 15, duration 40, start 200: 185 < 285 and
                    // 240 > 210, so start becomes 300 and the announcement falls at 285.
                    if (start - lead < window[1] && start + duration > window[0]) {
                        start = window[1] + lead;
                        moved = true;
                    }
                }
                if (!moved) {
                    break;
                }
            }
            if (start + duration > deadline) {
                break; // The deadline is monotonic: nothing further can fit either.
            }
            add(type, start, windows, gap);
            planned.merge(type, 1, Integer::sum);
            // The next random event aims an interval after this one's start, not after its end.
            at = start + between("events.interval", 180, 300, 10);
        }
        // Sort by announcement time.
        runs.sort(java.util.Comparator.comparingInt(r -> r.announceAt));
        if (!runs.isEmpty()) {
            StringBuilder plan = new StringBuilder();
            for (EventRun run : runs) {
                plan.append(' ').append(run.type.id()).append('@').append(run.startAt).append('s');
            }
            plugin.getLogger().fine("Events planned on " + gameName() + ":" + plan);
        }
    }

    private void add(EventType type, int startAt, List<int[]> windows, int gap) {
        EventRun run = create(type);
        run.startAt = startAt;
        // Clamped so no announcement is due before second 1.
        run.announceAt = Math.max(1, startAt - lead(type));
        run.endAt = startAt + duration(type);
        runs.add(run);
        // The window carries the gap on both sides, so later random events keep their distance.
        windows.add(new int[]{run.announceAt - gap, run.endAt + gap});
    }

    /** Weighted pick among the random types still allowed their turn; null when none is. */
    private EventType pick(Map<EventType, Integer> planned, ThreadLocalRandom random) {
        List<EventType> candidates = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        int total = 0;
        for (EventType type : EventType.values()) {
            // Any type with a positive time counts as scheduled and is never drawn at random.
            if (!enabled(type) || config().getInt(type.path("at"), defaultAt(type)) > 0) {
                continue; // Scheduled or disabled types never enter the raffle.
            }
            int weight = Math.max(0, config().getInt(type.path("weight"), defaultWeight(type)));
            // With no max-times set, each random type may appear only once per game.
            int cap = Math.max(0, config().getInt(type.path("max-times"), 1));
            if (weight <= 0 || planned.getOrDefault(type, 0) >= cap) {
                continue;
            }
            candidates.add(type);
            weights.add(weight);
            total += weight;
        }
        if (total <= 0) {
            return null;
        }
        // Example: FOG 10, GLOW 6, ACID_RAIN 8 make a total of 24; a roll of 12 leaves 2 after FOG
        // and -4 after GLOW, so GLOW is picked.
        int roll = random.nextInt(total);
        for (int i = 0; i < candidates.size(); i++) {
            roll -= weights.get(i);
            if (roll < 0) {
                return candidates.get(i);
            }
        }
        return candidates.get(candidates.size() - 1);
    }

    /** Scaled-down games use fixed short airdrop times. */
    private List<Integer> airdropTimes() {
        if (scale < 1.0) {
            return FAST_AIRDROP_TIMES;
        }
        List<Integer> configured = config().getIntegerList("airdrops.times");
        return configured.isEmpty() && !config().contains("airdrops.times") ? DEFAULT_AIRDROP_TIMES : configured;
    }

    // --- Running ---

    private EventRun create(EventType type) {
        return switch (type) {
            // Every feast is also recorded in feasts so stop can restore it after its run is gone.
            case FEAST -> {
                FeastEvent feast = new FeastEvent(this);
                feasts.add(feast);
                yield feast;
            }
            case FOG -> new EffectEvent(this, type, "darkness", "blindness", false);
            case GLOW -> new EffectEvent(this, type, "glowing", "glowing", true);
            case ACID_RAIN -> new AcidRainEvent(this);
        };
    }

    /**
     * Each call advances a run by at most one stage, so announce, start and end fall on separate
     * ticks even when their times coincide.
     */
    private void step(EventRun run) {
        if (!run.announced) {
            if (elapsed < run.announceAt) {
                return;
            }
            if (suppressed && !run.started) {
                // Suppressed: runs not yet announced are dropped.
                run.ended = true;
                return;
            }
            guard(run, () -> {
                run.announced = true;
                run.announce();
            });
        } else if (!run.started) {
            if (elapsed < run.startAt) {
                // The countdown receives the seconds still left before the start.
                guard(run, () -> run.countdown(run.startAt - elapsed));
                return;
            }
            guard(run, () -> {
                run.started = true;
                run.start();
            });
        } else if (!run.ended) {
            if (elapsed >= run.endAt) {
                // Runs that run out of time end with expected = true; every other end passes
                // false.
                finish(run, true);
            } else {
                // The event receives the seconds elapsed since its own start.
                guard(run, () -> run.second(elapsed - run.startAt));
            }
        }
    }

    /** Runs every 10 ticks: drives the visuals of the running events. */
    private void watch() {
        if (closed) {
            cancelTask();
            return;
        }
        try {
            // Covers a game that leaves LIVE or loses its world without stop being called; feasts
            // are left standing until stop restores them.
            if (!isLive()) {
                // The game is no longer live: do the cleanup ourselves.
                closed = true;
                cancelTask();
                endAll();
                return;
            }
            for (EventRun run : runs) {
                if (run.started && !run.ended) {
                    guard(run, run::visual);
                }
            }
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "Game events failed on " + gameName(), e);
        }
    }

    private void endAll() {
        // Only started runs get an end call; planned or announced ones are just marked ended.
        for (EventRun run : new ArrayList<>(runs)) {
            if (run.started && !run.ended) {
                finish(run, false);
            } else {
                run.ended = true;
            }
        }
        runs.clear();
    }

    private void finish(EventRun run, boolean expected) {
        if (run.ended) {
            return;
        }
        // Marked before end is called, so a failing or re-entered end never runs twice.
        run.ended = true;
        try {
            run.end(expected);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "Event " + run.type.id() + " could not end cleanly on " + gameName(), e);
        }
    }

    /** Any exception inside one event stops that one event and nothing else. */
    void guard(EventRun run, Runnable action) {
        try {
            action.run();
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "Event " + run.type.id() + " failed on " + gameName() + "; it was stopped.", e);
            finish(run, false);
        }
    }

    private void cancelTask() {
        if (task == null) {
            return;
        }
        try {
            // A failing cancel is ignored; the reference is dropped either way.
            task.cancel();
        } catch (RuntimeException e) {
            // Already gone.
        }
        task = null;
    }

    private String sidebarLine() {
        if (closed || !isLive() || !config().getBoolean("events.scoreboard", true)) {
            return null;
        }
        // Priority: a running non-feast event ending soonest, then an announced one starting
        // soonest, then the next planned one. A running feast never appears.
        EventRun live = null;
        EventRun soon = null;
        EventRun later = null;
        for (EventRun run : runs) {
            if (run.ended) {
                continue;
            }
            if (run.started) {
                if (run.type != EventType.FEAST && (live == null || run.endAt < live.endAt)) {
                    live = run;
                }
            } else if (run.announced) {
                if (soon == null || run.startAt < soon.startAt) {
                    soon = run;
                }
            } else if (later == null || run.startAt < later.startAt) {
                later = run;
            }
        }
        if (live != null) {
            return msg().raw("event.scoreboard.active",
                    "event", name(live.type), "time", EventUtil.format(live.remaining()));
        }
        if (soon != null) {
            return msg().raw("event.scoreboard.soon",
                    "event", name(soon.type), "time", EventUtil.format(soon.startAt - elapsed));
        }
        if (later != null) {
            return msg().raw("event.scoreboard.next",
                    "event", name(later.type), "time", EventUtil.format(later.startAt - elapsed));
        }
        return null;
    }

    private String name(EventType type) {
        return msg().raw(type.lang("name"));
    }

    // --- Package services ---

    FileConfiguration config() {
        return plugin.getConfig();
    }

    boolean enabled(EventType type) {
        return config().getBoolean(type.path("enabled"), true);
    }

    /** Seconds of warning before the event arrives, already in this game's scale. */
    int lead(EventType type) {
        // The feast uses its own countdown with a floor of 10; other types take their own
        // warning-seconds, else the global one, with a floor of 5.
        if (type == EventType.FEAST) {
            return seconds(type.path("countdown"), 60, 10);
        }
        int fallback = config().getInt("events.warning-seconds", 15);
        return scaled(config().getInt(type.path("warning-seconds"), fallback), 5);
    }

    /** Seconds the event runs once started, already in this game's scale. */
    int duration(EventType type) {
        return switch (type) {
            case FEAST -> seconds(type.path("beam-seconds"), 30, 5);
            case FOG -> seconds(type.path("duration"), 40, 8);
            case GLOW -> seconds(type.path("duration"), 10, 5);
            case ACID_RAIN -> seconds(type.path("duration"), 45, 8);
        };
    }

    private static int defaultAt(EventType type) {
        // Only the feast has a fixed time by default; the others are random.
        return type == EventType.FEAST ? 600 : 0;
    }

    private static int defaultWeight(EventType type) {
        return switch (type) {
            case FEAST -> 10;
            case FOG -> 10;
            case GLOW -> 6;
            case ACID_RAIN -> 8;
        };
    }

    private int seconds(String path, int fallback, int minimum) {
        return scaled(config().getInt(path, fallback), minimum);
    }

    private int scaled(int seconds, int minimum) {
        // Negative values count as 0 before scaling. Example with scale 0.25: 40 gives 10; 15
        // gives 4, which the minimum of 5 raises to 5.
        return Math.max(minimum, (int) Math.round(Math.max(0, seconds) * scale));
    }

    private int between(String prefix, int minDefault, int maxDefault, int minimum) {
        int min = seconds(prefix + ".min", minDefault, minimum);
        // Max is raised to min when configured lower, so the range is never empty.
        int max = Math.max(min, seconds(prefix + ".max", maxDefault, minimum));
        // Both ends are inclusive: min 150 and max 240 yield any value from 150 to 240.
        return min + ThreadLocalRandom.current().nextInt(max - min + 1);
    }

    HungerGamesPlugin plugin() {
        return plugin;
    }

    /** Whether this game's rules allow PvP. */
    boolean pvpAllowed() {
        return game.pvpAllowed();
    }

    Msg msg() {
        return plugin.msg();
    }

    /** The game second the clock is on. */
    int elapsed() {
        return elapsed;
    }

    World world() {
        return game.world();
    }

    Arena arena() {
        return game.arena();
    }

    boolean isLive() {
        // The game is live only while it has a world and is in the LIVE phase.
        return game.world() != null && game.phase() == GamePhase.LIVE;
    }

    void addFeastChest(String key) {
        feastChests.add(key);
    }

    void log(String message) {
        plugin.getLogger().info(message + " (" + gameName() + ")");
    }

    /** Runs the action on the main thread, directly if already there. */
    void runSync(Runnable action) {
        // On the main thread the action runs at once; from another thread it is queued for the
        // next tick.
        if (Bukkit.isPrimaryThread()) {
            action.run();
            return;
        }
        try {
            Bukkit.getScheduler().runTask(plugin, action);
        } catch (RuntimeException e) {
            // Scheduling failed; the action is dropped.
        }
    }

    /** The living players of this game that are in its world. */
    List<Player> alivePlayers() {
        List<Player> alive = new ArrayList<>();
        World world = game.world();
        if (world == null) {
            return alive;
        }
        for (Player player : game.players()) {
            // Only players still alive in the game and standing in its world count; spectators and
            // players elsewhere are left out.
            if (game.isAlive(player.getUniqueId()) && world.equals(player.getWorld())) {
                alive.add(player);
            }
        }
        return alive;
    }

    /**
     * Every living tribute of this game: the living players, plus the valid non-player enemies of
     * the first of them that are in the game world.
     */
    List<LivingEntity> tributes() {
        // The enemies come from game.enemiesOf for the first living player only, so the result
        // depends on that player's view.
        List<LivingEntity> result = new ArrayList<>(alivePlayers());
        Set<UUID> seen = new HashSet<>();
        for (LivingEntity player : result) {
            seen.add(player.getUniqueId());
        }
        World world = game.world();
        // With no living player there is nobody to ask for enemies, so the list stays empty.
        if (result.isEmpty()) {
            return result;
        }
        // Living mobs only: dead or foreign-world ones are none of this game's business.
        for (LivingEntity entity : game.enemiesOf((Player) result.get(0))) {
            // Players are skipped because they were already added; seen also drops mobs that are
            // listed twice.
            if (!(entity instanceof Player) && seen.add(entity.getUniqueId())
                    && entity.isValid() && world != null && world.equals(entity.getWorld())) {
                result.add(entity);
            }
        }
        return result;
    }

    /** Whether the entity is in this game's world. */
    boolean inGameWorld(LivingEntity entity) {
        World world = game.world();
        return world != null && world.equals(entity.getWorld());
    }

    void broadcast(String key, Object... args) {
        // Sent to every player of the game, including the dead, unlike alivePlayers.
        for (Player player : game.players()) {
            msg().send(player, key, args);
        }
    }

    void title(String titleKey, String subtitleKey, Object... args) {
        for (Player player : game.players()) {
            msg().showTitle(player, titleKey, subtitleKey, 5, 50, 15, args);
        }
    }

    void sound(String name, String fallback) {
        for (Player player : game.players()) {
            msg().playSound(player, name, fallback);
        }
    }

    private String gameName() {
        return game.arena().name() + " #" + game.instance();
    }

    /** The outcome of a manual trigger. */
    public record Trigger(Result result, int seconds) {}

    public enum Result {
        STARTED, NOT_LIVE, BUSY
    }
}
