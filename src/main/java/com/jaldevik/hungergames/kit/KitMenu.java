/*
 * Builds and runs a chest menu where a player buys, upgrades and selects kits, plus the tagged
 * lobby item that leads to it. open first checks canUseKits, then builds a menu that works out its
 * own size and page count from the kit list, and fill draws each kit icon with its upgrade icon
 * from KitManager state. click maps a slot back to a kit index, throttles clicks through a static
 * timestamp map shared by every menu, then turns the page, buys or upgrades, or selects. After
 * that it either redraws in place or reopens a new menu when a level changed. menuItem and
 * isMenuItem mark and recognise the lobby item through a persistent-data string.
 */
package com.jaldevik.hungergames.kit;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.game.Game;
import com.jaldevik.hungergames.game.GamePhase;
import com.jaldevik.hungergames.stats.PlayerStats;
import com.jaldevik.hungergames.util.Compat;
import com.jaldevik.hungergames.util.Msg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextReplacementConfig;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionType;

/**
 * Each kit is a column of two slots: the kit itself on top, its upgrade directly beneath.
 * When more kits exist than fit, they spill across extra pages reached by arrows
 * in the bottom corners.
 */
public final class KitMenu implements InventoryHolder {

    /**
     * Key under which menuItem stores ITEM_ID in the item's persistent data container; isMenuItem
     * reads the same key back.
     */
    private static final NamespacedKey ITEM_KEY =
            NamespacedKey.fromString("twochungergames:lobby_item");
    private static final String ITEM_ID = "kits";
    /**
     * A click arriving within this many milliseconds of the same player's last accepted click is
     * ignored.
     */
    private static final long CLICK_COOLDOWN_MS = 300;

    /**
     * Shared by every menu instance and keyed by player UUID, so the cooldown follows the player
     * across pages and reopened menus.
     */
    private static final Map<UUID, Long> LAST_CLICK = new HashMap<>();

    // description lines wrap to stay inside the tooltip's width
    private static final int DESCRIPTION_WIDTH = 32;

    /** Kits that fit without paging. */
    private static final int SINGLE_PAGE_KITS = 27;
    /** Kits shown on each page once paging kicks in; the bottom row is reserved for arrows. */
    private static final int PAGED_KITS = 18;

    private final Inventory inventory;
    /**
     * Snapshot taken when the menu is built; click maps slots back into this same list, so slot
     * positions stay consistent until the menu is reopened.
     */
    private final List<KitManager.Kit> kits;
    private final int perPage;
    private final int pages;
    /**
     * Zero-based and changed in place by the arrow clicks, which then redraw the same inventory.
     */
    private int page;

    private KitMenu(HungerGamesPlugin plugin, Player viewer, int page) {
        this.kits = plugin.kits().all();
        boolean paged = kits.size() > SINGLE_PAGE_KITS;
        this.perPage = paged ? PAGED_KITS : SINGLE_PAGE_KITS;
        // Ceiling division: 40 kits give (40 + 17) / 18 = 3 pages.
        this.pages = paged ? (kits.size() + PAGED_KITS - 1) / PAGED_KITS : 1;
        // Clamps the requested page into 0..pages-1, so reopening on a page that no longer exists
        // lands on the last valid one.
        this.page = Math.max(0, Math.min(pages - 1, page));
        // paged: two slot rows per row of kits, plus the arrow row
        int rows = paged ? (PAGED_KITS / 9) * 2 + 1 : Math.max(2, ((kits.size() + 8) / 9) * 2);
        // Unpaged with 10 kits: (10 + 8) / 9 = 2 kit rows, so 4 slot rows and 36 slots. With no
        // kits, max(2, 0) still gives 2 rows. Paged: (18 / 9) * 2 + 1 = 5 rows. The title shows
        // points as they were at construction.
        this.inventory = Bukkit.createInventory(this, Math.min(54, rows * 9),
                plugin.msg().component("kit.menu.title", "points", points(plugin, viewer)));
        fill(plugin, viewer);
    }

