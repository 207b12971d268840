/*
 * Turns a configuration section into an immutable effect description, clamping numbers and
 * resolving names to a style, particle, colors, block material and firework type. Each bad value
 * is reported through the callback, prefixed with the location string, and replaced by a default,
 * so parsing never fails on content. particle() and color() are the name lookups parse uses, and
 * they return null instead of throwing.
 */
package com.jaldevik.hungergames.cosmetic;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.configuration.ConfigurationSection;

/**
 * A parsed, version-safe description of what to play (kill/victory effects) or which
 * particle trail to drop (arrow trails). Particles and colors are resolved defensively:
 * anything that doesn't exist on the running server degrades to "no particles" instead
 * of throwing.
 */
public record EffectSpec(
        Style style,
        Particle particle,
        int count,
        double spread,
        double speed,
        Color color,
        boolean rainbow,
        Material block,
        List<Color> fireworkColors,
        FireworkEffect.Type fireworkType,
        String sound) {

    public enum Style { PARTICLES, HELIX, RING, LIGHTNING, FIREWORK }

    /** Renders nothing -- the safe default for unresolvable specs. */
    public static final EffectSpec NONE = new EffectSpec(Style.PARTICLES, null, 0, 0, 0, null, false,
            null, List.of(), FireworkEffect.Type.BALL, "");

    static EffectSpec parse(ConfigurationSection section, String where, Consumer<String> report) {
        // A missing section yields NONE without any report.
        if (section == null) return NONE;

        Style style = Style.PARTICLES;
        String styleRaw = section.getString("style", "particles");
        try {
            // Accepts any case and hyphens, so "Ring" and "ring" both give RING. An unknown name
            // is reported and PARTICLES is kept.
            style = Style.valueOf(styleRaw.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException e) {
            report.accept(where + ": unknown style '" + styleRaw + "' (particles, helix, ring, lightning, firework); using particles.");
        }

        Particle particle = null;
        String particleRaw = section.getString("particle", "");
        // A missing or blank particle silently stays null; only a named but unknown particle is
        // reported.
        if (particleRaw != null && !particleRaw.isBlank()) {
            particle = particle(particleRaw);
            if (particle == null) {
                report.accept(where + ": unknown particle '" + particleRaw + "' on this server version; no particles.");
            }
        }

        // Out-of-range values are clamped, not reported. For example, count 500 becomes 200 and -3
        // becomes 0; spread is kept within 0–5 and speed within 0–2.
        int count = Math.max(0, Math.min(200, section.getInt("count", 12)));
        double spread = Math.max(0.0, Math.min(5.0, section.getDouble("spread", 0.4)));
        double speed = Math.max(0.0, Math.min(2.0, section.getDouble("speed", 0.02)));

        Color color = null;
        String colorRaw = section.getString("color", "");
        if (colorRaw != null && !colorRaw.isBlank()) {
            color = color(colorRaw);
            if (color == null) {
                report.accept(where + ": unknown color '" + colorRaw + "' (use RED, AQUA... or #rrggbb).");
            }
        }

        Material block = null;
        String blockRaw = section.getString("block", "");
        if (blockRaw != null && !blockRaw.isBlank()) {
            block = Material.matchMaterial(blockRaw.trim());
            if (block == null) report.accept(where + ": unknown block '" + blockRaw + "'.");
        }

        List<Color> fireworkColors = new ArrayList<>();
        // Each invalid entry is reported and skipped, while valid ones are kept.
        for (String raw : section.getStringList("firework-colors")) {
            Color parsed = color(raw);
            if (parsed != null) fireworkColors.add(parsed);
            else report.accept(where + ": unknown firework color '" + raw + "'.");
        }
        // The firework color list is never empty: it falls back to the main color, or ORANGE if
        // there is none.
        if (fireworkColors.isEmpty()) fireworkColors.add(color != null ? color : Color.ORANGE);

        FireworkEffect.Type fireworkType = FireworkEffect.Type.BALL_LARGE;
        String typeRaw = section.getString("firework-type", "ball_large");
        try {
            // Unlike style, hyphens are not converted here, so "ball-large" is reported and
            // BALL_LARGE is kept.
            fireworkType = FireworkEffect.Type.valueOf(typeRaw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            report.accept(where + ": unknown firework-type '" + typeRaw + "' (ball, ball_large, star, burst, creeper).");
        }

        String sound = section.getString("sound", "");
        // The firework color list is copied into an immutable list, and a null sound becomes "".
        return new EffectSpec(style, particle, count, spread, speed, color,
                section.getBoolean("rainbow", false), block, List.copyOf(fireworkColors),
                fireworkType, sound == null ? "" : sound.trim());
    }

    /** Resolves a particle across server versions; null when it doesn't exist here. */
    static Particle particle(String raw) {
        String name = raw.trim().toLowerCase(Locale.ROOT);
        try {
            // First tries the registry by namespaced key, where a bare "flame" resolves under the
            // minecraft namespace. LinkageError is caught for servers whose API lacks this
            // registry.
            NamespacedKey key = NamespacedKey.fromString(name);
            Particle byKey = key == null ? null : Registry.PARTICLE_TYPE.get(key);
            if (byKey != null) return byKey;
        } catch (LinkageError | RuntimeException ignored) {
            // fall back to the field lookup below
        }
        try {
            // The fallback reads the Particle constant by field name after stripping "minecraft:"
            // and uppercasing, so "minecraft:flame" looks up FLAME.
            Object value = Particle.class.getField(name.replace("minecraft:", "").toUpperCase(Locale.ROOT)).get(null);
            return value instanceof Particle particle ? particle : null;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            return null;
        }
    }

    /** Accepts a {@link Color} field name (RED, AQUA) or a {@code #rrggbb} hex value. */
    static Color color(String raw) {
        if (raw == null) return null;
        String value = raw.trim();
        // Only "#" plus exactly six characters is parsed as hex. For example, "#ff8800" gives
        // 0xFF8800, and "#gggggg" fails parsing and gives null. A short form like "#fff" falls
        // through to the field lookup, finds no field and returns null.
        if (value.startsWith("#") && value.length() == 7) {
            try {
                return Color.fromRGB(Integer.parseInt(value.substring(1), 16));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
        try {
            // Looks up a Color constant by uppercased name, so "red" gives RED.
            Object field = Color.class.getField(value.toUpperCase(Locale.ROOT)).get(null);
            return field instanceof Color color ? color : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

}
