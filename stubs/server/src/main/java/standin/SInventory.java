/* Stand-in for the Minecraft server: an inventory, a plain array of item stacks. */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Slots hold copies of what is set (as on a real server); getItem returns the stored stack itself.
 * Empty slots are null. The title is kept as plain text.
 */
public class SInventory implements Inventory {
    protected final ItemStack[] slots;
    private final InventoryHolder holder;
    private final InventoryType type;
    private final String title;

    public SInventory(InventoryHolder holder, InventoryType type, int size, String title) {
        this.holder = holder;
        this.type = type;
        this.slots = new ItemStack[size];
        this.title = Out.plain(title);
    }

    public SInventory(InventoryHolder holder, InventoryType type, int size, Component title) {
        this(holder, type, size, Out.plain(title));
    }

    /** Plain title text. */
    public String title() {
        return title;
    }

    static boolean empty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    /** The slot's stack; a stack taken down to 0 leaves its slot empty, as on a real server. */
    ItemStack at(int index) {
        if (empty(slots[index])) {
            slots[index] = null;
        }
        return slots[index];
    }

    static ItemStack copy(ItemStack item) {
        return empty(item) ? null : item.clone();
    }

    /** Slots addItem and the storage contents cover, from 0. */
    protected int storageSize() {
        return slots.length;
    }

    /**
     * Puts copies of item into slots [from, to): first onto similar stacks, then into empty
     * slots, up to the material's stack size. Returns the amount that did not fit.
     */
    int add(ItemStack item, int from, int to) {
        int rest = item.getAmount();
        int max = Math.max(1, item.getType().getMaxStackSize());
        for (int i = from; i < to && rest > 0; i++) {
            ItemStack cur = slots[i];
            if (!empty(cur) && cur.getAmount() < max && cur.isSimilar(item)) {
                int n = Math.min(rest, max - cur.getAmount());
                cur.setAmount(cur.getAmount() + n);
                rest -= n;
            }
        }
        for (int i = from; i < to && rest > 0; i++) {
            if (empty(slots[i])) {
                ItemStack put = item.clone();
                put.setAmount(Math.min(rest, max));
                slots[i] = put;
                rest -= put.getAmount();
            }
        }
        return rest;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            if (empty(items[i])) {
                continue;
            }
            int rest = add(items[i], 0, storageSize());
            if (rest > 0) {
                ItemStack l = items[i].clone();
                l.setAmount(rest);
                left.put(i, l);
            }
        }
        return left;
    }

    @Override
    public void clear() {
        Arrays.fill(slots, null);
    }

    @Override
    public ItemStack[] getContents() {
        for (int i = 0; i < slots.length; i++) {
            at(i);
        }
        return slots.clone();
    }

    @Override
    public void setContents(ItemStack[] items) {
        for (int i = 0; i < slots.length; i++) {
            setItem(i, items != null && i < items.length ? items[i] : null);
        }
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public InventoryHolder getHolder(boolean useSnapshot) {
        return holder;
    }

    @Override
    public ItemStack getItem(int index) {
        return at(index);
    }

    @Override
    public Location getLocation() {
        if (holder instanceof BlockState state) {
            return state.getBlock().getLocation();
        }
        return holder instanceof Entity entity ? entity.getLocation() : null;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(getContents(), storageSize());
    }

    @Override
    public void setStorageContents(ItemStack[] items) {
        for (int i = 0; i < storageSize(); i++) {
            setItem(i, items != null && i < items.length ? items[i] : null);
        }
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    /** The online players whose open view shows this inventory. */
    @Override
    public List<HumanEntity> getViewers() {
        List<HumanEntity> out = new ArrayList<>();
        for (SPlayer p : StandInServer.get().players()) {
            InventoryView v = p.getOpenInventory();
            if (v != null && (v.getTopInventory() == this || v.getBottomInventory() == this)) {
                out.add(p);
            }
        }
        return out;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack item : slots) {
            if (!empty(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = copy(item);
    }
}
