/*
 * Builds the two chest screens used for sponsoring and routes clicks through them. open runs
 * check, lists the tributes as heads, and gives each head an action that calls openPackages.
 * openPackages checks the target again and either falls back to the tribute screen or lists the
 * packages. A package's action closes the menu and passes the purchase to SponsorManager.send.
 * Each menu is the InventoryHolder of its own inventory, so a click can be traced back to the menu
 * and passed to click with the slot. click uses a de-bounce map that all menus share, keyed by
 * player UUID, which forget clears.
 */
package com.jaldevik.hungergames.sponsor;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.game.Game;
import com.jaldevik.hungergames.platform.Platform;
import com.jaldevik.hungergames.stats.PlayerStats;
import com.jaldevik.hungergames.util.Msg;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Interactive sponsorship menus. Two screens:
 * <ol>
 *   <li><b>Tributes</b> — a head item for every tribute in the sponsor's game. Clicking a head opens the
 *       package screen; heads of tributes that cannot be sponsored show the reason in their lore, and
 *       clicking them tells the player why and reopens the tribute screen.</li>
 *   <li><b>Packages</b> — every {@link SponsorPackage} with its price. Clicking one closes the menu and
 *       hands the purchase to {@link SponsorManager#send}.</li>
 * </ol>
 * Each menu owns its inventory and keeps one click action per slot.
 */
public final class SponsorMenu implements InventoryHolder {

    /**
     * Five content rows of nine slots. The sixth row is for navigation, so the fill loops drop any
     * entry past slot 44.
     */
    private static final int MAX_ENTRIES = 5 * 9;
    /** Per-player click de-bounce: more than one click in this many ms is spam, not intent. */
    private static final long CLICK_COOLDOWN_MS = 400;
    /**
     * Static, so the cooldown carries across menus. For example, a click on a tribute head
     * followed within 400 ms by a click on the newly opened package screen is ignored.
     */
    private static final Map<UUID, Long> LAST_CLICK = new HashMap<>();

    private final HungerGamesPlugin plugin;
    private final Inventory inventory;
    /**
     * Maps a slot index to its click action. Slots with no entry, such as filler, padding and the
     * empty-list notice, do nothing when clicked.
     */
    private final Map<Integer, Consumer<Player>> actions = new HashMap<>();

    private SponsorMenu(HungerGamesPlugin plugin, int entries, Component title) {
        this.plugin = plugin;
        // One extra bottom row carries the navigation controls so they cannot collide with content.
        int contentRows = Math.max(1, Math.min(5, (entries + 8) / 9));
        // Passing this as the holder is what lets a click on the inventory be traced back to this
        // menu.
        this.inventory = Platform.get().createInventory(this, (contentRows + 1) * 9, title);
        ItemStack filler = filler();
        // Only the navigation row is filled; the content area stays empty.
        for (int slot = contentRows * 9; slot < (contentRows + 1) * 9; slot++) inventory.setItem(slot, filler);
    }

    @Override public Inventory getInventory() { return inventory; }

    /**
     * Click entry point, called by the inventory click handler. De-bounces clicks per player and runs
     * the action registered for the clicked slot, if any.
     */
    void click(Player player, int slot) {
        UUID id = player.getUniqueId();
        long now = System.currentTimeMillis();
        Long last = LAST_CLICK.get(id);
        // Drops a click that comes within 400 ms of the last recorded one: with the last click at
        // 1000 ms, a click at 1300 is ignored and one at 1400 goes through.
        if (last != null && now - last < CLICK_COOLDOWN_MS) return;
        Consumer<Player> action = actions.get(slot);
        if (action == null) return;        // not an actionable control → ignore
        // Only clicks that reach an action record a time, so clicks on filler or empty slots never
        // block the next real click.
        LAST_CLICK.put(id, now);
        // Pruning runs only once more than 200 players are tracked. It removes entries older than
        // 10 s, which are far past the 400 ms cooldown, so dropping them changes no outcome.
        if (LAST_CLICK.size() > 200) LAST_CLICK.values().removeIf(t -> now - t > 10_000);
        // The sound plays before the action runs, because the action may close or replace this
        // inventory.
        plugin.msg().playSound(player, "menu-click", "ui.button.click 1 1");
        action.accept(player);
    }

    /** Drop per-player click state. */
    static void forget(UUID player) { LAST_CLICK.remove(player); }

    // ------------------------------------------------------------------ entry points

    /**
     * Validate that the player may sponsor at all; on denial the player gets the deny message and sound.
     *
     * @return the sponsor's game, or {@code null} if opening is forbidden
     */
    static Game check(HungerGamesPlugin plugin, Player player) {
        // Checks run in this order: the feature switch, then the permission, then the manager's
        // own rules. The first failure decides which message is sent.
        SponsorManager sponsors = plugin.sponsors();
        if (sponsors == null || !sponsors.featureEnabled()) {
            plugin.msg().send(player, "sponsor.deny.disabled");
            return null;
        }
        if (!player.hasPermission("hg.sponsor")) {
            plugin.msg().send(player, "no-permission");
            return null;
        }
        // The game is looked up by the sponsor's own UUID and passed unchecked to sponsorDenial,
        // which may also fill ctx with values for the message placeholders.
        Game game = plugin.games().gameOf(player.getUniqueId());
        Map<String, Object> ctx = new LinkedHashMap<>();
        String deny = sponsors.sponsorDenial(player, game, ctx);
        if (deny != null) {
            List<Object> args = new ArrayList<>();
            // Flattens ctx into alternating key and value arguments in insertion order, so {a=1,
            // b=2} becomes [a, 1, b, 2].
            ctx.forEach((key, value) -> { args.add(key); args.add(value); });
            // The returned denial code becomes the message key suffix, so every code needs a
            // sponsor.deny.<code> entry.
            plugin.msg().send(player, "sponsor.deny." + deny, args.toArray());
            plugin.msg().playSound(player, "sponsor-deny", "entity.villager.no 1 1");
            return null;
        }
        return game;
    }

    /** Open the tribute screen. */
    public static void open(HungerGamesPlugin plugin, Player player) {
        Game game = check(plugin, player);
        if (game == null) return;
        Msg msg = plugin.msg();
        SponsorManager sponsors = plugin.sponsors();
        List<Player> tributes = sponsors.tributes(game);
        // A negative count is shown as the unlimited text instead of a number.
        int left = sponsors.giftsLeft(player, game);
        // Math.max(1, ...) keeps one content row even when there are no tributes, so the notice at
        // slot 4 has room.
        SponsorMenu menu = new SponsorMenu(plugin, Math.max(1, tributes.size()),
                msg.component("sponsor.menu.title", "points", points(plugin, player),
                        "left", left < 0 ? msg.raw("sponsor.menu.unlimited") : left));

        int slot = 0;
        for (Player tribute : tributes) {
            if (slot >= MAX_ENTRIES) break;     // only the content rows are used
            // The denial here only changes how the head looks. Every head still gets a click
            // action, and openPackages runs targetDenial again when it is clicked.
            String deny = sponsors.targetDenial(player, game, tribute, new LinkedHashMap<>());
            // Only the UUID is captured, so the click looks the player up again rather than
            // keeping the Player from when the menu was built.
            UUID target = tribute.getUniqueId();
            menu.button(slot++, menu.head(tribute, game, deny),
                    clicker -> openPackages(plugin, clicker, target));
        }
        if (tributes.isEmpty()) {
            // Slot 4 is the middle of the single content row that an empty list produces.
            menu.inventory.setItem(4, menu.item(Material.GRAY_DYE, "sponsor.menu.no-tributes"));
        }
        // The last slot is the bottom-right of the navigation row, and it replaces the filler
        // there.
        menu.button(menu.inventory.getSize() - 1, menu.item(Material.BARRIER, "sponsor.menu.close"),
                p -> p.closeInventory());
        player.openInventory(menu.inventory);
    }

    /** Open the package shop for {@code target}. */
    public static void openPackages(HungerGamesPlugin plugin, Player player, UUID target) {
        Game game = check(plugin, player);
        if (game == null) return;
        // Bukkit.getPlayer gives null for an offline UUID. targetDenial receives that value as is,
        // and tribute.getName() further down is reached only when no denial came back.
        Player tribute = Bukkit.getPlayer(target);
        SponsorManager sponsors = plugin.sponsors();
        Map<String, Object> ctx = new LinkedHashMap<>();
        String deny = sponsors.targetDenial(player, game, tribute, ctx);
        Msg msg = plugin.msg();
        if (deny != null) {                               // the tribute cannot be sponsored (anymore)
            List<Object> args = new ArrayList<>();
            ctx.forEach((key, value) -> { args.add(key); args.add(value); });
            // The tribute name is added after the ctx pairs, with "?" used when the tribute could
            // not be found.
            args.add("player"); args.add(tribute == null ? "?" : tribute.getName());
            msg.send(player, "sponsor.deny." + deny, args.toArray());
            msg.playSound(player, "sponsor-deny", "entity.villager.no 1 1");
            // Falls back to the tribute screen. That screen runs check again and rebuilds the
            // heads with the current denials.
            open(plugin, player);
            return;
        }
        List<SponsorPackage> packages = sponsors.packages();
        SponsorMenu menu = new SponsorMenu(plugin, Math.max(1, packages.size()),
                msg.component("sponsor.menu.title-packages", "player", tribute.getName(),
                        "points", points(plugin, player)));
        int slot = 0;
        for (SponsorPackage pkg : packages) {
            if (slot >= MAX_ENTRIES) break;
            String id = pkg.id();
            // Only the package id is captured, so the click uses whatever definition sponsors.get
            // returns at that moment.
            menu.button(slot++, menu.packageIcon(player, pkg), clicker -> {
                // Re-resolve the tribute and the package at buy time; either may have changed
                // while the shop was open.
                Player currentTribute = Bukkit.getPlayer(target);
                // The tribute and package are passed to send as found, without null checks here.
                // The inventory is closed before send runs.
                SponsorPackage live = sponsors.get(id);
                clicker.closeInventory();
                sponsors.send(clicker, currentTribute, live);
            });
        }
        if (packages.isEmpty()) {
            menu.inventory.setItem(4, menu.item(Material.GRAY_DYE, "sponsor.menu.no-packages"));
        }
        int last = menu.inventory.getSize() - 1;
        // last - 8 is the bottom-left of the navigation row. In an 18-slot menu, last is 17 and
        // the back button goes in slot 9.
        menu.button(last - 8, menu.item(Material.ARROW, "sponsor.menu.back"),
                clicker -> open(plugin, clicker));
        menu.button(last, menu.item(Material.BARRIER, "sponsor.menu.close"), p -> p.closeInventory());
        player.openInventory(menu.inventory);
    }

    // ------------------------------------------------------------------ item rendering

    private void button(int slot, ItemStack item, Consumer<Player> action) {
        inventory.setItem(slot, item);
        actions.put(slot, action);
    }

    /** Tribute head; a non-null {@code denial} produces the disabled rendering. */
    private ItemStack head(Player tribute, Game game, String denial) {
        Msg msg = plugin.msg();
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta meta = item.getItemMeta();
        // The reflective copyProfile is tried first. setOwningPlayer runs only if it returns
        // false, and any error there is swallowed so the head still renders.
        if (meta instanceof SkullMeta skull && !copyProfile(skull, tribute)) {
            try { skull.setOwningPlayer(tribute); } catch (Throwable ignored) {}
        }
        // Alternating key and value pairs shared by the name and every lore line. Health is
        // rounded up, so 0.5 shows as 1.
        Object[] args = {"player", tribute.getName(), "kills", game.kills(tribute.getUniqueId()),
                "health", (int) Math.ceil(tribute.getHealth())};
        Platform.get().displayName(meta, plain(msg.component("sponsor.menu.tribute.name", args)));
        List<Component> lore = new ArrayList<>();
        for (String line : msg.list("sponsor.menu.tribute.lore", args)) {
            lore.add(plain(Msg.color(line)));
        }
        // Shows the click hint when the tribute can be sponsored. Otherwise it shows the blocked
        // text, with the reason taken from sponsor.menu.reason.<denial>.
        String hint = msg.raw(denial == null ? "sponsor.menu.tribute.click" : "sponsor.menu.tribute.blocked",
                "reason", denial == null ? "" : msg.raw("sponsor.menu.reason." + denial));
        // An empty hint message leaves the line out entirely.
        if (!hint.isEmpty()) lore.add(plain(Msg.color(hint)));
        if (!lore.isEmpty()) Platform.get().lore(meta, lore);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack packageIcon(Player sponsor, SponsorPackage pkg) {
        Msg msg = plugin.msg();
        ItemStack item = new ItemStack(pkg.icon());
        ItemMeta meta = item.getItemMeta();
        Platform.get().displayName(meta, plain(msg.component("sponsor.menu.package.name",
                "package", pkg.name(), "price", pkg.price())));
        List<Component> lore = new ArrayList<>();
        String desc = pkg.description();
        if (desc != null && !desc.isBlank()) {
            // The regex splits on a literal backslash followed by n as well as on a real newline,
            // so both forms give separate lines.
            for (String line : desc.split("\\\\n|\n"))
                add(lore, msg, "sponsor.menu.package.description", "line", line);
        }
        add(lore, msg, "sponsor.menu.package.contents");
        for (ItemStack stack : pkg.items())
            lore.add(plain(Msg.color(msg.raw("sponsor.menu.package.item",
                    "amount", stack.getAmount(), "item", "<lang:" + translationKey(stack.getType()) + ">"))));
        lore.add(Component.empty());
        // Only the text depends on pkg.allowed. The button below is registered either way.
        add(lore, msg, pkg.allowed(sponsor)
                ? "sponsor.menu.package.click" : "sponsor.menu.package.no-permission", "price", pkg.price());
        Platform.get().lore(meta, lore);
        // Adding every ItemFlag hides attributes, enchantments and similar details from the
        // tooltip.
        meta.addItemFlags(ItemFlag.values());          // icons are displays, never loot
        item.setItemMeta(meta);
        return item;
    }

    /**
     * A plain control item. Its name comes from key.name, and its lore from key.lore when that
     * entry exists.
     */
    private ItemStack item(Material material, String key, Object... args) {
        Msg msg = plugin.msg();
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        Platform.get().displayName(meta, plain(msg.component(key + ".name", args)));
        List<Component> lore = new ArrayList<>();
        // The has check skips the lore lookup when no key.lore entry is defined.
        if (msg.has(key + ".lore")) for (String line : msg.list(key + ".lore", args)) lore.add(plain(Msg.color(line)));
        if (!lore.isEmpty()) Platform.get().lore(meta, lore);
        meta.addItemFlags(ItemFlag.values());
        item.setItemMeta(meta);
        return item;
    }

    // ------------------------------------------------------------------ small helpers

    /**
     * Copy a player's profile into the skull through whichever profile setter the server API offers,
     * looked up by reflection.
     *
     * @return {@code false} if no profile was available or no setter fits
     */
    private static boolean copyProfile(SkullMeta meta, Player player) {
        try {
            // Reflection lets the call work whether or not the server API provides these methods.
            // Any failure returns false, and the caller then falls back to setOwningPlayer.
            Object profile = OfflinePlayer.class.getMethod("getPlayerProfile").invoke(player);
            if (profile == null) return false;
            // setPlayerProfile is tried before setOwnerProfile. The first one-parameter method
            // whose parameter type accepts the profile's runtime type is invoked.
            for (String setter : new String[] {"setPlayerProfile", "setOwnerProfile"}) {
                for (Method m : SkullMeta.class.getMethods()) {
                    if (m.getName().equals(setter) && m.getParameterCount() == 1
                            && m.getParameterTypes()[0].isInstance(profile)) {
                        m.invoke(meta, profile);
                        return true;
                    }
                }
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static String translationKey(Material material) {
        // If getItemTranslationKey fails, the key is built by hand: a block material with key
        // minecraft:stone gives "block.minecraft.stone".
        try { return material.getItemTranslationKey(); }
        catch (Throwable ignored) { return (material.isBlock() ? "block." : "item.") + material.getKey().getNamespace() + "." + material.getKey().getKey(); }
    }

    private static void add(List<Component> lore, Msg msg, String key, Object... args) {
        String line = msg.raw(key, args);
        // Empty messages are skipped, so a configured line can be switched off by leaving it
        // blank.
        if (!line.isEmpty()) lore.add(plain(Msg.color(line)));
    }

    /** Turn off the default italic styling of item names and lore unless it is set explicitly. */
    private static Component plain(Component component) {
        // decorationIfAbsent keeps any italic that was set explicitly in the message.
        return component.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    private static ItemStack filler() {
        ItemStack glass = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = glass.getItemMeta();
        Platform.get().displayName(meta, Component.text(" "));
        // Any Throwable from setHideTooltip is ignored, which leaves the pane with only its blank
        // name.
        try { meta.setHideTooltip(true); } catch (Throwable ignored) {}
        glass.setItemMeta(meta);
        return glass;
    }

    private static int points(HungerGamesPlugin plugin, Player player) {
        PlayerStats stats = plugin.stats().cached(player.getUniqueId());
        // Falls back to 0 when there are no cached stats for the player.
        return stats == null ? 0 : stats.getPoints();
    }
}
