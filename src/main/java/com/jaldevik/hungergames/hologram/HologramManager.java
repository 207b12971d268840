/*
 * Keeps a registry of leaderboard holograms in holograms.yml and mirrors each record with at most
 * one live, non-persistent TextDisplay while its chunk is loaded. start() reloads the file,
 * registers the chunk and entity listeners once, purges marked displays that are not the
 * registered spawn, spawns into loaded chunks and schedules a repeating refresh; stop() undoes
 * only the live part. A refresh writes a per-type snapshot into tops and then rebuilds the text of
 * every spawned display of that type. Season points come synchronously from the season cache,
 * while other types use an asynchronous stats query guarded per type. Registry changes rewrite the
 * whole file and roll the in-memory map back when the write fails.
 */
package com.jaldevik.hungergames.hologram;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.platform.Platform;
import com.jaldevik.hungergames.season.SeasonManager;
import com.jaldevik.hungergames.stats.PlayerStats;
import com.jaldevik.hungergames.stats.StatsStore;
import com.jaldevik.hungergames.util.Msg;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Leaderboard holograms: static TextDisplays that show a top list (points, wins, kills or season points).
 *
 * Holograms are stored in their own file (holograms.yml, NOT config.yml) and are created at runtime
 * (/hg hologram create ...). The main config only contains the on/off switch (holograms.enabled) and the
 * refresh interval.
 *
 * Spawned holograms are never persistent and carry the hg_hologram mark; this manager removes its own
 * leftovers on the main thread.
 *
 * Display text is set through Platform.get().displayText().
 */
public final class HologramManager implements Listener {

    /**
     * load() rejects records whose type is not listed here; refresh(String) and text() treat every
     * non-season type as a stats query.
     */
    public static final List<String> TYPES = List.of("points", "wins", "kills", "season_points");
    /**
     * Used when a file record has no size key and when /hg hologram create names no size; both
     * create and load clamp sizes to 1..MAX_SIZE, so 0 becomes 1 and 50 becomes 20.
     */
    public static final int DEFAULT_SIZE = 10;
    public static final int MAX_SIZE = 20;

    static final String FILE = "holograms.yml";

    private final HungerGamesPlugin plugin;
    /**
     * The value stored under this key is the hologram id, which markOf and leftover use to tell
     * our displays from any other TextDisplay.
     */
    private final NamespacedKey key;

    /** id -> saved hologram. Insertion order is the load/creation order (stable listing). */
    private final Map<String, Hologram> holograms = new LinkedHashMap<>();
    /** id -> currently spawned display (absent while its chunk is not loaded). */
    private final Map<String, TextDisplay> spawned = new HashMap<>();
    /** type -> the entries of the last snapshot (name + value). */
    private final Map<String, List<Entry>> tops = new HashMap<>();
    /** Types with a top query still in flight. */
    private final Set<String> querying = new HashSet<>();

    /**
     * Non-null only while the refresh timer runs; create() treats null as the sign that start()
     * has not yet done a full spawn.
     */
    private BukkitTask task;
    private boolean enabled;
    /**
     * start() never unregisters, so this flag keeps repeated starts from registering the listener
     * twice; shutdown() resets it.
     */
    private boolean listening;
    /** false after a broken file load: nothing gets saved (we would overwrite the broken file). */
    private boolean fileOk = true;
    /**
     * Next candidate numeric id; load raises it above the highest numeric id read and create
     * advances it after each successful save.
     */
    private int nextId = 1;

    /**
     * One leaderboard hologram. Positions of created holograms are stored rounded to 2 decimals.
     */
    public record Hologram(String id, String type, int size, String world, double x, double y, double z) {

        /** Chunk X coordinate (floor of the double coordinate, shifted by 4). */
        int chunkX() {
            // Flooring before the arithmetic shift keeps negative coordinates right: x = -0.5
            // floors to -1, and -1 >> 4 is -1, so the hologram lands in chunk -1 rather than 0.
            return (int) Math.floor(x) >> 4;
        }

        int chunkZ() {
            return (int) Math.floor(z) >> 4;
        }

        /** Does this hologram stand in the given chunk? */
        boolean in(Chunk c) {
            return c.getX() == chunkX() && c.getZ() == chunkZ() && c.getWorld().getName().equals(world);
        }
    }

