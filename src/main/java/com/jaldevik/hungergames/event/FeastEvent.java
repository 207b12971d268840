/*
 * Sets up a one-time feast at the arena center and removes it later. announce resolves the center
 * and broadcasts the lead time, and countdown repeats chosen seconds. start loads the chunks near
 * the center asynchronously, then place puts an optional altar block at the center and up to a
 * configured number of filled single chests on a ring around it. Every block change goes through
 * set, which records the prior block data so restore can revert it. visual draws the beam only
 * after a successful placement, and a failed placement ends the pass at once.
 */
package com.jaldevik.hungergames.event;

import com.jaldevik.hungergames.arena.Arena;
import com.jaldevik.hungergames.game.SpigotCompat;
import com.jaldevik.hungergames.platform.Platform;
import com.jaldevik.hungergames.util.Locs;
import com.jaldevik.hungergames.util.Msg;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Chest;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.InventoryHolder;

/** The Feast: scatters well-stocked chests around the arena center and marks them with a beam. */
final class FeastEvent extends EventRun {

    /**
     * Pairs a changed block with a copy of its data from before the change, which restore writes
     * back.
     */
    private record Placed(Block block, BlockData original) {}

    /** Ring offsets (horizontal) the chests are placed around the arena center. */
    private static final int[][] RING = {
            {1, 0}, {0, 1}, {-1, 0}, {0, -1},
            {1, 1}, {-1, 1}, {-1, -1}, {1, -1},
            {2, 0}, {0, 2}, {-2, 0}, {0, -2}
    };

    /** Upper bound on the configured number of chests. */
    private static final int MAX_CHESTS = 8;
    /** Floors above / below the arena center to look for a free, supported spot. */
    private static final int SEARCH_UP = 3, SEARCH_DOWN = 8;
    /** How many blocks above the arena center the beam rises. */
    private static final int BEAM_HEIGHT = 24;

    /**
     * Entries follow the order of the set calls, and restore walks them in reverse.
     */
    private final List<Placed> placed = new ArrayList<>();
    /** Block keys of tribute feet and head blocks, so no block is placed inside a tribute. */
    private final Set<String> occupied = new HashSet<>();
    private World world;
    private Location center;
    /**
     * Becomes true only when place made at least one chest, and gates visual.
     */
    private boolean spawned;
    private Particle beam, spark;

    FeastEvent(GameEvents events) {
        super(events, EventType.FEAST);
    }

    @Override
    void announce() {
        world = events.world();
        center = world == null ? null : centerOf(world, events.arena());
        // Clamped at zero, so with startAt 300 and elapsed 240 the message says 60, and once the
        // start has passed it says 0.
        int left = Math.max(0, startAt - events.elapsed());
        Object[] ph = pairs("seconds", left);
        events.broadcast(type.lang("announce"), ph);
        events.title("event.warning-title", type.lang("warning-subtitle"), ph);
        events.sound("event-warning", "block.bell.use 1 0.6");
    }

    @Override
    void countdown(int left) {
        if ((left == 30 || left == 10 || (left <= 5 && left > 0))) {
            // Skips values the announcement already covered: with announceAt 270 and startAt 300
            // the lead is 30, so the 30-second line is suppressed.
            if (left >= startAt - announceAt) return;
            events.broadcast(type.lang("countdown"), pairs("seconds", left));
            events.sound("event-countdown", "block.note_block.hat 1 1.4");
        }
    }

    @Override
    void start() {
        // Resolves the center again if announce never ran or found no world then.
        if (world == null || center == null) {
            world = events.world();
            center = world == null ? null : centerOf(world, events.arena());
        }
        if (world == null || center == null) { failed(); return; }
        // Captured so the async callback can detect that the game moved to another world.
        World w = world;
        // The feast is placed once, up-front: load the few chunks around the center first.
        Set<Long> chunks = new HashSet<>();
        List<CompletableFuture<?>> futures = new ArrayList<>();
        int cx = center.getBlockX(), cz = center.getBlockZ();
        // Samples offsets -2, 0 and 2 on each axis, which covers the ring's reach of two blocks.
        // With a center at x = 15, the points 13 and 17 fall in chunks 0 and 1.
        for (int dx = -2; dx <= 2; dx += 2) {
            for (int dz = -2; dz <= 2; dz += 2) {
                int x = (cx + dx) >> 4, z = (cz + dz) >> 4;
                // Packs chunk x into the high 32 bits and z into the low 32. The mask stops a
                // negative z from sign-extending over x.
                if (!chunks.add(((long) x << 32) ^ (z & 0xffffffffL))) continue;
                if (w.isChunkLoaded(x, z)) continue;
                try {
                    // A chunk that fails to request is skipped, and surface later returns null for
                    // its columns.
                    futures.add(Platform.get().chunkAsync(w, x, z, true));
                } catch (RuntimeException ignored) { /* skip the chunk */ }
            }
        }
        // Every needed chunk is already loaded, so placement runs right away.
        if (futures.isEmpty()) { place(); return; }
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .whenComplete((ignored, error) -> events.runSync(() -> {
                    // Drops the placement if the game ended or changed world while the chunks
                    // loaded.
                    if (!events.isLive() || events.world() != w) return;
                    events.guard(this, this::place);
                }));
    }

