/* Stand-in for the Minecraft server: STextDisplay. */
package standin;

public class STextDisplay extends SDisplay implements org.bukkit.entity.TextDisplay {
    @Override
    public void setAlignment(org.bukkit.entity.TextDisplay.TextAlignment p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setLineWidth(int p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setShadowed(boolean p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setText(String p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void text(net.kyori.adventure.text.Component p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
