/*
 * Builds a chest inventory on a lobby server that lists the remote game servers known to
 * LobbyRole. It maps raw slot numbers back to server ids and to the two special buttons for
 * whoever handles clicks. open checks the role, permission, game membership and available content,
 * then builds the menu and hands it to the role after showing it. The constructor fixes the layout
 * once, and render can be called again to refresh icons, counts and texts from the role's current
 * data. openInstead and openLocalArenas work together through the static bypass flag, so the
 * shortcut reaches the arena browser without being sent back here.
 */
package com.jaldevik.hungergames.network;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.platform.Platform;
import com.jaldevik.hungergames.ui.ArenaMenu;
import com.jaldevik.hungergames.util.Compat;
import com.jaldevik.hungergames.util.Msg;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The lobby server menu: one button per known game server (stack size = its player count,
 * icon by its state), a best-server button and — when this server has playable arenas — a
 * shortcut to the local arena browser.
 * <p>
 * Replaces {@link com.jaldevik.hungergames.ui.ArenaMenu} on a lobby whose role asks for it.
 * The {@link #bypass} flag lets the shortcut button open the real arena list without the
 * interception.
 */
public final class NetworkMenu implements InventoryHolder {

    /** Set only around the local shortcut's open call. */
    private static boolean bypass;

    private final HungerGamesPlugin plugin;
    private final LobbyRole role;
    private final UUID viewer;
    private final Inventory inventory;
    /** Slot → server id. */
    private final List<String> slots = new ArrayList<>();
    /**
     * Both start at -1, which isBestButton and isLocalButton never match; localSlot stays -1 when
     * there is no shortcut.
     */
    private int bestSlot = -1;
    private int localSlot = -1;

    private NetworkMenu(HungerGamesPlugin plugin, LobbyRole role, Player viewer) {
        this.plugin = plugin;
        this.role = role;
        this.viewer = viewer.getUniqueId();

        // The shortcut exists exactly when the local browser would have content.
        boolean local = !plugin.arenas().playable().isEmpty();
        // At most 45 server buttons are shown, which leaves room in the last row of a six-row
        // inventory for the two buttons.
        int servers = Math.min(45, role.servers().size());
        // Rows for the server buttons plus one or two extra buttons, rounded up. Example: 10
        // servers with the shortcut give (10+2+8)/9 = 2 rows, so best sits at 17 and local at 16;
        // 7 servers with the shortcut fit one row, with local at 7 and best at 8.
        int rows = Math.min(6, Math.max(1, (servers + (local ? 2 : 1) + 8) / 9));
        // The title count uses the full server list, which can be larger than the 45 buttons
        // shown.
        inventory = Platform.get().createInventory(this, rows * 9,
                plugin.msg().component("network.lobby.menu.title", "count", role.servers().size()));

        // The ids are fixed here; render looks each one up again, and a server missing at that
        // point leaves its slot as it was.
        for (int i = 0; i < servers; i++) {
            slots.add(role.servers().get(i).id());
        }
        // The best button takes the last slot, the local shortcut the one before it.
        bestSlot = rows * 9 - 1;
        localSlot = local ? rows * 9 - 2 : -1;
        render();
    }

    // ===================================================================== api

    /**
     * Called by {@link ArenaMenu#open}: on a lobby, replaces the local arena browser with
     * the network menu (returns {@code true} — the caller must not open its own menu).
     */
    public static boolean openInstead(HungerGamesPlugin plugin, Player player) {
        LobbyRole role = LobbyRole.get();
        // bypass is true only while openLocalArenas runs, so the ArenaMenu.open it calls falls
        // through to the local browser instead of coming back here.
        if (bypass || role == null || !role.replacesArenaMenu()) {
            return false;
        }
        // Returns true even when open refuses with a message, so the caller opens no menu at all
        // in that case.
        open(plugin, player);
        return true;
    }

    /** Validates and opens the menu. */
    public static void open(HungerGamesPlugin plugin, Player player) {
        LobbyRole role = LobbyRole.get();
        if (role == null) {
            plugin.msg().send(player, "network.lobby.not-lobby");
            return;
        }
        // The same gates the local arena browser has.
        if (!player.hasPermission("hg.arenas")) {
            plugin.msg().send(player, "no-permission");
            return;
        }
        if (plugin.games().gameOf(player.getUniqueId()) != null) {
            plugin.msg().send(player, "already-in-game");
            return;
        }
        // The menu needs at least one server button or the local shortcut to be worth opening.
        if (role.servers().isEmpty() && plugin.arenas().playable().isEmpty()) {
            plugin.msg().send(player, "network.lobby.no-servers");
            return;
        }
        NetworkMenu menu = new NetworkMenu(plugin, role, player);
        player.openInventory(menu.inventory);
        // Called after the inventory is shown, so the role receives a menu that is already open.
        role.menuOpened(menu);
    }

    /** Opens the real local arena browser behind the bypass flag (the shortcut button). */
    static void openLocalArenas(HungerGamesPlugin plugin, Player player) {
        // The finally clears the flag even if ArenaMenu.open throws, so later opens are
        // intercepted again.
        bypass = true;
        try {
            ArenaMenu.open(plugin, player);
        } finally {
            bypass = false;
        }
    }

    // ===================================================================== layout

    UUID viewer() {
        return viewer;
    }

    Inventory inventory() {
        return inventory;
    }

    String serverAt(int slot) {
        // Any slot past the server list, the two buttons included, gives null.
        return slot >= 0 && slot < slots.size() ? slots.get(slot) : null;
    }

    boolean isBestButton(int slot) {
        // A negative slot never matches a button.
        return slot >= 0 && slot == bestSlot;
    }

    boolean isLocalButton(int slot) {
        return slot >= 0 && slot == localSlot;
    }

    // ===================================================================== rendering

    /** Re-renders every button from the role's current data (the lore depends on the viewer). */
    void render() {
        Msg msg = plugin.msg();
        // One timestamp is shared by pairs, iconKey and unreachable, so every check in one render
        // uses the same time.
        long now = System.currentTimeMillis();
        for (int i = 0; i < slots.size(); i++) {
            RemoteServer server = role.server(slots.get(i));
            if (server == null) continue;
            Object[] args = role.pairs(server, now);
            RemoteServer.Status status = server.status();
            String icon = role.iconKey(server, now);
            ItemStack button = new ItemStack(icon(icon, defaultIcon(icon)));
            // The stack size doubles as a player-count readout (1 when offline).
            button.setAmount(Math.max(1, Math.min(64, status.online() ? status.players() : 1)));
            var name = msg.component("network.lobby.menu.server.name", args);
            // The offline lore is used when the server reports offline, has gone unreachable by
            // now, or reports an unknown phase.
            String loreKey = !status.online() || server.unreachable(now)
                    || status.phase() == RemoteServer.Phase.UNKNOWN
                    ? "network.lobby.menu.server.lore-offline" : "network.lobby.menu.server.lore";
            // The sending lore overrides both other choices while this viewer is being sent to
            // that server.
            if (role.isSending(viewer, server)) loreKey = "network.lobby.menu.server.lore-sending";
            List<String> lore = msg.list(loreKey, args);
            inventory.setItem(i, item(button, name, lore));
        }
        inventory.setItem(bestSlot, item(new ItemStack(icon("best", Material.NETHER_STAR)),
                msg.component("network.lobby.menu.best.name"),
                msg.list("network.lobby.menu.best.lore")));
        if (localSlot >= 0) {
            inventory.setItem(localSlot, item(new ItemStack(icon("local", Material.COMPASS)),
                    msg.component("network.lobby.menu.local.name", "count", plugin.arenas().playable().size()),
                    msg.list("network.lobby.menu.local.lore", "count", plugin.arenas().playable().size())));
        }
    }

    /** A button icon material from the icons config, falling back to the default. */
    private Material icon(String key, Material fallback) {
        return Compat.material(plugin.getConfig().getString("network.lobby.icons." + key), fallback);
    }

    /** Built-in fallback materials per icon key. */
    private static Material defaultIcon(String key) {
        // Any key outside these five falls back to gray concrete.
        return switch (key) {
            case "waiting" -> Material.LIME_CONCRETE;
            case "starting" -> Material.YELLOW_CONCRETE;
            case "full" -> Material.ORANGE_CONCRETE;
            case "in-game" -> Material.RED_CONCRETE;
            case "unknown" -> Material.LIGHT_GRAY_CONCRETE;
            default -> Material.GRAY_CONCRETE;
        };
    }

    // ===================================================================== item plumbing

    private static ItemStack item(ItemStack stack, Component name, List<String> lore) {
        ItemMeta meta = stack.getItemMeta();
        // Without meta, the stack is returned unchanged, with no name or lore.
        if (meta == null) return stack;
        Platform.get().displayName(meta, plain(name));
        List<Component> plainLore = new ArrayList<>();
        for (String line : lore) plainLore.add(Msg.color(line));
        // A single empty line means no lore at all.
        if (plainLore.size() == 1 && plainLore.get(0).equals(Component.empty())) plainLore.clear();
        // This runs after the empty-line check, because adding the italic decoration would make
        // the empty line no longer equal Component.empty().
        plainLore.replaceAll(NetworkMenu::plain);
        // Null is passed when there is no lore.
        Platform.get().lore(meta, plainLore.isEmpty() ? null : plainLore);
        stack.setItemMeta(meta);
        return stack;
    }

    /** Turns off the default italic of item texts unless the text sets it. */
    private static Component plain(Component component) {
        return component.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
