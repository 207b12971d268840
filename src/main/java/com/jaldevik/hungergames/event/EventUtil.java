/*
 * Resolves potion effects and particles from config ids. It tries registry lookups first and older
 * lookups after, and caches every answer, misses included, so each id is resolved once. The effect
 * registries are found once by reflection and kept in a volatile list. The particle spawners
 * swallow every failure so visuals cannot break an event, and format renders seconds as minutes
 * and seconds.
 */
package com.jaldevik.hungergames.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

/**
 * Looks up potion effects and particles by id across server versions, caching the results,
 * and spawns particles without letting failures escape.
 */
final class EventUtil {

    /**
     * Optional values let misses be cached: computeIfAbsent stores nothing for a null result, so
     * an unknown id would otherwise be looked up again on every call.
     */
    private static final Map<String, Optional<PotionEffectType>> EFFECTS = new ConcurrentHashMap<>();
    private static final Map<String, Optional<Particle>> PARTICLES = new ConcurrentHashMap<>();
    /**
     * Null until the first lookup; filled lazily by effectRegistries.
     */
    private static volatile List<Registry<?>> effectRegistries;

    private EventUtil() {}

    /** Resolves a namespaced or bare effect id; null if blank or unknown. */
    static PotionEffectType effect(String name) {
        if (name == null || name.isBlank()) return null;
        String key = name.trim().toLowerCase(Locale.ROOT);
        // Keys are normalised, so "Minecraft:Speed" and "speed" share one cache entry.
        if (key.startsWith("minecraft:")) key = key.substring("minecraft:".length());
        return EFFECTS.computeIfAbsent(key, EventUtil::lookupEffect).orElse(null);
    }

    /**
     * Returns the first name that resolves, or null when none does, so a configured id can be
     * followed by fallback ids.
     */
    static PotionEffectType effect(String... names) {
        for (String name : names) {
            PotionEffectType resolved = effect(name);
            if (resolved != null) return resolved;
        }
        return null;
    }

    private static Optional<PotionEffectType> lookupEffect(String alias) {
        NamespacedKey key;
        try {
            // An id with characters a key cannot hold throws here and resolves to nothing.
            key = NamespacedKey.minecraft(alias);
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
        for (Registry<?> registry : effectRegistries()) {
            try {
                Object effect = registry.get(key);
                // A registry may hold other types, so only a PotionEffectType result is accepted.
                if (effect instanceof PotionEffectType type) return Optional.of(type);
            } catch (Throwable ignored) {
                // Registries can differ across the supported API range.
            }
        }
        // Fallback when no registry knows the key.
        try {
            PotionEffectType fallback = PotionEffectType.getByKey(key);
            if (fallback != null) return Optional.of(fallback);
        } catch (Throwable ignored) {
            // Runtimes that removed deprecated APIs rely on the registry lookup above.
        }
        return Optional.empty();
    }

    private static List<Registry<?>> effectRegistries() {
        List<Registry<?>> cached = effectRegistries;
        if (cached != null) return cached;
        List<Registry<?>> discovered = new ArrayList<>();
        // The effect registry field is looked up by name, as its name differs between versions.
        for (String field : new String[] {"MOB_EFFECT", "EFFECT"}) {
            try {
                Object value = Registry.class.getField(field).get(null);
                // Each distinct registry is kept once, and they are searched in the order the
                // names are listed.
                if (value instanceof Registry<?> registry && !discovered.contains(registry)) {
                    discovered.add(registry);
                }
            } catch (Throwable ignored) {
                // The field does not exist on this version.
            }
        }
        // A concurrent recomputation yields the same contents, so the race is harmless.
        effectRegistries = List.copyOf(discovered);
        return effectRegistries;
    }

    /** Resolves a particle that needs no data object; null for "none", blank or unknown ids. */
    static Particle particle(String name) {
        if (name == null || name.isBlank() || name.equalsIgnoreCase("none")) return null;
        String key = name.trim().toLowerCase(Locale.ROOT);
        if (key.startsWith("minecraft:")) key = key.substring("minecraft:".length());
        return PARTICLES.computeIfAbsent(key, EventUtil::lookupParticle).orElse(null);
    }

    private static Optional<Particle> lookupParticle(String key) {
        Particle particle = null;
        try {
            particle = Registry.PARTICLE_TYPE.get(NamespacedKey.minecraft(key));
        } catch (Throwable ignored) {
            // Falls back to the enum constant below.
        }
        try {
            if (particle == null) {
                // The enum fallback uses the upper-case constant name, so "white_ash" is read as
                // WHITE_ASH.
                Object legacy = Particle.class.getField(key.toUpperCase(Locale.ROOT)).get(null);
                if (legacy instanceof Particle legacyParticle) particle = legacyParticle;
            }
        } catch (Throwable ignored) {
            // Unknown particle id on this server.
        }
        try {
            // A particle whose data type is not Void needs a data object to spawn, so it is
            // rejected and resolves to null.
            if (particle != null && particle.getDataType() != Void.class) particle = null;
        } catch (Throwable ignored) {
            // If the data type cannot be checked, the particle is not used.
            particle = null;
        }
        return Optional.ofNullable(particle);
    }

    static void particle(Player player, Particle particle, double x, double y, double z,
                         int count, double spread, double yOffset, double speed) {
        if (particle == null || count <= 0) return;
        try {
            // The spread is used for both the x and the z offset, and yOffset is the vertical
            // spread.
            player.spawnParticle(particle, x, y, z, count, spread, yOffset, spread, speed);
        } catch (Throwable ignored) {
            // visual feedback must never interrupt the event.
        }
    }

    static void particle(World world, Particle particle, double x, double y, double z,
                         int count, double spread, double yOffset, double speed) {
        if (particle == null || count <= 0) return;
        try {
            // Same as the player variant, but the particles are spawned in the world, where nearby
            // players can see them.
            world.spawnParticle(particle, x, y, z, count, spread, yOffset, spread, speed);
        } catch (Throwable ignored) {
            // visual feedback must never interrupt the event.
        }
    }

    static String format(int seconds) {
        int safe = Math.max(0, seconds);
        // Negative values print as 00:00, and 125 seconds gives "02:05". Minutes do not wrap, so
        // 6000 seconds gives "100:00".
        return String.format(Locale.ROOT, "%02d:%02d", safe / 60, safe % 60);
    }
}
