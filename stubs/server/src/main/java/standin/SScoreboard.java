/* Stand-in for the Minecraft server: SScoreboard. */
package standin;

public class SScoreboard implements org.bukkit.scoreboard.Scoreboard {
    @Override
    public org.bukkit.scoreboard.Team getEntryTeam(String p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.scoreboard.Team getTeam(String p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public java.util.Set<org.bukkit.scoreboard.Team> getTeams() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.scoreboard.Objective registerNewObjective(String p0, org.bukkit.scoreboard.Criteria p1, String p2) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.scoreboard.Objective registerNewObjective(String p0, org.bukkit.scoreboard.Criteria p1, net.kyori.adventure.text.Component p2) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.scoreboard.Team registerNewTeam(String p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void resetScores(String p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
