package com.jaldevik.hungergames.ui;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.util.Compat;
import com.jaldevik.hungergames.util.Msg;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Builds and recognises the items given in the in-game lobby.
 */
public final class LobbyItems {

    private LobbyItems() {
    }

    /** Marks lobby items with their id. */
    private static final NamespacedKey KEY = NamespacedKey.fromString("twochungergames:lobby_item");

    /** The plugin's config, or {@code null} when the plugin is not available. */
    private static FileConfiguration config() {
        // If the plugin lookup throws, null is returned and every caller falls back to built-in
        // defaults.
        try {
            return JavaPlugin.getPlugin(HungerGamesPlugin.class).getConfig();
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /** A configurable material, with a fallback. */
    private static Material material(String key, Material fallback) {
        FileConfiguration cfg = config();
        // Without a config, the fallback material is used directly.
        return cfg == null ? fallback : Compat.material(
                cfg.getString("items." + key + ".material"), fallback);
    }

    /**
     * The name and the lore share the same placeholder args. The id stored on the item is what the
     * is* checks compare against.
     */
    private static ItemStack make(Material material, String id, String nameKey,
                                  String loreKey, Object... args) {
        Msg msg = Msg.get();
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        meta.displayName(plain(msg.component(nameKey, args)));
        List<Component> lore = new ArrayList<>();
        for (String line : msg.list(loreKey, args)) {
            lore.add(Msg.color(line));
        }
        // Skip lore that is only a single empty line.
        if (!lore.isEmpty() && !(lore.size() == 1 && lore.get(0).equals(Component.empty()))) {
            meta.lore(lore.stream().map(LobbyItems::plain).toList());
        }
        // Tag the item with its id so it can be recognised later.
        meta.getPersistentDataContainer().set(KEY, PersistentDataType.STRING, id);
        stack.setItemMeta(meta);
        return stack;
    }

    /** Turns italics off unless the component sets them itself. */
    static Component plain(Component name) {
        // An italic set explicitly in the message is kept, and only the default is turned off.
        return name.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    private static boolean is(ItemStack stack, String id) {
        // Null stacks, stacks without meta and untagged items are never lobby items.
        if (stack == null || !stack.hasItemMeta()) return false;
        // Recognition rests on the KEY tag alone, so changing KEY or an id makes items already
        // handed out unrecognisable.
        return id.equals(stack.getItemMeta().getPersistentDataContainer()
                .get(KEY, PersistentDataType.STRING));
    }

    /** Ready toggle showing the ready countdown; a separate look once readied. */
    public static ItemStack readyItem(boolean ready) {
        FileConfiguration cfg = config();
        // 10 seconds both without a config and when the key is missing.
        int seconds = cfg == null ? 10
                : cfg.getInt("timings.ready-countdown", 10);
        // Both looks share the id "ready", so isReadyItem matches either state.
        if (ready) {
            return make(material("ready-on", Material.LIME_DYE), "ready",
                    "item.ready.name-on", "item.ready.lore", "seconds", seconds);
        }
        return make(material("ready", Material.GRAY_DYE), "ready",
                "item.ready.name", "item.ready.lore", "seconds", seconds);
    }

    public static boolean isReadyItem(ItemStack stack) {
        return is(stack, "ready");
    }

    /** The leave item. */
    public static ItemStack leaveItem() {
        return make(material("leave", Material.RED_BED), "leave",
                "item.leave.name", "item.leave.lore");
    }

    public static boolean isLeaveItem(ItemStack stack) {
        return is(stack, "leave");
    }

    public static ItemStack arenasItem() {
        return make(material("arenas", Material.COMPASS), "arenas",
                "item.arenas.name", "item.arenas.lore");
    }

    public static boolean isArenasItem(ItemStack stack) {
        return is(stack, "arenas");
    }

    /** The stats item; {@code null} when it is disabled in the config. */
    public static ItemStack statsItem() {
        FileConfiguration cfg = config();
        // Without a config the item stays enabled. Callers must handle the null return.
        if (cfg != null && !cfg.getBoolean("items.stats.enabled", true)) {
            return null;
        }
        return make(material("stats", Material.BOOK), "stats",
                "item.stats.name", "item.stats.lore");
    }

    public static boolean isStatsItem(ItemStack stack) {
        return is(stack, "stats");
    }
}
