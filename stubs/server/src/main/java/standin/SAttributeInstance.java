/* Stand-in for the Minecraft server: one entity's value of an attribute (no modifiers, so value = base). */
package standin;

import org.bukkit.attribute.Attribute;

public class SAttributeInstance implements org.bukkit.attribute.AttributeInstance {
    private final Attribute attribute;
    private final double defaultValue;
    private double base;

    /** Starts at the default value (the attribute's, or the given one for this kind of entity). */
    public SAttributeInstance(Attribute attribute, double defaultValue) {
        this.attribute = attribute;
        this.defaultValue = defaultValue;
        this.base = defaultValue;
    }

    @Override
    public Attribute getAttribute() {
        return attribute;
    }

    @Override
    public double getBaseValue() {
        return base;
    }

    @Override
    public void setBaseValue(double value) {
        base = value;
    }

    @Override
    public double getValue() {
        return base;
    }

    @Override
    public double getDefaultValue() {
        return defaultValue;
    }
}
