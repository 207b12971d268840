/* Stand-in for the Minecraft server: SCriteria. */
package standin;

public class SCriteria implements org.bukkit.scoreboard.Criteria {
}
