/*
 * Places or removes a hollow sphere shell of barrier blocks around a center. start() checks and
 * caps the radius, then builds a Job that lists the chunks touching the sphere, nearest first, and
 * runs every tick. Each tick keeps up to four chunks loading or waiting, then works through loaded
 * chunks one 1x1 column at a time until the per-tick time budget runs out. A loaded chunk holds a
 * plugin ticket until all 256 of its columns are done. When the work runs out, the world unloads
 * or an error occurs, finish() releases the tickets and reports one Result to the callback.
 */
package com.jaldevik.hungergames.world;

import com.jaldevik.hungergames.platform.Platform;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/** Builds/removes a spherical cage of invisible barrier blocks around a center, as a self-limiting
 * main-thread task that keeps only a few chunks loading at once and works under a per-tick time budget. */
public final class DomeBuilder {

    /**
     * Default for dome.max-radius when it is not configured.
     */
    private static final int DEFAULT_MAX_RADIUS = 150;
    /**
     * Default milliseconds of work per tick; the configured value is clamped to between 1 and 40.
     */
    private static final int DEFAULT_MS_PER_TICK = 3;
    /**
     * Limits the chunks that are loading and those loaded but not yet processed, counted together.
     */
    private static final int MAX_LOADS_IN_FLIGHT = 4;
    /**
     * The number of loads started per tick on servers that are not Paper.
     */
    private static final int MAX_SYNC_LOADS_PER_TICK = 1;
    /**
     * Loads tried per chunk before it counts as failed.
     */
    private static final int MAX_LOAD_ATTEMPTS = 3;

    private DomeBuilder() {}

    /** Outcome of a build/remove job. {@code changed} is the block count; a non-zero
     * {@code failedChunks} means the dome has holes there (chunks that could not be loaded). */
    public record Result(int changed, boolean aborted, int failedChunks) {
        /**
         * A run that changed no blocks still counts as completed; only an abort or an unloaded
         * chunk makes this false.
         */
        public boolean completed() {
            return !aborted && failedChunks == 0;
        }
    }

    /** The radius cap from config ({@code dome.max-radius}), never below 5. */
    public static int maxRadius(JavaPlugin plugin) {
        // A configured value below 5 is raised to 5, the smallest radius start accepts.
        return Math.max(5, plugin.getConfig().getInt("dome.max-radius", DEFAULT_MAX_RADIUS));
    }

    /** Like {@link #start}, but reports only the changed block count ({@code onDone(changed)}). */
    public static int build(JavaPlugin plugin, Location center, int radius, boolean removing,
                            IntConsumer onDone) {
        // Adapts start for callers that only need the count; an aborted run reports 0 here.
        return start(plugin, center, radius, removing, result -> onDone.accept(result.changed()));
    }

    /**
     * Splits the sphere's bounding box into 16x16 chunk columns, loads them asynchronously, and works
     * through them column by column under a time budget.
     *
     * @return The radius actually used (clamped by {@code dome.max-radius}), or 0 when nothing runs.
     */
    public static int start(JavaPlugin plugin, Location center, int radius, boolean removing,
                            Consumer<Result> onDone) {
        World world = center == null ? null : center.getWorld();
        // The callback runs right away with an aborted Result before 0 is returned, so callers get
        // it before start returns.
        if (world == null || radius < 5) {
            onDone.accept(new Result(0, true, 0));
            return 0;
        }
        int cap = maxRadius(plugin);
        // Only building is capped; a removal with a radius above the cap still covers its whole
        // shell.
        if (!removing && radius > cap) {
            plugin.getLogger().warning("Dome radius " + radius + " is above dome.max-radius (" + cap
                    + "); using " + cap + ".");
            radius = cap;
        }
        Job job = new Job(plugin, world, center.getBlockX(), center.getBlockY(), center.getBlockZ(),
                radius, removing, onDone);
        job.start();
        return radius;
    }

