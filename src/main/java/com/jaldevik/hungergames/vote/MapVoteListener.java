/*
 * Applies the queue rules to Bukkit events for players in the map-vote queue. Clicks on vote
 * signs, the vote and leave items, the vote menu and the arena-menu button become MapVoteManager
 * calls. Nearly everything else a queued player could do is cancelled, including damage, hunger,
 * drops, pickups, block changes and container access. Queue membership is read from the manager on
 * every event, so the guards switch on and off as players join and leave. Joins, votes and menu
 * switches are scheduled for the next server tick rather than run inside the event, and a quit
 * while queued is passed to handleQuit.
 */
package com.jaldevik.hungergames.vote;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.platform.Platform;
import com.jaldevik.hungergames.ui.ArenaMenu;


import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.PlayerInventory;

/**
 * 投票队列成员的事件守卫与入口：处理投票标识牌、{@link MapVoteMenu} 内的投票、
 * 地图菜单里的投票按钮；手持点击 {@link MapVoteItems 投票物品} 打开投票菜单、点离开物品离队，
 * 排队期间的其余活动一律取消。
 */
final class MapVoteListener implements Listener {

    private final HungerGamesPlugin plugin;
    private final MapVoteManager manager;

    MapVoteListener(HungerGamesPlugin plugin, MapVoteManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    /**
     * Non-player entities never count as queued, so every guard built on this acts only on
     * players.
     */
    private boolean queued(Entity entity) {
        return entity instanceof Player player && manager.isQueued(player.getUniqueId());
    }

    /** 提示无权限并播放拒绝音效。 */
    private void denied(Player player) {
        plugin.msg().send(player, "no-permission");
        plugin.msg().playSound(player, "action-denied", "block.note_block.bass 0.6 0.8");
    }

    /** 点击投票标识牌、投票物品或离开物品。只处理主手交互以避免双触发。 */
    @EventHandler(priority = EventPriority.LOW)
    public void onInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        Action action = event.getAction();
        Block clicked = event.getClickedBlock();
        // 投票标识牌：右击加入对应地图池。
        if (action == Action.RIGHT_CLICK_BLOCK && clicked != null && manager.signs().isVoteSign(clicked)) {
            // Cancelled for both hands, so the sign block's own interaction never runs, even
            // though only the main hand goes on to join.
            event.setCancelled(true);
            if (event.getHand() != EquipmentSlot.HAND) {
                return;
            }
            if (!player.hasPermission("hg.join")) {
                denied(player);
                return;
            }
            // The pool is read now, while the clicked block is known to be a vote sign, and
            // captured for the delayed task.
            String pool = manager.signs().poolOf(clicked);
            // 延后一个 tick 再入队。
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (player.isOnline()) {
                    manager.join(player, pool);
                }
            });
            return;
        }
        // From here on only queued players are affected, and everyone else's interactions pass
        // through untouched.
        if (!manager.isQueued(player.getUniqueId())) {
            return;
        }
        // 排队中右击加入牌：先离开投票队列，事件不取消，交给加入牌的普通处理。
        if (action == Action.RIGHT_CLICK_BLOCK && clicked != null && plugin.signs() != null
                && plugin.signs().isJoinSign(clicked)) {
            // Leaving needs the main hand and hg.join. An off-hand event, or a player without the
            // permission, stays queued while the join sign still gets the click.
            if (event.getHand() == EquipmentSlot.HAND && player.hasPermission("hg.join")) {
                manager.leave(player, true);
            }
            return;
        }
        // PHYSICAL covers stepping on pressure plates or trampling farmland, which queued players
        // may not trigger.
        if (action == Action.PHYSICAL) {
            event.setCancelled(true);
            return;
        }
        // 投票/离开物品：投票物品打开菜单，离开物品离队。取消以免它被用作真实物品。
        String kind = MapVoteItems.id(event.getItem());
        if (kind != null) {
            event.setCancelled(true);
            if (event.getHand() != EquipmentSlot.HAND) {
                return;
            }
            if (MapVoteItems.VOTE.equals(kind)) {
                manager.openMenu(player);
            } else if (MapVoteItems.LEAVE.equals(kind)) {
                manager.leave(player, false);
            }
            return;
        }
        // Other right-clicked blocks are denied their block use. Signs are exempt so other sign
        // handling still sees the click.
        if (action == Action.RIGHT_CLICK_BLOCK && clicked != null && !Tag.ALL_SIGNS.isTagged(clicked.getType())) {
            event.setUseInteractedBlock(Event.Result.DENY);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        if (queued(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    /**
     * Interacting at an entity is a separate event from plain entity interaction, so it needs its
     * own cancel for queued players.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onInteractAtEntity(PlayerInteractAtEntityEvent event) {
        if (queued(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onArmorStand(PlayerArmorStandManipulateEvent event) {
        if (queued(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    /**
     * 地图菜单里的投票按钮：下一 tick 关闭菜单并加入默认投票池。
     * 排队玩家点地图菜单里的地图时先离开投票队列。
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onArenaMenuClick(InventoryClickEvent event) {
        // LOWEST priority runs this before onInventoryClick at LOW for the same click.
        if (Platform.get().holder(event.getInventory()) instanceof ArenaMenu menu) {
            if (!(event.getWhoClicked() instanceof Player player)) {
                return;
            }
            int slot = event.getRawSlot();
            // Clicks outside the button are not cancelled, so the arena menu's own handling of the
            // click still runs.
            if (!menu.isVoteButton(slot)) {
                // 入队玩家点到地图槽时，下一 tick 离开投票队列。
                if (menu.arenaAt(slot) != null && manager.isQueued(player.getUniqueId())
                        && player.hasPermission("hg.join")) {
                    // Leaving is deferred to the next tick, so handlers of this same click still
                    // see the player as queued.
                    Bukkit.getScheduler().runTask(plugin, () -> manager.leave(player, true));
                }
                return;
            }
            event.setCancelled(true);
            // A double click is cancelled but joins nothing, so one double click cannot queue the
            // player twice.
            if (event.getClick() == ClickType.DOUBLE_CLICK) {
                return;
            }
            if (!player.hasPermission("hg.join")) {
                denied(player);
                return;
            }
            plugin.msg().playSound(player, "menu-click", "ui.button.click 1 1");
            // The inventory is closed on the next tick rather than inside the click event, and the
            // player then joins with a null pool.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!player.isOnline()) {
                    return;
                }
                player.closeInventory();
                manager.join(player, null);
            });
        }
    }

    /**
     * 投票菜单内点选一张地图时下一 tick 投票。入队玩家在地图菜单以外的菜单里点击一律取消；
     * 点到自己背包里的投票物品打开投票菜单，点到离开物品则离队。
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        Inventory top = event.getInventory();
        InventoryHolder holder = Platform.get().holder(top);
        if (holder instanceof MapVoteMenu menu) {
            // Every click in the vote menu is cancelled, so items can never be taken out of it.
            event.setCancelled(true);
            if (event.getClick() == ClickType.DOUBLE_CLICK) {
                return;
            }
            int slot = event.getRawSlot();
            // Raw slots below the menu size are the menu row. Higher raw slots are the player's
            // own inventory and are ignored.
            if (slot >= 0 && slot < top.getSize()) {
                String arena = menu.arenaAt(slot);
                if (arena == null) {
                    return;
                }
                // The option name is read from the slot map now and the vote is cast on the next
                // tick.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (player.isOnline()) {
                        manager.vote(player, arena);
                    }
                });
            }
            return;
        }
        // ArenaMenu clicks are left to onArenaMenuClick. Any other inventory click by a queued
        // player is cancelled, including clicks in their own inventory.
        if (!(holder instanceof ArenaMenu)
                && manager.isQueued(player.getUniqueId())) {
            event.setCancelled(true);
            // Only tagged items clicked in the player's own inventory count. The same item shown
            // in another inventory does nothing.
            String kind = event.getClickedInventory() instanceof PlayerInventory
                    ? MapVoteItems.id(event.getCurrentItem()) : null;
            // The arena-menu button kind is skipped, so only vote or leave items go on.
            if (kind != null && !MapVoteItems.BUTTON.equals(kind)) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // Queue state is checked again because the player may have left the queue
                    // before this tick.
                    if (!player.isOnline() || !manager.isQueued(player.getUniqueId())) {
                        return;
                    }
                    player.closeInventory();
                    if (MapVoteItems.VOTE.equals(kind)) {
                        manager.openMenu(player);
                    } else {
                        manager.leave(player, false);
                    }
                });
            }
        }
    }

    /** 投票菜单内的拖动与排队玩家的拖动一律取消。 */
    @EventHandler(priority = EventPriority.LOW)
    public void onDrag(InventoryDragEvent event) {
        InventoryHolder holder = Platform.get().holder(event.getInventory());
        // Drags are blocked in the vote menu for everyone, and in any inventory for queued
        // players.
        if (holder instanceof MapVoteMenu || queued(event.getWhoClicked())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onOpen(InventoryOpenEvent event) {
        // ignoreCancelled means opens already cancelled elsewhere never reach this check.
        if (!queued(event.getPlayer())) {
            return;
        }
        Inventory top = event.getInventory();
        InventoryHolder holder = Platform.get().holder(top);
        // 排队玩家不能打开末影箱、方块容器、大箱子与非玩家实体的物品栏。
        if (top.getType() == InventoryType.ENDER_CHEST
                || holder instanceof BlockInventoryHolder || holder instanceof DoubleChest
                || (holder instanceof Entity && !(holder instanceof Player))) {
            event.setCancelled(true);
        }
    }

    /** 把关闭的投票菜单上报给管理器。 */
    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        InventoryHolder holder = Platform.get().holder(event.getInventory());
        // Only vote menus are reported, with the viewer's id and the exact menu instance that
        // closed.
        if (holder instanceof MapVoteMenu menu) {
            manager.menuClosed(event.getPlayer().getUniqueId(), menu);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        if (queued(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onSwap(PlayerSwapHandItemsEvent event) {
        if (queued(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        // The pickup event fires for any entity, and queued limits the cancel to queued players.
        if (queued(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!queued(event.getEntity())) {
            return;
        }
        // ignoreCancelled means damage already cancelled elsewhere does not reach the lobby
        // teleport below.
        event.setCancelled(true);
        // Cancelling void damage alone would leave the player in the void, so they are moved to
        // the lobby when its location and world are set.
        if (event.getCause() == EntityDamageEvent.DamageCause.VOID && event.getEntity() instanceof Player player) {
            Location lobby = plugin.games().lobbyLocation();
            if (lobby != null && lobby.getWorld() != null) {
                player.teleport(lobby);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent event) {
        Entity damager = event.getDamager();
        // Projectile hits are credited to the shooter, so a queued player cannot hurt others by
        // shooting either.
        if (damager instanceof Projectile projectile
                && projectile.getShooter() instanceof Entity shooter) {
            damager = shooter;
        }
        if (queued(damager)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onHunger(FoodLevelChangeEvent event) {
        if (queued(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (queued(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (queued(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    /** 排队期断线直接剔除。 */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // MONITOR runs after the other quit handlers, and cleanup happens only for players still
        // queued.
        if (manager.isQueued(event.getPlayer().getUniqueId())) {
            manager.handleQuit(event.getPlayer());
        }
    }

}
