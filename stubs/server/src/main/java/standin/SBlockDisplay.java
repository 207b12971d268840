/* Stand-in for the Minecraft server: SBlockDisplay. */
package standin;

public class SBlockDisplay extends SDisplay implements org.bukkit.entity.BlockDisplay {
    @Override
    public void setBlock(org.bukkit.block.data.BlockData p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