    /** One in-progress build/remove. Plain fields mutated only from the main thread; the async chunk
     * callback re-enters through the scheduler when it arrives off the main thread. */
    private static final class Job {
        private final JavaPlugin plugin;
        private final UUID worldId;
        private final World world;
        private final int cx, cy, cz;
        private final boolean remove;
        private final Consumer<Result> onFinish;
        private final double inner;
        private final double outer;
        private final int minY;
        private final int maxY;
        private final long budgetNanos;
        private final BlockData waterloggedBarrier;

        private final Queue<long[]> toLoad = new ArrayDeque<>();
        private final Queue<Chunk> loaded = new ArrayDeque<>();
        private int inFlight;
        private int changed;
        private int failedChunks;
        private boolean aborted;
        private boolean finished;

        private BukkitTask task;
        private Chunk current;
        private int column;

        Job(JavaPlugin plugin, World world, int cx, int cy, int cz, int radius, boolean remove,
            Consumer<Result> onFinish) {
            this.plugin = plugin;
            this.world = world;
            this.worldId = world.getUID();
            this.cx = cx;
            this.cy = cy;
            this.cz = cz;
            this.remove = remove;
            this.onFinish = onFinish;
            // The shell spans squared distances from (r-1)² to (r+0.9)²; for r = 10 that is 81 to
            // 118.81, so blocks from 9 to about 10.9 away are part of it.
            this.inner = (radius - 1.0) * (radius - 1.0);
            this.outer = (radius + 0.9) * (radius + 0.9);
            // The range reaches one block past the sphere and is clamped to the world's build
            // height.
            this.minY = Math.max(world.getMinHeight(), cy - radius - 1);
            this.maxY = Math.min(world.getMaxHeight() - 1, cy + radius + 1);
            // For example, 3 ms becomes 3,000,000 ns; values outside 1 to 40 ms are clamped first.
            this.budgetNanos = Math.max(1, Math.min(40,
                    plugin.getConfig().getInt("dome.ms-per-tick", DEFAULT_MS_PER_TICK))) * 1_000_000L;
            this.waterloggedBarrier = waterloggedBarrier();

            // Chunk range of the bounding box; for cx = 100 and r = 10, (89 >> 4) = 5 and (111 >>
            // 4) = 6, so chunks 5 and 6 along x.
            int x0 = (cx - radius - 1) >> 4;
            int x1 = (cx + radius + 1) >> 4;
            int z0 = (cz - radius - 1) >> 4;
            int z1 = (cz + radius + 1) >> 4;
            List<long[]> seeds = new ArrayList<>();
            for (int xx = x0; xx <= x1; xx++) {
                for (int zz = z0; zz <= z1; zz++) {
                    // Distance from the center to the nearest edge of the chunk on each axis, so a
                    // chunk is kept when its closest point lies within the outer radius.
                    double dx = axisDistance(cx, xx << 4);
                    double dz = axisDistance(cz, zz << 4);
                    if (dx * dx + dz * dz <= outer) {
                        // Each seed holds chunk x, chunk z and a count of failed load attempts.
                        seeds.add(new long[] {xx, zz, 0});
                    }
                }
            }
            int ox = cx >> 4;
            int oz = cz >> 4;
            // Sorted by squared distance from the center chunk, so nearby chunks load and are
            // built first.
            seeds.sort(Comparator.comparingLong(s -> (s[0] - ox) * (s[0] - ox)
                    + (s[1] - oz) * (s[1] - oz)));
            toLoad.addAll(seeds);
        }

        /** A waterlogged barrier for keeping water in place, or null when barriers can't be
         * waterlogged on this server. */
        private static BlockData waterloggedBarrier() {
            try {
                BlockData data = Material.BARRIER.createBlockData();
                // Returns null when barrier data cannot be waterlogged, which makes apply leave
                // water blocks alone.
                if (!(data instanceof Waterlogged logged)) return null;
                logged.setWaterlogged(true);
                return data;
            } catch (RuntimeException e) {
                return null;
            }
        }

        private static double axisDistance(int value, int chunkStart) {
            // Returns 0 when the value falls inside the 16 blocks of the chunk; for example value
            // 20 with chunk start 0 gives 20 - 15 = 5.
            if (value < chunkStart) return chunkStart - value;
            if (value > chunkStart + 15) return value - (chunkStart + 15);
            return 0;
        }

