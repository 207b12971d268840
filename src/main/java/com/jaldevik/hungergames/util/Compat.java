/*
 * Wraps server API calls whose shape differs between versions behind static helpers. Attribute
 * helpers look up registry keys with a legacy-name fallback, and material matching compiles each
 * pattern list once into a cached predicate. resizeBorder tries a reflective changeSize, then
 * Paper's setSize, then a detected lerp profile. That profile and the per-border resize stamps are
 * static state shared by all calls, and a delayed check can overwrite the profile so that later
 * resizes use the other variant.
 */
package com.jaldevik.hungergames.util;

import com.jaldevik.hungergames.platform.Platform;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.LivingEntity;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Small helpers for Bukkit API calls that changed between major versions.
 */
public final class Compat {
    /**
     * Private constructor, since only the static helpers are used.
     */
    private Compat() {
    }

    /**
     * Look up an attribute by its registry key name without referencing the enum directly.
     *
     * <p>The keys were renamed between versions ({@code generic.*} &rarr; bare {@code *}), so try the new
     * key first and fall back to the old {@code generic.*} key.</p>
     */
    public static Attribute attribute(String constantName) {
        // Example: max_health looks up minecraft:max_health first, then
        // minecraft:generic.max_health.
        final NamespacedKey key = NamespacedKey.minecraft(constantName);
        Attribute attribute = Registry.ATTRIBUTE.get(key);
        // `get` returns null for an unknown key, it never throws.
        if (attribute == null) {
            // If both keys are unknown the result stays null, which the helpers below treat as a
            // missing attribute.
            attribute = Registry.ATTRIBUTE.get(NamespacedKey.minecraft("generic." + constantName));
        }
        return attribute;
    }

    /** Set a living entity's base attribute value; no-op if the attribute or the entity's instance of it is missing. */
    public static void setBaseAttribute(LivingEntity entity, String constantName, double value) {
        final Attribute attribute = attribute(constantName);
        if (attribute == null) return;
        final AttributeInstance instance = entity.getAttribute(attribute);
        // An entity that lacks this attribute returns a null instance and is left unchanged.
        if (instance != null) instance.setBaseValue(value);
    }

    /** Read an entity's max-health value, falling back to 20 when the attribute or its instance is missing. */
    public static double maxHealth(LivingEntity entity) {
        final Attribute attribute = attribute("max_health");
        // The same 20.0 is returned when the entity has no max-health instance.
        if (attribute == null) return 20.0;
        final AttributeInstance instance = entity.getAttribute(attribute);
        // getValue includes modifiers, unlike the base value set by setBaseAttribute.
        return instance == null ? 20.0 : instance.getValue();
    }

    /**
     * Keyed by list contents, since List equality compares elements, so any list with the same
     * strings in the same order reuses one matcher.
     */
    private static final Map<List<String>, MaterialMatcher> MATCHERS = new ConcurrentHashMap<>();
    /**
     * Safety cap: a caller could pass a fresh List each call (the map would grow without limit). Past this
     * many distinct lists we start over instead of growing forever -- costs one re-compile, not correctness.
     */
    private static final int MAX_CACHED_LISTS = 64;

    /**
     * Does any of these patterns cover {@code material}? A plain name matches exactly (case-insensitive):
     * {@code DIAMOND_SWORD}, {@code SHIELD}. {@code *} matches any run of characters, so whole families
     * work too:
     * {@code NETHER_STAR}, {@code *SWORD}, {@code *_SMITHING_TEMPLATE}, {@code DIAMOND_*}, {@code *}.
     */
    public static boolean matches(Material material, List<String> patterns) {
        if (material == null || patterns == null || patterns.isEmpty()) return false;
        return matcher(patterns).test(material);
    }

    /** The same compiled matcher for a configured pattern list (a null or empty list matches nothing). */
    public static Predicate<Material> matcher(List<String> patterns) {
        if (patterns == null || patterns.isEmpty()) return material -> false;
        // A hit needs no copy or compile; on a miss the list is copied first, so later edits to
        // the caller's list cannot change the stored key.
        MaterialMatcher cached = MATCHERS.get(patterns);
        if (cached != null) return cached;
        // Clearing drops every matcher along with its per-material results, and later calls
        // rebuild them.
        if (MATCHERS.size() >= MAX_CACHED_LISTS) MATCHERS.clear();
        return MATCHERS.computeIfAbsent(new ArrayList<>(patterns), MaterialMatcher::new);
    }

    /**
     * Compiled patterns for one list: the non-wildcard names sit in a hash set;
     * only the {@code *} patterns compile into the one regex. Results cache per Material.
     */
    private static final class MaterialMatcher implements Predicate<Material> {
        /**
         * Uppercased, trimmed names without a star, tested by a plain set lookup.
         */
        private final Set<String> exact = new HashSet<>();
        /**
         * Null when the list held no star patterns.
         */
        private final Pattern wildcard;
        /**
         * A matcher never changes after construction, so a cached answer for a material stays
         * valid.
         */
        private final Map<Material, Boolean> results = new ConcurrentHashMap<>();

