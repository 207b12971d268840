/* Stand-in for the Minecraft server: SScore. */
package standin;

public class SScore implements org.bukkit.scoreboard.Score {
    @Override
    public void setScore(int p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
