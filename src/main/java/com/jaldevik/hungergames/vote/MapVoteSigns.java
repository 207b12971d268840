/*
 * Turns player-written signs into live vote displays for a pool. When the first line is a
 * configured tag and the second reads "vote" or "vote:<pool>", onSignChange records the block in
 * the signs map, saves it to vote-signs.yml and draws the display one tick later. onBreak removes
 * the record. start() must run first: it reloads the map from the file and schedules refresh.
 * refresh redraws only signs whose lines differ from the shown cache and drops entries whose block
 * is no longer a sign.
 */
package com.jaldevik.hungergames.vote;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.integration.PapiText;
import com.jaldevik.hungergames.platform.Platform;
import com.jaldevik.hungergames.util.Msg;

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

/* Plain-text vote signs.
 * [hg]                     <- first line: a tag such as [hg], [sg] or [hungergames]
 * vote                     <- second line: "vote" for the "default" pool, or "vote:<pool>"
 * ---------------------------------------------------------------------------------------------------- */
public final class MapVoteSigns implements Listener {

    /**
     * Used only when signs.tags in the config is not a list; entries are compared after colour
     * stripping and lowercasing.
     */
    private static final List<String> DEFAULT_TAGS = List.of("[hg]", "[sg]", "[hungergames]");
    
    /**
     * Second-line keyword; "vote:" followed by a name selects a pool other than "default".
     */
    private static final String WORD = "vote";

    private final HungerGamesPlugin plugin;
    private final MapVoteManager manager;
    private final File file;
    /** "world;x,y,z" to pool name. */
    private final Map<String, String> signs = new LinkedHashMap<>();
    /** The lines last written, so we only touch the sign when something changed. */
    private final Map<String, String[]> shown = new HashMap<>();
    private BukkitTask task;

    MapVoteSigns(HungerGamesPlugin plugin, MapVoteManager manager) {
        this.plugin = plugin;
        this.manager = manager;
        this.file = new File(plugin.getDataFolder(), "vote-signs.yml");
    }