    /** A snapshot list entry: the display name and the value for that type. */
    private record Entry(String name, int value) {
    }

    /**
     * Only stores references; nothing is read or spawned until start() runs.
     */
    public HologramManager(HungerGamesPlugin plugin) {
        this.plugin = plugin;
        this.key = new NamespacedKey(plugin, "hg_hologram");
    }

    // --------------------------------------------------------------- lifecycle

    /** Stops, loads the file from disk, spawns and starts refreshing. */
    public void start() {
        // Stopping first cancels any earlier timer and despawns old entities before the map is
        // reloaded, so a second start never leaves two timers or orphaned displays.
        stop();
        // Read on every start so a reload picks up a changed switch.
        this.enabled = plugin.getConfig().getBoolean("holograms.enabled", true);
        load();
        if (!listening) {
            Bukkit.getPluginManager().registerEvents(this, plugin);
            listening = true;
        }
        // stop() has emptied spawned, so every marked display in the loaded worlds counts as a
        // leftover here and is removed, even when the feature is off.
        removeLeftovers();
        // The listeners stay registered in this case; their handlers check enabled and the
        // registry themselves.
        if (!enabled || holograms.isEmpty()) {
            return;
        }
        spawnLoaded();
        // The interval is at least 10 seconds, converted at 20 ticks per second: 60 gives 1200
        // ticks, while a configured 3 is raised to 10 and gives 200. The first run follows after
        // 20 ticks.
        long period = Math.max(10, plugin.getConfig().getInt("holograms.refresh-seconds", 60)) * 20L;
        task = Bukkit.getScheduler().runTaskTimer(plugin, () -> refresh(), 20L, period);
    }

    /** Removes the spawned entities - only live objects, the file keeps the definitions. */
    public void stop() {
        if (task != null) {
            task.cancel();
        }
        task = null;
        // Invalid references are skipped because those entities are already gone from the world.
        for (TextDisplay d : spawned.values()) {
            if (d.isValid()) {
                d.remove();
            }
        }
        spawned.clear();
        // With spawned empty, any marked display still loaded counts as a leftover, including ones
        // that were never tracked.
        removeLeftovers();
        // Clearing the guard lets the next start query at once; a late result from an old query
        // still reaches tops through sync().
        querying.clear();
    }

    /** Disable path: stop() plus unregistering the events. */
    public void shutdown() {
        stop();
        // listening is reset afterwards so a later start() registers the handlers again.
        HandlerList.unregisterAll(this);
        listening = false;
    }

    public boolean enabled() {
        return enabled;
    }

    /** False if holograms.yml existed but could not be read - writes/creates are impossible until reload. */
    public boolean fileOk() {
        return fileOk;
    }

    // --------------------------------------------------------------- registry

    public Collection<Hologram> all() {
        // A copy, so callers can iterate while create or remove changes the map.
        return List.copyOf(holograms.values());
    }

    public Hologram get(String id) {
        return id == null ? null : holograms.get(id);
    }

    /**
     * Saves a new hologram record (with the next free numeric id) and spawns it if the feature is on.
     *
     * @return the record, or null if the file is broken, the world is gone or saving failed (in which case
     *         the in-memory add is rolled back).
     */
    public Hologram create(Location where, String type, int size) {
        World world = where.getWorld();
        // A broken file blocks creation, because saving is refused while fileOk is false.
        if (world == null || !fileOk) {
            return null;
        }
        // Skips taken ids: with nextId 3 and ids "3" and "4" present, the loop ends at "5" with
        // nextId 5, and a successful save then moves nextId to 6.
        String id = String.valueOf(nextId);
        while (holograms.containsKey(id)) {
            id = String.valueOf(++nextId);
        }
        // Size is clamped to 1..MAX_SIZE and coordinates are rounded to two decimals, so the
        // stored record matches what a reload reads back.
        Hologram h = new Hologram(id, type, Math.max(1, Math.min(MAX_SIZE, size)), world.getName(),
                round(where.getX()), round(where.getY()), round(where.getZ()));
        holograms.put(id, h);
        // The record is put first because save() serializes the map; on failure it is taken out
        // again so memory matches the file.
        if (!save()) {
            holograms.remove(id);
            return null;
        }
        nextId++;
        if (enabled) {
            // start() reloads the file that was just saved successfully, so the new record
            // survives the reload and is spawned together with all the others.
            if (task == null) {
                start(); // no refresh task running yet
            } else {
                spawn(h);
            }
            // For stats types the query is asynchronous, so until the first snapshot arrives the
            // display shows the loading line.
            refresh(type); // fill the fresh display right away
        }
        return h;
    }

