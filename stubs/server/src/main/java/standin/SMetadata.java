/* Stand-in for the Minecraft server: the metadata values of a world, block or entity, one per plugin and key. */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.metadata.MetadataValue;

final class SMetadata {
    private final Map<String, List<MetadataValue>> values = new ConcurrentHashMap<>();

    List<MetadataValue> get(String key) {
        return new ArrayList<>(values.getOrDefault(key, List.of()));
    }

    boolean has(String key) {
        List<MetadataValue> list = values.get(key);
        return list != null && !list.isEmpty();
    }

    /** A plugin's new value replaces its old one under the key. */
    void set(String key, MetadataValue value) {
        List<MetadataValue> list = values.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>());
        list.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        list.add(value);
    }
}
