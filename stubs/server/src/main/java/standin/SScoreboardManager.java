/* Stand-in for the Minecraft server: the scoreboard manager (the main scoreboard and new ones). */
package standin;

import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

public class SScoreboardManager implements ScoreboardManager {
    private static final SScoreboardManager INSTANCE = new SScoreboardManager();
    private final SScoreboard main = new SScoreboard();

    /** The server's one manager (Bukkit.getScoreboardManager). */
    public static SScoreboardManager get() {
        return INSTANCE;
    }

    @Override
    public SScoreboard getMainScoreboard() {
        return main;
    }

    @Override
    public Scoreboard getNewScoreboard() {
        return new SScoreboard();
    }
}
