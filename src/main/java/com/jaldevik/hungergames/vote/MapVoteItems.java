/*
 * Builds, recognises and removes the tagged items used while players wait for a vote: the vote and
 * leave hotbar items, and the vote-entry button in the arena menu. Every item passes through make,
 * which sets a localised non-italic name and lore and writes a kind string under one
 * persistent-data key. id reads that key back, so the listener and remove tell these items from
 * ordinary ones by tag rather than by material or name. Slots and materials come from the plugin
 * config and are clamped or fall back to defaults.
 */
package com.jaldevik.hungergames.vote;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.platform.Platform;
import com.jaldevik.hungergames.util.Compat;
import com.jaldevik.hungergames.util.Msg;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * 等待期“投票物品”。入队后发放两件物品：投票物品（点击打开投票菜单）与离开物品（离队）。
 * 持久化数据标记用于识别物品。槽位与材质可配置，名称与 lore 走本地化。
 */
public final class MapVoteItems {

    /**
     * One key holds the kind string for all three item types. Items written under any other key
     * are not recognised by id.
     */
    private static final NamespacedKey KEY = NamespacedKey.fromString("twochungergames:map_vote_item");

    static final String VOTE = "vote";
    static final String LEAVE = "leave";
    static final String BUTTON = "button";

    private MapVoteItems() {
    }

    /** 去除自定义物品名/lore 的默认斜体。 */
    static Component plain(Component component) {
        // decorationIfAbsent turns italic off only when the component does not set italic itself,
        // so an explicit italic in a message still wins.
        return component.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    /** 兼容安全的物品材质（配置不识别时回退 {@code fallback}）。 */
    static Material material(HungerGamesPlugin plugin, String path, Material fallback) {
        return Compat.material(plugin.getConfig().getString(path), fallback);
    }

    /** 构造一件带标记与本地化名称/lore 的展示物品。 */
    static ItemStack make(HungerGamesPlugin plugin, Material material, String kind,
            String nameKey, String loreKey, Object... placeholders) {
        Msg msg = plugin.msg();
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Without meta the item is returned bare, with no name, lore or tag, so id later reports
        // null for it.
        if (meta == null) {
            return item;
        }
        Platform.get().displayName(meta, plain(msg.component(nameKey, placeholders)));
        List<Component> lore = new ArrayList<>();
        for (String line : msg.list(loreKey, placeholders)) {
            lore.add(plain(Msg.color(line)));
        }
        // 空 lore 或仅含一个空行的 lore 直接省略。
        if (!lore.isEmpty() && !(lore.size() == 1 && lore.get(0).equals(plain(Component.empty())))) {
            Platform.get().lore(meta, lore);
        }
        // A null kind gives an untagged display item, as the vote menu icons use. id and remove
        // therefore ignore those icons.
        if (kind != null) {
            meta.getPersistentDataContainer().set(KEY, PersistentDataType.STRING, kind);
        }
        item.setItemMeta(meta);
        return item;
    }

    /** 返回物品携带的标记（{@link #VOTE}/{@link #LEAVE}/{@link #BUTTON}），非投票物品为 null。 */
    static String id(ItemStack item) {
        // Null, air or meta-less items cannot carry the tag, so they are rejected before
        // getItemMeta is read.
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return null;
        }
        // An item with meta but no entry under KEY yields null here.
        return item.getItemMeta().getPersistentDataContainer().get(KEY, PersistentDataType.STRING);
    }

    /** 投票物品栏（0-8）。 */
    static int voteSlot(HungerGamesPlugin plugin) {
        // Clamped to the hotbar range 0-8, with a default of 2. For example, a configured 12
        // becomes 8 and -3 becomes 0.
        return Math.max(0, Math.min(8, plugin.getConfig().getInt("voting.item.slot", 2)));
    }

