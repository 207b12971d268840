/* Stand-in for the Minecraft server: items as one readable line. */
package standin;

import java.util.StringJoiner;
import net.kyori.adventure.text.Component;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class Items {
    private Items() {
    }

    /** e.g. {@code IRON_SWORD x1 "Blade" lore["a", "b"] ench{sharpness:1} potion:healing}; "empty" for none. */
    public static String describe(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return "empty";
        }
        StringBuilder out = new StringBuilder(item.getType().name()).append(" x").append(item.getAmount());
        if (!item.hasItemMeta()) {
            return out.toString();
        }
        ItemMeta meta = item.getItemMeta();
        if (meta.hasDisplayName()) {
            out.append(" \"").append(Out.plain(meta.displayName())).append('"');
        }
        if (meta.hasLore()) {
            StringJoiner lore = new StringJoiner(", ", " lore[", "]");
            for (Component line : meta.lore()) {
                lore.add('"' + Out.plain(line) + '"');
            }
            out.append(lore);
        }
        if (meta.hasEnchants()) {
            StringJoiner ench = new StringJoiner(",", " ench{", "}");
            meta.getEnchants().forEach((e, level) -> ench.add(e.getKey().getKey() + ":" + level));
            out.append(ench);
        }
        if (meta instanceof SPotionMeta potion && potion.hasBasePotionType()) {
            out.append(" potion:").append(potion.getBasePotionType().getKey().getKey());
        }
        if (meta instanceof SFireworkMeta firework) {
            out.append(" power:").append(firework.getPower()).append(" effects").append(firework.getEffects());
        }
        if (meta instanceof SSkullMeta skull && skull.getOwnerProfile() != null) {
            out.append(" head:").append(skull.getOwnerProfile().getName());
        }
        if (meta.isUnbreakable()) {
            out.append(" unbreakable");
        }
        return out.toString();
    }
}
