/* Stand-in for the Minecraft server: SSign. */
package standin;

public class SSign extends SBlockState implements org.bukkit.block.Sign {
    @Override
    public org.bukkit.block.sign.SignSide getSide(org.bukkit.block.sign.Side p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setWaxed(boolean p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
