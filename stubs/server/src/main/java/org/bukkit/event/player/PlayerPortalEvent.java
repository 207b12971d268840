/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.event.player;

import org.bukkit.Location;

public class PlayerPortalEvent extends org.bukkit.event.player.PlayerTeleportEvent {
    public Location getTo() { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
