/* Stand-in for the Minecraft server: a lightning strike (a flash, gone at once). */
package standin;

public class SLightning extends SEntity implements org.bukkit.entity.LightningStrike {
}
