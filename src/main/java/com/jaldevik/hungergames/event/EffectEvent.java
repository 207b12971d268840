/*
 * Runs a potion-effect event such as fog or glow. start resolves the effect, level and particles
 * from the config, announces the event and calls apply; apply then runs again every second, so
 * tributes who lack the effect get it. visual draws particles around each living player. end
 * removes the effect from every entity recorded in affected and, for the glow event, gives back
 * whatever pulse glow time was still owed.
 */
package com.jaldevik.hungergames.event;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Particle;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Gives players (or all tributes, bots included) a potion effect for the length of the event,
 * optionally with particles around each player, and removes it again at the end.
 */
final class EffectEvent extends EventRun {

    /**
     * Ids tried when the configured effect does not resolve: defaultEffect first, then
     * fallbackEffect.
     */
    private final String defaultEffect;
    private final String fallbackEffect;
    /**
     * When true, every tribute is targeted, bots included; when false, only living players are.
     */
    private final boolean bots;
    /**
     * Every entity this run gave the effect to, with no duplicates, so end knows whom to clean up.
     */
    private final List<LivingEntity> affected = new ArrayList<>();

    private PotionEffectType effect;
    private int amplifier;
    private Particle particle;
    private int particleCount;
    private double particleRadius;

    EffectEvent(GameEvents events, EventType type, String defaultEffect, String fallbackEffect, boolean bots) {
        super(events, type);
        this.defaultEffect = defaultEffect;
        this.fallbackEffect = fallbackEffect;
        this.bots = bots;
    }

    @Override
    void start() {
        FileConfiguration config = events.config();
        effect = EventUtil.effect(config.getString(this.type.path("effect"), defaultEffect), defaultEffect, fallbackEffect);
        // Level is 1-based in the config and the amplifier is 0-based, so level 1 gives amplifier
        // 0; the result is clamped to 0..9.
        amplifier = Math.max(0, Math.min(9, config.getInt(this.type.path("level"), 1) - 1));
        // Only FOG has default particles; other types draw none unless particles are configured.
        particle = EventUtil.particle(config.getString(this.type.path("particle"), this.type == EventType.FOG ? "white_ash" : "none"));
        particleCount = Math.max(0, Math.min(400, config.getInt(this.type.path("particle-count"), this.type == EventType.FOG ? 60 : 0)));
        particleRadius = Math.max(1.0, Math.min(16.0, config.getDouble(this.type.path("particle-radius"), 5.0)));

        if (effect == null) {
            events.log("Event " + this.type.id() + ": unknown potion effect, only the messages are shown.");
        }
        events.broadcast(this.type.lang("start"));
        events.title(this.type.lang("title"), this.type.lang("subtitle"));
        events.sound("event-start", "entity.elder_guardian.curse 0.5 1");
        apply();
    }

    @Override
    void second(int second) {
        apply();
    }

    /** Gives the effect, lasting until the event ends, to every valid target that lacks it. */
    private void apply() {
        if (effect == null) return;
        // Lasts two seconds past the end, in ticks: 30 seconds remaining gives (30 + 2) * 20 = 640
        // ticks, so the effect cannot run out before end removes it.
        int duration = (remaining() + 2) * 20;
        List<LivingEntity> targets = bots ? events.tributes() : new ArrayList<>(events.alivePlayers());
        for (LivingEntity target : targets) {
            // An entity that already has the effect at any level is left alone, so an existing
            // stronger or longer effect is not replaced.
            if (!target.isValid() || target.hasPotionEffect(effect)) continue;
            target.addPotionEffect(new PotionEffect(effect, duration, amplifier, false, false, true));
            if (!affected.contains(target)) affected.add(target);
        }
    }

    @Override
    void visual() {
        if (particle == null || particleCount <= 0) return;
        for (Player player : events.alivePlayers()) {
            var location = player.getLocation();
            // Player.spawnParticle shows the particles only to that player. The radius spreads
            // them on x and z, with a vertical spread of 1.5.
            EventUtil.particle(player, particle,
                location.getX(), location.getY() + 1.2, location.getZ(),
                particleCount, particleRadius, 1.5, 0.005);
        }
    }

    @Override
    void end(boolean showMessage) {
        super.end(showMessage);
        if (effect != null) {
            for (LivingEntity target : affected) {
                try {
                    // Entities that are no longer valid or have left the game world are skipped.
                    // Each removal is guarded, so one failure does not stop the rest.
                    if (!target.isValid() || !events.inGameWorld(target)) continue;
                    // Read before removal, because removing the effect also drops any glow a pulse
                    // gave.
                    int pulseTicksLeft = pulseGlowTicksLeft(target);
                    target.removePotionEffect(effect);
                    if (pulseTicksLeft > 0) {
                        target.addPotionEffect(new PotionEffect(effect, pulseTicksLeft, 0, false, false, true));
                    }
                } catch (RuntimeException ignored) {
                    // player disconnected or world unloaded
                }
            }
        }
        affected.clear();
    }

    /**
     * Ticks left on a pulse glow this plugin gave the entity, so ending the glow event keeps it;
     * 0 for any other event or effect.
     */
    private int pulseGlowTicksLeft(LivingEntity target) {
        if (type != EventType.GLOW) return 0;
        var glowing = EventUtil.effect("glowing");
        if (effect == null || !effect.equals(glowing)) return 0;
        long latest = 0;
        for (MetadataValue value : target.getMetadata("hg_pulse_glow_until")) {
            // Only values set by this plugin count, and the latest end time wins when there are
            // several.
            if (value.getOwningPlugin() == events.plugin()) latest = Math.max(latest, value.asLong());
        }
        long remaining = latest - System.currentTimeMillis();
        // The metadata holds an end time in milliseconds, turned here into 50 ms ticks rounded up:
        // 120 ms left gives (120 + 49) / 50 = 3 ticks.
        return remaining <= 0 ? 0 : (int) Math.min(Integer.MAX_VALUE, (remaining + 49) / 50);
    }
}
