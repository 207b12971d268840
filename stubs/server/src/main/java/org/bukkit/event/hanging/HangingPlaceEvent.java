/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.event.hanging;

import org.bukkit.entity.Player;

public class HangingPlaceEvent extends org.bukkit.event.hanging.HangingEvent implements org.bukkit.event.Cancellable {
    public Player getPlayer() { throw new UnsupportedOperationException("stand-in: not implemented"); }
    public void setCancelled(boolean p0) { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
