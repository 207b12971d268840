/* Stand-in for the Minecraft server: SBlockData. */
package standin;

public class SBlockData implements org.bukkit.block.data.BlockData {
    @Override
    public org.bukkit.block.data.BlockData clone() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
