/* Stand-in for the Minecraft server: an item lying on the ground. */
package standin;

import org.bukkit.inventory.ItemStack;

public class SItem extends SEntity implements org.bukkit.entity.Item {
    private ItemStack item;
    private int pickupDelay = 10;

    public ItemStack getItemStack() {
        // This gives null until a stack is set, while a server's dropped item always holds one.
        return item == null ? null : item.clone();
    }

    public void setItemStack(ItemStack item) {
        this.item = item == null ? null : item.clone();
    }

    public int getPickupDelay() {
        return pickupDelay;
    }

    public void setPickupDelay(int delay) {
        pickupDelay = delay;
    }

    @Override
    public String getName() {
        return item == null ? "Item" : item.getType().name();
    }
}
