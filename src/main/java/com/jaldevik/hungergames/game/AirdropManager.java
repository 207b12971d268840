/*
 * Runs supply drops for one game while it is in a combat phase. tickLive fires each configured
 * time once, and launch samples landing columns around the arena. A drop starts at once on a
 * loaded column, or a Search loads chunks asynchronously and starts a drop on the best column it
 * finds. A Drop moves a falling chest, display entities and a wool parachute down that column,
 * then places and fills a real chest and marks it with particles until it is opened, broken or the
 * game leaves combat. Drops and searches share the chunk ticket counts and the generation counter.
 * stop bumps the counter so that async callbacks already in flight do nothing.
 */
package com.jaldevik.hungergames.game;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.platform.Platform;
import com.jaldevik.hungergames.util.Locs;
import com.jaldevik.hungergames.util.Msg;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * All state lives on the server thread. Async chunk callbacks are moved back onto it through
 * runSync before they touch any field.
 */
public final class AirdropManager {

    /**
     * Trigger times, compared with the elapsed value given to tickLive. Fast games always use
     * these, whatever the config says.
     */
    private static final List<Integer> FAST_TIMES = List.of(30, 60);
    private static final List<Integer> DEFAULT_TIMES = List.of(240, 480);
    /**
     * With SEARCH_ROUNDS this gives 80 wanted candidates, drawn from at most 240 random samples.
     */
    private static final int CANDIDATES = 40;
    private static final int SEARCH_ROUNDS = 2;
    /**
     * Caps how many distinct unloaded chunks a single launch will ask to load.
     */
    private static final int MAX_CHUNK_LOADS = 12;
    /**
     * 100 ticks is about five seconds at 20 ticks per second. After that a Search completes with
     * whatever it has found.
     */
    private static final long SEARCH_TIMEOUT_TICKS = 100L;
    /**
     * Display entities are teleported every MOVE_EVERY ticks, and their teleport duration is set
     * to the same value so the client interpolates between positions.
     */
    private static final int MOVE_EVERY = 2;
    /**
     * activeCount counts pending searches plus drops still falling, so landed drops do not use up
     * this limit.
     */
    private static final int MAX_ACTIVE = 6;
    private static final int BORDER_MARGIN = 8;
    /**
     * A column needs at least this many passable blocks above the landing block to be used.
     */
    private static final int MIN_CLEAR_HEIGHT = 8;
    private static final int BEAM_HEIGHT = 24;
    private static final Color GLOW_COLOR = Color.fromRGB(0xFFB21E);

    /**
     * Static and set by the first constructor, so isAirdropEntity works without a manager
     * instance. It is volatile because it is read from a static method.
     */
    private static volatile NamespacedKey entityKey;

    /**
     * Set once the particle overload with the force flag throws LinkageError. From then on every
     * particle uses the shorter overload.
     */
    private static boolean forceUnsupported;

    /**
     * Names that the running server does not know are skipped by materials, so the set holds only
     * materials that exist.
     */
    private static final Set<Material> UNSAFE = materials("WATER", "LAVA", "FIRE", "SOUL_FIRE", "CACTUS",
            "POWDER_SNOW", "MAGMA_BLOCK", "CAMPFIRE", "SOUL_CAMPFIRE", "BARRIER", "SWEET_BERRY_BUSH", "WITHER_ROSE",
            "POINTED_DRIPSTONE", "BUBBLE_COLUMN", "STRUCTURE_VOID", "LIGHT", "COBWEB");

    private final HungerGamesPlugin plugin;
    private final Game game;
    private final boolean fast;

    private final List<Drop> drops = new ArrayList<>();
    /**
     * Block keys of chests placed by this manager, used by onChestOpen to claim them.
     */
    private final Set<String> chests = new HashSet<>();
    /**
     * Trigger times already handled, so each time fires at most once per manager.
     */
    private final Set<Integer> fired = new HashSet<>();
    /**
     * Reference counts per chunk key. A Search and a Drop on the same chunk then share one plugin
     * chunk ticket.
     */
    private final Map<Long, Integer> tickets = new HashMap<>();
    private final List<Search> searches = new ArrayList<>();
    /**
     * Bumped by stop. A Search records the value it was created under and ignores results once
     * they differ.
     */
    private int generation;

    AirdropManager(HungerGamesPlugin plugin, Game game, boolean fast) {
        this.plugin = plugin;
        this.game = game;
        this.fast = fast;
        // Only the first manager creates the key. Later ones reuse it, since it depends only on
        // the plugin and a fixed name.
        if (entityKey == null) {
            entityKey = new NamespacedKey(plugin, "hg_airdrop");
        }
    }

    /**
     * Returns false until some manager has been constructed, because there is no key before that.
     */
    public static boolean isAirdropEntity(Entity entity) {
        NamespacedKey key = entityKey;
        return key != null && entity != null && entity.getPersistentDataContainer().has(key, PersistentDataType.BYTE);
    }