    static int leaveSlot(HungerGamesPlugin plugin) {
        // 离开物品与投票物品不能撞槽，必要时换槽。
        int slot = Math.max(0, Math.min(8, plugin.getConfig().getInt("voting.leave-item.slot", 8)));
        // On a clash the leave item moves to 8, or to 7 when the clash is at 8. For example, if
        // both are set to 8, the vote item stays at 8 and the leave item goes to 7.
        return slot == voteSlot(plugin) ? (slot == 8 ? 7 : 8) : slot;
    }

    /** 把两件物品发到各自槽位，并把手选中槽留在投票槽。 */
    static void give(HungerGamesPlugin plugin, Player player) {
        PlayerInventory inventory = player.getInventory();
        int vote = voteSlot(plugin);
        // setItem overwrites whatever the player had in these two slots.
        inventory.setItem(vote, make(plugin,
                material(plugin, "voting.item.material", Material.MAP),
                VOTE, "vote.item.vote.name", "vote.item.vote.lore"));
        inventory.setItem(leaveSlot(plugin), make(plugin,
                material(plugin, "voting.leave-item.material", Material.RED_BED),
                LEAVE, "vote.item.leave.name", "vote.item.leave.lore"));
        // Selecting the vote slot puts the vote item in the main hand, which is the hand the
        // listener acts on.
        inventory.setHeldItemSlot(vote);
    }

    /** 移除玩家背包与光标上所有带标记的投票物品。 */
    static void remove(Player player) {
        PlayerInventory inventory = player.getInventory();
        // Scans every slot, not only the two configured ones, so tagged items the player managed
        // to move elsewhere are also cleared.
        ItemStack[] contents = inventory.getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            if (id(contents[slot]) != null) {
                inventory.setItem(slot, null);
            }
        }
        // The cursor is checked on its own because an item held on the cursor is not in
        // getContents.
        if (id(player.getItemOnCursor()) != null) {
            player.setItemOnCursor(null);
        }
    }

    // ------------------------------------------------------------------ 地图菜单入口按钮

    /** 地图菜单里投票入口按钮占用的槽位数（0 或 1）。 */
    public static int arenaMenuExtraSlots(HungerGamesPlugin plugin) {
        MapVoteManager mapVotes = plugin.mapVotes();
        // Returns 1 under exactly the condition in which placeArenaMenuButton places the button: a
        // manager exists and reports the button enabled.
        return mapVotes != null && mapVotes.arenaMenuButton() ? 1 : 0;
    }

    /**
     * 在 {@code inventory} 的末格放入投票入口按钮，返回实际放置的槽位；末格在
     * {@code firstArenaSlot} 之前时不放置并返回 -1。按钮显示默认池的人数与状态
     * （读秒中显示剩余秒数，否则显示等待中）。
     */
    public static int placeArenaMenuButton(HungerGamesPlugin plugin, Inventory inventory, int firstArenaSlot) {
        MapVoteManager mapVotes = plugin.mapVotes();
        if (mapVotes == null || !mapVotes.arenaMenuButton()) {
            return -1;
        }
        int slot = inventory.getSize() - 1;
        // When the menu is so small that its last slot comes before the first arena slot, no
        // button is placed. For example, size 9 with firstArenaSlot 10 returns -1.
        if (slot < firstArenaSlot) {
            return -1;
        }
        // The button always reports the pool named default, whatever pools exist.
        String pool = "default";
        int countdown = mapVotes.countdownOf(pool);
        // A countdown of zero or more is shown as remaining seconds. Any negative value means no
        // countdown and shows the waiting text.
        String state = countdown >= 0
                ? plugin.msg().raw("vote.arena-button.state.countdown", "seconds", countdown)
                : plugin.msg().raw("vote.arena-button.state.waiting");
        inventory.setItem(slot, make(plugin,
                material(plugin, "voting.arena-menu-button-material", Material.FILLED_MAP),
                BUTTON, "vote.arena-button.name", "vote.arena-button.lore",
                "count", mapVotes.queued(pool), "max", mapVotes.maxPlayersFor(pool), "state", state,
                "pool", mapVotes.poolDisplay(pool)));
        return slot;
    }
}
