/* Stand-in for the Minecraft server: SItem. */
package standin;

public class SItem extends SEntity implements org.bukkit.entity.Item {
}
