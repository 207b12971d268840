/* Stand-in for the Minecraft server: a thrown ender pearl. */
package standin;

public class SEnderPearl extends SProjectile implements org.bukkit.entity.EnderPearl {
}
