/*
 * Builds a chest menu that lists playable arenas alphabetically, one item per slot starting at 0.
 * Each item's icon and text come from a tally of that arena's current games. The arena name for
 * each slot is recorded in the same order as the items are placed, so click handling can map a
 * slot back through arenaAt, and isVoteButton recognises an optional map vote button. open() runs
 * its permission and state checks before building the menu, and the menu is its own
 * InventoryHolder so clicks can be traced back to it.
 */
package com.jaldevik.hungergames.ui;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.arena.Arena;
import com.jaldevik.hungergames.game.Game;
import com.jaldevik.hungergames.game.GamePhase;
import com.jaldevik.hungergames.network.NetworkMenu;
import com.jaldevik.hungergames.platform.Platform;
import com.jaldevik.hungergames.util.Compat;
import com.jaldevik.hungergames.util.Msg;
import com.jaldevik.hungergames.vote.MapVoteItems;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Lists the playable arenas; each entry shows its live room state and
 *  player counts. */
public final class ArenaMenu implements InventoryHolder {

    private final Inventory inventory;
    /**
     * Index i holds the arena shown in slot i.
     */
    private final List<String> arenas = new ArrayList<>();
    /**
     * Stays -1 when no vote button was placed.
     */
    private int voteSlot = -1;

    private ArenaMenu(HungerGamesPlugin plugin) {
        Msg msg = plugin.msg();
        List<Arena> playable = new ArrayList<>(plugin.arenas().playable());
        playable.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        // Rounds entries plus extra slots up to whole rows of 9, with at least 9 and at most 54
        // slots: 10 arenas plus 1 extra gives (10 + 1 + 8) / 9 = 2 rows, or 18 slots.
        int size = Math.min(54, Math.max(9, ((playable.size() + MapVoteItems.arenaMenuExtraSlots(plugin) + 8) / 9) * 9));
        inventory = Platform.get().createInventory(this, size, msg.component("menu.arenas.title"));

        Material openIcon = icon(plugin, "free", Material.LIME_CONCRETE);
        Material openingIcon = icon(plugin, "waiting", Material.YELLOW_CONCRETE);
        Material busyIcon = icon(plugin, "in-game", Material.RED_CONCRETE);

        // With more arenas than slots, e.g. 60 arenas in 54 slots, only the first 54 by name are
        // listed.
        for (int i = 0; i < playable.size() && i < size; i++) {
            Arena arena = playable.get(i);
            int max = arena.capacity();
            // count this arena's rooms: open for players, full but not yet
            // started (test-mode rooms excluded), and running
            int rooms = 0;
            int available = 0;
            int players = 0;
            int playing = 0;
            // -1 means no open room has a countdown running.
            int minCountdown = -1;
            boolean filling = false;
            for (Game g : plugin.games().gamesOf(arena)) {
                boolean prestart = g.phase() == GamePhase.LOADING || g.phase() == GamePhase.WAITING;
                // Among open rooms the smallest running countdown is kept: countdowns of 12 and 5
                // show 5.
                if (g.acceptsPlayers()) {
                    rooms++;
                    available++;
                    players += g.waitingCount();
                    if (g.countdown() >= 0 && (minCountdown < 0 || g.countdown() < minCountdown)) {
                        minCountdown = g.countdown();
                    }
                } else if (prestart && !g.testMode()) {
                    // a lobby that has not started yet but takes no more players
                    rooms++;
                    filling = true;
                    players += g.waitingCount();
                } else {
                    // Every other game counts as playing, including test-mode rooms that have not
                    // started yet.
                    playing++;
                }
            }
            boolean canOpen = plugin.games().canOpenRoom(arena);
            Material icon;
            String stateText;
            // Priority: any open room shows the waiting or starting text, then the ability to open
            // a new room shows free, and otherwise a full lobby shows full while running games
            // show in-game.
            if (available > 0) {
                icon = openingIcon;
                stateText = minCountdown >= 0
                        ? msg.raw("menu.arenas.state.starting", "seconds", minCountdown)
                        : msg.raw("menu.arenas.state.waiting");
            } else if (canOpen) {
                // a new room can still be opened for this arena
                icon = openIcon;
                stateText = msg.raw("menu.arenas.state.free");
            } else {
                icon = busyIcon;
                stateText = filling ? msg.raw("menu.arenas.state.full") : msg.raw("menu.arenas.state.in-game");
            }
            // Alternating placeholder names and values; count and waiting both carry the number of
            // players in unstarted lobbies.
            var placeholders = new Object[]{
                    "arena", arena.displayName(),
                    "map", arena.name(),
                    "count", players,
                    "max", max,
                    "state", stateText,
                    "rooms", rooms,
                    "waiting", players,
                    "playing", playing,
                    "max-rooms", plugin.games().maxRoomsPerArena()
            };
            ItemStack item = new ItemStack(icon);
            ItemMeta meta = item.getItemMeta();
            Platform.get().displayName(meta, LobbyItems.plain(msg.component("menu.arenas.name", placeholders)));
            List<Component> lore = new ArrayList<>();
            for (String line : msg.list("menu.arenas.lore", placeholders)) {
                lore.add(Msg.color(line));
            }
            // Lore is set only when the template yields something other than a single empty line,
            // so a blank lore template leaves the item without lore.
            if (!lore.isEmpty() && !(lore.size() == 1 && lore.get(0).equals(Component.empty()))) {
                Platform.get().lore(meta, lore.stream().map(LobbyItems::plain).toList());
            }
            item.setItemMeta(meta);
            inventory.setItem(i, item);
            // Added in the same order as the slots are filled, which keeps arenaAt consistent with
            // the items.
            arenas.add(arena.name());
        }

        // map vote button, placed after the arena entries
        voteSlot = MapVoteItems.placeArenaMenuButton(plugin, inventory, arenas.size());
    }

    private static Material icon(HungerGamesPlugin plugin, String key, Material fallback) {
        // The material name is read from menu.icons.<key>, and the built-in material is passed to
        // Compat.material as the fallback.
        return Compat.material(plugin.getConfig().getString("menu.icons." + key), fallback);
    }

    public static void open(HungerGamesPlugin plugin, Player player) {
        // the network selector may open instead
        if (NetworkMenu.openInstead(plugin, player)) return;
        // Checks run in this order, and each one stops the menu opening with its own message.
        if (!player.hasPermission("hg.arenas")) {
            plugin.msg().send(player, "no-permission");
            return;
        }
        if (plugin.games().gameOf(player.getUniqueId()) != null) {
            plugin.msg().send(player, "already-in-game");
            return;
        }
        if (plugin.arenas().playable().isEmpty()) {
            plugin.msg().send(player, "no-arenas");
            return;
        }
        // A new menu is built on every open, so the states shown are a snapshot and are not
        // refreshed while it stays open.
        player.openInventory(new ArenaMenu(plugin).inventory);
    }

    /** Whether the player holds hg.join; tells them when they do not. */
    public static boolean mayJoin(HungerGamesPlugin plugin, Player player) {
        if (player.hasPermission("hg.join")) return true;
        plugin.msg().send(player, "no-permission");
        return false;
    }

    /** The arena name behind a clicked slot, or null for other slots. */
    public String arenaAt(int slot) {
        // Slots past the listed arenas, including the vote button, return null.
        return slot >= 0 && slot < arenas.size() ? arenas.get(slot) : null;
    }

    /** Whether the slot holds the map vote button, if one was placed. */
    public boolean isVoteButton(int slot) {
        // Always false while voteSlot is -1, so no slot is mistaken for the button when none was
        // placed.
        return voteSlot >= 0 && slot == voteSlot;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
