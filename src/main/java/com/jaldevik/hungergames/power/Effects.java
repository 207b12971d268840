package com.jaldevik.hungergames.power;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.entity.LivingEntity;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Resolves Minecraft {@link PotionEffectType}s by their key name. Tries the
 * effect registries first and falls back to
 * {@link PotionEffectType#getByKey(NamespacedKey)}. Results are cached per name.
 */
final class Effects {

    private Effects() {}

    /**
     * Optional values let unknown names be cached too, since computeIfAbsent stores nothing when
     * the function returns null. Keys are trimmed, lower-cased names.
     */
    private static final Map<String, Optional<PotionEffectType>> CACHE = new ConcurrentHashMap<>();
    /**
     * Built lazily. Two threads may both build it, but they produce the same list.
     */
    private static volatile List<Registry<?>> registries;

    /** The effect for {@code name}, or null if blank or unknown. */
    static PotionEffectType type(String name) {
        if (name == null || name.isBlank()) return null;
        // Normalising first makes " Speed " and "speed" share one cache entry and one lookup.
        return CACHE.computeIfAbsent(name.trim().toLowerCase(Locale.ROOT), Effects::lookup).orElse(null);
    }

    /** Applies the named effect for {@code seconds} at level {@code level} (1-based) to an entity. */
    static boolean apply(LivingEntity entity, String rawName, int seconds, int level, boolean particles) {
        PotionEffectType type = type(rawName);
        if (type == null || entity == null) return false;
        // Duration is in ticks at 20 per second, with at least 1 second; amplifier is 0-based. For
        // example, seconds 5 and level 2 give 100 ticks at amplifier 1, and level 0 or
        // less gives 0. Not ambient, with icon shown.
        entity.addPotionEffect(new PotionEffect(
                type, Math.max(1, seconds) * 20, Math.max(0, level - 1), false, particles, true));
        return true;
    }

    private static Optional<PotionEffectType> lookup(String raw) {
        NamespacedKey key;
        try {
            // Names with characters a key cannot hold resolve to empty, and that empty result is
            // cached.
            key = NamespacedKey.minecraft(raw);
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
        // Registries are tried in the order found. A failure in one registry only skips that
        // registry.
        for (Registry<?> registry : registries()) {
            try {
                Object effect = registry.get(key);
                if (effect instanceof PotionEffectType) return Optional.of((PotionEffectType) effect);
            } catch (Throwable ignored) {}
        }
        // Used when no registry field exists or none of them knows the key.
        try {
            PotionEffectType byKey = PotionEffectType.getByKey(key);
            if (byKey != null) return Optional.of(byKey);
        } catch (Throwable ignored) {}
        return Optional.empty();
    }

    /** Effect registries available on this server, looked up reflectively by field name. */
    private static List<Registry<?>> registries() {
        List<Registry<?>> cached = registries;
        if (cached != null) return cached;
        List<Registry<?>> list = new ArrayList<>();
        // A field that does not exist on this server throws and is skipped.
        for (String field : new String[]{"MOB_EFFECT", "EFFECT"}) {
            try {
                Object value = Registry.class.getField(field).get(null);
                // Both names may refer to the same registry; it is only added once.
                if (value instanceof Registry && !list.contains(value)) {
                    list.add((Registry<?>) value);
                }
            } catch (Throwable ignored) {}
        }
        // The list is immutable and may be empty, in which case only getByKey is consulted.
        registries = List.copyOf(list);
        return registries;
    }
}
