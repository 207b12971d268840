/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.event.entity;

import org.bukkit.Location;

public class EntityPortalEvent extends org.bukkit.event.entity.EntityTeleportEvent {
    public Location getTo() { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