        MaterialMatcher(List<String> patterns) {
            final StringBuilder alternation = new StringBuilder();
            for (String raw : patterns) {
                // Null and blank entries are skipped rather than matching anything.
                if (raw == null) continue;
                final String pattern = raw.toUpperCase(Locale.ROOT).trim();
                if (pattern.isEmpty()) continue;
                if (!pattern.contains("*")) {
                    exact.add(pattern);
                    continue;
                }
                if (alternation.length() > 0) alternation.append('|');
                // The -1 limit keeps empty pieces at either end: *_SWORD gives ['', '_SWORD'] and
                // DIAMOND_* gives ['DIAMOND_', ''], so each star becomes .* between quoted
                // literals, giving (?:.*\Q_SWORD\E) and (?:\QDIAMOND_\E.*); a lone * gives (?:.*).
                final String[] parts = pattern.split("\\*", -1);
                alternation.append("(?:");
                for (int i = 0; i < parts.length; i++) {
                    if (i > 0) alternation.append(".*");
                    // Quoting keeps any other regex characters in a name literal.
                    if (!parts[i].isEmpty()) alternation.append(Pattern.quote(parts[i]));
                }
                alternation.append(')');
            }
            // All star patterns share one alternation, so a material is tested against all of them
            // in a single regex call.
            wildcard = alternation.length() == 0 ? null : Pattern.compile(alternation.toString());
        }

        @Override
        public boolean test(Material material) {
            if (material == null) return false;
            // matches() needs the whole name to fit, so *SWORD accepts a name ending in SWORD but
            // not one that merely contains it.
            return results.computeIfAbsent(material, m -> {
                final String name = m.name();
                return exact.contains(name)
                        || (wildcard != null && wildcard.matcher(name).matches());
            });
        }
    }

    /**
     * Return a material only if it is an item (and not air), otherwise the fallback.
     */
    public static Material material(String name, Material fallback) {
        if (name == null || name.isBlank()) return fallback;
        // A blank or unknown name, a block-only material and every air variant all give the
        // fallback.
        final Material match = Material.matchMaterial(name.trim());
        return match == null || !match.isItem() || match.isAir() ? fallback : match;
    }

    /**
     * Resize the border to {@code size} over {@code seconds}.
     * Uses {@code changeSize} where it exists; on Paper without it, {@code setSize(double, long)};
     * otherwise a lerp variant picked from the server's border handle, verified against the real border
     * after a second and flipped to the other variant if it didn't move as expected.
     */
    public static void resizeBorder(WorldBorder border, double size, long seconds) {
        // No duration: set the size instantly.
        if (seconds <= 0) {
            border.setSize(size);
            return;
        }
        // Reflection finds changeSize only where the border type has it; there the duration is
        // passed in ticks, so 60 s becomes 1,200.
        try {
            // changeSize takes the duration in ticks.
            border.getClass().getMethod("changeSize", double.class, long.class)
                    .invoke(border, size, seconds * 20L);
            return;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // no changeSize -> the ladder below
        }
        final Platform platform = Platform.get();
        // On Paper setSize(double, long) gets the seconds directly, and no speed check is
        // scheduled on this path.
        if (platform != null && platform.isPaper()) {
            border.setSize(size, seconds);
            return;
        }
        // Keep a detected profile and let the speed check flip it if the border doesn't move as expected.
        final double startSize = border.getSize();
        // Clamped between 1 and the border's maximum so the speed check compares against a size
        // the border can reach; for example, 0.5 becomes 1.
        final double target = Math.min(border.getMaxSize(), Math.max(1.0D, size));
        // Detected once and cached for all later resizes.
        final boolean tickBorder = spigotTickBorder(border);
        applyBorderLerp(border, target, seconds, tickBorder);
        // Resizes shorter than 10 seconds are not verified.
        if (seconds >= 10L) verifyBorderSpeed(border, startSize, target, seconds, tickBorder);
    }

    /**
     * Newest resize per border, so a stale verification task can tell it was superseded. Keys are the
     * border's world UID when one is attached; worldless borders fall back to the border object itself.
     */
    private static final Map<Object, Long> BORDER_RESIZES = new ConcurrentHashMap<>();
    /**
     * Counter that stamps each verified resize, so every call of verifyBorderSpeed gets a larger
     * value than the one before it.
     */
    private static long borderResizeSeq;

    private static void applyBorderLerp(WorldBorder border, double size, long seconds, boolean tickBorder) {
        // The tick profile passes seconds*20 as the MILLISECONDS amount, so 30 s becomes 600; the
        // other profile passes plain seconds.
        if (tickBorder) border.setSize(size, TimeUnit.MILLISECONDS, seconds * 20L);
        else border.setSize(size, seconds);
    }

