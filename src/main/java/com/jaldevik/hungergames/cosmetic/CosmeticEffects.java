/*
 * Plays particle, lightning, firework and sound effects for the cosmetics a player has equipped.
 * kill() plays once, victory() starts a 10-tick timer per winner tracked in victoryTasks, and
 * trail() adds arrows to a map drained by one shared 1-tick timer. That timer starts with the
 * first trail and cancels itself once the map is empty. All three find the worn cosmetic through
 * manager.active and end in play(), which dispatches on the spec's style and then plays the sound.
 * Particle data is built from each particle's data type, so one spec works with any particle.
 */
package com.jaldevik.hungergames.cosmetic;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.game.Game;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs the effects of the cosmetics that are actually worn, and owns their
 * scheduled tasks so {@link #stopAll()} can silence everything instantly.
 *
 * Kill effects play once in-world. The victory one follows the winner on a
 * repeating task and stops when its time is up, the game's world changes or
 * the winner goes offline or leaves the world.
 */
public final class CosmeticEffects {

    /** PDC flag on the fireworks spawned here. */
    static final NamespacedKey FIREWORK_KEY =
            NamespacedKey.fromString("twochungergames:cosmetic_firework");

    private final HungerGamesPlugin plugin;
    private final CosmeticManager manager;
    /**
     * Running victory timers, so stopAll() can cancel them; each timer removes itself when it
     * ends.
     */
    private final Set<BukkitTask> victoryTasks = new HashSet<>();
    /**
     * Arrow UUID to its trail, in insertion order, capped at 150 entries.
     */
    private final Map<UUID, Trail> trails = new LinkedHashMap<>();
    /**
     * Shared trail timer; null whenever no trail is registered.
     */
    private BukkitTask trailTask;
    /**
     * Counter advanced by tickTrails; trail end ticks are absolute values on this counter.
     */
    private int tick;

    CosmeticEffects(HungerGamesPlugin plugin, CosmeticManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    /** Plays the owner's equipped kill effect at the given spot. */
    public void kill(Player owner, Location at) {
        Cosmetic cosmetic = manager.active(owner, CosmeticType.KILL_EFFECT);
        // No equipped kill effect, or a spot without a world, means nothing plays.
        if (cosmetic == null || at == null || at.getWorld() == null)
            return;

        // The clone keeps the caller's Location untouched. Trail false and step 0 give a quick
        // burst and the first rainbow colour.
        play(cosmetic.effect(), at.clone(), false, 0);
    }

    /**
     * Celebrates {@code winner} for the configured {@code victory-seconds},
     * following them and stopping on its own when it ends.
     */
    public void victory(Game game, Player winner) {
        Cosmetic cosmetic = manager.active(winner, CosmeticType.VICTORY_EFFECT);
        if (cosmetic == null || game == null)
            return;

        World world = game.world();
        if (world == null)
            return;

        // Clamped to 1..60 seconds; the default of 8 gives 16 runs.
        int seconds = Math.max(1, Math.min(60, plugin.getConfig().getInt("cosmetics.victory-seconds", 8)));
        int max = seconds * 2; // every 10 ticks
        EffectSpec spec = cosmetic.effect();

        // Single-element arrays let the lambda reach its own task handle and change the run count,
        // since captured locals must be effectively final.
        final BukkitTask[] holder = new BukkitTask[1];
        final int[] run = {0};
        holder[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // The post-increment compares the old value. With max 16, runs with old values 0..15
            // play, passing steps 1..16 to play(), and the run with old value 16 ends the timer.
            boolean ended = run[0]++ >= max
                    || game.world() != world // the game moved to another world
                    || !winner.isOnline()
                    || winner.getWorld() != world;
            if (ended) {
                // holder[0] is always set by now, because the first run comes one tick after
                // scheduling.
                holder[0].cancel();
                victoryTasks.remove(holder[0]);
                return;
            }

            Location at = winner.getLocation();
            // Lightning/fireworks land around the winner, not on top of them;
            // the other effects follow them on the spot.
            if (spec.style() == EffectSpec.Style.LIGHTNING || spec.style() == EffectSpec.Style.FIREWORK) {
                // A random point on a ring 2.5 to 4 blocks from the winner.
                double angle = ThreadLocalRandom.current().nextDouble(Math.PI * 2);
                double dist = 2.5 + ThreadLocalRandom.current().nextDouble(1.5);
                at = at.add(Math.cos(angle) * dist, 0, Math.sin(angle) * dist);
                // Lightning strikes only every other run, once a second.
                if (spec.style() == EffectSpec.Style.LIGHTNING && run[0] % 2 == 0)
                    return;
            }
            // Passing the run count as step turns helixes and shifts rainbow colours from run to
            // run. Trail true makes fireworks fly up with power 1.
            play(spec, at, true, run[0]);
        }, 1L, 10L);
        victoryTasks.add(holder[0]);
    }

    /** Paints the arrow's flight if its owner wears an arrow trail. */
    public void trail(Player owner, Projectile projectile) {
        if (!(projectile instanceof AbstractArrow))
            return; // snowballs, eggs and the like: no trail

        Cosmetic cosmetic = manager.active(owner, CosmeticType.ARROW_TRAIL);
        // A trail needs a particle; without one the arrow flies bare.
        if (cosmetic == null || cosmetic.effect().particle() == null)
            return;

        if (trails.size() >= 150)
            return; // cap on trails in flight: they are only decoration
        // Lifetime is clamped to 1..30 seconds. Example: at tick 100 with 5 seconds, endTick is
        // 200.
        int max = Math.max(1, Math.min(30, plugin.getConfig().getInt("cosmetics.trail-max-seconds", 5)));
        // A second call for the same arrow replaces its entry rather than adding one.
        trails.put(projectile.getUniqueId(), new Trail(projectile, cosmetic.effect(), tick + max * 20));
        // Started lazily, so no timer runs while no arrows carry trails.
        if (trailTask == null) {
            trailTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tickTrails, 1L, 1L);
        }
    }

    private void tickTrails() {
        // The tick is advanced before the checks, so a trail ends on the first run where tick
        // exceeds endTick.
        tick++;
        Iterator<Trail> it = trails.values().iterator();
        while (it.hasNext()) {
            Trail trail = it.next();
            Projectile arrow = trail.projectile;
            boolean ended = tick > trail.endTick
                    || !arrow.isValid()
                    || (arrow instanceof AbstractArrow a && a.isInBlock());
            if (ended) {
                // Removing through the iterator keeps the loop valid while the map shrinks.
                it.remove();
                continue;
            }

            EffectSpec spec = trail.spec;
            Location at = arrow.getLocation();
            // Few, small particles: this runs every tick for every arrow.
            particle(at.getWorld(), spec, at, Math.max(1, Math.min(6, spec.count())),
                    Math.min(0.15, spec.spread()), Math.min(0.05, spec.speed()), tick);
        }

        // The timer stops itself once nothing is left, and the next trail() starts a new one.
        if (trails.isEmpty() && trailTask != null) {
            trailTask.cancel();
            trailTask = null;
        }
    }

    /** Stops every victory celebration and every trail. */
    public void stopAll() {
        for (BukkitTask task : victoryTasks)
            task.cancel();
        victoryTasks.clear();
        trails.clear();
        if (trailTask != null) {
            trailTask.cancel();
            trailTask = null;
        }
    }

    /** One in-flight arrow's painter. */
    private record Trail(Projectile projectile, EffectSpec spec, int endTick) { }

    /** Plays one effect spec at a point: particles, lightning or firework, then the sound. */
    void play(EffectSpec spec, Location at, boolean trail, int step) {
        // Without a world nothing plays, not even the sound.
        World world = at.getWorld();
        if (world == null)
            return;

        switch (spec.style()) {
            // A visual strike only, with no damage or fire.
            case LIGHTNING -> world.strikeLightningEffect(at);
            // Raised half a block. The trail flag sets both the firework's trail and its power.
            case FIREWORK -> firework(world, at.clone().add(0, 0.5, 0), spec, trail);
            case HELIX -> {
                // A rising spiral around the point.
                int arms = Math.max(8, spec.count());
                for (int i = 0; i < arms; i++) {
                    double progress = (double) i / arms;
                    double theta = progress * Math.PI * 4 + step * 0.6;
                    Location point = at.clone().add(Math.cos(theta) * 0.8, progress * 2.2,
                            Math.sin(theta) * 0.8);
                    particle(world, spec, point, 1, 0, 0, step + i);
                }
            }
            case RING -> {
                // At least 8 points spaced evenly on a circle of radius 1.2, 0.3 above the spot.
                // Using step + i gives each point its own rainbow hue.
                int points = Math.max(8, spec.count());
                for (int i = 0; i < points; i++) {
                    double theta = Math.PI * 2 * i / points;
                    Location point = at.clone().add(Math.cos(theta) * 1.2, 0.3, Math.sin(theta) * 1.2);
                    particle(world, spec, point, 1, 0, 0, step + i);
                }
            }
            // Other styles emit one cloud a block up, using the spec's own count, spread and speed
            // without clamping.
            default -> particle(world, spec, at.clone().add(0, 1, 0), spec.count(),
                    spec.spread(), spec.speed(), step);
        }

        sound(world, at, spec.sound());
    }

    private void firework(World world, Location at, EffectSpec spec, boolean trail) {
        try {
            // The consumer runs before the entity joins the world, so the meta and the flag are
            // present from the first tick.
            Firework firework = world.spawn(at, Firework.class, spawned -> {
                FireworkMeta meta = spawned.getFireworkMeta();
                meta.addEffect(FireworkEffect.builder()
                        .with(spec.fireworkType())
                        .withColor(spec.fireworkColors())
                        .withFade(Color.WHITE)
                        .trail(trail)
                        .flicker(true)
                        .build());
                // Power 0 for kills, which detonate early below; power 1 for victory fireworks,
                // which fly up.
                meta.setPower(trail ? 1 : 0);
                spawned.setFireworkMeta(meta);
                spawned.getPersistentDataContainer()
                        .set(FIREWORK_KEY, PersistentDataType.BYTE, (byte) 1);
            });
            if (!trail) {
                // Burst almost at once instead of flying up.
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    // Skips fireworks that are already gone within the 2 ticks.
                    if (firework.isValid())
                        firework.detonate();
                }, 2L);
            }
        } catch (RuntimeException e) {
            // Logged at FINE, so it is hidden at the default INFO level.
            plugin.getLogger().fine("Cosmetic firework failed: " + e);
        }
    }

    /**
     * One particle emission. The data passed along is chosen at runtime from
     * the particle's own data type; unsupported particles and data shapes are
     * skipped silently, so an effect never breaks the match.
     */
    private static void particle(World world, EffectSpec spec, Location at, int count,
                                 double spread, double speed, int step) {
        Particle particle = spec.particle();
        // A count of zero or less emits nothing.
        if (world == null || particle == null || count <= 0)
            return;

        try {
            Object data = data(particle, spec, step);
            // The sentinel is compared by identity, which keeps it apart from null, the value
            // meaning no data is needed.
            if (data == UNSUPPORTED)
                return;

            // The same spread is used on all three axes.
            world.spawnParticle(particle, at, count, spread, spread, spread, speed, data);
        } catch (LinkageError | RuntimeException e) {
            // A particle this server version can't spawn: skip it.
        }
    }

    /**
     * A private marker object that no real particle data can equal.
     */
    private static final Object UNSUPPORTED = new Object();

    /**
     * Builds the data the particle expects from its own metadata: null when it
     * needs none, dust, color, block and item payloads from the spec (with
     * defaults when the spec sets none), a zero for float/int payloads, and
     * {@link #UNSUPPORTED} for any other data type.
     */
    private static Object data(Particle particle, EffectSpec spec, int step) {
        Class<?> type = particle.getDataType();
        if (type == Void.class) // plain particles take no data
            return null;

        // Rainbow overrides any set colour, and red is the default when none is set.
        Color color = spec.rainbow() ? rainbow(step)
                : (spec.color() != null ? spec.color() : Color.RED);

        // Fades from the colour to white, at size 1.2.
        if (type == Particle.DustTransition.class)
            return new Particle.DustTransition(color, Color.WHITE, 1.2f);
        if (type == Particle.DustOptions.class)
            return new Particle.DustOptions(color, 1.2f);
        if (type == Color.class)
            return color;
        if (type == BlockData.class) {
            // The spec's material must be a block here, otherwise a redstone block is used.
            Material material = spec.block() != null && spec.block().isBlock()
                    ? spec.block() : Material.REDSTONE_BLOCK;
            return material.createBlockData();
        }
        if (type == ItemStack.class) {
            // The item payload needs an item material, falling back to redstone.
            Material material = spec.block() != null && spec.block().isItem()
                    ? spec.block() : Material.REDSTONE;
            return new ItemStack(material);
        }
        if (type == Float.class)
            return 0f;
        if (type == Integer.class)
            return 0;

        return UNSUPPORTED;
    }

    /** Rainbow by step: goes once through all hues every 30 steps. */
    private static Color rainbow(int step) {
        // floorMod keeps negative steps in 0..29, and dividing by 5 gives a position in [0, 6).
        // Example: step 7 gives 1.4, so segment 1 with rising 102 and falling 153, which is (153,
        // 255, 0).
        double position = Math.floorMod(step, 30) / 5.0;
        int segment = (int) Math.floor(position);
        int rising = (int) Math.round(255.0 * (position - segment));
        int falling = 255 - rising;
        // Six 5-step segments blend red to yellow, green, cyan, blue, magenta and back to red;
        // segment 5 is the default branch.
        return switch (segment) {
            case 0 -> Color.fromRGB(255, rising, 0);
            case 1 -> Color.fromRGB(falling, 255, 0);
            case 2 -> Color.fromRGB(0, 255, rising);
            case 3 -> Color.fromRGB(0, falling, 255);
            case 4 -> Color.fromRGB(rising, 0, 255);
            default -> Color.fromRGB(255, 0, falling);
        };
    }

    /**
     * Plays {@code "<key> [volume] [pitch]"}, where the key is a sound key.
     * Malformed specs and keys the server doesn't accept are skipped in silence.
     */
    private static void sound(World world, Location at, String spec) {
        // "none" matches in any case.
        if (spec == null || spec.isBlank() || spec.equalsIgnoreCase("none"))
            return;

        // The first token is the sound key, and tokens after the third are ignored.
        String[] parts = spec.trim().split("\\s+");
        float volume = 1f;
        float pitch = 1f;
        try {
            if (parts.length > 1)
                volume = Float.parseFloat(parts[1]);
            if (parts.length > 2)
                pitch = Float.parseFloat(parts[2]);

            world.playSound(at, parts[0], volume, pitch);
        } catch (RuntimeException ignored) {
            // Malformed number or a key not valid on this runtime: silence.
        }
    }
}
