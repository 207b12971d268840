/* Stand-in for the Minecraft server: a registry of keyed values (Registry.POTION, Registry.EFFECT, ...). */
package standin;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;

public final class SRegistry<T extends Keyed> implements Registry<T> {
    private final Map<NamespacedKey, T> byKey = new LinkedHashMap<>();

    public SRegistry(T[] values) {
        for (T value : values) {
            byKey.put(value.getKey(), value);
        }
    }

    @Override
    public T get(NamespacedKey key) {
        return byKey.get(key);
    }

    @Override
    public Iterator<T> iterator() {
        return byKey.values().iterator();
    }
}
