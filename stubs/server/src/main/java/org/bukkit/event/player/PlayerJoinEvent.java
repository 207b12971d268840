/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerJoinEvent extends org.bukkit.event.player.PlayerEvent {
    private Component joinMessage;

    public PlayerJoinEvent(Player playerJoined, String joinMessage) {
        this(playerJoined, joinMessage == null ? null : LegacyComponentSerializer.legacySection().deserialize(joinMessage));
    }

    /** Paper. */
    public PlayerJoinEvent(Player playerJoined, Component joinMessage) {
        super(playerJoined);
        this.joinMessage = joinMessage;
    }

    public Component joinMessage() {
        return joinMessage;
    }

    public void joinMessage(Component joinMessage) {
        this.joinMessage = joinMessage;
    }

    public String getJoinMessage() {
        return joinMessage == null ? null : LegacyComponentSerializer.legacySection().serialize(joinMessage);
    }

    public void setJoinMessage(String joinMessage) {
        this.joinMessage = joinMessage == null ? null : LegacyComponentSerializer.legacySection().deserialize(joinMessage);
    }

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
