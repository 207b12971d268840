/* Stand-in for the Minecraft server: SDisplay. */
package standin;

public class SDisplay extends SEntity implements org.bukkit.entity.Display {
    @Override
    public void setBillboard(org.bukkit.entity.Display.Billboard p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setBrightness(org.bukkit.entity.Display.Brightness p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setGlowColorOverride(org.bukkit.Color p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setTeleportDuration(int p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setViewRange(float p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
