/*
 * Builds the chest-style cosmetic menus: a 27-slot main page with one button per cosmetic
 * category, and 54-slot category pages that list up to 45 cosmetics each, with back, paging,
 * unequip and close controls. Each menu object is its own inventory holder and keeps a map from
 * slot to click action. button() places an item and registers its action together, and click()
 * later runs the action for the clicked slot after a per-player cooldown that all menus share.
 * Actions that change state reopen a freshly built menu instead of editing the open one, so the
 * items shown always follow the manager's current state.
 */
package com.jaldevik.hungergames.cosmetic;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.platform.Platform;
import com.jaldevik.hungergames.stats.PlayerStats;
import com.jaldevik.hungergames.util.Msg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** The in-game menu UI for cosmetics. */
public final class CosmeticMenu implements InventoryHolder {

    /** Per-player anti-rapid-click cooldown (ms). */
    private static final long CLICK_COOLDOWN_MS = 300L;
    /**
     * Shared by every menu and keyed by player: holds the time of each player's last accepted
     * click. click() prunes it and forget() clears one player's entry.
     */
    private static final Map<UUID, Long> LAST_CLICK = new HashMap<>();

    /**
     * Five rows of 9 slots (0–44) hold cosmetics, and the sixth row (45–53) of a category page
     * holds the controls.
     */
    private static final int PER_PAGE = 45;
    /**
     * Slots 4 and 26 belong to the 27-slot main menu (4 is the centre of the top row, 26 is its
     * last slot). The remaining constants sit in the bottom row of the 54-slot category page.
     */
    private static final int SLOT_MAIN_INFO = 4;
    private static final int SLOT_MAIN_CLOSE = 26;
    private static final int SLOT_BACK = 45;
    private static final int SLOT_PREVIOUS = 47;
    private static final int SLOT_UNEQUIP = 49;
    private static final int SLOT_NEXT = 51;
    private static final int SLOT_CLOSE = 53;

    private final HungerGamesPlugin plugin;
    private final Inventory inventory;
    /**
     * Maps each slot to its click action and is filled only through button(). Filler panes and
     * empty slots have no entry, so clicking them does nothing.
     */
    private final Map<Integer, Consumer<Player>> actions = new HashMap<>();

