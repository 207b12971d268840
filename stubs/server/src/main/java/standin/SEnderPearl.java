/* Stand-in for the Minecraft server: SEnderPearl. */
package standin;

public class SEnderPearl extends SProjectile implements org.bukkit.entity.EnderPearl {
}
