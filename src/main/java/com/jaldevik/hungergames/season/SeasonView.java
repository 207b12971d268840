/*
 * Builds the season items for menus. The profile slot first gets a loading clock, which is
 * replaced once the player's season data arrives, and the top-list toggle shows which leaderboard
 * is active. Item names and lore come from message keys, with italics off unless a message sets
 * them.
 */
package com.jaldevik.hungergames.season;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.mastery.MasteryView;
import com.jaldevik.hungergames.platform.Platform;
import com.jaldevik.hungergames.util.Msg;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class SeasonView {

    public static final int PROFILE_SLOT = 21;

    public static final int TOP_TOGGLE_SLOT = 34;

    private SeasonView() {
    }

    public static boolean available(HungerGamesPlugin plugin) {
        SeasonManager seasons = plugin.seasons();
        return seasons != null && seasons.current() != null;
    }

    public static String seasonName(HungerGamesPlugin plugin) {
        SeasonManager seasons = plugin.seasons();
        SeasonManager.Season season = seasons == null ? null : seasons.current();
        return season == null ? "" : season.name();
    }

    /**
     * Places the loading item at once, then calls place again through manager.sync with either the
     * stats item or the none item, so place must still work when called later. With no season or a
     * closed stats store, seasons that are enabled get the none item and otherwise the slot is
     * left alone; mastery items are added in every case.
     */
    public static void profile(HungerGamesPlugin plugin, UUID uuid, BiConsumer<Integer, ItemStack> place) {
        SeasonManager manager = plugin.seasons();
        SeasonManager.Season season = manager == null ? null : manager.current();
        if (season != null && plugin.stats().isOpen()) {
            place.accept(PROFILE_SLOT, item(plugin, Material.CLOCK, "season.menu.profile-loading",
                    "season", season.name()));

            manager.profile(uuid).whenComplete((data, err) -> manager.sync(() -> {
                if (err == null && data != null && data.season() != null) {
                    SeasonManager.SeasonStats stats = data.stats();
                    // A null rank shows the unranked placeholder text instead of a number.
                    String rank = data.rank() == null
                            ? plugin.msg().raw("season.placeholder.unranked")
                            : String.valueOf(data.rank());
                    place.accept(PROFILE_SLOT, item(plugin, Material.CLOCK, "season.menu.profile",
                            "season", data.season().name(),
                            "points", stats.points(),
                            "wins", stats.wins(),
                            "kills", stats.kills(),
                            "deaths", stats.deaths(),
                            "games", stats.games(),
                            "rank", rank,
                            "started", manager.formatDate(data.season().startedAt())));
                } else {
                    place.accept(PROFILE_SLOT, item(plugin, Material.CLOCK, "season.menu.profile-none"));
                }
            }));
        } else if (manager != null && manager.enabled()) {
            place.accept(PROFILE_SLOT, item(plugin, Material.CLOCK, "season.menu.profile-none"));
        }

        MasteryView.profile(plugin, uuid, place);
    }

    /**
     * allTimeShown picks the book with the all-time text; otherwise the clock with the
     * current-season text.
     */
    public static ItemStack toggle(HungerGamesPlugin plugin, boolean allTimeShown) {
        return item(plugin, allTimeShown ? Material.BOOK : Material.CLOCK,
                allTimeShown ? "season.menu.top.toggle-all" : "season.menu.top.toggle-season",
                "season", seasonName(plugin));
    }

    /**
     * Reads key.name and the optional key.lore, both filled from args, and sets every item flag so
     * the item shows only that text.
     */
    public static ItemStack item(HungerGamesPlugin plugin, Material material, String key, Object... args) {
        Msg msg = plugin.msg();
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        Platform.get().displayName(meta, plain(msg.component(key + ".name", args)));
        List<Component> lore = lore(msg, key + ".lore", args);
        if (!lore.isEmpty()) Platform.get().lore(meta, lore);
        meta.addItemFlags(ItemFlag.values());
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Returns an empty list when the key is missing or holds one line that is blank once its
     * formatting is stripped, so the item gets no lore at all.
     */
    public static List<Component> lore(Msg msg, String key, Object... args) {
        List<Component> lore = new ArrayList<>();
        if (!msg.has(key)) return lore;
        List<String> lines = msg.list(key, args);
        if (lines.size() == 1 && Msg.strip(lines.get(0)).isEmpty()) return lore;
        for (String line : lines) lore.add(plain(Msg.color(line)));
        return lore;
    }

    /**
     * Item text shows italic by default, so italic is turned off unless the component already sets
     * it.
     */
    public static Component plain(Component c) {
        return c.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }
}
