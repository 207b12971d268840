/* Stand-in for the Minecraft server: SAttributeInstance. */
package standin;

public class SAttributeInstance implements org.bukkit.attribute.AttributeInstance {
    @Override
    public double getBaseValue() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public double getValue() {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

    @Override
    public void setBaseValue(double p0) {
        throw new UnsupportedOperationException("stand-in: not implemented");
    }

}