    public static void open(HungerGamesPlugin plugin, Player player) {
        open(plugin, player, 0);
    }

    private static void open(HungerGamesPlugin plugin, Player player, int page) {
        // Opening is refused once the player's game has left LOADING or WAITING.
        if (!canUseKits(plugin, player)) {
            plugin.msg().send(player, "kit.message.in-game");
            return;
        }
        player.openInventory(new KitMenu(plugin, player, page).inventory);
    }

    /**
     * Kits can be bought and selected outside a game, or in a game that is still
     * loading or waiting for players.
     */
    public static boolean canUseKits(HungerGamesPlugin plugin, Player player) {
        Game game = plugin.games().gameOf(player.getUniqueId());
        // A player who is not in any game may always use kits.
        if (game == null) return true;
        var phase = game.phase();
        return phase == GamePhase.LOADING
                || phase == GamePhase.WAITING;
    }

    private void fill(HungerGamesPlugin plugin, Player player) {
        // Cleared first so a shorter last page keeps no icons left over from the page drawn before
        // it.
        inventory.clear();
        KitManager.Kit chosen = plugin.kits().selected(player);

        int from = page * perPage;
        // Stops at perPage or at the end of the list, so the last page may be only partly filled.
        for (int i = 0; i < perPage && from + i < kits.size(); i++) {
            KitManager.Kit kit = kits.get(from + i);
            int level = plugin.kits().level(player.getUniqueId(), kit);
            boolean allowed = plugin.kits().hasPermission(player, kit);
            // Kit i of the page sits in slot row (i / 9) * 2: for i = 11, top = 2 and column = 2,
            // so the kit goes to slot 20 and its upgrade to slot 29.
            int top = (i / 9) * 2;
            int column = i % 9;
            // Matched by id, not by object identity.
            boolean selected = chosen != null && chosen.id().equals(kit.id());
            inventory.setItem(top * 9 + column, kitIcon(plugin, kit, level, selected, allowed));
            inventory.setItem((top + 1) * 9 + column, upgradeIcon(plugin, kit, level));
        }

        if (pages > 1) {
            int row = navRow() * 9;
            if (page > 0) inventory.setItem(row, pageIcon(plugin, "kit.menu.previous-page", page));
            // Labels are one-based: from zero-based page 1, the previous arrow reads page 1 and
            // the next arrow reads page 3.
            if (page < pages - 1) inventory.setItem(row + 8, pageIcon(plugin, "kit.menu.next-page", page + 2));
        }
    }

    /** The row below the kits, where the page arrows sit. */
    private int navRow() {
        // With perPage 18 this is row 4, slots 36 to 44, the last row of the 45-slot paged
        // inventory.
        return (perPage / 9) * 2;
    }

    private ItemStack pageIcon(HungerGamesPlugin plugin, String key, int target) {
        ItemStack item = new ItemStack(Material.ARROW);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(plain(plugin.msg().component(key, "page", target, "pages", pages)));
        // Hides every item flag so the default attribute and enchantment text stays out of the
        // tooltip.
        meta.addItemFlags(ItemFlag.values());
        item.setItemMeta(meta);
        return item;
    }

    private static int points(HungerGamesPlugin plugin, Player player) {
        PlayerStats stats = plugin.stats().cached(player.getUniqueId());
        // Uses only cached stats; without a cache entry the title shows 0 points.
        return stats == null ? 0 : stats.getPoints();
    }

