/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.attribute;

import standin.SAttribute;

/** An entity attribute (keys as in 1.21.3+: minecraft:max_health, ...). */
public interface Attribute extends org.bukkit.Keyed {
    /**
     * Lists fewer attributes than the server's Attribute, which also has constants such as
     * BLOCK_BREAK_SPEED and OXYGEN_BONUS.
     */
    Attribute MAX_HEALTH = SAttribute.of("max_health", 20);
    Attribute FOLLOW_RANGE = SAttribute.of("follow_range", 32);
    Attribute KNOCKBACK_RESISTANCE = SAttribute.of("knockback_resistance", 0);
    Attribute MOVEMENT_SPEED = SAttribute.of("movement_speed", 0.7);
    Attribute FLYING_SPEED = SAttribute.of("flying_speed", 0.4);
    Attribute ATTACK_DAMAGE = SAttribute.of("attack_damage", 2);
    Attribute ATTACK_KNOCKBACK = SAttribute.of("attack_knockback", 0);
    Attribute ATTACK_SPEED = SAttribute.of("attack_speed", 4);
    Attribute ARMOR = SAttribute.of("armor", 0);
    Attribute ARMOR_TOUGHNESS = SAttribute.of("armor_toughness", 0);
    Attribute FALL_DAMAGE_MULTIPLIER = SAttribute.of("fall_damage_multiplier", 1);
    Attribute LUCK = SAttribute.of("luck", 0);
    Attribute MAX_ABSORPTION = SAttribute.of("max_absorption", 0);
    Attribute SAFE_FALL_DISTANCE = SAttribute.of("safe_fall_distance", 3);
    Attribute SCALE = SAttribute.of("scale", 1);
    Attribute STEP_HEIGHT = SAttribute.of("step_height", 0.6);
    Attribute GRAVITY = SAttribute.of("gravity", 0.08);
    Attribute JUMP_STRENGTH = SAttribute.of("jump_strength", 0.42);
    Attribute BLOCK_INTERACTION_RANGE = SAttribute.of("block_interaction_range", 4.5);
    Attribute ENTITY_INTERACTION_RANGE = SAttribute.of("entity_interaction_range", 3);
}
