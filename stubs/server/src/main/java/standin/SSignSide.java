/* Stand-in for the Minecraft server: SSignSide. */
package standin;

public class SSignSide implements org.bukkit.block.sign.SignSide {
    @Override
    public void line(int p0, net.kyori.adventure.text.Component p1) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setLine(int p0, String p1) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
