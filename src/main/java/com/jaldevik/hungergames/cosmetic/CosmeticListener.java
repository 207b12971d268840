/*
 * Bukkit listener that locks the cosmetic menu against item movement and forwards valid clicks to
 * the menu one tick later. It also drops the menu's per-player entry on quit, fires kill effects
 * and arrow trails, and cancels damage from tagged fireworks. Effects run only while the feature
 * is enabled and the player takes part in a game. An exception from an effect is logged, so one
 * broken cosmetic never breaks the surrounding event.
 */
package com.jaldevik.hungergames.cosmetic;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.game.Game;
import com.jaldevik.hungergames.platform.Platform;

import org.bukkit.Bukkit;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.persistence.PersistentDataType;

final class CosmeticListener implements Listener {

    private final HungerGamesPlugin plugin;
    private final CosmeticManager manager;

    CosmeticListener(HungerGamesPlugin plugin, CosmeticManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onMenuClick(InventoryClickEvent e) {
        if (!(Platform.get().holder(e.getInventory()) instanceof CosmeticMenu menu)) return;
        // The event is cancelled before any other check, so no click on a menu inventory can move
        // items, whoever made it and wherever it landed.
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player player)) return;
        // Double clicks are ignored.
        if (e.getClick() == ClickType.DOUBLE_CLICK) return;
        int raw = e.getRawSlot();
        // With a 27-slot menu, raw slots 27 and up belong to the player's own inventory and
        // negative slots lie outside the window; both are ignored.
        if (raw < 0 || raw >= e.getInventory().getSize()) return;
        // Handled on the next tick, outside the click event.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The player may have left during the tick, so the click is dropped for anyone
            // offline.
            if (player.isOnline()) menu.click(player, raw);
        });
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onMenuDrag(InventoryDragEvent e) {
        // Drags can spread items across menu slots, so they are cancelled as well.
        if (Platform.get().holder(e.getInventory()) instanceof CosmeticMenu) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        // MONITOR priority runs this after handlers at lower priorities have seen the quit.
        CosmeticMenu.forget(e.getPlayer().getUniqueId());
    }

    /** Kill effects fire for a player killed by another player inside a game world. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent e) {
        Player victim = e.getEntity();
        Player killer = victim.getKiller();
        // Deaths without a killing player and self-kills give no effect.
        if (killer == null || killer.equals(victim) || !manager.featureEnabled()) return;

        Game game = plugin.games().gameOf(victim.getUniqueId());
        // The victim's world is compared by reference with the game's world, so a game member
        // dying in another world triggers nothing.
        if (game == null || game.world() == null || victim.getWorld() != game.world()) return;
        // The killer must still be alive in the game.
        if (!game.isAlive(killer.getUniqueId())) return;
        try {
            manager.effects().kill(killer, victim.getLocation());
        } catch (RuntimeException ex) {
            plugin.getLogger().warning("Cosmetic kill effect failed: " + ex);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onShoot(ProjectileLaunchEvent e) {
        if (!(e.getEntity().getShooter() instanceof Player player) || !manager.featureEnabled()) return;
        Game game = plugin.games().gameOf(player.getUniqueId());
        // Trails appear only for living players during a combat phase; spectators and players
        // shooting in other phases get none.
        if (game == null || !game.isAlive(player.getUniqueId()) || !game.phase().isCombat()) return;
        try {
            manager.effects().trail(player, e.getEntity());
        } catch (RuntimeException ex) {
            plugin.getLogger().warning("Cosmetic arrow trail failed: " + ex);
        }
    }

    /** Damage from cosmetic fireworks is cancelled. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onFireworkDamage(EntityDamageByEntityEvent e) {
        // Only fireworks carrying a BYTE tag under CosmeticEffects.FIREWORK_KEY are affected, so
        // untagged fireworks still deal damage. LOWEST priority means later handlers already see
        // the event cancelled.
        if (e.getDamager() instanceof Firework fw
                && fw.getPersistentDataContainer().has(CosmeticEffects.FIREWORK_KEY, PersistentDataType.BYTE)) {
            e.setCancelled(true);
        }
    }
}