    /**
     * A time counts as due when it is positive and elapsed has reached it. Example: with times 240
     * and 480 and elapsed 250, only 240 is due. If elapsed jumps past both, both launch in the
     * same call.
     */
    void tickLive(int elapsed) {
        try {
            List<Integer> due = new ArrayList<>();
            for (int time : times()) {
                // fired.add both tests and records the time. Times are recorded even when airdrops
                // are disabled, so they do not fire later if the setting changes.
                if (time > 0 && elapsed >= time && fired.add(time)) {
                    due.add(time);
                }
            }
            if (due.isEmpty() || !plugin.getConfig().getBoolean("airdrops.enabled", true)) {
                return;
            }
            for (int time : due) {
                Launch launch = launch();
                // SEARCHING is not logged as a skip, because its outcome arrives later through the
                // Search.
                if (launch.result() != Result.STARTED && launch.result() != Result.SEARCHING) {
                    plugin.getLogger().info("Scheduled airdrop (" + time + "s) skipped on " + gameName() + ": "
                            + launch.result().name().toLowerCase(Locale.ROOT) + ".");
                }
            }
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "Airdrop schedule failed on " + gameName(), e);
        }
    }

    /**
     * If the key is missing, the defaults are used. If the key is present but the list is empty or
     * has no valid integers, there are no scheduled drops.
     */
    private List<Integer> times() {
        if (fast) {
            return FAST_TIMES;
        }
        List<Integer> times = plugin.getConfig().getIntegerList("airdrops.times");
        return times.isEmpty() && !plugin.getConfig().contains("airdrops.times") ? DEFAULT_TIMES : times;
    }

    Launch launch() {
        return launch(null);
    }

    /**
     * sender is null for scheduled drops. It is used only to report the deferred result of a
     * Search; immediate results are only returned.
     */
    Launch launch(CommandSender sender) {
        World world = game.world();
        if (world == null || !game.phase().isCombat()) {
            return new Launch(Result.NOT_COMBAT, 0, 0);
        }
        if (activeCount() >= MAX_ACTIVE) {
            return new Launch(Result.LIMIT, 0, 0);
        }
        try {
            // The candidates arrive sorted farthest from any tribute first. The first clear spot
            // found in a loaded chunk is therefore the farthest loaded one.
            List<Candidate> found = candidates(world);

            Spot spot = null;
            Map<Long, List<Candidate>> unloaded = new LinkedHashMap<>();
            for (Candidate candidate : found) {
                // Shifting right by 4 gives the chunk coordinate and floors negatives correctly.
                // Example: x = -17 gives chunk -2.
                int chunkX = candidate.x() >> 4;
                int chunkZ = candidate.z() >> 4;
                if (!world.isChunkLoaded(chunkX, chunkZ)) {
                    long key = chunkKey(chunkX, chunkZ);
                    List<Candidate> list = unloaded.get(key);
                    if (list == null) {
                        // Once MAX_CHUNK_LOADS chunks are listed, candidates in new chunks are
                        // dropped. Candidates in chunks already listed are still appended.
                        if (unloaded.size() >= MAX_CHUNK_LOADS) {
                            continue;
                        }
                        list = new ArrayList<>();
                        unloaded.put(key, list);
                    }
                    list.add(candidate);
                    continue;
                }
                Spot clear = spotAt(world, candidate);
                if (clear != null) {
                    spot = clear;
                    break;
                }
            }

            double minDistance = Math.max(0, plugin.getConfig().getInt("airdrops.min-player-distance", 25));
            // A loaded spot is taken at once if it is far enough from tributes or if nothing else
            // could be checked. Example: minimum 25 with the spot 18 away and some unloaded chunks
            // listed starts a Search that keeps this spot as its fallback.
            if (spot != null && (spot.distance() >= minDistance || unloaded.isEmpty())) {
                return begin(world, spot);
            }

            if (unloaded.isEmpty()) {
                plugin.getLogger().info("Airdrop skipped on " + gameName() + ": no safe landing spot found.");
                return new Launch(Result.NO_SPOT, 0, 0);
            }
            // spot may be null here. The Search then has no fallback and reports NO_SPOT if no
            // loaded chunk gives a clear column.
            new Search(world, sender, spot).request(unloaded);
            return new Launch(Result.SEARCHING, 0, 0);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "Airdrop spot search failed on " + gameName(), e);
            return new Launch(Result.NO_SPOT, 0, 0);
        }
    }

    /**
     * Prunes finished drops first. Only searches and drops that have not landed count toward
     * MAX_ACTIVE.
     */
    private int activeCount() {
        drops.removeIf(Drop::isDone);
        int count = searches.size();
        for (Drop drop : drops) {
            if (!drop.landed) {
                count++;
            }
        }
        return count;
    }

    private Launch begin(World world, Spot spot) {
        // The drop is added before start, so a drop whose start fails is still finished, marked
        // done, and pruned by the next activeCount.
        Drop drop = new Drop(world, spot);
        drops.add(drop);
        try {
            drop.start();
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "Airdrop could not start on " + gameName(), e);
            drop.finish();
            return new Launch(Result.NO_SPOT, 0, 0);
        }
        return new Launch(Result.STARTED, spot.block().getX(), spot.block().getZ());
    }

    private void notifyRequester(CommandSender sender, Launch launch) {
        // Players who have logged off are skipped. Console and other senders always get the
        // message.
        if (sender == null || (sender instanceof Player player && !player.isOnline())) {
            return;
        }
        Msg msg = plugin.msg();
        switch (launch.result()) {
            case STARTED -> msg.send(sender, "airdrop.admin.launched", "arena", game.arena().displayName(),
                    "room", game.instance(), "x", launch.x(), "z", launch.z());
            case NOT_COMBAT -> msg.send(sender, "airdrop.admin.not-combat");
            case LIMIT -> msg.send(sender, "airdrop.admin.limit");
            case SEARCHING -> msg.send(sender, "airdrop.admin.searching");
            default -> msg.send(sender, "airdrop.admin.no-spot");
        }
    }

    /**
     * Runs inline on the server thread. Otherwise the work is queued for the next tick, and it is
     * silently dropped if the scheduler refuses the task.
     */
    private void runSync(Runnable runnable) {
        if (Bukkit.isPrimaryThread()) {
            runnable.run();
            return;
        }
        try {
            Bukkit.getScheduler().runTask(plugin, runnable);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Returns true for any chest this manager placed, even one whose drop has already finished.
     * The matching drop is marked opened, and its next landed tick finishes it.
     */
    boolean onChestOpen(String blockKey) {
        if (!chests.contains(blockKey)) {
            return false;
        }
        for (Drop drop : drops) {
            if (drop.chest != null && blockKey.equals(Locs.blockKey(drop.chest))) {
                drop.opened = true;
            }
        }
        return true;
    }

    void stop() {
        // Bumped before anything else, so chunk callbacks still in flight find a changed
        // generation and start nothing.
        generation++;

        // Iterates over a copy because close removes the search from searches.
        for (Search search : new ArrayList<>(searches)) {
            try {
                search.close();
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.WARNING, "Could not cancel an airdrop search on " + gameName(), e);
            }
        }
        searches.clear();
        for (Drop drop : new ArrayList<>(drops)) {
            try {
                drop.finish();
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.WARNING, "Could not remove an airdrop on " + gameName(), e);
            }
        }
        drops.clear();
        // Cleared only after every drop and search has released its tickets through the counts.
        tickets.clear();
    }

    private String gameName() {
        return game.arena().name() + " #" + game.instance();
    }

    public enum Result {
        STARTED,
        NOT_COMBAT,
        NO_SPOT,
        LIMIT,
        SEARCHING
    }

    /**
     * x and z hold the chest column only for STARTED and are zero for every other result.
     */
    public record Launch(Result result, int x, int z) {
    }

    /**
     * Samples points uniformly over a disk. The square root on the random value spreads points
     * evenly by area. Example: a random value of 0.25 gives a distance of half the radius.
     */
    private List<Candidate> candidates(World world) {
        WorldBorder border = world.getWorldBorder();
        Location borderCenter = border.getCenter();
        double half = border.getSize() / 2D;
        // limit is the half-width the border will shrink to, minus a margin. Example: a deathmatch
        // final size of 12 gives half 6, and 6 - 8 = -2 is at most 4, so the fallback gives max(1,
        // 5) = 5.
        double limit = finalHalf(half) - BORDER_MARGIN;
        if (limit <= 4D) {
            limit = Math.max(1D, finalHalf(half) - 1D);
        }
        // Uses the arena center if set. Otherwise it uses the border center when the border is
        // under 20000 blocks wide, and the world spawn when it is wider.
        Location center = game.arena().center() != null
                ? game.arena().center().in(world)
                : (half < 10000D ? borderCenter : world.getSpawnLocation());
        // The configured radius is raised to at least BORDER_MARGIN, capped by limit, and never
        // below 4. Example: 150 with limit 5 gives 5.
        double radius = Math.max(4D, Math.min(
                Math.max(BORDER_MARGIN, plugin.getConfig().getInt("airdrops.max-radius", 150)), limit));
        List<Location> tributes = game.tributeLocations();
        ThreadLocalRandom random = ThreadLocalRandom.current();
        int count = CANDIDATES * SEARCH_ROUNDS;
        List<Candidate> out = new ArrayList<>();
        for (int i = 0; i < count * 3 && out.size() < count; i++) {
            double angle = random.nextDouble(Math.PI * 2D);
            double dist = radius * Math.sqrt(random.nextDouble());
            double x = center.getX() + Math.cos(angle) * dist;
            double z = center.getZ() + Math.sin(angle) * dist;
            // Samples are tested against a square around the border center, matching the square
            // world border.
            if (Math.abs(x - borderCenter.getX()) > limit || Math.abs(z - borderCenter.getZ()) > limit) {
                continue;
            }
            int cx = (int) Math.floor(x);
            int cz = (int) Math.floor(z);
            // Stores the sample's distance from the block center to the nearest tribute.
            out.add(new Candidate(cx, cz, nearest(tributes, cx + 0.5, cz + 0.5)));
        }
        // Sorted farthest from tributes first, so later loops can stop at the first acceptable
        // spot.
        out.sort(Comparator.comparingDouble(Candidate::distance).reversed());
        return out;
    }

    /**
     * Gives the half-size the border ends at, never more than the current half. Deathmatch uses
     * the configured final size (at least 4). Otherwise the arena's border end is used when it is
     * positive.
     */
    private double finalHalf(double half) {
        if (game.phase() == GamePhase.DEATHMATCH) {
            int size = Math.max(4, plugin.getConfig().getInt("border.deathmatch-final-size", 12));
            return Math.min(half, size / 2D);
        }
        int end = game.arena().borderEnd();
        return end > 0 ? Math.min(half, end / 2D) : half;
    }

    /**
     * The border is tested at the block's horizontal center. If the check throws, the block counts
     * as inside so the drop is not ended.
     */
    private static boolean insideBorder(World world, Block block) {
        try {
            return world.getWorldBorder().isInside(
                    new Location(world, block.getX() + 0.5, block.getY(), block.getZ() + 0.5));
        } catch (RuntimeException e) {
            return true;
        }
    }

    /**
     * Compares squared distances and takes one square root at the end. Example: an offset of (3,
     * 4) gives 25 and then 5. With no points it returns Double.MAX_VALUE, so every candidate ties.
     */
    private static double nearest(List<Location> points, double x, double z) {
        double best = Double.MAX_VALUE;
        for (Location point : points) {
            double dx = point.getX() - x;
            double dz = point.getZ() - z;
            best = Math.min(best, dx * dx + dz * dz);
        }
        return best == Double.MAX_VALUE ? best : Math.sqrt(best);
    }

    /**
     * Returns null if the chunk is not loaded, so it never loads chunks itself.
     */
    private Spot spotAt(World world, Candidate candidate) {
        int x = candidate.x();
        int z = candidate.z();
        if (!world.isChunkLoaded(x >> 4, z >> 4)) {
            return null;
        }
        int bottom = world.getMinHeight();
        Block ground = world.getHighestBlockAt(x, z, HeightMap.MOTION_BLOCKING_NO_LEAVES);
        // Steps down past air, barriers and leaves left by the heightmap, until a block that can
        // be landed on or the world bottom is reached.
        while (ground.getY() > bottom && (ground.getType().isAir()
                || ground.getType() == Material.BARRIER
                || Tag.LEAVES.isTagged(ground.getType()))) {
            ground = ground.getRelative(BlockFace.DOWN);
        }
        Material materialType = ground.getType();
        if (ground.getY() <= bottom
                || materialType.isAir()
                || ground.isLiquid()
                || !materialType.isSolid()
                || UNSAFE.contains(materialType)) {
            return null;
        }
        // Blocks holding an inventory are rejected as ground, so the chest never sits on another
        // container.
        if (Platform.get().state(ground) instanceof InventoryHolder) {
            return null;
        }
        Block spot = ground.getRelative(BlockFace.UP);
        if (!replaceable(spot)) {
            return null;
        }

        // Scans upward from the landing block while blocks stay passable and dry. startY ends at
        // the highest clear block. Example: a spot at y 64 with height 50 gives ceiling 114; a
        // branch at y 70 stops the scan at 69, and 5 clear blocks is under 8, so the spot is
        // rejected.
        int max = Math.max(MIN_CLEAR_HEIGHT, plugin.getConfig().getInt("airdrops.height", 50));
        // Keeps the start height at least 5 blocks below the build limit.
        int ceiling = Math.min(spot.getY() + max, world.getMaxHeight() - 5);
        int startY = spot.getY();
        for (int y = spot.getY() + 1; y <= ceiling; y++) {
            Block block = world.getBlockAt(x, y, z);
            if (!block.isPassable() || block.isLiquid()) {
                break;
            }
            startY = y;
        }
        if (startY - spot.getY() < MIN_CLEAR_HEIGHT) {
            return null;
        }
        return new Spot(spot, startY, candidate.distance());
    }

    /**
     * Air always qualifies. Other blocks must be passable, dry, not listed as unsafe, not leaves
     * and not block entities, so placing the chest never overwrites one.
     */
    private static boolean replaceable(Block block) {
        Material material = block.getType();
        if (material.isAir()) {
            return true;
        }
        return block.isPassable()
                && !block.isLiquid()
                && !UNSAFE.contains(material)
                && !Tag.LEAVES.isTagged(material)
                && !(Platform.get().state(block) instanceof TileState);
    }

    /**
     * x fills the high 32 bits and z is masked into the low 32 bits, so a negative z does not
     * sign-extend over x. Example: x 1 and z -1 give 0x1FFFFFFFF.
     */
    private static long chunkKey(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    /**
     * Only the first reference adds the real plugin ticket. The count still rises if that call
     * throws, so the counts stay balanced with releases.
     */
    private void addTicket(World world, int x, int z) {
        if (tickets.merge(chunkKey(x, z), 1, Integer::sum) > 1) {
            return;
        }
        try {
            world.addPluginChunkTicket(x, z, plugin);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * computeIfPresent returns null when the count was 1 (the entry is removed) or when the key
     * was absent. Only then is the real ticket removed, and only if the world is still loaded.
     */
    private void releaseTicket(World world, int x, int z) {
        if (tickets.computeIfPresent(chunkKey(x, z),
                (key, count) -> count > 1 ? count - 1 : null) != null) {
            return;
        }
        try {
            if (Bukkit.getWorld(world.getUID()) != null) {
                world.removePluginChunkTicket(x, z, plugin);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * block is the landing block and startY the top of the clear column above it. distance is to
     * the nearest tribute.
     */
    private record Spot(Block block, double startY, double distance) {
    }

    private record Candidate(int x, int z, double distance) {
    }

    private record Part(BlockDisplay display, double dx, double dy, double dz) {
    }

    /**
     * Collects unloaded chunks for one launch. request loads them, each result goes through
     * arrived, and complete runs once after the last chunk or the timeout. The current best spot
     * holds a chunk ticket so its chunk stays loaded until the drop takes its own.
     */
    private final class Search {

        private final World world;
        private final CommandSender requester;
        private final int searchGeneration;
        private Spot best;
        private int pending;
        private boolean closed;
        private BukkitTask timeout;

        Search(World world, CommandSender requester, Spot fallback) {
            // Captures the generation now, so results that arrive after stop can be detected.
            this.searchGeneration = generation;
            this.world = world;
            this.requester = requester;
            if (fallback != null) {
                choose(fallback);
            }
        }

        /**
         * Moves the held ticket from the previous best spot's chunk to the new one.
         */
        private void choose(Spot spot) {
            if (best != null) {
                releaseTicket(world, best.block().getX() >> 4, best.block().getZ() >> 4);
            }
            best = spot;
            addTicket(world, spot.block().getX() >> 4, spot.block().getZ() >> 4);
        }

        void request(Map<Long, List<Candidate>> unloaded) {
            // Registered before any load starts, so activeCount sees it at once.
            searches.add(this);
            // pending starts at the number of chunks, and every outcome, success or failure,
            // counts it down once.
            pending = unloaded.size();
            // The timeout is scheduled before the loads, so a Search completes even if some
            // callbacks never arrive.
            timeout = Bukkit.getScheduler().runTaskLater(plugin, this::complete, SEARCH_TIMEOUT_TICKS);
            for (List<Candidate> batch : unloaded.values()) {
                Candidate first = batch.get(0);
                CompletableFuture<Chunk> future;
                try {
                    future = Platform.get().chunkAsync(
                            world, first.x() >> 4, first.z() >> 4, false);
                } catch (LinkageError | RuntimeException e) {
                    arrived(null);
                    continue;
                }

                // The completion may run on another thread, so the work is moved to the server
                // thread. A failed or empty load passes a null batch.
                future.whenComplete((chunk, throwable) -> runSync(
                        () -> arrived(chunk != null && throwable == null ? batch : null)));
            }
        }

        /**
         * A batch keeps the far-to-near order from candidates. The loop can stop at the first
         * candidate no farther than the current best, since every later one is nearer still.
         */
        private void arrived(List<Candidate> batch) {
            if (closed) {
                return;
            }
            try {
                // Results from an earlier generation are ignored, but they still count down
                // pending below.
                if (batch != null && searchGeneration == generation) {
                    for (Candidate candidate : batch) {
                        if (best != null && candidate.distance() <= best.distance()) {
                            break;
                        }
                        Spot spot = spotAt(world, candidate);
                        if (spot != null) {
                            choose(spot);
                            break;
                        }
                    }
                }
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.WARNING, "Airdrop spot search failed on " + gameName(), e);
            }
            if (--pending <= 0) {
                complete();
            }
        }

        /**
         * Runs at most once, after the last arrival or at the timeout, whichever comes first.
         */
        private void complete() {
            if (closed) {
                return;
            }
            closed = true;
            if (searchGeneration != generation) {
                close();
                return;
            }
            Launch launch;
            try {
                // Checked again because the game may have changed world or left combat while
                // chunks were loading.
                if (!world.equals(game.world()) || Bukkit.getWorld(world.getUID()) == null
                        || !game.phase().isCombat()) {
                    launch = new Launch(Result.NOT_COMBAT, 0, 0);
                } else if (best == null) {
                    plugin.getLogger().info("Airdrop skipped on " + gameName() + ": no safe landing spot found.");
                    launch = new Launch(Result.NO_SPOT, 0, 0);
                } else {
                    // begin runs before close, so the drop adds its ticket on the same chunk
                    // (count 2) before the search releases its own. The chunk never becomes
                    // unticketed in between.
                    launch = begin(world, best);
                }
            } finally {
                close();
            }
            // The requester is told only after the search's tickets and timeout are released.
            notifyRequester(requester, launch);
        }

        /**
         * Safe to call more than once: the timeout and best are cleared after their first release.
         */
        void close() {
            closed = true;
            searches.remove(this);
            if (timeout != null) {
                try {
                    timeout.cancel();
                } catch (RuntimeException ignored) {
                }
                timeout = null;
            }
            if (best != null) {
                releaseTicket(world, best.block().getX() >> 4, best.block().getZ() >> 4);
                best = null;
            }
        }
    }

    /**
     * Animates one chest down a column, then keeps the placed chest marked. The falling phase ends
     * in land, which sets landed. done is terminal, and finish is the only way to reach it.
     */
    private final class Drop {

        private final World world;
        private final Block spot;
        private final double startY;
        private final int fallTicks;
        private final boolean force;

        /**
         * The same chest data is used for the falling block and the model display.
         */
        private final BlockData chestData = Material.CHEST.createBlockData();
        private final List<Part> parachute = new ArrayList<>();

        private FallingBlock falling;
        private BlockDisplay model;
        private BlockDisplay glow;
        private Block chest;
        private BukkitTask task;
        private int ticks;
        private int glowTicks;
        private boolean ticket;

        /**
         * True when auto-expiry could not be turned off. The falling block's age is then reset
         * every tick, so age-based removal never triggers.
         */
        private boolean resetAge;
        private boolean landed;
        private boolean opened;
        private boolean done;

        /**
         * Fall time is at least 2 seconds, and fast games cap it at 10. Example: the default 15
         * gives 300 ticks, or 200 ticks in a fast game.
         */
        Drop(World world, Spot target) {
            this.world = world;
            this.spot = target.block();
            this.startY = target.startY();
            int seconds = Math.max(2, plugin.getConfig().getInt("airdrops.fall-seconds", 15));
            if (fast) {
                seconds = Math.min(seconds, 10);
            }
            this.fallTicks = seconds * 20;
            this.force = plugin.getConfig().getBoolean("airdrops.force-particles", true);
        }

        boolean isDone() {
            return done;
        }

        void start() {
            // The chunk is ticketed before anything spawns, so the column stays loaded for the
            // whole fall.
            addTicket(world, spot.getX() >> 4, spot.getZ() >> 4);
            ticket = true;

            falling = spawnFalling(centered(startY));

            // Display entities are placed from the block corner, while the falling block is
            // centered on the block.
            Location corner = corner(startY);
            model = display(corner, chestData, true);
            if (plugin.getConfig().getBoolean("airdrops.parachute", true)) {
                buildParachute(corner);
            }

            int x = spot.getX();
            int z = spot.getZ();
            Msg msg = plugin.msg();
            for (Player player : game.players()) {
                msg.send(player, "airdrop.incoming", "x", x, "z", z);
                msg.showTitle(player, "airdrop.title", "airdrop.subtitle", 5, 50, 15, "x", x, "z", z);
                msg.playSound(player, "airdrop-incoming", "item.goat_horn.sound.0 1 1");
            }
            plugin.getLogger().info("Airdrop falling on " + gameName() + " at " + x + " " + spot.getY() + " " + z + ".");
            // Ticks every server tick, starting one tick from now.
            task = Bukkit.getScheduler().runTaskTimer(plugin, this::safeTick, 1L, 1L);
        }

        /**
         * Any runtime error ends this drop alone and removes its entities, leaving the game
         * running.
         */
        private void safeTick() {
            try {
                tick();
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.WARNING,
                        "Airdrop error on " + gameName() + "; the drop was removed.", e);
                finish();
            }
        }

        private void tick() {
            if (done) {
                return;
            }

            // The drop ends once the game moves to another world, its world unloads, or combat
            // ends.
            if (!world.equals(game.world())
                    || Bukkit.getWorld(world.getUID()) == null
                    || !game.phase().isCombat()) {
                finish();
                return;
            }

            // After landing the chest block is tested; before that the landing block is.
            if (!insideBorder(world, chest != null ? chest : spot)) {
                plugin.getLogger().info("Airdrop on " + gameName() + " ended: it was left outside the border.");
                finish();
                return;
            }
            // Incremented before the phase tick, so the first fall tick sees 1.
            ticks++;
            if (landed) {
                landedTick();
            } else {
                fallTick();
            }
        }

        /**
         * Linear descent clamped at the landing block. Example: startY 100, landing y 64 and 300
         * fall ticks give 82 at tick 150.
         */
        private double heightAt(int tick) {
            double progress = Math.min(1D, tick / (double) fallTicks);
            return startY - (startY - spot.getY()) * progress;
        }

        private Location centered(double y) {
            return new Location(world, spot.getX() + 0.5, y, spot.getZ() + 0.5);
        }

        private Location corner(double y) {
            return new Location(world, spot.getX(), y, spot.getZ());
        }

        private void fallTick() {
            // Lands when the fall time is up, or when the falling block has vanished after the
            // first two ticks.
            if (ticks >= fallTicks || (falling != null && !falling.isValid() && ticks > 2)) {
                land();
                return;
            }
            double here = heightAt(ticks);
            double next = heightAt(ticks + 1);
            if (falling != null && falling.isValid()) {
                if (resetAge) {
                    falling.setTicksLived(1);
                }
                falling.teleport(centered(here));
                // Velocity is set to this tick's exact drop to the next height, with no horizontal
                // motion.
                falling.setVelocity(new Vector(0D, next - here, 0D));
            }

            if (ticks % MOVE_EVERY == 0) {
                // Displays are sent to where they should be MOVE_EVERY ticks ahead. Their two-tick
                // teleport interpolation then lands on that position as the next move starts.
                Location ahead = corner(heightAt(ticks + MOVE_EVERY));
                if (model != null && model.isValid()) {
                    model.teleport(ahead);
                }
                for (Part part : parachute) {
                    if (part.display().isValid()) {
                        part.display().teleport(ahead.clone().add(part.dx(), part.dy(), part.dz()));
                    }
                }
            }
            if (ticks % 4 == 0) {
                // The particle column runs from the ground up to the chest. A step of 2 and a
                // phase alternating 0 and 1 shift the dots every 4 ticks.
                beam(spot.getY(), here, 2.0D, (ticks / 4) % 2);
            }
            if (ticks % 4 == 0) {
                smoke(here + 1.0D);
            }
        }

        private void land() {
            landed = true;
            // ticks restarts at zero, so the landed effects time from the landing.
            ticks = 0;

            remove(falling);
            falling = null;
            remove(model);
            model = null;
            for (Part part : parachute) {
                remove(part.display());
            }
            parachute.clear();

            Block target = spot;
            // If the landing block is no longer replaceable, up to four blocks above it are tried.
            // The drop ends if none qualifies.
            for (int i = 0; i < 4 && !replaceable(target); i++) {
                target = target.getRelative(BlockFace.UP);
            }
            if (!replaceable(target)) {
                plugin.getLogger().info("Airdrop on " + gameName() + " ended: its landing spot was blocked.");
                finish();
                return;
            }
            // Placed without physics updates to neighbouring blocks.
            target.setType(Material.CHEST, false);
            chest = target;
            // The key is recorded before filling, so onChestOpen recognizes the chest even if
            // filling fails.
            chests.add(Locs.blockKey(target));
            fill(target);

            int x = target.getX();
            int y = target.getY();
            int z = target.getZ();
            Location at = target.getLocation();
            // Glow time defaults to 30 seconds, which is 600 ticks. Zero or less means no glow
            // display.
            glowTicks = Math.max(0, plugin.getConfig().getInt("airdrops.glow-seconds", 30)) * 20;
            if (glowTicks > 0) {
                glow = display(at, target.getBlockData(), true);
                if (glow != null) {
                    // A scale of 1.02 makes the glowing copy slightly larger than the chest, so
                    // its outline shows around the real block.
                    inflate(glow, 1.02f);
                }
            }
            fireworks(at.clone().add(0.5, 1.1, 0.5));
            particle(world, Particles.SPARK, x + 0.5, y + 1.0, z + 0.5, 40, 0.4, 0.4, 0.4, 0.15, force);
            Msg msg = plugin.msg();
            for (Player player : game.players()) {
                msg.send(player, "airdrop.landed", "x", x, "y", y, "z", z);
                msg.playSound(player, "airdrop-land", "block.anvil.land 0.7 0.8");
            }
        }

        /**
         * Fills only if the placed block reads back as a chest. The custom name is applied only
         * when the message text is not empty.
         */
        private void fill(Block target) {
            try {
                if (!(Platform.get().state(target) instanceof Chest chestState)) {
                    return;
                }
                String title = plugin.msg().raw("airdrop.chest-name");
                if (!title.isEmpty()) {
                    SpigotCompat.nameContainer(chestState, Msg.color(title));
                }
                Inventory inv = chestState.getBlockInventory();
                plugin.loot().fillChest(inv, 3, 0);
                addPower(inv);
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.WARNING,
                        "Could not fill the airdrop chest on " + gameName(), e);
            }
        }

        /**
         * Walks the shuffled power ids and adds only the first one that yields an item, into a
         * random empty slot. addItem is used only when no slot is empty.
         */
        private void addPower(Inventory inv) {
            if (plugin.powers() == null) {
                return;
            }
            List<String> ids = new ArrayList<>(plugin.powers().ids());
            Collections.shuffle(ids);
            for (String id : ids) {
                ItemStack item = plugin.powers().create(id);
                if (item == null) {
                    continue;
                }
                List<Integer> empty = new ArrayList<>();
                for (int slot = 0; slot < inv.getSize(); slot++) {
                    ItemStack current = inv.getItem(slot);
                    if (current == null || current.getType().isAir()) {
                        empty.add(slot);
                    }
                }
                if (empty.isEmpty()) {
                    inv.addItem(item);
                } else {
                    inv.setItem(empty.get(ThreadLocalRandom.current().nextInt(empty.size())), item);
                }
                return;
            }
        }

        private void landedTick() {
            // An opened drop finishes on its next tick. The chest block itself is left in place.
            if (opened) {
                finish();
                return;
            }

            // The chest type is checked only while its chunk is loaded, so the check never loads a
            // chunk. A chest that has been broken or replaced ends the drop.
            if (world.isChunkLoaded(chest.getX() >> 4, chest.getZ() >> 4)
                    && chest.getType() != Material.CHEST) {
                finish();
                return;
            }
            if (glow != null && --glowTicks <= 0) {
                remove(glow);
                glow = null;
            }
            if (ticks % 10 == 0) {
                // Every 10 ticks a particle beam rises BEAM_HEIGHT blocks above the chest. Every 5
                // ticks smoke puffs at its top.
                beam(chest.getY() + 1.0D, chest.getY() + 1.0D + BEAM_HEIGHT, 1.0D, 0.0D);
            }
            if (ticks % 5 == 0) {
                smoke(chest.getY() + 1.0D);
            }
        }

        /**
         * Idempotent. It stops the task, removes every entity, and releases the chunk ticket at
         * most once, leaving any placed chest block in place.
         */
        void finish() {
            if (done) {
                return;
            }
            done = true;
            if (task != null) {
                try {
                    task.cancel();
                } catch (RuntimeException ignored) {
                }
                task = null;
            }
            remove(falling);
            remove(model);
            remove(glow);
            for (Part part : parachute) {
                remove(part.display());
            }
            parachute.clear();
            falling = null;
            model = null;
            glow = null;
            if (ticket) {
                ticket = false;
                releaseTicket(world, spot.getX() >> 4, spot.getZ() >> 4);
            }
        }

        /**
         * If the BlockData spawn method is missing or fails, a generic spawn sets the data through
         * SpigotCompat. Returns null when both fail; fallTick then skips the entity and land still
         * runs on time.
         */
        private FallingBlock spawnFalling(Location at) {
            FallingBlock block;
            try {
                block = world.spawnFallingBlock(at, chestData);
            } catch (LinkageError | RuntimeException e) {
                try {
                    block = world.spawn(at, FallingBlock.class, fb -> SpigotCompat.setBlockData(fb, chestData));
                } catch (LinkageError | RuntimeException e2) {
                    plugin.getLogger().warning("Airdrop: could not spawn the falling chest (" + e2.getMessage() + ").");
                    return null;
                }
            }
            // Gravity is off because every movement comes from teleports. Item drops are cancelled
            // so the entity never turns into a block or an item itself.
            block.setGravity(false);
            block.setDropItem(false);
            block.setCancelDrop(true);
            block.setHurtEntities(false);
            block.setInvulnerable(true);
            block.setGlowing(true);
            block.setPersistent(false);
            block.setSilent(true);

            resetAge = !SpigotCompat.disableAutoExpire(block);
            mark(block);
            return block;
        }

        /**
         * Returns null on any failure, and every caller tolerates that. The teleport duration is
         * set inside its own try because older APIs lack it.
         */
        private BlockDisplay display(Location at, BlockData data, boolean outline) {
            try {
                return world.spawn(at, BlockDisplay.class, display -> {
                    display.setBlock(data);
                    display.setPersistent(false);
                    display.setViewRange(4.0f);
                    display.setBrightness(new Display.Brightness(15, 15));
                    try {
                        display.setTeleportDuration(MOVE_EVERY);
                    } catch (LinkageError ignored) {
                    }
                    if (outline) {
                        display.setGlowing(true);
                        display.setGlowColorOverride(GLOW_COLOR);
                    }
                    mark(display);
                });
            } catch (LinkageError | RuntimeException e) {
                return null;
            }
        }

        /**
         * A 3x3 checkerboard canopy with the center highest (3.3), the edges 3.15 and the corners
         * 3.0, which gives a dome. Example: (0,0) is red at 3.3, (1,0) white at 3.15, (1,1) red at
         * 3.0.
         */
        private void buildParachute(Location corner) {
            BlockData red = Material.RED_WOOL.createBlockData();
            BlockData white = Material.WHITE_WOOL.createBlockData();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    BlockData data = ((dx + dz) & 1) == 0 ? red : white;
                    double dome = (dx == 0 && dz == 0) ? 3.3 : (dx == 0 || dz == 0) ? 3.15 : 3.0;
                    addPart(corner, data, dx, dome, dz);
                }
            }
            // The cords use the first of these names that resolves to a block. With none of them,
            // the canopy is built without cords.
            Material cord = material("IRON_CHAIN", "CHAIN", "OAK_FENCE");
            if (cord == null) {
                return;
            }
            BlockData cordData = cord.createBlockData();
            // Four cords sit at ±0.9 on each axis, each two blocks tall, at heights 1 and 2.
            for (double side : new double[] { -0.9, 0.9 }) {
                for (double end : new double[] { -0.9, 0.9 }) {
                    addPart(corner, cordData, side, 1.0, end);
                    addPart(corner, cordData, side, 2.0, end);
                }
            }
        }

        private void addPart(Location corner, BlockData data, double dx, double dy, double dz) {
            BlockDisplay display = display(corner.clone().add(dx, dy, dz), data, false);
            if (display != null) {
                parachute.add(new Part(display, dx, dy, dz));
            }
        }

        /**
         * Points start at fromY plus phase and step up until they pass toY, all on the block's
         * center column.
         */
        private void beam(double fromY, double toY, double step, double phase) {
            double x = spot.getX() + 0.5;
            double z = spot.getZ() + 0.5;
            for (double y = fromY + phase; y <= toY; y += step) {
                particle(world, Particles.BEAM, x, y, z, 1, 0.03, 0.0, 0.03, 0.0, force);
            }
        }

        private void smoke(double y) {
            particle(world, Particles.SMOKE, spot.getX() + 0.5, y, spot.getZ() + 0.5, 1, 0.15, 0.10, 0.15, 0.01, force);
        }

        private void fireworks(Location center) {
            FireworkEffect[] shape = {
                    FireworkEffect.builder()
                            .with(FireworkEffect.Type.BALL_LARGE)
                            .withColor(Color.ORANGE, Color.YELLOW)
                            .withFade(Color.WHITE)
                            .trail(true)
                            .flicker(true)
                            .build(),
                    FireworkEffect.builder()
                            .with(FireworkEffect.Type.BURST)
                            .withColor(Color.RED, Color.WHITE)
                            .withFade(Color.ORANGE)
                            .trail(true)
                            .build()
            };
            // Two rockets sit 0.6 blocks to either side of center, with flight powers 0 and 1.
            for (int i = 0; i < shape.length; i++) {
                FireworkEffect effect = shape[i];
                int power = i;
                try {
                    world.spawn(center.clone().add(i == 0 ? 0.6 : -0.6, 0, 0), Firework.class, firework -> {
                        FireworkMeta meta = firework.getFireworkMeta();
                        meta.addEffect(effect);
                        meta.setPower(power);
                        firework.setFireworkMeta(meta);
                        firework.setPersistent(false);
                        mark(firework);
                    });
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    /**
     * Does nothing until the key exists. Every entity a drop spawns is marked, so isAirdropEntity
     * can recognize it.
     */
    private static void mark(Entity entity) {
        NamespacedKey key = entityKey;
        if (key != null) {
            entity.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);
        }
    }

    /**
     * Tolerates null and already removed entities, and swallows removal errors so cleanup keeps
     * going.
     */
    private static void remove(Entity entity) {
        if (entity == null) {
            return;
        }
        try {
            if (entity.isValid()) {
                entity.remove();
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Uses reflection so the class still loads on servers without the JOML or Transformation
     * types. The offset keeps the scaled model centered horizontally. Example: scale 1.02 gives an
     * offset of -0.01 on x and z, and the base stays at y 0.
     */
    private static void inflate(Display display, float scale) {
        try {
            Class<?> vector3f = Class.forName("org.joml.Vector3f");
            Class<?> axisAngle = Class.forName("org.joml.AxisAngle4f");
            Class<?> transformation = Class.forName("org.bukkit.util.Transformation");
            Constructor<?> newVector = vector3f.getConstructor(float.class, float.class, float.class);
            float offset = (1f - scale) / 2f;
            Object transform = transformation
                    .getConstructor(vector3f, axisAngle, vector3f, axisAngle)
                    .newInstance(
                            newVector.newInstance(offset, 0f, offset),
                            axisAngle.getConstructor().newInstance(),
                            newVector.newInstance(scale, scale, scale),
                            axisAngle.getConstructor().newInstance());
            Display.class.getMethod("setTransformation", transformation).invoke(display, transform);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
        }
    }

    /**
     * Resolved when first used. A field stays null if none of its names resolve, and particle then
     * spawns nothing.
     */
    private static final class Particles {

        static final Particle BEAM = particle("end_rod");
        static final Particle SMOKE = particle("campfire_cosy_smoke");
        static final Particle SPARK = particle("firework", "fireworks_spark");
    }

    /**
     * For each name, tries the registry key first and then an enum constant with the upper-cased
     * name, moving on to the next name if both fail.
     */
    private static Particle particle(String... names) {
        for (String name : names) {
            try {
                Particle found = Registry.PARTICLE_TYPE.get(NamespacedKey.minecraft(name));
                if (found != null) {
                    return found;
                }
            } catch (LinkageError | RuntimeException ignored) {
            }

            try {
                java.lang.reflect.Field field = Particle.class.getField(name.toUpperCase(Locale.ROOT));
                if (field.get(null) instanceof Particle existing) {
                    return existing;
                }
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            }
        }
        return null;
    }

    /**
     * Only particles that need no extra data are spawned. A LinkageError from the force overload
     * sets forceUnsupported and falls through to the plain overload; other runtime errors skip the
     * particle.
     */
    private static void particle(World world, Particle particle, double x, double y, double z, int count,
                                 double spreadX, double spreadY, double spreadZ, double extra, boolean force) {
        if (particle == null) {
            return;
        }

        try {
            if (particle.getDataType() != Void.class) {
                return;
            }
            if (!forceUnsupported) {
                world.spawnParticle(particle, x, y, z, count, spreadX, spreadY, spreadZ, extra, null, force);
                return;
            }
        } catch (LinkageError ignored) {
            forceUnsupported = true;
        } catch (RuntimeException ignored) {
            return;
        }
        try {
            world.spawnParticle(particle, x, y, z, count, spreadX, spreadY, spreadZ, extra);
        } catch (LinkageError | RuntimeException ignored) {
        }
    }

    /**
     * Returns the first name that resolves to a block material, or null if none does.
     */
    private static Material material(String... names) {
        for (String name : names) {
            Material material = Material.matchMaterial(name);
            if (material != null && material.isBlock()) {
                return material;
            }
        }
        return null;
    }

    /**
     * Unknown names are skipped, and the set is wrapped so it cannot be changed.
     */
    private static Set<Material> materials(String... names) {
        Set<Material> out = new HashSet<>();
        for (String name : names) {
            Material material = Material.matchMaterial(name);
            if (material != null) {
                out.add(material);
            }
        }
        return Collections.unmodifiableSet(out);
    }
}
