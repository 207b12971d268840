/* Stand-in for the Minecraft server: STNTPrimed. */
package standin;

public class STNTPrimed extends SEntity implements org.bukkit.entity.TNTPrimed {
    @Override
    public org.bukkit.entity.Entity getSource() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
