/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerQuitEvent extends org.bukkit.event.player.PlayerEvent {
    private Component quitMessage;

    public PlayerQuitEvent(Player who, String quitMessage) {
        this(who, quitMessage == null ? null : LegacyComponentSerializer.legacySection().deserialize(quitMessage));
    }

    /** Paper. */
    public PlayerQuitEvent(Player who, Component quitMessage) {
        super(who);
        this.quitMessage = quitMessage;
    }

    public Component quitMessage() {
        return quitMessage;
    }

    public void quitMessage(Component quitMessage) {
        this.quitMessage = quitMessage;
    }

    public String getQuitMessage() {
        return quitMessage == null ? null : LegacyComponentSerializer.legacySection().serialize(quitMessage);
    }

    public void setQuitMessage(String quitMessage) {
        this.quitMessage = quitMessage == null ? null : LegacyComponentSerializer.legacySection().deserialize(quitMessage);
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
