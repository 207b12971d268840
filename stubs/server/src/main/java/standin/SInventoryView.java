/* Stand-in for the Minecraft server: SInventoryView. */
package standin;

public class SInventoryView implements org.bukkit.inventory.InventoryView {
}
