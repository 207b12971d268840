package com.jaldevik.hungergames.ui;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.arena.Arena;
import com.jaldevik.hungergames.util.Msg;
import com.jaldevik.hungergames.world.MapWorlds;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Player-placed <i>join signs</i>: a sign whose first line is one of the
 * configured tags (by default {@code [hg]}, {@code [sg]} or {@code [hungergames]}),
 * with the arena name on line two and an optional room number on line three.
 * <pre>{@code
 * [hg]
 * TOURNEY
 * #3
 * }</pre>
 *
 * <p>A blank arena line makes a random-arena sign. Signs are stored in
 * {@code signs.yml}, their lines are refreshed on a timer, breaking one removes
 * it, and {@link #removeArena(String)} drops all signs of an arena.
 */
public final class JoinSigns implements Listener {

    /**
     * Used only when signs.tags is not a list in the config. A configured list replaces these
     * entirely.
     */
    private static final List<String> DEFAULT_TAGS = List.of("[hg]", "[sg]", "[hungergames]");
    /** What an ordinary player needs to place one. */
    private static final String PERMISSION = "hg.sign.create";
    /** Highest room number a sign may name. */
    private static final int MAX_ROOM = 99;

    private final HungerGamesPlugin plugin;
    /** Where the signs are kept across restarts. */
    private final File file;
    /** "world;x,y,z" key -> the sign's binding. */
    private final Map<String, Entry> signs = new LinkedHashMap<>();
    /** Lines currently painted on each sign, to detect real changes. */
    private final Map<String, String[]> shown = new HashMap<>();
    /**
     * The refresh timer, null while stopped.
     */
    private BukkitTask task;

    public JoinSigns(HungerGamesPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "signs.yml");
    }

    /** Arena + room one sign points at. An empty arena means a random-arena sign. */
    private record Entry(String arena, int room) {
        boolean random() { return arena.isEmpty(); }
    }

    public void start() {
        // Cancels any running timer first, so calling start again never leaves two timers painting
        // signs.
        stop();
        signs.clear();
        shown.clear();
        // Signs written by an older version bind to an arena without a room;
        // they are upgraded once the whole file has been read, so that two of
        // them never claim the same room number by accident.
        List<String[]> legacy = new ArrayList<>();

        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        for (String line : cfg.getStringList("signs")) {
            // The stored form is "world;x,y,z;arena;room". The limit of 4 keeps any further
            // semicolons inside the room part, where parsing then fails.
            String[] parts = line.split(";", 4);
            // Lines without coordinates are skipped and vanish from the file on the next save.
            if (parts.length < 2) continue;
            String key = parts[0] + ";" + parts[1];
            String arena = parts.length > 2 ? parts[2].trim() : "";
            // parseRoom gives 0 for a missing or blank room and -1 for one outside 1..99. Both end
            // up in the numbering pass below.
            int room = parts.length > 3 ? parseRoom(parts[3]) : 0;
            if (arena.isEmpty()) {
                signs.put(key, new Entry("", 0));
            } else if (room > 0) {
                signs.put(key, new Entry(arena, room));
            } else {
                signs.put(key, new Entry(arena, 0));
                legacy.add(new String[] { key, arena });
            }
        }
        // Each put replaces the room-0 entry, so later signs see the numbers given to earlier
        // ones. Rooms 1 and 3 plus two unnumbered signs give rooms 2 and 4.
        for (String[] sign : legacy) {
            signs.put(sign[0], new Entry(sign[1], freeRoom(sign[1], sign[0])));
        }
        if (!legacy.isEmpty()) {
            save();
            plugin.getLogger().info("signs.yml: gave a room number to "
                    + legacy.size() + " join sign(s) from an older version.");
        }

        // The period is at least 10 ticks (default 40), and the first refresh runs 40 ticks after
        // start.
        long every = Math.max(10, plugin.getConfig().getLong("signs.update-ticks", 40L));
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::refresh, 40L, every);
    }

    public void stop() {
        if (task != null) task.cancel();
        task = null;
    }

    /**
     * Returns 0 for null or blank, 1..99 for a valid number and -1 otherwise. "#3", "[3]" and "3"
     * all give 3, while "0" and "100" give -1.
     */
    private static int parseRoom(String text) {
        if (text == null) return 0;
        text = text.replace("#", "").replace("[", "").replace("]", "").trim();
        if (text.isEmpty()) return 0;
        try {
            int room = Integer.parseInt(text);
            return (room >= 1 && room <= MAX_ROOM) ? room : -1;
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    /**
     * blockAt and refresh parse this format back, splitting on the first ';' and then on ','.
     */
    private static String key(Block block) {
        return block.getWorld().getName() + ';'
                + block.getX() + ',' + block.getY() + ',' + block.getZ();
    }

    // ----------------------------------------------------------------- lookup

    /** Whether a block is one of our join signs. */
    public boolean isJoinSign(Block block) {
        return block != null && signs.containsKey(key(block));
    }

    /** Arena a sign points at, or {@code null} for a random-arena sign. */
    public String arenaOf(Block block) {
        Entry entry = block == null ? null : signs.get(key(block));
        return entry == null || entry.random() ? null : entry.arena();
    }

    /** Room a sign targets, or {@code 0} for a random-arena sign. */
    public int roomOf(Block block) {
        Entry entry = block == null ? null : signs.get(key(block));
        // Also 0 for blocks that are not join signs.
        return entry == null ? 0 : entry.room();
    }

    /** The rooms that join signs exist for in one arena. */
    public Set<Integer> roomsOf(String arena) {
        // Sorted ascending, and empty for a null or unknown arena.
        TreeSet<Integer> rooms = new TreeSet<>();
        if (arena == null) return rooms;
        for (Entry entry : signs.values()) {
            if (!entry.random() && entry.room() > 0
                    && entry.arena().equalsIgnoreCase(arena)) {
                rooms.add(entry.room());
            }
        }
        return rooms;
    }

    /** How many signs an arena has. */
    public int countFor(String arena) {
        int n = 0;
        if (arena == null) return 0;
        for (Entry entry : signs.values()) {
            // Random-arena signs never count toward any arena.
            if (!entry.random() && entry.arena().equalsIgnoreCase(arena)) n++;
        }
        return n;
    }

    /** Lowest room number not already used by a sign of the same arena. */
    private int freeRoom(String arena, String exceptKey) {
        Set<Integer> used = new HashSet<>();
        for (Map.Entry<String, Entry> e : signs.entrySet()) {
            // The sign being numbered is left out, so re-editing a sign can keep its own number.
            if (e.getKey().equals(exceptKey)) continue;
            Entry entry = e.getValue();
            if (!entry.random() && entry.arena().equalsIgnoreCase(arena)) {
                used.add(entry.room());
            }
        }
        // Used {1, 2, 4} gives 3. With 1..99 all taken the result is 100, above MAX_ROOM.
        int room = 1;
        while (used.contains(room)) room++;
        return room;
    }

    /** Writes all signs to signs.yml. */
    private void save() {
        // Rewrites the whole file from the map, in the map's insertion order.
        YamlConfiguration cfg = new YamlConfiguration();
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, Entry> e : signs.entrySet()) {
            // A random sign has no arena and therefore no room -- written as
            // "world;x,y,z;".
            Entry entry = e.getValue();
            lines.add(entry.random()
                    ? e.getKey() + ';'
                    : e.getKey() + ';' + entry.arena() + ';' + entry.room());
        }
        cfg.set("signs", lines);
        try {
            cfg.save(file);
        } catch (IOException ex) {
            // A failed write is only logged. The signs in memory stay as they are and are written
            // again on the next save.
            plugin.getLogger().warning("Could not save signs.yml: " + ex.getMessage());
        }
    }

    // ------------------------------------------------------------------ create

    /** Plain text of a sign line, whatever colours the player typed into it. */
    private static String plain(Component line) {
        return line == null ? "" : PlainTextComponentSerializer.plainText().serialize(line).trim();
    }

    private Set<String> tags() {
        // Checking isList keeps the defaults when the key is absent. An empty configured list
        // leaves no tags, so no sign becomes a join sign.
        List<String> raw = plugin.getConfig().isList("signs.tags")
                ? plugin.getConfig().getStringList("signs.tags") : DEFAULT_TAGS;
        // Normalise the same way the sign's first line is read.
        Set<String> tags = new HashSet<>();
        for (String tag : raw) {
            if (tag == null) continue;
            String norm = Msg.strip(tag).trim().toLowerCase(Locale.ROOT);
            if (!norm.isEmpty()) tags.add(norm);
        }
        return tags;
    }

    private static boolean canManage(Player player) {
        return player.hasPermission(PERMISSION) || player.hasPermission("hg.admin");
    }

    /**
     * Turns a sign whose first line is a tag into a join sign.
     *
     * <p>A blank arena line makes a random-arena sign. Otherwise the room comes
     * from line three, or the next free number when that line is blank. All four
     * lines are then replaced by the sign's live text.
     */
    @EventHandler(ignoreCancelled = true)
    public void onSignChange(SignChangeEvent event) {
        // A sign is a join sign only when its first line is one of the tags,
        // compared on the plain text so colours do not matter.
        String first = plain(event.line(0)).toLowerCase(Locale.ROOT);
        // Tags are rebuilt from the config on each sign edit.
        if (!tags().contains(first)) return;

        Player player = event.getPlayer();
        if (!canManage(player)) {
            plugin.msg().send(player, "no-permission");
            // Cancelling keeps the typed text from being applied to the sign.
            event.setCancelled(true);
            return;
        }

        // Arena name on line two.
        String raw = plain(event.line(1)).replace("[", "").replace("]", "").trim();
        String arena = "";
        if (!raw.isEmpty()) {
            // Brackets are stripped so "[TOURNEY]" also works. The name is sanitised before
            // lookup, and the arena's own name is stored rather than the typed text.
            Arena found = plugin.arenas().get(MapWorlds.sanitize(raw));
            if (found == null) {
                plugin.msg().send(player, "arena-unknown", "map", raw);
                plugin.msg().send(player, "sign-usage");
                event.setCancelled(true);
                return;
            }
            arena = found.name();
        }

        String k = key(event.getBlock());
        int room = 0;
        if (!arena.isEmpty()) {
            // Room on line three -- optional. A blank line means "the next free
            // number".
            room = parseRoom(plain(event.line(2)));
            if (room < 0) {
                plugin.msg().send(player, "sign.bad-room", "max", MAX_ROOM);
                plugin.msg().send(player, "sign-usage");
                event.setCancelled(true);
                return;
            }
            // A blank room line takes the lowest number free in this arena, ignoring this block's
            // previous entry.
            if (room == 0) room = freeRoom(arena, k);
        }

        // A sign already registered at this block is replaced.
        signs.put(k, new Entry(arena, room));
        save();
        String[] lines = lines(signs.get(k));
        for (int i = 0; i < 4; i++) event.line(i, Msg.color(lines[i]));
        // Drops the cached lines so the next refresh repaints and waxes this sign even if its text
        // matches.
        shown.remove(k);

        if (arena.isEmpty()) {
            plugin.msg().send(player, "sign-created",
                    "map", plugin.msg().raw("sign.random-arena"));
        } else {
            plugin.msg().send(player, "sign.created-room",
                    "map", arena, "room", room);
            int cap = plugin.games().maxRoomsPerArena();
            // A room above the room limit is still saved, and the player is only warned.
            if (room > cap) {
                plugin.msg().send(player, "sign.room-over-limit",
                        "room", room, "max", cap);
            }
        }
    }

    /** Removes a join sign when someone allowed to manage signs breaks it. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // With HIGH priority and ignoreCancelled, a break already cancelled by another handler
        // leaves the sign registered.
        if (!isJoinSign(event.getBlock())) return;
        Player player = event.getPlayer();
        if (!canManage(player)) {
            // Players who cannot manage signs cannot break the block at all.
            event.setCancelled(true);
            plugin.msg().send(player, "sign.break-denied");
            return;
        }
        String k = key(event.getBlock());
        signs.remove(k);
        shown.remove(k);
        save();
        plugin.msg().send(player, "sign-removed");
    }

    /**
     * Removes every join sign of an arena and writes the {@code sign.deleted}
     * lines onto the blocks.
     *
     * <p>The chunks are requested with {@link World#getChunkAtAsync}, and the
     * lines are only written if no new sign was registered at that spot while
     * waiting.
     *
     * @return how many signs were removed.
     */
    public int removeArena(String arena) {
        if (arena == null || arena.isEmpty()) return 0;
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, Entry> e : signs.entrySet()) {
            Entry entry = e.getValue();
            if (!entry.random() && entry.arena().equalsIgnoreCase(arena)) {
                keys.add(e.getKey());
            }
        }
        // When nothing matched, the file is not rewritten.
        if (keys.isEmpty()) return 0;
        for (String k : keys) {
            signs.remove(k);
            shown.remove(k);
        }
        // Entries are removed and saved before the chunk requests, so the containsKey check in the
        // callback only sees signs placed afterwards.
        save();

        List<String> deletedLines = plugin.msg().list("sign.deleted",
                "arena", arena.toUpperCase(Locale.ROOT));
        for (String k : keys) {
            Block block = blockAt(k);
            if (block == null) continue;
            World world = block.getWorld();
            int x = block.getX(), y = block.getY(), z = block.getZ();
            try {
                // >> 4 gives the chunk coordinate and rounds toward negative infinity: x = 17 is
                // chunk 1 and x = -1 is chunk -1.
                world.getChunkAtAsync(x >> 4, z >> 4).whenComplete((chunk, error) -> {
                    if (error != null || chunk == null) return; // chunk could not be loaded
                    if (signs.containsKey(k)) return;           // re-created while we waited
                    writeLines(world.getBlockAt(x, y, z), deletedLines);
                });
            } catch (RuntimeException ex) {
                // Only a failure thrown while requesting the chunk ends up here. The sign entry
                // stays removed either way.
                plugin.getLogger().fine("Could not clear the join sign at " + k + ": " + ex.getMessage());
            }
        }
        return keys.size();
    }

    /** Writes raw message lines onto the front of a sign block. */
    private static void writeLines(Block block, List<String> raw) {
        // The block may have changed while the chunk loaded, so anything but a sign is left alone.
        if (!Tag.ALL_SIGNS.isTagged(block.getType())
                || !(block.getState() instanceof Sign sign)) return;
        SignSide side = sign.getSide(Side.FRONT);
        for (int i = 0; i < 4; i++) {
            // Missing or null lines become blank, and lines past the fourth are ignored.
            String line = i < raw.size() && raw.get(i) != null ? raw.get(i) : "";
            side.line(i, Msg.color(line));
        }
        // update(false, false) forces no block type change and applies no physics.
        sign.update(false, false);
    }

    /** Block behind a stored "world;x,y,z" key, or {@code null} when it is gone. */
    private static Block blockAt(String k) {
        // Splits on the first ';' only. A missing world or bad coordinates give null.
        String[] parts = k.split(";", 2);
        if (parts.length < 2) return null;
        World world = Bukkit.getWorld(parts[0]);
        if (world == null) return null;
        String[] coords = parts[1].split(",");
        try {
            return world.getBlockAt(Integer.parseInt(coords[0]),
                    Integer.parseInt(coords[1]), Integer.parseInt(coords[2]));
        } catch (RuntimeException ex) {
            return null;
        }
    }

    // ----------------------------------------------------------------- display

    /** The four lines a sign should show, never {@code null}. */
    private String[] lines(Entry entry) {
        String[] picked;
        if (entry == null || entry.random()) {
            picked = plugin.games().signLines(null);
        } else {
            // Show the room number when it is not room 1 or the arena has
            // signs for more than one room.
            boolean multiple = entry.room() > 1
                    || roomsOf(entry.arena()).size() > 1;
            // A room of 0 is passed on as room 1.
            picked = plugin.games().signLines(
                    entry.arena(), Math.max(1, entry.room()), multiple);
        }
        String[] lines = new String[4];
        for (int i = 0; i < 4; i++) {
            // Pads or trims whatever signLines returns to exactly four non-null lines.
            lines[i] = picked != null && i < picked.length && picked[i] != null
                    ? picked[i] : "";
        }
        return lines;
    }

    private void refresh() {
        if (signs.isEmpty()) return;
        boolean dropped = false;
        // Iterate a copy: broken signs are removed from the map during the loop.
        for (var entry : new ArrayList<>(signs.entrySet())) {
            String k = entry.getKey();
            String[] parts = k.split(";", 2);
            if (parts.length < 2) continue;
            World world = Bukkit.getWorld(parts[0]);
            // Signs in a world that is not loaded are kept and checked again on the next run.
            if (world == null) continue;
            String[] coords = parts[1].split(",");
            int x, y, z;
            try {
                x = Integer.parseInt(coords[0]);
                y = Integer.parseInt(coords[1]);
                z = Integer.parseInt(coords[2]);
            } catch (RuntimeException ex) {
                // A malformed key is dropped, and the file is rewritten once after the loop.
                signs.remove(k);
                shown.remove(k);
                dropped = true;
                continue;
            }
            // Unloaded chunks are skipped rather than loaded by the refresh.
            if (!world.isChunkLoaded(x >> 4, z >> 4)) continue;
            Block block = world.getBlockAt(x, y, z);
            if (!Tag.ALL_SIGNS.isTagged(block.getType())) {
                // Broken without an event (by a piston, a world edit, ...).
                signs.remove(k);
                shown.remove(k);
                dropped = true;
                continue;
            }

            String[] next = lines(entry.getValue());
            // Unchanged text skips the block update entirely.
            if (Arrays.equals(next, shown.get(k))) continue;
            if (!(block.getState() instanceof Sign sign)) continue;
            SignSide side = sign.getSide(Side.FRONT);
            for (int i = 0; i < 4; i++) side.line(i, Msg.color(next[i]));
            // Wax the sign so players cannot edit it.
            sign.setWaxed(true);
            sign.update(false, false);
            // Lines are cached only after the sign was written, so a sign whose state was not a
            // Sign is retried next run.
            shown.put(k, next);
        }
        if (dropped) save();
    }
}
