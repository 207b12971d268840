/*
 * Cancels attempts by a player to set a spawn point that lies in a game world, using Paper's
 * set-spawn event. available lets the platform confirm that the event class exists before it
 * registers this listener.
 */
package com.jaldevik.hungergames.platform.paper;

import com.destroystokyo.paper.event.player.PlayerSetSpawnEvent;
import com.jaldevik.hungergames.world.MapWorlds;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Cancels {@link PlayerSetSpawnEvent}s that would move a spawn point into a game world.
 */
final class PaperSpawnListener implements Listener {

    static boolean available() {
        try {
            Class.forName("com.destroystokyo.paper.event.player.PlayerSetSpawnEvent");
            return true;
        } catch (ClassNotFoundException | LinkageError ignored) {
            return false;
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSetSpawn(PlayerSetSpawnEvent event) {
        Location location = event.getLocation();
        // A null location passes through; only locations whose world is a game world are blocked.
        if (location != null && MapWorlds.isGameWorld(location.getWorld())) {
            event.setCancelled(true);
        }
    }

}
