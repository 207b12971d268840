/* Stand-in for the Minecraft server: potion meta (base potion type). */
package standin;

import java.util.Map;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.potion.PotionType;

public class SPotionMeta extends SItemMeta implements org.bukkit.inventory.meta.PotionMeta {
    private PotionType base;

    @Override
    public PotionType getBasePotionType() {
        return base;
    }

    @Override
    public void setBasePotionType(PotionType type) {
        base = type;
    }

    @Override
    public boolean hasBasePotionType() {
        return base != null;
    }

    @Override
    public SPotionMeta clone() {
        return (SPotionMeta) super.clone();
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = super.serialize();
        if (base != null) {
            map.put("potion-type", base.getKey().toString());
        }
        return map;
    }

    @Override
    public void load(Map<?, ?> map) {
        super.load(map);
        if (map.get("potion-type") != null) {
            base = Registry.POTION.get(NamespacedKey.fromString(map.get("potion-type").toString()));
        }
    }
}