    /** @return whether the border handle has the Spigot-style tick lerp (a void method taking double, double, long, long). */
    private static boolean spigotTickBorder(WorldBorder border) {
        // Once a value is detected, or flipped by verifyBorderSpeed, the cached value is used, so
        // reflection is skipped.
        final Boolean known = spigotTickBorder;
        if (known != null) return known;
        boolean found = false;
        try {
            // Only the declared return type of getHandle is inspected; the method itself is never
            // called.
            final Class<?> handle = border.getClass().getMethod("getHandle").getReturnType();
            for (Method method : handle.getMethods()) {
                final Class<?>[] params = method.getParameterTypes();
                // Any public method on the handle type with this exact shape counts, whatever its
                // name.
                if (method.getReturnType() == Void.TYPE && params.length == 4
                        && params[0] == double.class && params[1] == double.class
                        && params[2] == long.class && params[3] == long.class) {
                    found = true;
                    break;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // no handle to inspect: keep the default profile
        } catch (LinkageError ignored) {
            // broken classes: keep the default profile
        }
        // A failed inspection caches false, so detection is not tried again.
        return spigotTickBorder = found;
    }

    /** Detected (or corrected) border lerp profile; null until first detected. */
    private static volatile Boolean spigotTickBorder;

    /**
     * About a second after a resize, check that the border has moved at roughly the expected speed. If it
     * hasn't (or moved far too much), flip to the other lerp variant and re-apply the remainder.
     */
    private static void verifyBorderSpeed(WorldBorder border, double startSize, double targetSize, long seconds, boolean tickBorder) {
        final Plugin plugin;
        try {
            // Finds the plugin whose class loader loaded this class, which then owns the delayed
            // task.
            plugin = JavaPlugin.getProvidingPlugin(Compat.class);
        } catch (RuntimeException ignored) {
            return; // not loaded by a plugin: nothing to schedule with
        }
        // When start and target are equal no movement is expected, so nothing is scheduled.
        if (!plugin.isEnabled() || startSize == targetSize) return;
        final World borderWorld = border.getWorld();
        // World UID keys let a later resize of the same world's border supersede an earlier one
        // even through a different WorldBorder object.
        final Object key = borderWorld != null ? borderWorld.getUID() : border;
        final long seq = ++borderResizeSeq;
        // Overwrites any older stamp for this border, so a pending task from an earlier resize
        // sees a mismatch.
        BORDER_RESIZES.put(key, seq);
        final long issued = System.nanoTime();
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    // remove(key, seq) succeeds only if no newer resize has stamped this key, and
                    // it also clears the entry so finished resizes do not stay in the map.
                    if (!BORDER_RESIZES.remove(key, seq)) return; // superseded by a newer resize
                    // A border whose world has been unloaded is not touched.
                    if (borderWorld != null && Bukkit.getWorld(borderWorld.getUID()) == null) return;
                    final double size = border.getSize();
                    final double low = Math.min(startSize, targetSize);
                    final double high = Math.max(startSize, targetSize);
                    // outside [start, target]: something else changed the border, leave it alone
                    if (size < low - 0.01 || size > high + 0.01) return;
                    // Signed rate: 500 to 100 over 60 s gives about -6.67 blocks of diameter per
                    // second.
                    final double diameterPerSecond = (targetSize - startSize) / seconds;
                    // measured on the wall clock, so server lag doesn't look like a wrong speed
                    final double actualSeconds = Math.max(0.05D, (System.nanoTime() - issued) / 1.0e9);
                    // Expected motion counts at most one second and the upper limit at least one;
                    // after a one-second wait both are about 6.67 in the example, so moved must
                    // lie between about 1.33 and 33.3.
                    final double expectedDelta = Math.abs(diameterPerSecond) * Math.min(1.0D, actualSeconds);
                    final double expectedMaxDelta = Math.abs(diameterPerSecond) * Math.max(1.0D, actualSeconds);
                    final double moved = Math.abs(size - startSize);
                    // at least ~20% of the expected motion and no more than 5x the worst-case motion
                    if (moved >= expectedDelta * 0.2 && moved <= expectedMaxDelta * 5.0) return;
                    final boolean flipped = !tickBorder;
                    // Stored globally, so every later resize uses the flipped variant until
                    // another check flips it back.
                    spigotTickBorder = flipped;
                    // re-issue the remainder on the other variant: one second's progress, then the rest,
                    // clamped to the start..target segment
                    border.setSize(Math.min(high, Math.max(low, startSize + diameterPerSecond)));
                    // In the example the border first jumps to 493.33, then lerps to 100 over the
                    // remaining 59 s; at least 1 second is always passed.
                    applyBorderLerp(border, targetSize, Math.max(1L, seconds - 1L), flipped);
                },
                20L);
    }
}
