/* Stand-in for the Minecraft server: STask. */
package standin;

public class STask implements org.bukkit.scheduler.BukkitTask {
    @Override
    public void cancel() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