    /** Read vote-signs.yml and start the refresh task. */
    void start() {
        // Cancelling first means calling start again, for example on reload, never leaves two
        // refresh timers running.
        stop();
        signs.clear();
        shown.clear();
        YamlConfiguration data = YamlConfiguration.loadConfiguration(file);
        for (String entry : data.getStringList("signs")) {
            // With a limit of 3 any further semicolons stay in the pool part;
            // "world;10,64,-5;arena" gives world, "10,64,-5" and "arena", while "world;10,64,-5"
            // has no pool and falls back to "default".
            String[] parts = entry.split(";", 3); // world; x,y,z; pool
            if (parts.length < 2) continue;
            String pool = parts.length > 2 && !parts[2].isBlank() ? parts[2].trim().toLowerCase(Locale.ROOT) : "default";
            // The key is rebuilt in the same "world;x,y,z" form that key(Block) produces, so
            // lookups by block match; coordinates are not checked here, and refresh later drops
            // entries that do not parse.
            signs.put(parts[0] + ";" + parts[1], pool);
        }
        // The interval is never below 10 ticks and defaults to 40; the first refresh waits 40
        // ticks.
        long every = Math.max(10L, plugin.getConfig().getLong("signs.update-ticks", 40L));
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::refresh, 40L, every);
    }

    void stop() {
        if (task != null) task.cancel();
        task = null;
    }

    // ------------------------------------------------------------------
    // Registry
    // ------------------------------------------------------------------

    private static String key(Block block) {
        // Negative coordinates keep their sign, for example "world;-3,64,12", which refresh splits
        // back apart.
        return block.getWorld().getName() + ";" + block.getX() + "," + block.getY() + "," + block.getZ();
    }

    /** True if the block is a placed vote sign. */
    public boolean isVoteSign(Block block) {
        return block != null && signs.containsKey(key(block));
    }

    /** The pool a placed vote sign belongs to, or null. */
    public String poolOf(Block block) {
        return block == null ? null : signs.get(key(block));
    }

    // ------------------------------------------------------------------
    // Creation / removal
    // ------------------------------------------------------------------

    private void save() {
        // Writes the whole map, one "world;x,y,z;pool" string per entry, in the insertion order
        // the LinkedHashMap keeps. If writing fails, the error is only logged and the in-memory
        // map stays as it is.
        YamlConfiguration data = new YamlConfiguration();
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, String> entry : signs.entrySet()) {
            out.add(entry.getKey() + ";" + entry.getValue());
        }
        data.set("signs", out);
        try {
            data.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save vote-signs.yml: " + e.getMessage());
        }
    }

    private static String trimmed(String text) {
        return text == null ? "" : text.trim();
    }

    private Set<String> tags() {
        // Read from the config on every call, so an edited tag list applies to the next sign
        // without a restart; null and blank entries are skipped.
        List<String> listed = plugin.getConfig().isList("signs.tags")
                ? plugin.getConfig().getStringList("signs.tags")
                : DEFAULT_TAGS;
        Set<String> out = new HashSet<>();
        for (String tag : listed) {
            if (tag == null) continue;
            String cleaned = Msg.strip(tag).trim().toLowerCase(Locale.ROOT);
            if (!cleaned.isEmpty()) out.add(cleaned);
        }
        return out;
    }

    private static boolean canManage(Player player) {
        return player.hasPermission("hg.sign.create") || player.hasPermission("hg.admin");
    }

    /**
     * Runs at LOWEST priority so the sign is recognised and cancelled before later listeners see
     * the event.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onSignChange(SignChangeEvent event) {
        // Trimmed and lowercased, so " [HG] " matches the tag "[hg]".
        String tag = trimmed(Platform.get().signLine(event, 0)).toLowerCase(Locale.ROOT);
        if (!tags().contains(tag)) return;
        // Brackets are removed from the second line, so "[Vote:Arena]" becomes "vote:arena" just
        // as "vote:arena" does.
        String line = trimmed(Platform.get().signLine(event, 1)).replace("[", "").replace("]", "").trim().toLowerCase(Locale.ROOT);
        /* Accept "vote" (default pool) or "vote:<pool>". */
        String pool;
        if (line.equals(WORD)) {
            pool = "default";
        } else if (line.startsWith(WORD + ":")) {
            pool = line.substring(WORD.length() + 1).trim();
            // "vote:" with nothing after it still selects the default pool.
            if (pool.isEmpty()) pool = "default";
        } else {
            return;
        }
        // Cancelled as soon as the lines form a vote sign, even when the checks below then fail,
        // so the typed lines are not applied.
        event.setCancelled(true);

        Player player = event.getPlayer();
        if (!canManage(player)) {
            plugin.msg().send(player, "no-permission");
            return;
        }
        if (!manager.poolExists(pool)) {
            plugin.msg().send(player, "vote.unknown-pool", "pool", pool);
            plugin.msg().send(player, "vote.sign.usage");
            return;
        }
        Block block = event.getBlock();
        String key = key(block);
        // Copied into a variable that is never reassigned, because pool is reassigned above and so
        // cannot be captured by the lambda.
        String poolName = pool;
        
        signs.put(key, pool);
        // Dropping the cached lines forces the next write, even if an older sign here showed
        // identical text.
        shown.remove(key);
        save();
        plugin.msg().send(player, "vote.sign.created", "pool", manager.poolDisplay(pool));
        // The vanilla write happens after this event, so update one tick later.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The check skips the write if the sign was broken during the tick in between.
            if (signs.containsKey(key)) write(block, key, lines(poolName));
        });
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // Signs that are not registered are left to the server.
        if (!isVoteSign(event.getBlock())) return;
        Player player = event.getPlayer();
        // A player without the permission cannot break a vote sign at all, so the record and the
        // block stay together.
        if (!canManage(player)) {
            event.setCancelled(true);
            plugin.msg().send(player, "sign.break-denied");
            return;
        }
        String key = key(event.getBlock());
        signs.remove(key);
        shown.remove(key);
        save();
        plugin.msg().send(player, "vote.sign.removed");
    }

    // ------------------------------------------------------------------
    // Display
    // ------------------------------------------------------------------

    /** The four lines for a pool, with PlaceholderAPI placeholders applied. */
    private String[] lines(String pool) {
        String state;
        // The checks run in order: a disabled manager wins over an unknown pool, and only a known
        // pool shows either a countdown or the join text.
        if (!manager.enabled()) {
            state = plugin.msg().raw("vote.sign.state.disabled");
        } else if (!manager.poolExists(pool)) {
            state = plugin.msg().raw("vote.sign.state.unknown-pool");
        } else {
            int countdown = manager.countdownOf(pool);
            state = countdown >= 0
                    ? plugin.msg().raw("vote.sign.state.countdown", "seconds", countdown)
                    : plugin.msg().raw("vote.sign.state.join");
        }
        List<String> shaped = plugin.msg().list("vote.sign.lines",
                "pool", manager.poolDisplay(pool),
                "count", manager.queued(pool),
                "max", manager.maxPlayersFor(pool),
                "state", state);
        String[] out = new String[4];
        for (int i = 0; i < 4; i++) {
            // Missing or null configured lines become empty strings, so the array always has
            // exactly four entries; configured lines beyond four are ignored.
            out[i] = i < shaped.size() && shaped.get(i) != null ? shaped.get(i) : "";
        }
        // Placeholders are resolved with no player, since every viewer sees the same sign.
        return PapiText.apply(null, out);
    }

    /** Write the lines to the sign. Nothing if the block is not a sign. */
    private void write(Block block, String key, String[] lines) {
        if (!Tag.ALL_SIGNS.isTagged(block.getType()) || !(block.getState() instanceof Sign sign)) return;
        SignSide side = sign.getSide(Side.FRONT);
        for (int i = 0; i < 4; i++) Platform.get().signLine(side, i, Msg.color(lines[i]));
        // Waxing stops players from editing the text in game.
        sign.setWaxed(true); // players can't edit it
        // update(false, false) neither forces the state onto a block that changed type nor applies
        // physics.
        sign.update(false, false);
        // The cache is updated only after a real write; when the early return skips a non-sign,
        // nothing is cached.
        shown.put(key, lines);
    }

    /** Update every placed sign that changed. Runs on the main thread. */
    private void refresh() {
        if (signs.isEmpty()) return;
        boolean mutated = false;
        // The loop iterates over a copy because entries are removed inside it, which would break
        // iteration of the live map.
        for (Map.Entry<String, String> entry : new ArrayList<>(signs.entrySet())) {
            // The limit of 2 splits only at the first ";", giving the world name and "x,y,z".
            String[] parts = entry.getKey().split(";", 2);
            if (parts.length < 2) continue;
            World world = Bukkit.getWorld(parts[0]);
            // Signs in a world that is not loaded are kept rather than removed, so they return
            // when the world loads.
            if (world == null) continue;
            String[] coords = parts[1].split(",");
            int x;
            int y;
            int z;
            try {
                x = Integer.parseInt(coords[0]);
                y = Integer.parseInt(coords[1]);
                z = Integer.parseInt(coords[2]);
            } catch (RuntimeException e) {
                signs.remove(entry.getKey());
                shown.remove(entry.getKey());
                mutated = true;
                continue;
            }
            // Touching an unloaded chunk would load it, so skip it until it is loaded.
            if (!world.isChunkLoaded(x >> 4, z >> 4)) continue;
            Block block = world.getBlockAt(x, y, z);
            // The block is no longer a sign, for example because it was removed without a break
            // event, so the registration is dropped.
            if (!Tag.ALL_SIGNS.isTagged(block.getType())) {
                signs.remove(entry.getKey());
                shown.remove(entry.getKey());
                mutated = true;
                continue;
            }
            String[] fresh = lines(entry.getValue());
            // A sign with no cached lines compares as different, so each sign is written on its
            // first refresh.
            if (Arrays.equals(fresh, shown.get(entry.getKey()))) continue;
            write(block, entry.getKey(), fresh);
        }
        // The file is written once per refresh, and only when entries were dropped.
        if (mutated) save();
    }
}
