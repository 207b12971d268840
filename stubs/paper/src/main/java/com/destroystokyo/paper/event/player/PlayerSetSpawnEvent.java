/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package com.destroystokyo.paper.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerSetSpawnEvent extends org.bukkit.event.player.PlayerEvent implements org.bukkit.event.Cancellable {
    private final Cause cause;
    private Location location;
    private Component notification;
    private boolean forced;
    private boolean cancel;

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }

    public PlayerSetSpawnEvent(Player who, Cause cause, Location location, Component notification, boolean forced) {
        super(who);
        this.cause = cause;
        this.location = location;
        this.notification = notification;
        this.forced = forced;
    }

    public Cause getCause() {
        return cause;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Component getNotification() {
        return notification;
    }

    public void setNotification(Component notification) {
        this.notification = notification;
    }

    public boolean isForced() {
        return forced;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public enum Cause {
        BED, RESPAWN_ANCHOR, PLAYER_RESPAWN, COMMAND, PLUGIN, UNKNOWN;
    }
}
