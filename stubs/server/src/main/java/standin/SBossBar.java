/* Stand-in for the Minecraft server: a Bukkit boss bar (Bukkit.createBossBar). */
package standin;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

/** Holds its state and its players; prints nothing (the console's look lists the bars shown). */
public class SBossBar implements BossBar {
    /** Bars that have at least one player. */
    private static final List<SBossBar> SHOWN = new CopyOnWriteArrayList<>();
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final Set<BarFlag> flags = EnumSet.noneOf(BarFlag.class);
    private String title;
    private BarColor color;
    private BarStyle style;
    private double progress = 1.0;
    private boolean visible = true;

    public SBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        this.title = title;
        this.color = color;
        this.style = style;
        this.flags.addAll(List.of(flags));
    }

    /** The visible bars the player is on, oldest first. */
    public static List<SBossBar> shownTo(Player player) {
        List<SBossBar> out = new ArrayList<>();
        for (SBossBar bar : SHOWN) {
            if (bar.visible && bar.players.contains(player)) {
                out.add(bar);
            }
        }
        return out;
    }

    /** Plain text of the title (as the console's look shows an adventure bar's name). */
    @Override
    public String toString() {
        return Out.plain(title);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public BarColor getColor() {
        return color;
    }

    @Override
    public void setColor(BarColor color) {
        this.color = color;
    }

    @Override
    public BarStyle getStyle() {
        return style;
    }

    @Override
    public void setStyle(BarStyle style) {
        this.style = style;
    }

    @Override
    public double getProgress() {
        return progress;
    }

    @Override
    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) {
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        }
        this.progress = progress;
    }

    @Override
    public void addFlag(BarFlag flag) {
        flags.add(flag);
    }

    @Override
    public void removeFlag(BarFlag flag) {
        flags.remove(flag);
    }

    @Override
    public boolean hasFlag(BarFlag flag) {
        return flags.contains(flag);
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public void addPlayer(Player player) {
        if (!players.contains(player)) {
            players.add(player);
        }
        if (!SHOWN.contains(this)) {
            SHOWN.add(this);
        }
    }

    @Override
    public void removePlayer(Player player) {
        players.remove(player);
        if (players.isEmpty()) {
            SHOWN.remove(this);
        }
    }

    @Override
    public void removeAll() {
        players.clear();
        SHOWN.remove(this);
    }

    @Override
    public List<Player> getPlayers() {
        return new ArrayList<>(players);
    }
}
