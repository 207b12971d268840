/* Stand-in for the Minecraft server: SScoreboardManager. */
package standin;

public class SScoreboardManager implements org.bukkit.scoreboard.ScoreboardManager {
    @Override
    public org.bukkit.scoreboard.Scoreboard getMainScoreboard() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.scoreboard.Scoreboard getNewScoreboard() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
