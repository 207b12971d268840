/* Stand-in for the Minecraft server: SFallingBlock. */
package standin;

public class SFallingBlock extends SEntity implements org.bukkit.entity.FallingBlock {
    @Override
    public void setCancelDrop(boolean p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setDropItem(boolean p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setHurtEntities(boolean p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
