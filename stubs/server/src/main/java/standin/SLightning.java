/* Stand-in for the Minecraft server: SLightning. */
package standin;

public class SLightning extends SEntity implements org.bukkit.entity.LightningStrike {
}