    /** Removes from the registry and the file first, then despawns. False if the remove was not saved. */
    public boolean remove(Hologram h) {
        // Unknown ids return false without touching the file.
        if (!fileOk || holograms.remove(h.id()) == null) {
            return false;
        }
        if (!save()) {
            // Re-adding puts the record at the end of the insertion order, so a failed remove
            // changes the listing order.
            holograms.put(h.id(), h);
            return false;
        }
        // The entity is despawned only after a successful save, so a failed remove leaves the
        // hologram visible and registered.
        TextDisplay display = spawned.remove(h.id());
        if (display != null && display.isValid()) {
            display.remove();
        }
        return true;
    }

    /** The nearest hologram in the location's world within radius, optionally of a given type. */
    public Hologram nearest(Location where, String type, double radius) {
        Hologram best = null;
        // Starting at radius squared limits matches to the radius: with radius 5 a hologram 3
        // blocks away gives 9, which is at most 25. Because of <=, equal distances go to the later
        // record.
        double bestSq = radius * radius;
        World world = where.getWorld();
        if (world == null) {
            return null;
        }
        for (Hologram h : holograms.values()) {
            if (!h.world().equals(world.getName()) || (type != null && !h.type().equals(type))) {
                continue;
            }
            double dx = h.x() - where.getX();
            double dy = h.y() - where.getY();
            double dz = h.z() - where.getZ();
            double distSq = dx * dx + dy * dy + dz * dz;
            if (distSq <= bestSq) {
                bestSq = distSq;
                best = h;
            }
        }
        return best;
    }

    // --------------------------------------------------------------- file

    private File file() {
        return new File(plugin.getDataFolder(), FILE);
    }

    /** Reads holograms.yml into memory. Entries with an unknown type or without a world are skipped. */
    private void load() {
        // Clearing tops means freshly spawned displays show the loading line until the next
        // refresh fills the snapshot.
        holograms.clear();
        tops.clear();
        nextId = 1;
        // Reset on every load, so fixing the file and reloading makes writes possible again.
        fileOk = true;

        File f = file();
        // fileOk stays true here, so the first create writes a new file.
        if (!f.isFile()) {
            return; // no file = no holograms yet, that is normal
        }
        YamlConfiguration yml = new YamlConfiguration();
        try {
            yml.load(f);
        } catch (InvalidConfigurationException | IOException e) {
            fileOk = false; // the broken file must never be overwritten from the empty in-memory state
            plugin.getLogger().severe("holograms.yml could not be read, so no hologram is shown and the file "
                    + "is not changed until you fix it and use /hg reload: " + e.getMessage());
            return;
        }
        ConfigurationSection sec = yml.getConfigurationSection("holograms");
        if (sec == null) {
            return;
        }
        for (String id : sec.getKeys(false)) {
            ConfigurationSection s = sec.getConfigurationSection(id);
            if (s == null) {
                continue;
            }
            // The type is lowercased, so "Wins" in the file is accepted as "wins".
            String type = s.getString("type", "").toLowerCase(Locale.ROOT);
            String world = s.getString("world", "");
            if (!TYPES.contains(type) || world == null || world.isBlank()) {
                plugin.getLogger().warning("holograms.yml: hologram '" + id + "' has no valid type or world; it is ignored.");
                continue;
            }
            // Missing x, y or z read as 0.0; the size is clamped just as in create.
            holograms.put(id, new Hologram(id, type,
                    Math.max(1, Math.min(MAX_SIZE, s.getInt("size", DEFAULT_SIZE))), world,
                    s.getDouble("x"), s.getDouble("y"), s.getDouble("z")));
            try {
                // A numeric id such as "7" raises nextId to at least 8, so new ids never collide
                // with loaded ones.
                nextId = Math.max(nextId, Integer.parseInt(id) + 1);
            } catch (NumberFormatException ignored) {
                // non-numeric id - create() skips taken ids anyway
            }
        }
    }

