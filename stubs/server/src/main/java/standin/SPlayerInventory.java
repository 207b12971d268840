/* Stand-in for the Minecraft server: a player's inventory. */
package standin;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * 41 slots as on a real server: 0-8 hotbar, 9-35 main, 36-39 armour (boots, leggings, chestplate,
 * helmet), 40 off hand. addItem and the storage contents cover 0-35. The hands read as an AIR stack
 * when empty.
 */
public class SPlayerInventory extends SInventory implements PlayerInventory {
    public static final int BOOTS = 36, LEGGINGS = 37, CHESTPLATE = 38, HELMET = 39, OFF_HAND = 40;
    private final HumanEntity owner;
    private int held;

    public SPlayerInventory(HumanEntity owner) {
        super(owner, InventoryType.PLAYER, 41, "Inventory");
        this.owner = owner;
    }

    @Override
    protected int storageSize() {
        return 36;
    }

    /** The stored stack, or an AIR stack for an empty slot. */
    ItemStack orAir(int slot) {
        return at(slot) == null ? new ItemStack(Material.AIR) : slots[slot];
    }

    @Override
    public HumanEntity getHolder() {
        return owner;
    }

    @Override
    public ItemStack[] getArmorContents() {
        return new ItemStack[] {slots[BOOTS], slots[LEGGINGS], slots[CHESTPLATE], slots[HELMET]};
    }

    @Override
    public void setArmorContents(ItemStack[] items) {
        for (int i = 0; i < 4; i++) {
            setItem(BOOTS + i, items != null && i < items.length ? items[i] : null);
        }
    }

    @Override
    public ItemStack getItemInMainHand() {
        return orAir(held);
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(held, item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return orAir(OFF_HAND);
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }

    @Override
    public int getHeldItemSlot() {
        return held;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        held = slot;
    }
}
