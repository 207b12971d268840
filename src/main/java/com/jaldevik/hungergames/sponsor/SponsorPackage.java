/*
 * Holds one configured sponsor package. name and description prefer message entries over the
 * configured text, copies hands out clones of the item stacks, and allowed checks the optional
 * permission.
 */
package com.jaldevik.hungergames.sponsor;

import com.jaldevik.hungergames.util.Msg;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * One purchasable sponsorship package — a set of items bought for sponsor points.
 *
 * @param id corresponds to {@code sponsor.package.<id>.name|description} in the messages
 */
public record SponsorPackage(String id, String configName, String configDescription, Material icon,
                             int price, List<ItemStack> items, String permission) {

    public String name() {
        // A message entry overrides the configured name.
        return text("name", configName);
    }

    public String description() {
        return text("description", configDescription);
    }

    /**
     * Builds a key such as sponsor.package.food.name for id "food". It uses the fallback when
     * Msg.get() is null or the key is missing.
     */
    private String text(String suffix, String fallback) {
        Msg msg = Msg.get();
        String key = "sponsor.package." + id + "." + suffix;
        return msg != null && msg.has(key) ? msg.raw(key) : fallback;
    }

    /** Fresh copies — the stacks in the definition must never be handed out (or mutated) themselves. */
    public List<ItemStack> copies() {
        // Each stack is cloned, so a receiver can change its stacks without touching the
        // definition.
        List<ItemStack> copies = new ArrayList<>(items.size());
        for (ItemStack item : items) copies.add(item.clone());
        return copies;
    }

    /** @return {@code true} if the sponsor may buy this package */
    public boolean allowed(Player sponsor) {
        // A null or empty permission means any sponsor may buy the package.
        return permission == null || permission.isEmpty() || sponsor.hasPermission(permission);
    }
}
