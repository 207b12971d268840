/* Stand-in for the Minecraft server: STeam. */
package standin;

public class STeam implements org.bukkit.scoreboard.Team {
    @Override
    public void addEntry(String p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public boolean allowFriendlyFire() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public boolean canSeeFriendlyInvisibles() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public net.kyori.adventure.text.format.TextColor color() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void color(net.kyori.adventure.text.format.NamedTextColor p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public net.kyori.adventure.text.Component displayName() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void displayName(net.kyori.adventure.text.Component p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.ChatColor getColor() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public String getDisplayName() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public java.util.Set<String> getEntries() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public String getName() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.scoreboard.Team.OptionStatus getOption(org.bukkit.scoreboard.Team.Option p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public String getPrefix() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.scoreboard.Scoreboard getScoreboard() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public int getSize() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public String getSuffix() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public boolean hasColor() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public boolean hasEntry(String p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public net.kyori.adventure.text.Component prefix() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void prefix(net.kyori.adventure.text.Component p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public boolean removeEntry(String p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setAllowFriendlyFire(boolean p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setCanSeeFriendlyInvisibles(boolean p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setColor(org.bukkit.ChatColor p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setDisplayName(String p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setOption(org.bukkit.scoreboard.Team.Option p0, org.bukkit.scoreboard.Team.OptionStatus p1) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setPrefix(String p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setSuffix(String p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public net.kyori.adventure.text.Component suffix() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void suffix(net.kyori.adventure.text.Component p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void unregister() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