        void start() {
            task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
        }

        private void tick() {
            if (finished) return;
            // Stops the job if the world was unloaded while it ran; the work is reported as
            // aborted.
            if (Bukkit.getWorld(worldId) == null) {
                aborted = true;
                finish();
                return;
            }
            try {
                requestLoads();
                // Time is checked before each column, so a single column can run a little past the
                // deadline.
                long deadline = System.nanoTime() + budgetNanos;
                while (System.nanoTime() < deadline) {
                    if (current == null) {
                        current = loaded.poll();
                        // With nothing loaded, the rest of the budget is left unused until the
                        // next tick.
                        if (current == null) break; // waiting on async loads
                        column = 0;
                    }
                    // Column index 0 to 255 maps to local coordinates; for example 37 gives x = 37
                    // & 15 = 5 and z = 37 >> 4 = 2.
                    processColumn(current, column & 15, column >> 4);
                    column++;
                    if (column >= 256) {
                        // After the last column the chunk is released, so no more than the chunks
                        // in loaded and the current one hold tickets.
                        current.removePluginChunkTicket(plugin);
                        current = null;
                    }
                }
            } catch (RuntimeException e) {
                // Any runtime error aborts the job; finish still releases every ticket it holds.
                plugin.getLogger().log(Level.WARNING, "Dome job failed; stopping it", e);
                aborted = true;
                finish();
                return;
            }
            // Requires pending loads to have returned too, so a late retry or chunk is never left
            // behind.
            if (current == null && loaded.isEmpty() && toLoad.isEmpty() && inFlight == 0) {
                finish();
            }
        }

        /** Keeps a few chunk loads in flight, starting up to 4 per tick on Paper and 1 otherwise. */
        private void requestLoads() {
            Platform platform = Platform.get();
            int loadsPerTickCap = platform.isPaper() ? MAX_LOADS_IN_FLIGHT : MAX_SYNC_LOADS_PER_TICK;
            int startedThisTick = 0;
            // Chunks that are loaded but still waiting count against the limit, so loading never
            // runs far ahead of processing.
            while (inFlight + loaded.size() < MAX_LOADS_IN_FLIGHT && !toLoad.isEmpty()
                   && startedThisTick < loadsPerTickCap) {
                long[] seed = toLoad.poll();
                inFlight++;
                startedThisTick++;
                // Completions that arrive off the main thread are handed back to it.
                platform.chunkAsync(world, (int) seed[0], (int) seed[1], true).whenComplete((chunk, err) -> {
                    // The completion can arrive on any thread; state is touched only on the main
                    // thread.
                    if (Bukkit.isPrimaryThread()) onLoaded(seed, chunk, err);
                    else Bukkit.getScheduler().runTask(plugin, () -> onLoaded(seed, chunk, err));
                });
            }
        }

        private void onLoaded(long[] seed, Chunk chunk, Throwable failure) {
            // Decremented before the finished check so the count stays right even for loads that
            // complete after the job ended.
            inFlight--;
            // A chunk that arrives after finish never got a ticket, so there is nothing to
            // release.
            if (finished) return;
            if (failure != null || chunk == null) {
                // A failed chunk is a hole in the dome, so it is retried rather than skipped.
                seed[2]++;
                if (seed[2] < MAX_LOAD_ATTEMPTS) {
                    plugin.getLogger().warning("Dome: could not load chunk " + seed[0] + "," + seed[1]
                            + " (attempt " + seed[2] + "/" + MAX_LOAD_ATTEMPTS + "); retrying.");
                    toLoad.add(seed);
                } else {
                    failedChunks++;
                    plugin.getLogger().log(Level.WARNING, "Dome: giving up on chunk " + seed[0] + ","
                            + seed[1] + " after " + MAX_LOAD_ATTEMPTS + " attempts; the dome will "
                            + "have a gap there.", failure);
                }
                return;
            }
            // The ticket keeps the chunk loaded until its columns are done or finish releases it.
            chunk.addPluginChunkTicket(plugin);
            loaded.add(chunk);
        }

