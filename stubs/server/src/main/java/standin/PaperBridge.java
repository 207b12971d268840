/* Stand-in for the Minecraft server: the firing of Paper-only events, implemented in the Paper jar (standin.PaperEvents). */
package standin;

import org.bukkit.Location;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Present only with the Paper jar on the class path; the server has no link to its classes. */
public abstract class PaperBridge {
    private static final PaperBridge INSTANCE = find();

    private static PaperBridge find() {
        try {
            return (PaperBridge) Class.forName("standin.PaperEvents").getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    /** The Paper event firing, or null when the server runs as Spigot. */
    public static PaperBridge get() {
        return INSTANCE;
    }

    /** AsyncChatEvent (call off the main thread); the rendered line goes to each viewer. */
    public abstract void chat(Player player, String message);

    /** PlayerSetSpawnEvent; the spawn location to set, or null when cancelled. */
    public abstract Location setSpawn(Player player, Location location, String cause, boolean forced);

    /** PlayerItemFrameChangeEvent; false when cancelled. */
    public abstract boolean itemFrameChange(Player player, ItemFrame frame, ItemStack item, String action);
}
