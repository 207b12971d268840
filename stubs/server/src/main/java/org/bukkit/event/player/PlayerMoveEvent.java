/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.event.player;

import org.bukkit.Location;

public class PlayerMoveEvent extends org.bukkit.event.player.PlayerEvent implements org.bukkit.event.Cancellable {
    public Location getFrom() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public Location getTo() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public void setCancelled(boolean p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
