/* Stand-in for the Minecraft server: a scoreboard criterion. */
package standin;

public record SCriteria(String name) implements org.bukkit.scoreboard.Criteria {
    @Override
    public String getName() {
        return name;
    }
}
