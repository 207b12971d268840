/* Stand-in for the Minecraft server: SHanging. */
package standin;

public class SHanging extends SEntity implements org.bukkit.entity.Hanging {
}
