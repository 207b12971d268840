/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.event.hanging;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;

public class HangingBreakByEntityEvent extends org.bukkit.event.hanging.HangingBreakEvent {
    private final Entity remover;

    public HangingBreakByEntityEvent(Hanging hanging, Entity remover) {
        this(hanging, remover, RemoveCause.ENTITY);
    }

    public HangingBreakByEntityEvent(Hanging hanging, Entity remover, RemoveCause cause) {
        super(hanging, cause);
        this.remover = remover;
    }

    public Entity getRemover() {
        return remover;
    }
}
