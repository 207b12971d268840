/* Stand-in for the Minecraft server: a scoreboard objective. */
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;

public class SObjective implements Objective {
    private final SScoreboard board;
    private final String name;
    private Component displayName;
    private NumberFormat numberFormat;
    /** Entry to score, for the entries whose score is set. */
    final Map<String, Integer> scores = new LinkedHashMap<>();

    SObjective(SScoreboard board, String name, Component displayName) {
        this.board = board;
        this.name = name;
        this.displayName = displayName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Scoreboard getScoreboard() {
        return board;
    }

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component displayName) {
        this.displayName = displayName == null ? Component.empty() : displayName;
    }

    @Override
    public String getDisplayName() {
        return LegacyComponentSerializer.legacySection().serialize(displayName);
    }

    @Override
    public void setDisplayName(String displayName) {
        // A null name becomes empty here, where the server rejects null with
        // IllegalArgumentException.
        this.displayName = LegacyComponentSerializer.legacySection().deserialize(displayName == null ? "" : displayName);
    }

    @Override
    public Score getScore(String entry) {
        return new SScore(this, entry);
    }

    @Override
    public NumberFormat numberFormat() {
        return numberFormat;
    }

    @Override
    public void numberFormat(NumberFormat format) {
        numberFormat = format;
    }

    @Override
    public DisplaySlot getDisplaySlot() {
        return board.slotOf(this);
    }

    @Override
    public void setDisplaySlot(DisplaySlot slot) {
        board.show(this, slot);
    }

    @Override
    public void unregister() {
        // Only removes it from the board; unlike the server, where later calls throw
        // IllegalStateException, this objective keeps working afterwards.
        board.remove(this);
    }
}
