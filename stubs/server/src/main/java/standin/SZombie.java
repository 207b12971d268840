/* Stand-in for the Minecraft server: a zombie. */
package standin;

import org.bukkit.attribute.Attribute;

/**
 * Zombie with fixed attribute bases; its adult flag picks the eye height.
 */
public class SZombie extends SMob implements org.bukkit.entity.Zombie {
    private boolean adult = true;

    @Override
    double defaultBase(Attribute attribute) {
        return switch (attribute.getKey().getKey()) {
            case "movement_speed" -> 0.23;
            case "attack_damage" -> 3;
            case "follow_range" -> 35;
            case "armor" -> 2;
            default -> super.defaultBase(attribute);
        };
    }

    @Override
    public double getEyeHeight() {
        return adult ? 1.74 : 0.87;
    }

    public boolean isAdult() {
        return adult;
    }

    @Override
    public void setAdult() {
        adult = true;
    }

    public void setBaby() {
        adult = false;
    }
}
