/*
 * Cancels any respawn-point change whose new location lies in a world that MapWorlds reports as a
 * game world, and provides a probe for whether the server has the event at all.
 */
package com.jaldevik.hungergames.platform.spigot;

import com.jaldevik.hungergames.world.MapWorlds;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerSpawnChangeEvent;

/**
 * Keeps player respawn points out of game worlds.
 */
public final class SpigotSpawnListener implements Listener {

  /** Whether this server has {@code PlayerSpawnChangeEvent}. */
  public static boolean available() {
    try {
      // A missing class raises ClassNotFoundException; a linkage error while loading it also
      // counts as unavailable.
      Class.forName("org.bukkit.event.player.PlayerSpawnChangeEvent");
      return true;
    } catch (ClassNotFoundException | LinkageError e) {
      return false;
    }
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onSpawnChange(PlayerSpawnChangeEvent event) {
    Location spawn = event.getNewSpawn();
    if (spawn != null && MapWorlds.isGameWorld(spawn.getWorld())) {
      event.setCancelled(true);
    }
  }
}
