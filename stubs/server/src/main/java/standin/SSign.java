/* Stand-in for the Minecraft server: a sign block state; its two sides write the block's lines directly. */
package standin;

import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

public class SSign extends SBlockState implements org.bukkit.block.Sign {
    public SSign(SBlock block, STile tile) {
        super(block, tile);
    }

    @Override
    public SignSide getSide(Side side) {
        return new SSignSide(tile, side.ordinal());
    }

    public boolean isWaxed() {
        return tile.waxed;
    }

    @Override
    public void setWaxed(boolean waxed) {
        tile.waxed = waxed;
    }
}
