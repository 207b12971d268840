/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.event.entity;

import org.bukkit.entity.Player;

public class PlayerDeathEvent extends org.bukkit.event.entity.EntityDeathEvent {
    public Player getEntity() { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
