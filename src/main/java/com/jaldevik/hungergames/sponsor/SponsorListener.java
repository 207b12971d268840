/*
 * Recognises a sponsor menu by its inventory holder, found through Platform, cancels every click
 * and drag in it, and hands valid clicks to that menu one tick later. On quit it clears the
 * player's state in SponsorMenu and, when the sponsor manager exists, in the manager too.
 */
package com.jaldevik.hungergames.sponsor;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.platform.Platform;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Routes sponsor-menu clicks to the open {@link SponsorMenu}, blocks drags in
 * it, and forgets a player's sponsor state when they quit.
 */
final class SponsorListener implements Listener {

   private final HungerGamesPlugin plugin;

   SponsorListener(HungerGamesPlugin plugin) {
      this.plugin = plugin;
   }

   @EventHandler(priority = EventPriority.LOW)
   public void onMenuClick(InventoryClickEvent event) {
      if (!(Platform.get().holder(event.getInventory()) instanceof SponsorMenu menu)) return;

      // Cancelled before any other test, so no item moves even on clicks that are ignored below.
      event.setCancelled(true);
      if (!(event.getWhoClicked() instanceof Player player)) return;
      // Double clicks are ignored.
      if (event.getClick() == ClickType.DOUBLE_CLICK) return;

      int slot = event.getRawSlot();
      // Negative raw slots are clicks outside the window and slots at or past the menu's size are
      // the player's own inventory; neither reaches the menu.
      if (slot < 0 || slot >= event.getInventory().getSize()) return;

      // Handled on the next tick, since the click may open another menu.
      Bukkit.getScheduler().runTask(plugin, () -> {
         // The player may leave before the task runs, so the click is dropped if they are offline.
         if (player.isOnline()) menu.click(player, slot);
      });
   }

   @EventHandler(priority = EventPriority.LOW)
   public void onMenuDrag(InventoryDragEvent event) {
      if (Platform.get().holder(event.getInventory()) instanceof SponsorMenu) {
         event.setCancelled(true);
      }
   }

   /**
    * MONITOR runs last, so other quit handlers still see the sponsor state before it is forgotten.
    */
   @EventHandler(priority = EventPriority.MONITOR)
   public void onQuit(PlayerQuitEvent event) {
      SponsorMenu.forget(event.getPlayer().getUniqueId());
      if (plugin.sponsors() != null) plugin.sponsors().forget(event.getPlayer().getUniqueId());
   }
}
