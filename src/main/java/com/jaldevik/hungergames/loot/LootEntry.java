/*
 * Holds one loot-pool item, normalising its count range, weight and enchantments on construction,
 * and scales the weight of rare items by slot count.
 */
package com.jaldevik.hungergames.loot;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionType;

/** Один предмет в пуле лута. */
public record LootEntry(
        String id,
        Material material,
        boolean trackerCompass,
        double weight,
        int min,
        int max,
        boolean rare,
        Map<Enchantment, Integer> enchantments,
        double enchantChance,
        String name,
        PotionType potionType,
        String power) {

    public LootEntry {
        weight = Math.max(0.0d, weight);
        min = Math.max(1, min);
        // Runs after min is clamped, so the range is never empty; for example, min 0 and max 0
        // become 1 and 1.
        max = Math.max(min, max);
        // A null map becomes empty; others are copied in order and made read-only.
        enchantments = (enchantments == null || enchantments.isEmpty())
                ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(enchantments));
    }

    /** Эффективный вес: у обычных постоянный, у редких растёт с {@code slots} (при {@code slots > 0}). */
    public double effectiveWeight(int slots) {
        // Weight 2 with 4 slots gives 2 × (1 + 0.5 × 4) = 6.
        return rare && slots > 0 ? weight * (1.0d + 0.5d * slots) : weight;
    }
}