    private void place() {
        // Block spots where a tribute stands: a chest block would bury them in terrain.
        occupied.clear();
        for (LivingEntity t : events.tributes()) {
            Block feet = t.getLocation().getBlock();
            occupied.add(Locs.blockKey(feet));
            occupied.add(Locs.blockKey(feet.getRelative(BlockFace.UP)));
        }
        BlockData chestData = Material.CHEST.createBlockData();
        Material altarMat = tableMaterial();
        BlockData table = altarMat == null ? null : altarMat.createBlockData();
        // Altar at the exact arena center (skipped if no free spot is found in its column).
        Block altar = surface(center.getBlockX(), center.getBlockZ());
        if (altar != null && table != null) set(altar, table);
        // Clamped to 1..8: a config of 0 gives 1, 12 gives 8, and a missing key gives 4.
        int wanted = Math.max(1, Math.min(MAX_CHESTS, events.config().getInt(type.path("chests"), 4)));
        int made = 0;
        String chestName = events.msg().raw(type.lang("chest-name"));
        for (int[] o : RING) {
            if (made >= wanted) break;
            // RING lists the four axis neighbours first, then the diagonals, then distance two.
            // Chests therefore fill the nearest free spots first.
            Block spot = surface(center.getBlockX() + o[0], center.getBlockZ() + o[1]);
            // A spot is skipped unless the block above it is passable.
            if (spot == null || !spot.getRelative(BlockFace.UP).isPassable()) continue;
            // Each chest gets its own copy, so setting its facing does not touch the shared
            // template.
            BlockData data = chestData.clone();
            if (data instanceof Chest ch) {
                ch.setType(Chest.Type.SINGLE);
                // Faces away from the center. Offset (1,1) gives EAST because ties go to the x
                // axis, and (0,-2) gives NORTH.
                ch.setFacing(facing(o[0], o[1]));
            }
            set(spot, data);
            // A chest counts only if its state reads back as a chest. The block change is recorded
            // in placed either way, so restore still reverts it.
            if (Platform.get().state(spot) instanceof org.bukkit.block.Chest state) {
                if (!chestName.isEmpty()) SpigotCompat.nameContainer(state, Msg.color(chestName));
                events.plugin().loot().fillFeastChest(state.getBlockInventory(), 0);
                events.addFeastChest(Locs.blockKey(spot));
                made++;
            }
        }
        // An altar placed before this point stays until restore runs.
        if (made == 0) {
            failed();
            return;
        }
        spawned = true;
        // Resolve particles by name, with a fallback name for the spark.
        beam = EventUtil.particle("end_rod");
        spark = EventUtil.particle("firework");
        if (spark == null) spark = EventUtil.particle("fireworks_spark");
        // A one-shot spark burst where it lands.
        EventUtil.particle(world, spark, center.getX() + 0.5, center.getY() + 1.5, center.getZ() + 0.5, 80, 1.5, 0.8, 0.15);
        Object[] ph = pairs("chests", made);
        events.broadcast(type.lang("spawned"), ph);
        events.title(type.lang("title"), type.lang("subtitle"), ph);
        events.sound("event-feast", "block.end_portal.spawn 0.6 1.2");
        events.log("Feast placed with " + made + " chests at " + center.getBlockX() + " " + center.getBlockY() + " " + center.getBlockZ() + ".");
    }

    private void failed() {
        events.log("Feast skipped: no free spot at the arena center.");
        events.broadcast(type.lang("failed"));
        // Keeps an earlier endAt if one was already set, and otherwise cuts the pass off at the
        // current elapsed time.
        endAt = Math.min(endAt, events.elapsed()); // nothing to run — end this pass now
    }

    @Override
    void visual() {
        if (!spawned || beam == null || world == null) return;
        double x = center.getX() + 0.5, z = center.getZ() + 0.5;
        // Runs from 1 to 23.5 blocks above the center in steps of 1.5, which gives 16 particles
        // per call.
        for (double y = center.getY() + 1.0; y <= center.getY() + BEAM_HEIGHT; y += 1.5) {
            EventUtil.particle(world, beam, x, y, z, 1, 0.05, 0, 0);
        }
    }

    /**
     * Placed blocks stay in the world until restore is called separately.
     */
    @Override
    void end(boolean showMessage) {}

    /** Undo the placed chests / altar, newest first so stacked blocks unwind cleanly. */
    void restore() {
        // If one block was recorded twice, the reverse walk writes back the earliest capture last,
        // so the true original wins.
        for (int i = placed.size() - 1; i >= 0; i--) {
            Placed p = placed.get(i);
            Block b = p.block();
            try {
                World w = b.getWorld();
                if (Bukkit.getWorld(w.getUID()) == null) continue; // world gone with it
                // Chunks that are not loaded are skipped, so restore never loads terrain.
                if (!w.isChunkLoaded(b.getX() >> 4, b.getZ() >> 4)) continue; // never force-load
                // Any container at the spot is emptied before its block data is replaced.
                if (Platform.get().state(b) instanceof InventoryHolder holder) {
                    holder.getInventory().clear();
                }
                // The false flag applies the data without physics updates, the same as in set.
                b.setBlockData(p.original(), false);
            } catch (RuntimeException ignored) { /* world unloaded — skip */ }
        }
        // Emptied so that calling restore again does nothing.
        placed.clear();
    }

