/*
 * Enumerates the four cosmetic categories, each with a config key, a menu icon and the slot of its
 * button on the main menu. of() maps loosely written text to a category.
 */
package com.jaldevik.hungergames.cosmetic;

import java.util.Locale;

import org.bukkit.Material;

/** The four cosmetic categories. */
public enum CosmeticType {

    /**
     * Slots 10, 12, 14 and 16 sit in the middle row of the 27-slot main menu, one slot apart.
     */
    KILL_EFFECT("kill-effect", Material.BLAZE_POWDER, 10),
    ARROW_TRAIL("arrow-trail", Material.ARROW, 12),
    VICTORY_EFFECT("victory-effect", Material.FIREWORK_ROCKET, 14),
    KILL_MESSAGE("kill-message", Material.NAME_TAG, 16);

    private final String key;
    private final Material icon;
    private final int menuSlot;

    CosmeticType(String key, Material icon, int menuSlot) {
        this.key = key;
        this.icon = icon;
        this.menuSlot = menuSlot;
    }

    public String key() {
        return key;
    }

    public Material icon() {
        return icon;
    }

    public int menuSlot() {
        return menuSlot;
    }

    /**
     * Trims, lowercases and turns underscores into hyphens, so "KILL_EFFECT" and " kill-effect "
     * both give KILL_EFFECT. Null or unmatched text gives null.
     */
    public static CosmeticType of(String raw) {
        if (raw == null) return null;
        String wanted = raw.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        for (CosmeticType type : values()) {
            if (type.key.equals(wanted)) return type;
        }
        return null;
    }
}
