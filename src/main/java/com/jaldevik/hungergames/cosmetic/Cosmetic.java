/*
 * An immutable catalog entry for one cosmetic. Name and description are resolved on each call
 * through the shared Msg instance, and free() and allowed() answer the price and permission
 * questions.
 */
package com.jaldevik.hungergames.cosmetic;

import com.jaldevik.hungergames.util.Msg;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * One buyable cosmetic.
 *
 * The on-screen {@code name} and {@code description} are looked up in the
 * messages under {@code cosmetic.item.<id>.*}, with the config values as the
 * fallback.
 *
 * @param id                 internal key
 * @param type               where the cosmetic is worn/played
 * @param configName         fallback name, used when the messages have no
 *                           {@code cosmetic.item.<id>.name}
 * @param configDescription  fallback description (same rule)
 * @param icon               the GUI icon
 * @param price              price; 0 or less = free
 * @param permission         required permission, or null/"" for none
 * @param enabled            whether the cosmetic is offered at all
 * @param effect             what it does when worn
 * @param messageKey         message key tied to the cosmetic
 */
public record Cosmetic(
        String id,
        CosmeticType type,
        String configName,
        String configDescription,
        Material icon,
        int price,
        String permission,
        boolean enabled,
        EffectSpec effect,
        String messageKey) {

    /** Display name: message override, else the config fallback. */
    public String name() {
        return text("name", configName);
    }

    /** Description: message override, else the config fallback. */
    public String description() {
        return text("description", configDescription);
    }

    /**
     * Builds cosmetic.item.<id>.<field>. When Msg.get() is null or the key is missing, the config
     * value is returned unchanged, and that value may itself be null.
     */
    private String text(String field, String fallback) {
        Msg msg = Msg.get();
        String key = "cosmetic.item." + id + "." + field;
        return msg != null && msg.has(key) ? msg.raw(key) : fallback;
    }

    /** True when there is nothing to pay. */
    public boolean free() {
        // Both zero and negative prices count as free.
        return price <= 0;
    }

    /** Permission gate: empty = everyone. */
    public boolean allowed(Player player) {
        // Null and empty both mean no permission is needed, and the player is only consulted
        // otherwise.
        return permission == null || permission.isEmpty() || player.hasPermission(permission);
    }
}