    /** Writes the whole registry to holograms.yml. false = write failed (the caller rolls back). */
    private boolean save() {
        // After a failed load nothing is ever written, so the unreadable file stays as it was.
        if (!fileOk) {
            return false;
        }
        YamlConfiguration yml = new YamlConfiguration();
        // The file is rebuilt from the registry on every save, so only the header and the six keys
        // per record are kept.
        yml.options().setHeader(List.of(
                "Leaderboard holograms of TwoCHungerGames (/hg hologram create|remove|list).",
                "type: points, wins, kills or season_points; size: lines (1-" + MAX_SIZE + "); x/y/z: bottom of the text."));
        for (Hologram h : holograms.values()) {
            String p = "holograms." + h.id() + ".";
            yml.set(p + "type", h.type());
            yml.set(p + "size", h.size());
            yml.set(p + "world", h.world());
            yml.set(p + "x", h.x());
            yml.set(p + "y", h.y());
            yml.set(p + "z", h.z());
        }
        // Without records no "holograms" key would be written at all; load() copes with a missing
        // section either way.
        if (holograms.isEmpty()) {
            yml.createSection("holograms"); // keep an empty section in the file
        }
        try {
            yml.save(file());
            return true;
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Could not save holograms.yml", e);
            return false;
        }
    }

    private static double round(double v) {
        // Rounds half up at two decimals: 1.237 becomes 123.7, rounds to 124 and gives 1.24.
        return Math.round(v * 100.0) / 100.0;
    }

    // --------------------------------------------------------------- spawn / despawn

    private void spawnLoaded() {
        // Each spawn call checks liveness and chunk loading itself, so this is safe to repeat on
        // every refresh.
        for (Hologram h : holograms.values()) {
            spawn(h);
        }
    }

