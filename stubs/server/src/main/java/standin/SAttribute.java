/* Stand-in for the Minecraft server: an attribute type with its default base value. */
package standin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;

public record SAttribute(NamespacedKey key, double defaultValue) implements Attribute {
    public static Attribute of(String key, double defaultValue) {
        return new SAttribute(NamespacedKey.minecraft(key), defaultValue);
    }

    /** The Attribute constants (Registry.ATTRIBUTE). */
    public static Attribute[] values() {
        List<Attribute> list = new ArrayList<>();
        try {
            for (Field field : Attribute.class.getFields()) {
                list.add((Attribute) field.get(null));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return list.toArray(new Attribute[0]);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