        private void processColumn(Chunk chunk, int lx, int lz) {
            int wx = (chunk.getX() << 4) + lx;
            int wz = (chunk.getZ() << 4) + lz;
            double dx = wx - cx;
            double dz = wz - cz;
            double horizontal = dx * dx + dz * dz;
            if (horizontal > outer) return;
            // yMax is the largest dy still inside the outer radius and yMin the smallest at or
            // beyond the inner one; with r = 10 and horizontal 0 this gives dy 9 to 10, and with
            // horizontal 100 it gives yMin 0 and yMax 4.
            int yMax = (int) Math.floor(Math.sqrt(outer - horizontal));
            int yMin = horizontal >= inner ? 0 : (int) Math.ceil(Math.sqrt(inner - horizontal));
            // Near the center column the range can be empty when the band between the radii holds
            // no whole dy.
            if (yMin > yMax) return;
            for (int dy = yMin; dy <= yMax; dy++) {
                apply(chunk, lx, cy + dy, lz);
                // dy 0 is applied only once, so the center row is not counted twice.
                if (dy != 0) apply(chunk, lx, cy - dy, lz);
            }
        }

        private void apply(Chunk chunk, int lx, int y, int lz) {
            // Skips heights outside the world or the sphere's vertical range.
            if (y < minY || y > maxY) return;
            Block block = chunk.getBlock(lx, y, lz);
            Material type = block.getType();
            if (remove) {
                // Removal touches only barriers; a waterlogged one turns back into water and any
                // other one into air.
                if (type == Material.BARRIER) {
                    boolean wet = block.getBlockData() instanceof Waterlogged logged && logged.isWaterlogged();
                    // The false argument sets the block without applying physics, so nearby blocks
                    // do not react mid-job.
                    block.setType(wet ? Material.WATER : Material.AIR, false);
                    changed++;
                }
                return;
            }
            // Existing barriers and lava are left as they are when building.
            if (type == Material.BARRIER || type == Material.LAVA) return;
            if (type.isAir()) {
                block.setType(Material.BARRIER, false);
                changed++;
                return;
            }
            // Solid blocks and interactable ones are kept, since only air, water and other
            // non-solid blocks are replaced.
            if (type == Material.WATER || (!type.isSolid() && !type.isInteractable())) {
                if (isWater(block, type)) {
                    // Keep water on the face with a waterlogged barrier; if barriers can't be
                    // waterlogged, the water is left alone.
                    if (waterloggedBarrier != null) {
                        block.setBlockData(waterloggedBarrier, false);
                        changed++;
                    }
                    return;
                }
                // Non-solid blocks that hold no water are replaced with a plain barrier.
                block.setType(Material.BARRIER, false);
                changed++;
            }
        }

        private static boolean isWater(Block block, Material type) {
            return switch (type) {
                // These types count as water whatever their block data; other blocks count only if
                // they are waterlogged.
                case WATER, BUBBLE_COLUMN, SEAGRASS, TALL_SEAGRASS, KELP, KELP_PLANT -> true;
                default -> block.getBlockData() instanceof Waterlogged logged && logged.isWaterlogged();
            };
        }

        private void finish() {
            // The guard makes finish run once, so the callback never fires twice, for example
            // after an error and the final check in the same tick.
            if (finished) return;
            finished = true;
            if (task != null) task.cancel();
            task = null;
            // The chunk being processed still holds a ticket, so it is added back to be released
            // with the others.
            if (current != null) loaded.add(current);
            current = null;
            for (Chunk chunk : loaded) {
                try {
                    chunk.removePluginChunkTicket(plugin);
                } catch (RuntimeException ignored) {
                    // The job is ending anyway.
                }
            }
            loaded.clear();
            // The warning is logged only for a run that was not aborted.
            if (!aborted && failedChunks > 0) {
                plugin.getLogger().warning("Dome finished with " + failedChunks + " chunk(s) that "
                        + "could not be loaded.");
            }
            try {
                // An exception from the callback is logged here so it cannot escape into the
                // scheduler.
                onFinish.accept(new Result(changed, aborted, failedChunks));
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.WARNING, "Dome finish callback failed", e);
            }
        }
    }
}
