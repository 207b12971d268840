/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.event.player;

import org.bukkit.entity.Entity;

public class PlayerInteractEntityEvent extends org.bukkit.event.player.PlayerEvent implements org.bukkit.event.Cancellable {
    public Entity getRightClicked() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public void setCancelled(boolean p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