    // ---- helpers ----

    private Object[] pairs(Object... extra) {
        // Shadows the field. It puts "?" placeholders in when no center is resolved, and the x, y
        // and z keys always come before the extra pairs.
        Object[] center = this.center == null
                ? new Object[]{"x", "?", "y", "?", "z", "?"}
                : new Object[]{"x", this.center.getBlockX(), "y", this.center.getBlockY(), "z", this.center.getBlockZ()};
        Object[] out = new Object[center.length + extra.length];
        System.arraycopy(center, 0, out, 0, center.length);
        System.arraycopy(extra, 0, out, center.length, extra.length);
        return out;
    }

    /** Capture the current state, then apply a new block state. */
    private void set(Block b, BlockData data) {
        // The copy is taken before the write, so it holds the block as it was.
        placed.add(new Placed(b, b.getBlockData().clone()));
        b.setBlockData(data, false);
    }

    /** The center block material, or null when the center is marked "none" or invalid. */
    private Material tableMaterial() {
        // Defaults to an enchanting table, while a blank value or "none" turns the altar off.
        String id = events.config().getString(type.path("center-block"), "enchanting_table");
        if (id == null || id.isBlank() || id.equalsIgnoreCase("none")) return null;
        Material m = Material.matchMaterial(id.trim());
        // Names that are unknown, not blocks, or air all give no altar.
        return m == null || !m.isBlock() || m.isAir() ? null : m;
    }

    /** Topmost replaceable, unoccupied column spot whose support block is solid, or null. */
    private Block surface(int x, int z) {
        // Never loads a chunk: an unloaded column simply has no spot.
        if (!world.isChunkLoaded(x >> 4, z >> 4)) return null;
        int cy = center.getBlockY();
        // The window runs from 3 above to 8 below the center, so cy 64 scans 67 down to 56. Both
        // ends are clamped so the floor block stays inside the world.
        int top = Math.min(world.getMaxHeight() - 2, cy + SEARCH_UP);
        int bottom = Math.max(world.getMinHeight() + 1, cy - SEARCH_DOWN);
        // Scanning from the top down returns the highest spot that qualifies.
        for (int y = top; y >= bottom; y--) {
            Block b = world.getBlockAt(x, y, z);
            if (!replaceable(b)) continue;
            if (occupied.contains(Locs.blockKey(b))) continue; // a tribute stands here
            Block floor = b.getRelative(BlockFace.DOWN);
            Material fm = floor.getType();
            // The support block must be solid, not liquid and not a barrier.
            if (fm.isAir() || !fm.isSolid() || floor.isLiquid() || fm == Material.BARRIER) continue;
            // The spot is refused when the block underneath holds an inventory.
            if (Platform.get().state(floor) instanceof InventoryHolder) continue;
            return b;
        }
        return null;
    }

    /** Air or passable blocks a chest may replace; not liquids, leaves, fire, light or tile entities. */
    private static boolean replaceable(Block b) {
        Material m = b.getType();
        // Air is always replaceable, and any other block must also pass the checks below.
        if (m.isAir()) return true;
        return b.isPassable()
                && !b.isLiquid()
                && !Tag.LEAVES.isTagged(m)
                && m != Material.FIRE
                && m != Material.SOUL_FIRE
                && m != Material.LIGHT
                && !(Platform.get().state(b) instanceof TileState);
    }

    private static BlockFace facing(int dx, int dz) {
        // Ties go to the x axis, so (1,1) faces EAST and (-1,-1) faces WEST.
        if (Math.abs(dx) >= Math.abs(dz)) return dx >= 0 ? BlockFace.EAST : BlockFace.WEST;
        return dz >= 0 ? BlockFace.SOUTH : BlockFace.NORTH;
    }

    /** The arena center: configured center, else pedestal average, else world spawn. */
    static Location centerOf(World w, Arena arena) {
        Location c = null;
        if (arena.center() != null) c = arena.center().in(w);
        else if (!arena.pedestals().isEmpty()) {
            double sx = 0, sy = 0, sz = 0;
            // Averages the pedestal positions on each axis, so pedestals at x 0 and 10 give 5.
            for (Locs.Pos p : arena.pedestals()) { sx += p.x(); sy += p.y(); sz += p.z(); }
            int n = arena.pedestals().size();
            c = new Location(w, sx / n, sy / n, sz / n);
        }
        if (c == null) c = w.getSpawnLocation();
        // Snaps to whole block coordinates, so x -0.5 becomes -1.
        return new Location(w, c.getBlockX(), c.getBlockY(), c.getBlockZ());
    }
}
