/* Stand-in for the Minecraft server: SWorldBorder. */
package standin;

public class SWorldBorder implements org.bukkit.WorldBorder {
    @Override
    public org.bukkit.Location getCenter() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public double getMaxSize() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public double getSize() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public org.bukkit.World getWorld() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public boolean isInside(org.bukkit.Location p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setCenter(org.bukkit.Location p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setSize(double p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setSize(double p0, java.util.concurrent.TimeUnit p1, long p2) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setSize(double p0, long p1) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
