/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.event.world;

import java.util.List;
import org.bukkit.entity.Entity;

public class EntitiesLoadEvent extends org.bukkit.event.world.ChunkEvent {
    public List<Entity> getEntities() { throw new UnsupportedOperationException("stand-in: not implemented"); }
}
