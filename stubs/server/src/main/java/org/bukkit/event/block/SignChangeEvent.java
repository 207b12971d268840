/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.event.block;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.block.Block;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class SignChangeEvent extends org.bukkit.event.block.BlockEvent implements org.bukkit.event.Cancellable {
    private final Player player;
    private final List<Component> lines;
    private final Side side;
    private boolean cancel;

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }

    /** Paper: the lines as components. */
    public SignChangeEvent(Block sign, Player editor, List<Component> lines, Side side) {
        super(sign);
        this.player = editor;
        this.lines = new ArrayList<>(lines);
        this.side = side;
    }

    public SignChangeEvent(Block theBlock, Player thePlayer, String[] theLines, Side side) {
        super(theBlock);
        this.player = thePlayer;
        this.lines = new ArrayList<>();
        for (String s : theLines) {
            lines.add(s == null ? null : LegacyComponentSerializer.legacySection().deserialize(s));
        }
        this.side = side;
    }

    public Player getPlayer() {
        return player;
    }

    public List<Component> lines() {
        return lines;
    }

    public Component line(int index) {
        return lines.get(index);
    }

    public void line(int index, Component line) {
        lines.set(index, line);
    }

    public String[] getLines() {
        String[] out = new String[lines.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = getLine(i);
        }
        return out;
    }

    public String getLine(int index) {
        Component c = lines.get(index);
        return c == null ? "" : LegacyComponentSerializer.legacySection().serialize(c);
    }

    public void setLine(int index, String line) {
        lines.set(index, line == null ? null : LegacyComponentSerializer.legacySection().deserialize(line));
    }

    public Side getSide() {
        return side;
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
