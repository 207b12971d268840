/*
 * A per-viewer vote menu: one 9-slot inventory built from a single MapVoteQueue's options, which
 * holds itself as the InventoryHolder so the listener can recognise it. The constructor runs
 * render once, and render rebuilds both the icons and the slot-to-option map from the queue's
 * current options, votes and players. The listener then maps clicks back to options through
 * arenaAt and reports closing to the manager. Each icon's stack size shows its vote count, and the
 * viewer's own choice gets its own material, state text and glint.
 */
package com.jaldevik.hungergames.vote;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.arena.Arena;
import com.jaldevik.hungergames.platform.Platform;
import com.jaldevik.hungergames.util.Msg;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * 等待期投票菜单：单行菜单列出队列的候选地图，点选即把票投给该图。
 * 图标数量反映票数，已投的图标高亮，不可用的地图显示为不可用图标。
 */
public final class MapVoteMenu implements InventoryHolder {

    private final HungerGamesPlugin plugin;
    private final MapVoteManager manager;
    final MapVoteQueue queue;
    private final UUID viewer;
    private final Inventory inventory;
    /** 槽位 -> 候选地图名。 */
    private final Map<Integer, String> slots = new HashMap<>();

    MapVoteMenu(HungerGamesPlugin plugin, MapVoteManager manager, MapVoteQueue queue, UUID viewer) {
        this.plugin = plugin;
        this.manager = manager;
        this.queue = queue;
        this.viewer = viewer;
        this.inventory = Platform.get().createInventory(this, 9, plugin.msg().component(
                "vote.menu.title", "pool", manager.poolDisplay(queue.pool)));
        render();
    }

    /** 按候选数居中排列槽位；超过 5 张时从第 0 格起依次铺开（最多 9 格）。 */
    private static int[] layout(int count) {
        // For example, 3 options give slots 2, 4 and 6, and 7 options give 0-6. More than 9
        // options are cut to 9 slots, so render shows only the first nine.
        return switch (count) {
            case 0 -> new int[0];
            case 1 -> new int[]{4};
            case 2 -> new int[]{3, 5};
            case 3 -> new int[]{2, 4, 6};
            case 4 -> new int[]{1, 3, 5, 7};
            case 5 -> new int[]{0, 2, 4, 6, 8};
            default -> {
                int[] out = new int[Math.min(9, count)];
                for (int i = 0; i < out.length; i++) {
                    out[i] = i;
                }
                yield out;
            }
        };
    }

    /** 重建所有图标，同步票数、状态与高亮。 */
    void render() {
        // Both the inventory and the slot map are cleared, so an option dropped from the queue
        // leaves no stale icon or click target.
        inventory.clear();
        slots.clear();
        List<String> options = queue.options;
        int[] arenaSlots = layout(options.size());
        String myVote = queue.votes.get(viewer);
        for (int i = 0; i < arenaSlots.length; i++) {
            String option = options.get(i);
            // The arena may be null when the option name matches no arena. The name and capacity
            // below then fall back to the option text and 0.
            Arena arena = plugin.arenas().get(option);
            boolean usable = manager.available(arena);
            // With a null myVote this is false, so a viewer who has not voted gets no highlight.
            boolean yours = option.equalsIgnoreCase(myVote);
            int votes = queue.votesFor(option);
            // Unavailable is checked before voted, so a voted map that is no longer usable shows
            // the unavailable icon.
            Material icon = !usable ? MapVoteItems.material(plugin, "voting.menu.icon-unavailable", Material.BARRIER)
                    : yours ? MapVoteItems.material(plugin, "voting.menu.icon-voted", Material.FILLED_MAP)
                    : MapVoteItems.material(plugin, "voting.menu.icon", Material.MAP);
            String name = arena == null ? option : arena.displayName();
            int capacity = arena == null ? 0 : arena.capacity();
            String state = !usable ? plugin.msg().raw("vote.menu.state.unavailable")
                    : yours ? plugin.msg().raw("vote.menu.state.voted")
                    : plugin.msg().raw("vote.menu.state.click");
            ItemStack item = MapVoteItems.make(plugin, icon, null,
                    "vote.menu.option.name", "vote.menu.option.lore",
                    "arena", name, "map", option, "votes", votes, "max", capacity,
                    "state", state, "number", i + 1, "players", queue.players.size());
            // Stack size mirrors the vote count, clamped to 1-64. For example, 0 votes still shows
            // one item and 70 shows 64.
            item.setAmount(Math.max(1, Math.min(64, votes)));
            if (yours) {
                glint(item);
            }
            inventory.setItem(arenaSlots[i], item);
            slots.put(arenaSlots[i], option);
        }
    }

    /** 给已投的图标添加附魔光效。 */
    private static void glint(ItemStack item) {
        // Throwable is caught so that a server API without this method, which fails with an Error
        // rather than an Exception, still leaves a working icon.
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta == null) {
                return;
            }
            meta.setEnchantmentGlintOverride(true);
            item.setItemMeta(meta);
        } catch (Throwable ignored) {
            // 装饰性：不支持光效时保留朴素图标即可。
        }
    }

    /** 取点击槽对应的候选图名，空格为 null。 */
    String arenaAt(int slot) {
        return slots.get(slot);
    }

    UUID viewer() {
        return viewer;
    }

    static String strip(String text) {
        // Null becomes an empty string instead of being passed to Msg.strip.
        return text == null ? "" : Msg.strip(text);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