    private static ItemStack kitIcon(HungerGamesPlugin plugin, KitManager.Kit kit, int level, boolean selected,
                                     boolean allowed) {
        Msg msg = plugin.msg();
        ItemStack item = new ItemStack(kit.icon());
        ItemMeta meta = item.getItemMeta();
        // Level 0 means the kit is not owned.
        meta.displayName(plain(msg.component(level > 0 ? "kit.menu.name-owned" : "kit.menu.name-locked",
                "kit", kit.name(), "level", level)));

        List<Component> lore = new ArrayList<>();
        // the description is wrapped to fit the tooltip
        for (String line : wrap(kit.description(), DESCRIPTION_WIDTH)) add(lore, msg, "kit.menu.description", "line", line);
        lore.add(Component.empty());

        // An unowned kit previews its level-1 contents.
        int display = Math.max(1, level);
        add(lore, msg, "kit.menu.contents", "level", display);
        for (ItemStack thing : kit.items(display)) lore.add(plain(itemLine(msg, thing)));
        if (kit.hasAbility()) {
            lore.add(plain(abilityLine(plugin, kit,
                    msg.component("kit.menu.ability", "level", kit.abilityLevel()))));
        }
        lore.add(Component.empty());
        // The bottom line follows a fixed priority: missing permission first, then the purchase
        // prompt, then selected, then click to select.
        if (!allowed) add(lore, msg, "kit.menu.no-permission");
        else if (level == 0) add(lore, msg, "kit.menu.click-buy", "price", kit.priceFor(1));
        else if (selected) add(lore, msg, "kit.menu.selected");
        else add(lore, msg, "kit.menu.click-select");
        meta.lore(lore);
        meta.addItemFlags(ItemFlag.values());
        if (selected) {
            // The glint is set inside a try that swallows anything, so the icon is still built
            // without a glint if the call fails.
            try { meta.setEnchantmentGlintOverride(true); } catch (Throwable ignored) {}
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The upgrade slot under a kit: buying it, a preview of the next level, or a maxed-out marker.
     */
    private static ItemStack upgradeIcon(HungerGamesPlugin plugin, KitManager.Kit kit, int level) {
        Msg msg = plugin.msg();
        // Level 3 counts as maxed here, and the slot then only shows a marker.
        boolean maxed = level >= KitManager.MAX_LEVEL;
        ItemStack item = new ItemStack(maxed ? Material.GRAY_DYE
                : level == 0 ? Material.GOLD_NUGGET : Material.EXPERIENCE_BOTTLE);
        ItemMeta meta = item.getItemMeta();
        if (maxed) {
            meta.displayName(plain(msg.component("kit.menu.upgrade-max", "kit", kit.name())));
        } else if (level == 0) {
            meta.displayName(plain(msg.component("kit.menu.upgrade-buy", "kit", kit.name(),
                    "price", kit.priceFor(1))));
        } else {
            // An owned kit at level 1 advertises level 2 and priceFor(2).
            int next = level + 1;
            meta.displayName(plain(msg.component("kit.menu.upgrade-next", "kit", kit.name(),
                    "level", next, "price", kit.priceFor(next))));
            List<Component> lore = new ArrayList<>();
            add(lore, msg, "kit.menu.upgrade-gives", "level", next);
            for (ItemStack thing : kit.items(next)) lore.add(plain(itemLine(msg, thing)));
            // The ability line is shown only when the next level is exactly the level at which the
            // ability unlocks.
            if (kit.hasAbility() && next == kit.abilityLevel()) {
                lore.add(plain(abilityLine(plugin, kit, msg.component("kit.menu.upgrade-ability"))));
            }
            meta.lore(lore);
        }
        meta.addItemFlags(ItemFlag.values());
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Adds a line only when its message is not empty, so a blanked message leaves
     * no empty line in the tooltip.
     */
    private static void add(List<Component> lore, Msg msg, String key, Object... ph) {
        // Placeholders are filled in the raw text first; the emptiness check runs before any
        // colouring.
        String template = msg.raw(key, ph);
        if (!template.isEmpty()) lore.add(plain(Msg.color(template)));
    }

    /**
     * Fills the line's "{ability}" placeholder with the power's item name, falling back
     * to its message name or the raw ability id.
     */
    private static Component abilityLine(HungerGamesPlugin plugin, KitManager.Kit kit,
                                         Component line) {
        Component ability = null;
        try {
            // The power item's display name is preferred; a runtime failure while creating it
            // falls through to the message lookup.
            ItemStack item = plugin.powers().create(kit.ability(), plugin.kits().abilityStrength());
            if (item != null && item.hasItemMeta()) {
                ability = item.getItemMeta().displayName();
            }
        } catch (RuntimeException ignored) {
        }
        if (ability == null) {
            // An ability "Fireball" looks up "power.fireball.name"; if that key is missing, the
            // raw id is shown.
            String key = "power." + kit.ability().toLowerCase(Locale.ROOT) + ".name";
            Msg msg = plugin.msg();
            ability = msg.has(key) ? Msg.color(msg.raw(key)) : Component.text(kit.ability());
        }
        // The replacement is done on the built component, so the ability name keeps its own
        // formatting.
        return line.replaceText(TextReplacementConfig.builder()
                .matchLiteral("{ability}").replacement(ability).build());
    }

    /**
     * One kit-contents line built from the item's amount, name and enchantments. The item
     * name and every enchantment render as translatable tags, so the client shows them in
     * its own language.
     */
    private static Component itemLine(Msg msg, ItemStack item) {
        StringBuilder enchants = new StringBuilder();
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            for (var entry : meta.getEnchants().entrySet()) {
                if (!enchants.isEmpty()) enchants.append(", ");
                // Sharpness at level 2 yields "<lang:enchantment.minecraft.sharpness>
                // <lang:enchantment.level.2>", joined to the next entry with ", ".
                enchants.append("<lang:").append(enchantKey(entry.getKey()))
                        .append("> <lang:enchantment.level.").append(entry.getValue()).append('>');
            }
        }
        // The enchantment suffix template is used only when at least one enchantment exists;
        // otherwise the placeholder is filled with an empty string.
        String list = enchants.isEmpty() ? "" : msg.raw("kit.menu.item-enchants", "enchants", enchants);
        return Msg.color(msg.raw("kit.menu.item-line",
                "amount", item.getAmount(), "item", "<lang:" + itemKey(item) + ">",
                "enchants", list));
    }

    /**
     * The translation key for an item. Potions use their base effect with any
     * strong_/long_ prefix dropped; where getItemTranslationKey is unavailable the
     * key is built from the material's namespaced key.
     */
    private static String itemKey(ItemStack item) {
        Material material = item.getType();
        if (item.getItemMeta() instanceof PotionMeta potion) {
            try {
                PotionType effect = potion.getBasePotionType();
                if (effect != null) {
                    // A potion with base type strong_healing gives
                    // "item.minecraft.potion.effect.healing".
                    String name = effect.getKey().getKey().replaceFirst("^(strong|long)_", "");
                    return "item.minecraft." + material.getKey().getKey() + ".effect." + name;
                }
            } catch (Throwable ignored) {
            }
        }
        try {
            return material.getItemTranslationKey();
        } catch (Throwable e) {
            return (material.isBlock() ? "block." : "item.")
                    + material.getKey().getNamespace() + "." + material.getKey().getKey();
        }
    }

    /** The translation key for an enchantment. */
    private static String enchantKey(Enchantment enchantment) {
        try {
            return enchantment.translationKey();
        } catch (Throwable e) {
            // Built from the enchantment's key in lower case when translationKey is unavailable.
            return "enchantment.minecraft." + enchantment.getKey().getKey().toLowerCase(Locale.ROOT);
        }
    }

    /** Clears the italics Minecraft forces onto lore lines, so the tooltip reads normally. */
    static Component plain(Component line) {
        // Italic is set off only where no italic state is already given, so text explicitly marked
        // italic keeps it.
        return line.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    /** Wraps text to a visible width, honouring the \n that marks an intentional break. */
    private static List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isBlank()) return lines;
        // Splits on a literal backslash-n (two characters) as well as a real newline.
        for (String paragraph : text.split("\\\\n|\n")) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.trim().split("\\s+")) {
                // Width is measured on stripped text, so formatting tags do not count; a single
                // word longer than the width still goes on its own line unbroken.
                if (!line.isEmpty() && Msg.strip(line + " " + word).length() > width) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                if (!line.isEmpty()) line.append(' ');
                line.append(word);
            }
            if (!line.isEmpty()) lines.add(line.toString());
        }
        return lines;
    }

    public void click(HungerGamesPlugin plugin, Player player, int slot) {
        // Checked again here because the game may have started while the menu was open.
        if (!canUseKits(plugin, player)) {
            player.closeInventory();
            plugin.msg().send(player, "kit.message.in-game");
            return;
        }
        UUID id = player.getUniqueId();
        long now = System.currentTimeMillis();
        Long last = LAST_CLICK.get(id);
        // The cooldown is taken before the slot checks, so clicks outside the menu also count as
        // accepted clicks.
        if (last != null && now - last < CLICK_COOLDOWN_MS) return;
        LAST_CLICK.put(id, now);
        // evict stale entries opportunistically
        if (LAST_CLICK.size() > 200) LAST_CLICK.values().removeIf(t -> now - t > 10_000);

        if (slot < 0) return;  // outside the inventory

        int row = slot / 9;
        int column = slot % 9;
        // Arrow-row clicks are handled before the kit mapping; a click on any other slot of that
        // row, or on an arrow with no page behind it, does nothing.
        if (pages > 1 && row == navRow()) {
            if (column == 0 && page > 0) page--;
            else if (column == 8 && page < pages - 1) page++;
            else return;
            fill(plugin, player);
            return;
        }

        // Slot 29 gives row 3 and column 2, so offset 11: the upgrade slot of the page's twelfth
        // kit.
        int offset = (row / 2) * 9 + column;
        int index = page * perPage + offset;
        // Offset past the page or index past the list means an empty slot, so nothing happens.
        if (offset >= perPage || index >= kits.size()) return;

        // Fetched again by id so that a kit that has been removed or disabled since the menu
        // opened closes the menu instead of acting.
        KitManager.Kit kit = plugin.kits().get(kits.get(index).id());
        if (kit == null || !kit.enabled()) {
            player.closeInventory();
            return;
        }

        // Odd slot rows are the upgrade row beneath each kit.
        boolean upgrading = row % 2 == 1;
        int before = plugin.kits().level(id, kit);
        // Clicking the icon of an unowned kit also buys it, the same as clicking its upgrade slot.
        if (upgrading || before == 0) {
            plugin.kits().buyOrUpgrade(player, kit);
            // a level change reopens the menu so its title is rebuilt; otherwise a redraw is enough
            if (plugin.kits().level(id, kit) != before) {
                // Reopening builds a new menu on the same page, which rebuilds the points title
                // and reloads the kit list.
                open(plugin, player, page);
                return;
            }
        } else {
            plugin.kits().select(player, kit);
        }
        // Reached after a selection or a failed purchase; the open inventory is redrawn in place.
        fill(plugin, player);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /* ---------------- the lobby item ---------------- */

    public static ItemStack menuItem() {
        // CHEST stays the material if the config lookup throws.
        Material material = Material.CHEST;
        try {
            material = Compat.material(JavaPlugin.getPlugin(HungerGamesPlugin.class)
                    .getConfig().getString("items.kits.material"), Material.CHEST);
        } catch (RuntimeException ignored) {
        }
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        Msg msg = Msg.get();
        // Without a Msg instance the item gets no name or lore but is still tagged below.
        if (msg != null) {
            meta.displayName(plain(msg.component("kit.menu.item-name")));
            List<Component> lore = new ArrayList<>();
            for (Component line : msg.components("kit.menu.item-lore")) lore.add(plain(line));
            // An empty lore list is not set, which leaves the item's default lore.
            if (!lore.isEmpty()) meta.lore(lore);
        }
        // This tag is the only thing isMenuItem checks, so renaming or restyling the item does not
        // affect recognition.
        meta.getPersistentDataContainer().set(ITEM_KEY, PersistentDataType.STRING, ITEM_ID);
        item.setItemMeta(meta);
        return item;
    }

    public static boolean isMenuItem(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        // Calling equals on the constant makes a missing tag, read back as null, simply return
        // false.
        return ITEM_ID.equals(item.getItemMeta().getPersistentDataContainer()
                .get(ITEM_KEY, PersistentDataType.STRING));
    }
}