    /**
     * Spawns one hologram display. No-op if it is alive, its world is not loaded or its chunk is not loaded.
     */
    private void spawn(Hologram h) {
        if (!enabled) {
            return; // nothing spawns while the feature is off
        }
        TextDisplay live = spawned.get(h.id());
        if (live != null && live.isValid()) {
            return; // idempotent - chunk-load bursts and overlapping refreshes must not double-spawn
        }
        // Clears a reference to a dead entity so leftover() no longer treats that entity as the
        // live spawn.
        spawned.remove(h.id()); // drop a stale reference
        World world = Bukkit.getWorld(h.world());
        if (world == null || !world.isChunkLoaded(h.chunkX(), h.chunkZ())) {
            return; // spawning into an unloaded chunk would force-load it
        }
        // Built before spawning so the consumer can set the text before the entity is added to the
        // world, and it never appears blank.
        Component text = text(h);
        try {
            TextDisplay d = world.spawn(new Location(world, h.x(), h.y(), h.z()), TextDisplay.class, td -> {
                // Not persistent, so the display is never saved with its chunk; the mark lets
                // leftover detection find any copy that remains.
                td.setPersistent(false);
                td.getPersistentDataContainer().set(key, PersistentDataType.STRING, h.id());
                td.setBillboard(Display.Billboard.CENTER); // always faces the player - readable from all sides
                td.setAlignment(TextDisplay.TextAlignment.CENTER);
                // A very wide line width keeps the ranking lines from wrapping.
                td.setLineWidth(1000);
                td.setShadowed(true);
                Platform.get().displayText(td, text);
            });
            // Stored only on success; after an exception the next refresh or chunk load tries
            // again.
            spawned.put(h.id(), d);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "Could not spawn the hologram " + h.id(), e);
        }
    }

    // --------------------------------------------------------------- leftover cleanup

    /** The hologram id a display carries, or null (we mark our spawned displays only). */
    private String markOf(Entity e) {
        // Only TextDisplays are inspected, so other marked entity kinds are never treated as ours.
        if (!(e instanceof TextDisplay)) {
            return null;
        }
        return e.getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }

    /** A display with our mark that is not the registered live spawn. */
    private boolean leftover(Entity e) {
        String id = markOf(e);
        if (id == null) {
            return false; // ours is always marked - everything else is somebody else's display
        }
        TextDisplay live = spawned.get(id);
        // A marked display is a leftover when its id has no live spawn (for example, a removed
        // hologram) or when the live spawn is a different entity.
        return live == null || !live.getUniqueId().equals(e.getUniqueId());
    }

    /** Removes every leftover display found in the loaded entities. */
    private void removeLeftovers() {
        int removed = 0;
        // Covers only entities that are loaded now; displays in unloaded chunks are caught by
        // onEntitiesLoad when they come back.
        for (World w : Bukkit.getWorlds()) {
            for (TextDisplay d : w.getEntitiesByClass(TextDisplay.class)) {
                if (leftover(d)) {
                    d.remove();
                    removed++;
                }
            }
        }
        if (removed > 0) {
            plugin.getLogger().fine("Holograms: removed " + removed + " leftover display(s).");
        }
    }

    // --------------------------------------------------------------- events

    /** Spawns the holograms of a freshly loaded chunk, deferred by one tick. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkLoad(ChunkLoadEvent e) {
        // anyIn is a cheap pre-check so most chunk loads schedule no task.
        if (!enabled || holograms.isEmpty() || !anyIn(e.getChunk())) {
            return;
        }
        // Only the world name and coordinates are captured, so the task does not keep the Chunk
        // object.
        Chunk c = e.getChunk();
        String world = c.getWorld().getName();
        int cx = c.getX();
        int cz = c.getZ();
        // Iterate the registry at run time so holograms added in between are included; spawn() is idempotent.
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (Hologram h : List.copyOf(holograms.values())) {
                if (h.world().equals(world) && h.chunkX() == cx && h.chunkZ() == cz) {
                    spawn(h);
                }
            }
        });
    }

    /** Despawns the registered spawns of an unloading chunk - only live objects. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkUnload(ChunkUnloadEvent e) {
        // When nothing is spawned there is nothing to despawn, so the registry scan is skipped.
        if (spawned.isEmpty()) {
            return;
        }
        Chunk c = e.getChunk();
        for (Hologram h : holograms.values()) {
            if (!h.in(c)) {
                continue;
            }
            // Dropping the entry lets the next chunk load spawn a fresh display through spawn().
            TextDisplay d = spawned.remove(h.id());
            if (d != null && d.isValid()) {
                d.remove();
            }
        }
    }

    /** Safety net: leftover displays die the moment their entities load again. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntitiesLoad(EntitiesLoadEvent e) {
        // Runs even while the feature is off, so marked displays that were not removed earlier do
        // not stay in the world.
        for (Entity entity : e.getEntities()) {
            if (leftover(entity)) {
                entity.remove();
            }
        }
    }

    private boolean anyIn(Chunk c) {
        for (Hologram h : holograms.values()) {
            if (h.in(c)) {
                return true;
            }
        }
        return false;
    }

    // --------------------------------------------------------------- refresh

    private void refresh() {
        if (!enabled || holograms.isEmpty()) {
            return;
        }
        // Respawning on every cycle retries holograms whose spawn failed or whose chunk-load task
        // was missed.
        spawnLoaded();
        // The set collects each type once, so several holograms of one type share a single query
        // per cycle.
        Set<String> types = new HashSet<>();
        for (Hologram h : holograms.values()) {
            types.add(h.type());
        }
        for (String type : types) {
            refresh(type);
        }
    }

    /**
     * Fetches the snapshot for one type and updates its displays.
     */
    private void refresh(String type) {
        // The season path is synchronous and bypasses the in-flight guard.
        if (type.equals("season_points")) {
            // Season points come from the cached season top.
            SeasonManager sm = plugin.seasons();
            List<Entry> fromCache = new ArrayList<>();
            if (sm != null) {
                for (SeasonManager.FinalEntry fe : sm.cachedTop()) {
                    fromCache.add(new Entry(fe.name(), fe.points()));
                }
            }
            // Without a season manager the empty list fills every rank with the empty-slot line.
            tops.put(type, fromCache);
            update(type);
            return;
        }
        StatsStore stats = plugin.stats();
        // add() returns false when the type is already present, which is how an in-flight query
        // blocks a second one.
        if (stats == null || !stats.isOpen() || !querying.add(type)) {
            return; // store closed or the previous query is still in flight
        }
        // One query serves the largest hologram of the type: sizes 5 and 12 fetch 12 entries, and
        // smaller holograms use only the first ones.
        int fetch = 1;
        for (Hologram h : holograms.values()) {
            if (h.type().equals(type)) {
                fetch = Math.max(fetch, h.size());
            }
        }
        // The completion callback may run on another thread, so sync() moves all map and entity
        // work to the main thread.
        stats.top(type, fetch).whenComplete((ranked, err) -> sync(() -> {
            // The guard is released before the error check, so a failed query does not block the
            // next cycle.
            querying.remove(type);
            if (err != null || ranked == null) {
                return; // keep the last snapshot on screen; the next refresh tries again
            }
            List<Entry> list = new ArrayList<>();
            for (PlayerStats ps : ranked) {
                // "points" reaches the default branch; "season_points" never gets here because it
                // returned earlier.
                int value = switch (type) {
                    case "wins" -> ps.getWins();
                    case "kills" -> ps.getKills();
                    default -> ps.getPoints();
                };
                list.add(new Entry(ps.getName(), value));
            }
            tops.put(type, list);
            update(type);
        }));
    }

    /** Rebuilds the text of every spawned hologram of the given type. */
    private void update(String type) {
        // Only live displays are updated; holograms spawned later get the current snapshot through
        // text() in spawn().
        for (Hologram h : holograms.values()) {
            if (!h.type().equals(type)) {
                continue;
            }
            TextDisplay d = spawned.get(h.id());
            if (d != null && d.isValid()) {
                Platform.get().displayText(d, text(h));
            }
        }
    }

    // --------------------------------------------------------------- content

    /**
     * Builds the hologram text from the last snapshot: title, size lines (empty slots filled out), footer.
     */
    private Component text(Hologram h) {
        Msg msg = plugin.msg();
        List<Component> lines = new ArrayList<>();
        String type = h.type();
        String p = "hologram.display.";

        if (type.equals("season_points")) {
            SeasonManager sm = plugin.seasons();
            SeasonManager.Season season = sm == null ? null : sm.current();
            // With no current season the hologram shows only its title and the no-season line,
            // without rank lines.
            if (season == null) {
                lines.add(msg.component(p + "title.season-none", "size", h.size()));
                lines.add(msg.component(p + "no-season"));
                return join(msg, lines);
            }
            lines.add(msg.component(p + "title.season-points", "size", h.size(), "season", season.name()));
        } else {
            lines.add(msg.component(p + "title." + type, "size", h.size()));
        }

        List<Entry> top = tops.get(type);
        // tops has no entry for a type until its first snapshot, for example right after load().
        if (top == null) {
            lines.add(msg.component(p + "loading"));
        } else {
            // Always exactly size rank lines: with size 10 and 3 entries, ranks 1 to 3 show
            // players and 4 to 10 show the empty-slot line.
            for (int i = 0; i < h.size(); i++) {
                if (i < top.size()) {
                    String name = top.get(i).name();
                    // Null or blank names fall back to the configured empty-name text instead of
                    // leaving the rank blank.
                    if (name == null || name.isBlank()) {
                        name = msg.raw("placeholder.top.empty-name");
                    }
                    lines.add(msg.component(p + "line", "rank", i + 1, "player", name, "value", top.get(i).value()));
                } else {
                    lines.add(msg.component(p + "line-empty", "rank", i + 1));
                }
            }
        }
        return join(msg, lines);
    }

    /** Appends the optional footer and joins the lines. */
    private static Component join(Msg msg, List<Component> lines) {
        // A footer that is blank once its formatting is stripped is left out, so a blank trailing
        // line never appears.
        String footer = msg.has("hologram.display.footer") ? msg.raw("hologram.display.footer") : "";
        if (!Msg.strip(footer).isBlank()) {
            lines.add(Msg.color(footer));
        }
        return Component.join(JoinConfiguration.newlines(), lines);
    }

    // --------------------------------------------------------------- helpers

    /** Runs on the main thread: directly when already there, otherwise scheduled. */
    private void sync(Runnable task) {
        // Once the plugin is disabled a late query result is dropped and never scheduled.
        if (!plugin.isEnabled()) {
            return;
        }
        // On the main thread the task runs at once, so synchronous callers update without waiting
        // a tick.
        if (Bukkit.isPrimaryThread()) {
            task.run();
        } else {
            try {
                Bukkit.getScheduler().runTask(plugin, task);
            } catch (RuntimeException ignored) {
                // plugin disabled in the meantime - the late query has nothing left to update
            }
        }
    }
}
