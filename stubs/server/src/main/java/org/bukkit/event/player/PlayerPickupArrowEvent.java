/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.event.player;

import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;

public class PlayerPickupArrowEvent extends org.bukkit.event.player.PlayerPickupItemEvent {
    private final AbstractArrow arrow;

    /** Shares PlayerPickupItemEvent's handler list, as in Bukkit. */
    public PlayerPickupArrowEvent(Player player, Item item, AbstractArrow arrow) {
        super(player, item, 0);
        this.arrow = arrow;
    }

    public AbstractArrow getArrow() {
        return arrow;
    }
}
