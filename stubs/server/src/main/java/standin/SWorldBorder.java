/* Stand-in for the Minecraft server: a world border; a timed resize moves the size with the server ticks. */
package standin;

import java.util.concurrent.TimeUnit;

import org.bukkit.Location;
import org.bukkit.World;

public class SWorldBorder implements org.bukkit.WorldBorder {
    public static final double MAX_SIZE = 5.9999968E7;

    private final SWorld world;
    private double centerX;
    private double centerZ;
    private double from = MAX_SIZE;
    private double to = MAX_SIZE;
    private long startTick;
    private long ticks;

    public SWorldBorder(SWorld world) {
        this.world = world;
    }

    @Override
    public Location getCenter() {
        return new Location(world, centerX, 0, centerZ);
    }

    @Override
    public void setCenter(Location location) {
        centerX = location.getX();
        centerZ = location.getZ();
    }

    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    @Override
    public double getMaxSize() {
        return MAX_SIZE;
    }

    /** The size now: between the old and the new size while a timed resize runs. */
    @Override
    public double getSize() {
        long done = StandInServer.get().currentTick() - startTick;
        return ticks <= 0 || done >= ticks ? to : from + (to - from) * done / ticks;
    }

    @Override
    public void setSize(double newSize) {
        resize(newSize, 0);
    }

    @Override
    public void setSize(double newSize, long seconds) {
        resize(newSize, seconds * 20L);
    }

    @Override
    public void setSize(double newSize, TimeUnit unit, long time) {
        resize(newSize, unit.toMillis(time) / 50L);
    }

    private void resize(double newSize, long inTicks) {
        from = getSize();
        // Sizes outside 1 to MAX_SIZE are clamped into that range here, while the Bukkit server's
        // border rejects them with an IllegalArgumentException.
        to = Math.min(MAX_SIZE, Math.max(1.0, newSize));
        startTick = StandInServer.get().currentTick();
        ticks = inTicks;
        if (inTicks > 0) {
            Out.to(world.getName(), "border", SWorld.num(from) + " -> " + SWorld.num(to) + " in " + inTicks + " ticks");
        }
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public boolean isInside(Location location) {
        double half = getSize() / 2;
        return Math.abs(location.getX() - centerX) <= half && Math.abs(location.getZ() - centerZ) <= half;
    }
}
