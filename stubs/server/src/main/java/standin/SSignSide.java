/* Stand-in for the Minecraft server: one side of a sign, four lines. */
package standin;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class SSignSide implements org.bukkit.block.sign.SignSide {
    private final STile tile;
    private final int side;

    public SSignSide(STile tile, int side) {
        this.tile = tile;
        this.side = side;
    }

    @Override
    public Component line(int index) {
        return tile.lines[side][index];
    }

    @Override
    public void line(int index, Component line) {
        tile.lines[side][index] = line == null ? Component.empty() : line;
    }

    public List<Component> lines() {
        return List.of(tile.lines[side]);
    }

    @Override
    public String getLine(int index) {
        return LegacyComponentSerializer.legacySection().serialize(tile.lines[side][index]);
    }

    @Override
    public void setLine(int index, String line) {
        line(index, line == null ? null : LegacyComponentSerializer.legacySection().deserialize(line));
    }
}
