/* Stand-in for the Minecraft server: SChestData. */
package standin;

public class SChestData extends SBlockData implements org.bukkit.block.data.type.Chest {
    @Override
    public boolean isWaterlogged() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setFacing(org.bukkit.block.BlockFace p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setType(org.bukkit.block.data.type.Chest.Type p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setWaterlogged(boolean p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
