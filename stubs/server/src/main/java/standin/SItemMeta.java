/* Stand-in for the Minecraft server: item meta (name, lore, enchantments, flags, data). */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * The meta of an item. Names and lore are components; the legacy String methods convert with
 * section-sign codes. {@link #serialize()} gives only what is set, so it is empty for a plain item,
 * and it is what equals compares and what a YAML file stores.
 */
public class SItemMeta implements org.bukkit.inventory.meta.ItemMeta {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();
    private static final GsonComponentSerializer JSON = GsonComponentSerializer.gson();

    private Component name;
    private List<Component> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;
    private Boolean glint;
    private boolean hideTooltip;
    private SDataContainer data = new SDataContainer();

    /** The meta class a real server uses for this material (null for air). */
    public static SItemMeta of(Material type) {
        if (type == null || type.isAir()) {
            return null;
        }
        // Only potion, firework and head materials get their own meta class here, and every other
        // material gets plain meta, whereas a server also hands out kinds such as book or leather
        // armor meta.
        return switch (type) {
            case POTION, SPLASH_POTION, LINGERING_POTION, TIPPED_ARROW -> new SPotionMeta();
            case FIREWORK_ROCKET -> new SFireworkMeta();
            case PLAYER_HEAD, PLAYER_WALL_HEAD -> new SSkullMeta();
            default -> new SItemMeta();
        };
    }

    @Override
    public boolean hasDisplayName() {
        return name != null;
    }

    @Override
    public Component displayName() {
        return name;
    }

    @Override
    public void displayName(Component name) {
        this.name = name;
    }

    @Override
    public String getDisplayName() {
        return name == null ? "" : LEGACY.serialize(name);
    }

    @Override
    public void setDisplayName(String name) {
        this.name = name == null ? null : LEGACY.deserialize(name);
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void lore(List<? extends Component> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore.stream().map(LEGACY::serialize).toList());
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore.stream().map(line -> (Component) LEGACY.deserialize(line)).toList());
    }

    @Override
    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    @Override
    public boolean hasEnchant(Enchantment ench) {
        return enchants.containsKey(ench);
    }

    @Override
    public int getEnchantLevel(Enchantment ench) {
        return enchants.getOrDefault(ench, 0);
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(enchants));
    }

    /** Levels outside 1..max are refused unless ignoreLevelRestriction; true when the meta changed. */
    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < 1 || level > ench.getMaxLevel())) {
            return false;
        }
        Integer old = enchants.put(ench, level);
        return old == null || old != level;
    }

    @Override
    public boolean removeEnchant(Enchantment ench) {
        return enchants.remove(ench) != null;
    }

    @Override
    public void addItemFlags(ItemFlag... flags) {
        this.flags.addAll(List.of(flags));
    }

    @Override
    public void removeItemFlags(ItemFlag... flags) {
        List.of(flags).forEach(this.flags::remove);
    }

    @Override
    public Set<ItemFlag> getItemFlags() {
        return Collections.unmodifiableSet(flags.clone());
    }

    @Override
    public boolean hasItemFlag(ItemFlag flag) {
        return flags.contains(flag);
    }

    @Override
    public boolean isUnbreakable() {
        return unbreakable;
    }

    @Override
    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    @Override
    public Boolean getEnchantmentGlintOverride() {
        return glint;
    }

    @Override
    public void setEnchantmentGlintOverride(Boolean override) {
        glint = override;
    }

    @Override
    public boolean isHideTooltip() {
        return hideTooltip;
    }

    @Override
    public void setHideTooltip(boolean hideTooltip) {
        this.hideTooltip = hideTooltip;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public SItemMeta clone() {
        try {
            SItemMeta copy = (SItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = flags.clone();
            copy.data = new SDataContainer(data);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What is set, as plain values (names and lore as JSON text); empty for a plain item. */
    public Map<String, Object> serialize() {
        // Unlike a server's item meta, this map has no meta-type entry naming the kind of meta.
        Map<String, Object> map = new LinkedHashMap<>();
        if (name != null) {
            map.put("display-name", JSON.serialize(name));
        }
        if (lore != null) {
            map.put("lore", lore.stream().map(JSON::serialize).toList());
        }
        if (!enchants.isEmpty()) {
            Map<String, Object> levels = new LinkedHashMap<>();
            enchants.forEach((e, level) -> levels.put(e.getKey().toString(), level));
            map.put("enchants", levels);
        }
        if (!flags.isEmpty()) {
            map.put("flags", flags.stream().map(Enum::name).toList());
        }
        if (unbreakable) {
            map.put("unbreakable", true);
        }
        if (glint != null) {
            map.put("enchantment-glint-override", glint);
        }
        if (hideTooltip) {
            map.put("hide-tooltip", true);
        }
        if (!data.isEmpty()) {
            Map<String, Object> values = new LinkedHashMap<>();
            data.values().forEach((k, v) -> values.put(k.toString(), List.of(v.getClass().getSimpleName(), v)));
            map.put("data", values);
        }
        return map;
    }

    /** Reads what serialize wrote. */
    public void load(Map<?, ?> map) {
        if (map.get("display-name") instanceof String json) {
            name = JSON.deserialize(json);
        }
        if (map.get("lore") instanceof List<?> lines) {
            lore = new ArrayList<>(lines.stream().map(line -> JSON.deserialize(String.valueOf(line))).toList());
        }
        if (map.get("enchants") instanceof Map<?, ?> levels) {
            levels.forEach((k, v) -> enchants.put(Registry.ENCHANTMENT.get(NamespacedKey.fromString(k.toString())), ((Number) v).intValue()));
        }
        if (map.get("flags") instanceof List<?> names) {
            names.forEach(n -> flags.add(ItemFlag.valueOf(n.toString())));
        }
        unbreakable = Boolean.TRUE.equals(map.get("unbreakable"));
        glint = (Boolean) map.get("enchantment-glint-override");
        hideTooltip = Boolean.TRUE.equals(map.get("hide-tooltip"));
        if (map.get("data") instanceof Map<?, ?> values) {
            values.forEach((k, v) -> data.values().put(NamespacedKey.fromString(k.toString()), value((List<?>) v)));
        }
    }

    /** A stored data value from [class name, value]; YAML keeps small numbers as Integer. */
    private static Object value(List<?> typed) {
        Object v = typed.get(1);
        return switch (typed.get(0).toString()) {
            case "Byte" -> ((Number) v).byteValue();
            case "Short" -> ((Number) v).shortValue();
            case "Integer" -> ((Number) v).intValue();
            case "Long" -> ((Number) v).longValue();
            case "Float" -> ((Number) v).floatValue();
            case "Double" -> ((Number) v).doubleValue();
            default -> v;
        };
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && serialize().equals(((SItemMeta) o).serialize());
    }

    @Override
    public int hashCode() {
        return serialize().hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + serialize();
    }
}
