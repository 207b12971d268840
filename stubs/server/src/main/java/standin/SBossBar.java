/* Stand-in for the Minecraft server: SBossBar. */
package standin;

public class SBossBar implements org.bukkit.boss.BossBar {
    @Override
    public void addFlag(org.bukkit.boss.BarFlag p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void addPlayer(org.bukkit.entity.Player p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public java.util.List<org.bukkit.entity.Player> getPlayers() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void removeAll() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void removeFlag(org.bukkit.boss.BarFlag p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void removePlayer(org.bukkit.entity.Player p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setColor(org.bukkit.boss.BarColor p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setProgress(double p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setStyle(org.bukkit.boss.BarStyle p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setTitle(String p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