    /**
     * Instances are created only by open() and openType(). Passing this as the holder lets an
     * inventory be traced back to its menu and its action map.
     */
    private CosmeticMenu(HungerGamesPlugin plugin, int size, Component title) {
        this.plugin = plugin;
        this.inventory = Platform.get().createInventory(this, size, title);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    // ------------------------------------------------------------- entry points

    /** Whether the player is allowed to use cosmetics at all (feature + permission). */
    public static boolean check(HungerGamesPlugin plugin, Player player) {
        // The feature check runs before the permission check, so a player lacking both sees only
        // the feature-disabled message. A null manager is treated the same as a disabled feature.
        CosmeticManager manager = plugin.cosmetics();
        if (manager == null || !manager.featureEnabled()) {
            plugin.msg().send(player, "cosmetic.message.feature-disabled");
            return false;
        }
        if (!player.hasPermission("hg.cosmetics")) {
            plugin.msg().send(player, "no-permission");
            return false;
        }
        return true;
    }

    /**
     * Whether a stats button should be shown for this player on {@code target}: the
     * feature and the {@code cosmetics.stats-button} option are on, the holder has the
     * permission AND is viewing their own stats.
     */
    public static boolean showStatsButton(HungerGamesPlugin plugin, Player player, UUID target) {
        // The null check on cosmetics() comes first so the later featureEnabled() call cannot
        // fail. The config option counts as on when it is absent.
        return plugin.cosmetics() != null
                && plugin.cosmetics().featureEnabled()
                && plugin.getConfig().getBoolean("cosmetics.stats-button", true)
                && player.getUniqueId().equals(target)
                && player.hasPermission("hg.cosmetics");
    }

    /** Spectators can't use the menu. */
    private static boolean canClick(HungerGamesPlugin plugin, Player player) {
        if (player.getGameMode() == GameMode.SPECTATOR) {
            plugin.msg().send(player, "cosmetic.message.spectator");
            return false;
        }
        return true;
    }

    public static void open(HungerGamesPlugin plugin, Player player) {
        // Every open re-runs both gates, including reopens triggered from click actions. That
        // means a player who switches to spectator mid-menu is stopped on their next navigation.
        if (!check(plugin, player) || !canClick(plugin, player)) return;
        Msg msg = plugin.msg();
        CosmeticManager manager = plugin.cosmetics();

        // Points come from cached stats only, so a player whose stats are not cached sees 0 in the
        // title and on the info item.
        CosmeticMenu menu = new CosmeticMenu(plugin, 27,
                msg.component("cosmetic.menu.title", "points", points(plugin, player)));
        menu.fillBackground();

        menu.inventory.setItem(SLOT_MAIN_INFO,
                menu.item(Material.NETHER_STAR, "cosmetic.menu.info", "points", points(plugin, player)));

        // Each category gets a button at its menuSlot() showing its equipped item and an
        // owned/total count. For example, owning 2 of 5 kill effects gives "owned" 2 and "total"
        // 5.
        for (CosmeticType type : CosmeticType.values()) {
            Cosmetic equipped = manager.equipped(player.getUniqueId(), type);
            int owned = 0;
            List<Cosmetic> ofType = manager.byType(type);
            for (Cosmetic cosmetic : ofType) {
                if (manager.owns(player.getUniqueId(), cosmetic)) owned++;
            }
            String equippedName = equipped != null ? equipped.name() : msg.raw("cosmetic.menu.nothing-equipped");
            // The category button always opens page 0; openType clamps the page anyway.
            menu.button(type.menuSlot(),
                    menu.item(type.icon(), "cosmetic.type." + type.key(),
                            "equipped", equippedName, "owned", owned, "total", ofType.size()),
                    p -> openType(plugin, p, type, 0));
        }

        // HumanEntity::closeInventory fits Consumer<Player> because Player extends HumanEntity.
        menu.button(SLOT_MAIN_CLOSE, menu.item(Material.BARRIER, "cosmetic.menu.close"), HumanEntity::closeInventory);
        player.openInventory(menu.inventory);
    }

    public static void openType(HungerGamesPlugin plugin, Player player, CosmeticType type, int requestedPage) {
        if (!check(plugin, player) || !canClick(plugin, player)) return;
        Msg msg = plugin.msg();
        CosmeticManager manager = plugin.cosmetics();
        List<Cosmetic> list = manager.byType(type);
        // Ceiling division with a floor of one page. With 0 cosmetics, max(1, 0) gives 1 page; 45
        // gives 1 page; 46 gives (46+44)/45 = 2 pages.
        int pages = Math.max(1, (list.size() + PER_PAGE - 1) / PER_PAGE);
        // Clamps the request into [0, pages-1]. A stale request for page 3 after the list shrank
        // to 2 pages shows page 1 (the second page), and a negative request shows page 0.
        final int page = Math.max(0, Math.min(pages - 1, requestedPage));
        String typeName = msg.raw("cosmetic.type." + type.key() + ".name");

        CosmeticMenu menu = new CosmeticMenu(plugin, 54,
                msg.component("cosmetic.menu.title-type",
                        "type", typeName, "points", points(plugin, player), "page", page + 1, "pages", pages));

        // Equipped state is read once while building, for the icons and the unequip button. Click
        // actions re-read it when they run.
        Cosmetic equipped = manager.equipped(player.getUniqueId(), type);
        // Slot i on page p shows list index p*45+i. For example, page 1, slot 3 shows index 48.
        // The loop stops at the end of the list, leaving later slots empty.
        for (int i = 0; i < PER_PAGE; i++) {
            int index = page * PER_PAGE + i;
            if (index >= list.size()) break;
            Cosmetic cosmetic = list.get(index);
            boolean isEquipped = equipped != null && equipped.id().equals(cosmetic.id());
            // The action captures only the id and looks the cosmetic up again at click time. It
            // therefore acts on the manager's current entry and closes the menu if that entry is
            // gone or disabled.
            final String id = cosmetic.id();
            menu.button(i, menu.cosmeticIcon(player, cosmetic, isEquipped), p -> {
                Cosmetic clicked = manager.get(id);
                if (clicked == null || !clicked.enabled()) {
                    p.closeInventory(); // vanished or disabled since the menu opened
                    return;
                }
                // Decides the click from the equipped state at click time, not the captured
                // isEquipped flag. An equipped cosmetic is unequipped, and anything else goes to
                // manager.buy.
                Cosmetic current = manager.equipped(p.getUniqueId(), clicked.type());
                if (current != null && current.id().equals(clicked.id())) {
                    manager.unequip(p, clicked.type());
                } else {
                    manager.buy(p, clicked);
                }
                // Reopens the same page so the icons, title points and unequip button reflect the
                // change.
                openType(plugin, p, type, page);
            });
        }

        if (list.isEmpty()) {
            // Slot 22 is the centre of the five-row cosmetic area.
            menu.inventory.setItem(22, menu.item(Material.GRAY_DYE, "cosmetic.menu.empty", "type", typeName));
        }

        // The bottom row is filled with panes first, and the control buttons then overwrite their
        // slots. Only slots 47, 49 and 51 may stay as panes.
        ItemStack filler = filler();
        for (int i = PER_PAGE; i < 54; i++) menu.inventory.setItem(i, filler);

        menu.button(SLOT_BACK, menu.item(Material.ARROW, "cosmetic.menu.back"), p -> open(plugin, p));
        // The label uses 1-based numbering: on page index 2 (shown as "3") the previous button
        // reads page 2. It is shown only when an earlier page exists.
        if (page > 0) {
            menu.button(SLOT_PREVIOUS,
                    menu.item(Material.SPECTRAL_ARROW, "cosmetic.menu.previous-page", "page", page, "pages", pages),
                    p -> openType(plugin, p, type, page - 1));
        }
        // page + 2 is the 1-based number of the next page. For example, on index 0 the label reads
        // 2 of pages.
        if (page < pages - 1) {
            menu.button(SLOT_NEXT,
                    menu.item(Material.SPECTRAL_ARROW, "cosmetic.menu.next-page", "page", page + 2, "pages", pages),
                    p -> openType(plugin, p, type, page + 1));
        }
        // The unequip button appears only if something of this type was equipped when the page was
        // built.
        if (equipped != null) {
            menu.button(SLOT_UNEQUIP,
                    menu.item(Material.BUCKET, "cosmetic.menu.unequip", "cosmetic", equipped.name()),
                    p -> {
                        manager.unequip(p, type);
                        openType(plugin, p, type, page);
                    });
        }
        menu.button(SLOT_CLOSE, menu.item(Material.BARRIER, "cosmetic.menu.close"), HumanEntity::closeInventory);

        player.openInventory(menu.inventory);
    }

    // ------------------------------------------------------------------ clicks

    /** Dispatches a click, applying the anti-rapid-click cooldown and a click sound. */
    void click(Player player, int slot) {
        // Clicks inside the 300 ms window are ignored. The timestamp is stored only when the slot
        // has an action, so clicking filler never extends the cooldown. For example, a click at
        // 1000 is accepted, one at 1250 is dropped (250 < 300), and one at 1300 is accepted.
        UUID id = player.getUniqueId();
        long now = System.currentTimeMillis();
        Long last = LAST_CLICK.get(id);
        if (last != null && now - last < CLICK_COOLDOWN_MS) return;
        Consumer<Player> action = actions.get(slot);
        if (action == null) return;
        LAST_CLICK.put(id, now);
        // Once more than 200 players are tracked, entries older than 10 s are dropped. They are
        // long past the cooldown, so removing them changes no outcome.
        if (LAST_CLICK.size() > 200) LAST_CLICK.values().removeIf(t -> now - t > 10_000);
        // The sound plays before the action runs, since the action may close the inventory or
        // replace it.
        plugin.msg().playSound(player, "menu-click", "ui.button.click 1 1");
        action.accept(player);
    }

    static void forget(UUID id) {
        LAST_CLICK.remove(id);
    }

    // ------------------------------------------------------------------- items

    private void button(int slot, ItemStack item, Consumer<Player> action) {
        inventory.setItem(slot, item);
        actions.put(slot, action);
    }

    private ItemStack cosmeticIcon(Player player, Cosmetic cosmetic, boolean equipped) {
        Msg msg = plugin.msg();
        boolean owned = plugin.cosmetics().owns(player.getUniqueId(), cosmetic);
        boolean allowed = cosmetic.allowed(player);

        ItemStack item = new ItemStack(cosmetic.icon());
        ItemMeta meta = item.getItemMeta();

        // Name priority is equipped, then owned, then locked.
        String nameKey = equipped ? "cosmetic.menu.entry.name-equipped"
                : owned ? "cosmetic.menu.entry.name-owned" : "cosmetic.menu.entry.name-locked";
        Platform.get().displayName(meta, plain(msg.component(nameKey, "cosmetic", cosmetic.name(), "price",
                cosmetic.price())));

        List<Component> lore = new ArrayList<>();
        String description = cosmetic.description();
        if (description != null && !description.isBlank()) {
            // Splits on either a literal backslash-n sequence written in config text or a real
            // newline. Each piece becomes its own description line.
            for (String line : description.split("\\\\n|\n")) {
                add(lore, msg, "cosmetic.menu.entry.description", "line", line);
            }
        }
        // Only kill messages whose message key exists get a preview. It fills the message with a
        // sample victim name and the viewer's name as the killer.
        if (cosmetic.type() == CosmeticType.KILL_MESSAGE && msg.has(cosmetic.messageKey())) {
            String preview = msg.raw(cosmetic.messageKey(),
                    "player", msg.raw("cosmetic.menu.preview-victim"),
                    "killer", player.getName(),
                    "alive", 7);
            add(lore, msg, "cosmetic.menu.entry.preview", "message", preview);
        }
        // A blank line separates the description and preview from the action hint.
        lore.add(Component.empty());
        // A missing permission takes priority over every other hint, even when the cosmetic is
        // owned or equipped.
        if (!allowed) {
            add(lore, msg, "cosmetic.menu.entry.no-permission");
        } else if (equipped) {
            add(lore, msg, "cosmetic.menu.entry.click-unequip");
        } else if (owned) {
            add(lore, msg, "cosmetic.menu.entry.click-equip");
        } else {
            add(lore, msg, "cosmetic.menu.entry.click-buy", "price", cosmetic.price());
        }
        Platform.get().lore(meta, lore);
        // Adds every item flag so vanilla tooltip sections, such as attributes, stay hidden.
        meta.addItemFlags(ItemFlag.values());
        if (equipped) {
            // Catching Throwable also covers a method missing at runtime on servers without glint
            // overrides. In that case the equipped icon simply has no glint.
            try {
                meta.setEnchantmentGlintOverride(true);
            } catch (Throwable ignored) {
                // older API -- fine
            }
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The display name comes from path + ".name" and the lore lines from the path + ".lore" list,
     * using the same placeholder args for both. The lore is read only when that key exists.
     */
    private ItemStack item(Material material, String path, Object... args) {
        Msg msg = plugin.msg();
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        Platform.get().displayName(meta, plain(msg.component(path + ".name", args)));
        List<Component> lore = new ArrayList<>();
        if (msg.has(path + ".lore")) {
            for (String line : msg.list(path + ".lore", args)) lore.add(plain(Msg.color(line)));
        }
        // Lore is set only when non-empty, so items without a lore entry get no lore at all.
        if (!lore.isEmpty()) Platform.get().lore(meta, lore);
        meta.addItemFlags(ItemFlag.values());
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Covers every slot with panes; buttons placed afterwards overwrite their slots.
     */
    private void fillBackground() {
        ItemStack filler = filler();
        for (int i = 0; i < inventory.getSize(); i++) inventory.setItem(i, filler);
    }

    /** A blank filler pane whose tooltip is hidden where the API supports it. */
    static ItemStack filler() {
        ItemStack item = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = item.getItemMeta();
        Platform.get().displayName(meta, Component.text(" "));
        try {
            // Servers without this method keep the blank-named pane, which still shows an empty
            // tooltip.
            meta.setHideTooltip(true);
        } catch (Throwable ignored) {
            // older API -- the blank stained-glass pane simply stays
        }
        item.setItemMeta(meta);
        return item;
    }

    private static void add(List<Component> lore, Msg msg, String path, Object... args) {
        String raw = msg.raw(path, args);
        // A line that renders to an empty string is skipped, so configuring a message as empty
        // hides that lore line.
        if (!raw.isEmpty()) lore.add(plain(Msg.color(raw)));
    }

    /** Gives a display name/lore line an explicit non-italic state unless it already has one. */
    static Component plain(Component component) {
        // Minecraft shows custom item names and lore in italics by default. Forcing non-italic
        // only where no italic state is set keeps any italics the message itself specifies.
        return component.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    private static int points(HungerGamesPlugin plugin, Player player) {
        // Reads only cached stats and never loads them, falling back to 0.
        PlayerStats stats = plugin.stats().cached(player.getUniqueId());
        return stats == null ? 0 : stats.getPoints();
    }
}
