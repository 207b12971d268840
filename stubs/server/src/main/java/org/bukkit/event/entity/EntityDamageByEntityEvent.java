/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends org.bukkit.event.entity.EntityDamageEvent {
    public Entity getDamager() { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
