/* Stand-in for the Minecraft server: SObjective. */
package standin;

public class SObjective implements org.bukkit.scoreboard.Objective {
    @Override
    public void displayName(net.kyori.adventure.text.Component p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.scoreboard.Score getScore(String p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void numberFormat(io.papermc.paper.scoreboard.numbers.NumberFormat p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setDisplayName(String p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setDisplaySlot(org.bukkit.scoreboard.DisplaySlot p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
