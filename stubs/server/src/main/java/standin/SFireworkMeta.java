/* Stand-in for the Minecraft server: firework rocket meta (effects and power). */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;

public class SFireworkMeta extends SItemMeta implements org.bukkit.inventory.meta.FireworkMeta {
    private List<FireworkEffect> effects = new ArrayList<>();
    private int power;

    @Override
    public void addEffect(FireworkEffect effect) {
        // Stores any effect, null included, where the real meta throws on a null effect.
        effects.add(effect);
    }

    @Override
    public List<FireworkEffect> getEffects() {
        return List.copyOf(effects);
    }

    @Override
    public void clearEffects() {
        effects.clear();
    }

    @Override
    public int getPower() {
        return power;
    }

    /** 0 to 255 (flight duration). */
    @Override
    public void setPower(int power) {
        if (power < 0 || power > 255) {
            throw new IllegalArgumentException("Power cannot be less than 0 or greater than 255: " + power);
        }
        this.power = power;
    }

    @Override
    public SFireworkMeta clone() {
        SFireworkMeta copy = (SFireworkMeta) super.clone();
        copy.effects = new ArrayList<>(effects);
        return copy;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = super.serialize();
        if (power != 0) {
            map.put("power", power);
        }
        if (!effects.isEmpty()) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (FireworkEffect e : effects) {
                Map<String, Object> effect = new LinkedHashMap<>();
                effect.put("type", e.getType().name());
                effect.put("colors", e.getColors().stream().map(Color::asRGB).toList());
                effect.put("fade-colors", e.getFadeColors().stream().map(Color::asRGB).toList());
                effect.put("flicker", e.hasFlicker());
                effect.put("trail", e.hasTrail());
                list.add(effect);
            }
            map.put("firework-effects", list);
        }
        return map;
    }

    @Override
    public void load(Map<?, ?> map) {
        super.load(map);
        power = map.get("power") instanceof Number n ? n.intValue() : 0;
        if (map.get("firework-effects") instanceof List<?> list) {
            for (Object o : list) {
                Map<?, ?> e = (Map<?, ?>) o;
                FireworkEffect.Builder b = FireworkEffect.builder().with(FireworkEffect.Type.valueOf(e.get("type").toString()))
                        .flicker(Boolean.TRUE.equals(e.get("flicker"))).trail(Boolean.TRUE.equals(e.get("trail")));
                ((List<?>) e.get("colors")).forEach(c -> b.withColor(Color.fromRGB(((Number) c).intValue())));
                ((List<?>) e.get("fade-colors")).forEach(c -> b.withFade(Color.fromRGB(((Number) c).intValue())));
                effects.add(b.build());
            }
        }
    }
}
