/* Stand-in for the Minecraft server: the gear of a living entity (hands and armour). */
package standin;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Holds its own slots for a mob or armour stand; for a player it reads and writes the player's
 * inventory. Getters give copies, an AIR stack for an empty slot. Drop chances are kept (mobs 0.085,
 * players 1).
 */
public class SEquipment implements EntityEquipment {
    private final SPlayerInventory inventory;
    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, Float> drops = new EnumMap<>(EquipmentSlot.class);

    /** Gear of its own (mobs, armour stands). */
    public SEquipment() {
        this(null);
    }

    /** A player's gear, backed by their inventory. */
    public SEquipment(SPlayerInventory inventory) {
        this.inventory = inventory;
    }

    private int slotOf(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> inventory.getHeldItemSlot();
            case OFF_HAND -> SPlayerInventory.OFF_HAND;
            case FEET -> SPlayerInventory.BOOTS;
            case LEGS -> SPlayerInventory.LEGGINGS;
            case CHEST -> SPlayerInventory.CHESTPLATE;
            case HEAD -> SPlayerInventory.HELMET;
            default -> throw new IllegalArgumentException("no such player slot: " + slot);
        };
    }

    @Override
    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack item = inventory != null ? inventory.getItem(slotOf(slot)) : items.get(slot);
        return item == null ? new ItemStack(Material.AIR) : item.clone();
    }

    @Override
    public void setItem(EquipmentSlot slot, ItemStack item) {
        if (inventory != null) {
            inventory.setItem(slotOf(slot), item);
        } else {
            items.put(slot, SInventory.copy(item));
        }
    }

    @Override
    public float getDropChance(EquipmentSlot slot) {
        return drops.getOrDefault(slot, inventory != null ? 1f : 0.085f);
    }

    @Override
    public void setDropChance(EquipmentSlot slot, float chance) {
        // Kept for any entity, players included, where a real server throws unless the entity is a
        // mob.
        drops.put(slot, chance);
    }

    @Override
    public ItemStack getBoots() {
        return getItem(EquipmentSlot.FEET);
    }

    @Override
    public ItemStack getChestplate() {
        return getItem(EquipmentSlot.CHEST);
    }

    @Override
    public ItemStack getHelmet() {
        return getItem(EquipmentSlot.HEAD);
    }

    @Override
    public ItemStack getItemInMainHand() {
        return getItem(EquipmentSlot.HAND);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return getItem(EquipmentSlot.OFF_HAND);
    }

    @Override
    public ItemStack getLeggings() {
        return getItem(EquipmentSlot.LEGS);
    }

    @Override
    public void setBoots(ItemStack item) {
        setItem(EquipmentSlot.FEET, item);
    }

    @Override
    public void setBootsDropChance(float chance) {
        setDropChance(EquipmentSlot.FEET, chance);
    }

    @Override
    public void setChestplate(ItemStack item) {
        setItem(EquipmentSlot.CHEST, item);
    }

    @Override
    public void setChestplateDropChance(float chance) {
        setDropChance(EquipmentSlot.CHEST, chance);
    }

    @Override
    public void setHelmet(ItemStack item) {
        setItem(EquipmentSlot.HEAD, item);
    }

    @Override
    public void setHelmetDropChance(float chance) {
        setDropChance(EquipmentSlot.HEAD, chance);
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(EquipmentSlot.HAND, item);
    }

    @Override
    public void setItemInMainHandDropChance(float chance) {
        setDropChance(EquipmentSlot.HAND, chance);
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(EquipmentSlot.OFF_HAND, item);
    }

    @Override
    public void setLeggings(ItemStack item) {
        setItem(EquipmentSlot.LEGS, item);
    }

    @Override
    public void setLeggingsDropChance(float chance) {
        setDropChance(EquipmentSlot.LEGS, chance);
    }
}
