/*
 * Runs the acid rain event. start reads and clamps the config, collects the effects that protect a
 * tribute and, unless rain is disabled, starts a storm that lasts past the event's end. After
 * that, each call to second damages, every interval seconds and only while PvP is allowed, each
 * living tribute that has no protective effect and nothing overhead; the damage is capped so
 * health stays above the floor. end broadcasts through EventRun and clears the storm only if this
 * run started it, as tracked by the raining flag.
 */
package com.jaldevik.hungergames.event;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.HeightMap;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

/** Burns tributes who stand under an open sky during the rain. */
final class AcidRainEvent extends EventRun {

    private World world;
    private boolean raining;
    private int interval;
    private double damage;
    private double minHealth;
    private final List<PotionEffectType> protections = new ArrayList<>();

    AcidRainEvent(GameEvents events) {
        super(events, EventType.ACID_RAIN);
    }

    @Override
    void start() {
        FileConfiguration config = events.config();
        // Clamped to 1..60 seconds so the modulo in second never divides by zero. A config of 0
        // becomes 1 and a config of 100 becomes 60.
        interval = Math.max(1, Math.min(60, config.getInt(this.type.path("damage-interval"), 3)));
        damage = Math.max(0.0, Math.min(20.0, config.getDouble(this.type.path("damage"), 1.0)));
        // Configured in hearts, tracked in half-hearts.
        minHealth = Math.max(0.0, config.getDouble(this.type.path("min-hearts"), 3.0) * 2.0);

        protections.clear();
        // Effects that keep a tribute from burning; unknown names are skipped.
        List<String> effectNames = config.contains(this.type.path("protective-effects"))
            ? config.getStringList(this.type.path("protective-effects"))
            : List.of("fire_resistance");
        for (String name : effectNames) {
            PotionEffectType protection = EventUtil.effect(name);
            // Duplicates are dropped, so an effect listed twice is checked only once per tribute.
            if (protection != null && !protections.contains(protection)) {
                protections.add(protection);
            }
        }

        world = events.world();
        if (world != null && config.getBoolean(this.type.path("rain"), true)) {
            try {
                world.setStorm(true);
                world.setThundering(false);
                // Weather duration is in ticks. With 60 seconds remaining, (60 + 5) * 20 = 1300
                // ticks, so the storm outlasts the event; the duration never falls below 20 ticks.
                world.setWeatherDuration(Math.max(20, (remaining() + 5) * 20));
                // Set only after every weather call succeeds, so stopRain never clears weather
                // this run did not start.
                raining = true;
            } catch (RuntimeException ex) {
                events.log("Acid rain: could not start the rain (" + ex.getMessage() + ").");
            }
        }

        events.broadcast(this.type.lang("start"), "hearts", formatHearts(minHealth / 2.0));
        events.title(this.type.lang("title"), this.type.lang("subtitle"));
        events.sound("event-start", "entity.elder_guardian.curse 0.5 1");
    }

    @Override
    void second(int second) {
        // Does nothing when damage is 0, between intervals (interval 3 fires on seconds 0, 3, 6,
        // ...) or while PvP is not allowed.
        if (damage <= 0.0 || second % interval != 0 || !events.pvpAllowed()) return;
        for (LivingEntity victim : events.tributes()) {
            if (!victim.isValid() || victim.isDead()) continue;
            if (protectedByEffect(victim) || !underOpenSky(victim)) continue;

            double amount = damage;
            if (minHealth > 0.0) {
                // Never burn a tribute below the configured floor.
                amount = Math.min(amount, victim.getHealth() - minHealth);
            }
            // With damage 1 and a floor of 6, a tribute at health 7 takes 1, at 6.5 takes 0.5, and
            // at 6 takes nothing. Amounts of 0.01 or less are skipped.
            if (amount <= 0.01) continue;

            victim.damage(amount);
            if (victim instanceof Player player) {
                events.msg().actionBar(player, this.type.lang("burn"));
                events.msg().playSound(player, "acid-rain-burn", "entity.generic.burn 0.4 1.6");
            }
        }
    }

    private boolean protectedByEffect(LivingEntity entity) {
        for (PotionEffectType protection : protections) {
            if (entity.hasPotionEffect(protection)) return true;
        }
        return false;
    }

    /**
     * True when nothing above the entity's eyes blocks the rain. Air, barriers, structure voids and
     * light blocks never count as a roof; solid blocks, liquids and leaves do.
     */
    static boolean underOpenSky(LivingEntity entity) {
        var eye = entity.getEyeLocation();
        World world = eye.getWorld();
        if (world == null) return false;
        int x = eye.getBlockX(), z = eye.getBlockZ(), y = eye.getBlockY();
        // An unloaded chunk counts as covered, so nobody there burns; x >> 4 turns a block
        // coordinate into a chunk coordinate.
        if (!world.isChunkLoaded(x >> 4, z >> 4)) return false;
        int ground = world.getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING);
        // A MOTION_BLOCKING top at or below the eye block means there is nothing above the eyes.
        if (ground <= y) return true;

        // Otherwise the loop scans downward from the top, capped to the world's highest block, and
        // stops just above the eye block; the first blocking block it finds counts as a roof.
        int top = Math.min(ground, world.getMaxHeight() - 1);
        for (int cursor = top; cursor > y; cursor--) {
            var block = world.getBlockAt(x, cursor, z);
            Material material = block.getType();
            if (material.isAir() || material == Material.BARRIER ||
                material == Material.STRUCTURE_VOID || material == Material.LIGHT) {
                continue;
            }
            // Other passable blocks are ignored, unless they are liquid or leaves, which still
            // shelter the tribute.
            if (block.isPassable() && !block.isLiquid() && !Tag.LEAVES.isTagged(material)) {
                continue;
            }
            return false;
        }
        return true;
    }

    @Override
    void end(boolean showMessage) {
        super.end(showMessage);
        stopRain();
    }

    private void stopRain() {
        if (!raining) return;
        raining = false;
        try {
            // Checked against Bukkit's loaded worlds so the storm is only changed on a world that
            // is still loaded.
            if (world != null && Bukkit.getWorld(world.getUID()) != null) {
                world.setStorm(false);
            }
        } catch (RuntimeException ignored) {
            // The world may be unloading.
        }
    }

    private static String formatHearts(double hearts) {
        // Whole numbers print without a decimal: 3.0 hearts shows as "3" and 2.5 shows as "2.5".
        return hearts == Math.floor(hearts) ? String.valueOf((int) hearts) : String.valueOf(hearts);
    }
}
