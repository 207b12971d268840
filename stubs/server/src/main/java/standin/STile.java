/* Stand-in for the Minecraft server: the data a chest or sign block keeps (contents, lines, name, data container). */
package standin;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;

/**
 * Live tile data of one block; block states of that block all share it, so a change through any of
 * them is seen at once. Saved with the world: chest slots (ItemStacks, serialized by the
 * configuration classes), sign lines and custom name (JSON components), waxed.
 */
public final class STile {
    final SWorld world;
    final SWorld.Pos pos;
    SInventory inventory;
    final Component[][] lines = new Component[2][4];
    boolean waxed;
    Component customName;
    final SDataContainer data = new SDataContainer();

    STile(SWorld world, SWorld.Pos pos) {
        this.world = world;
        this.pos = pos;
        for (Component[] side : lines) {
            java.util.Arrays.fill(side, Component.empty());
        }
    }

    /** Blocks with tile data: chests and signs. */
    static boolean isTile(Material type) {
        return isChest(type) || isSign(type);
    }

    static boolean isChest(Material type) {
        return type == Material.CHEST || type == Material.TRAPPED_CHEST;
    }

    static boolean isSign(Material type) {
        return type.name().endsWith("_SIGN");
    }

    /** The chest's inventory (27 slots), made on first use, its holder a chest state of this block. */
    public synchronized SInventory inventory() {
        if (inventory == null) {
            inventory = new SInventory(new SChest(new SBlock(world, pos.x(), pos.y(), pos.z()), this),
                    InventoryType.CHEST, 27, "Chest");
        }
        return inventory;
    }

    /** Plain text of a sign side's lines (side 0 front, 1 back). */
    public List<String> plainLines(int side) {
        List<String> list = new ArrayList<>();
        for (Component c : lines[side]) {
            list.add(Out.plain(c));
        }
        return list;
    }

    void save(ConfigurationSection sec) {
        GsonComponentSerializer json = GsonComponentSerializer.gson();
        if (customName != null) {
            sec.set("name", json.serialize(customName));
        }
        if (isSign(world.typeAt(pos.x(), pos.y(), pos.z()))) {
            for (int side = 0; side < 2; side++) {
                List<String> l = new ArrayList<>();
                for (Component c : lines[side]) {
                    l.add(json.serialize(c));
                }
                sec.set(side == 0 ? "front" : "back", l);
            }
            sec.set("waxed", waxed);
        }
        if (inventory != null) {
            for (int slot = 0; slot < inventory.getSize(); slot++) {
                ItemStack item = inventory.getItem(slot);
                if (item != null && !item.getType().isAir()) {
                    sec.set("items." + slot, item);
                }
            }
        }
    }

    void load(ConfigurationSection sec) {
        GsonComponentSerializer json = GsonComponentSerializer.gson();
        String name = sec.getString("name");
        if (name != null) {
            customName = json.deserialize(name);
        }
        for (int side = 0; side < 2; side++) {
            List<String> l = sec.getStringList(side == 0 ? "front" : "back");
            for (int i = 0; i < l.size() && i < 4; i++) {
                lines[side][i] = json.deserialize(l.get(i));
            }
        }
        waxed = sec.getBoolean("waxed", false);
        ConfigurationSection items = sec.getConfigurationSection("items");
        if (items != null) {
            for (String k : items.getKeys(false)) {
                if (items.get(k) instanceof ItemStack item) {
                    inventory().setItem(Integer.parseInt(k), item);
                }
            }
        }
    }
}
