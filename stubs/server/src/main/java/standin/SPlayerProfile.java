/* Stand-in for the Minecraft server: SPlayerProfile. */
package standin;

public class SPlayerProfile implements com.destroystokyo.paper.profile.PlayerProfile {
}
