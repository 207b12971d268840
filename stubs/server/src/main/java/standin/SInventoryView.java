/* Stand-in for the Minecraft server: what a player has open (a top inventory above their own). */
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Raw slots number the top inventory from 0, then the player's inventory as a real server does:
 * 27 main slots, then the 9 hotbar slots; the player's own (CRAFTING) view has the armour
 * (helmet first) before them and the off hand last. A null top gives the player's own view with a
 * 5-slot crafting grid.
 */
public class SInventoryView implements InventoryView {
    private final Player player;
    private final Inventory top;
    private ItemStack cursor;

    public SInventoryView(Player player, Inventory top) {
        this.player = player;
        this.top = top != null ? top : new SCraftingInventory(player, InventoryType.CRAFTING);
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public InventoryType getType() {
        return top.getType();
    }

    @Override
    public String getTitle() {
        return top instanceof SInventory s ? s.title() : getType().getDefaultTitle();
    }

    @Override
    public ItemStack getCursor() {
        return cursor;
    }

    @Override
    public void setCursor(ItemStack item) {
        cursor = SInventory.empty(item) ? null : item;
    }

    private boolean own() {
        return getType() == InventoryType.CRAFTING;
    }

    @Override
    public int countSlots() {
        return top.getSize() + (own() ? 41 : 36);
    }

    @Override
    public int convertSlot(int rawSlot) {
        int slot = rawSlot - top.getSize();
        if (slot < 0) {
            return rawSlot;
        }
        if (own()) {
            if (slot < 4) {
                return 39 - slot;
            }
            if (slot > 39) {
                return slot;
            }
            slot -= 4;
        }
        return slot >= 27 ? slot - 27 : slot + 9;
    }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) {
            return null;
        }
        return rawSlot < top.getSize() ? top : getBottomInventory();
    }

    @Override
    public SlotType getSlotType(int rawSlot) {
        Inventory inv = getInventory(rawSlot);
        int slot = convertSlot(rawSlot);
        if (inv == null) {
            return SlotType.OUTSIDE;
        }
        if (inv == top) {
            return top instanceof SCraftingInventory ? (slot == 0 ? SlotType.RESULT : SlotType.CRAFTING) : SlotType.CONTAINER;
        }
        return slot < 9 ? SlotType.QUICKBAR : slot >= 36 && slot < 40 ? SlotType.ARMOR : SlotType.CONTAINER;
    }

    @Override
    public ItemStack getItem(int rawSlot) {
        Inventory inv = getInventory(rawSlot);
        return inv == null ? null : inv.getItem(convertSlot(rawSlot));
    }

    @Override
    public void setItem(int rawSlot, ItemStack item) {
        Inventory inv = getInventory(rawSlot);
        if (inv != null) {
            inv.setItem(convertSlot(rawSlot), item);
        }
    }

    @Override
    public void close() {
        player.closeInventory();
    }

    /**
     * A click on a raw slot (negative: outside the window). Fires InventoryClickEvent; unless it
     * was cancelled, a plain default follows: a shift click moves the stack to the other inventory,
     * a left click picks up, places, merges or swaps with the cursor, a right click picks up half or
     * places one.
     */
    public InventoryClickEvent click(int rawSlot, ClickType click) {
        ItemStack slot = getItem(rawSlot);
        boolean noSlot = SInventory.empty(slot), noCursor = cursor == null;
        InventoryAction action = getInventory(rawSlot) == null ? InventoryAction.NOTHING
                : click.isShiftClick() ? (noSlot ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY)
                : noSlot && noCursor ? InventoryAction.NOTHING
                : noCursor ? (click.isRightClick() ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL)
                : noSlot || cursor.isSimilar(slot) ? (click.isRightClick() ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL)
                : InventoryAction.SWAP_WITH_CURSOR;
        InventoryClickEvent event = StandInServer.get().call(
                new InventoryClickEvent(this, getSlotType(rawSlot), rawSlot, click, action));
        if (event.isCancelled() || action == InventoryAction.NOTHING) {
            return event;
        }
        Inventory inv = getInventory(rawSlot);
        int index = convertSlot(rawSlot);
        switch (action) {
            case MOVE_TO_OTHER_INVENTORY -> {
                SInventory me = (SInventory) inv, other = (SInventory) (inv == top ? getBottomInventory() : top);
                // in the player's own view, their inventory moves between the hotbar and the main slots
                int rest = inv != top && own() ? (index < 9 ? me.add(slot, 9, 36) : me.add(slot, 0, 9))
                        : other.add(slot, 0, other.storageSize());
                slot.setAmount(rest);
                inv.setItem(index, rest > 0 ? slot : null);
            }
            case PICKUP_ALL, PICKUP_HALF -> {
                int take = action == InventoryAction.PICKUP_ALL ? slot.getAmount() : (slot.getAmount() + 1) / 2;
                cursor = slot.clone();
                cursor.setAmount(take);
                slot.setAmount(slot.getAmount() - take);
                inv.setItem(index, slot);
            }
            case PLACE_ALL, PLACE_ONE -> {
                int have = noSlot ? 0 : slot.getAmount();
                int room = Math.max(1, cursor.getType().getMaxStackSize()) - have;
                int put = Math.min(room, action == InventoryAction.PLACE_ONE ? 1 : cursor.getAmount());
                if (put > 0) {
                    ItemStack placed = cursor.clone();
                    placed.setAmount(have + put);
                    inv.setItem(index, placed);
                    cursor.setAmount(cursor.getAmount() - put);
                    setCursor(cursor);
                }
            }
            default -> {
                ItemStack held = cursor;
                cursor = slot;
                inv.setItem(index, held);
            }
        }
        return event;
    }
}
