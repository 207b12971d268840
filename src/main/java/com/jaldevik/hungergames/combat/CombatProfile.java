package com.jaldevik.hungergames.combat;

import com.jaldevik.hungergames.util.Compat;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * The combat profile the server runs: swing speed, sweep attacks and
 * shield access, read from the configured combat mode.
 */
public final class CombatProfile {

    /** The vanilla base attack speed attribute value (players). */
    private static final double VANILLA_ATTACK_SPEED = 4.0;

    private final String mode;
    private final double attackSpeed;
    private final boolean sweepAttacks;
    private final boolean shields;

    private CombatProfile(String mode, double attackSpeed, boolean sweepAttacks, boolean shields) {
        this.mode = mode;
        this.attackSpeed = attackSpeed;
        this.sweepAttacks = sweepAttacks;
        this.shields = shields;
    }

    /** Reads the active profile from the config ("combat.mode" + combat.profiles.<mode>). */
    public static CombatProfile fromConfig(FileConfiguration config) {
        String mode = config.getString("combat.mode", "hybrid");
        // The section is looked up by the raw mode string, so a mode with no matching section
        // under combat.profiles takes the fallback below.
        ConfigurationSection section = config.getConfigurationSection("combat.profiles." + mode);
        if (section == null) {
            // Unknown mode: fall back to hybrid's values.
            return new CombatProfile("hybrid", 8.0, false, true);
        }
        // Keys missing from an existing section take the same defaults as the fallback, so a
        // profile only has to list the values it changes.
        return new CombatProfile(mode,
                section.getDouble("attack-speed", 8.0),
                section.getBoolean("sweep-attacks", false),
                section.getBoolean("shields", true));
    }

    /** Sets the player's base attack speed to this profile's value. */
    public void apply(Player player) {
        // This sets the base value, not a modifier. Any other modifiers on the attribute still
        // apply on top of it.
        Compat.setBaseAttribute(player, "attack_speed", attackSpeed);
    }

    /** Restores vanilla attack speed. */
    public static void reset(Player player) {
        // This is static because it ignores the active profile and always writes 4.0.
        Compat.setBaseAttribute(player, "attack_speed", VANILLA_ATTACK_SPEED);
    }

    public String mode() {
        return mode;
    }

    /** Whether sweep (AoE melee) attacks are allowed. */
    public boolean sweepAttacks() {
        return sweepAttacks;
    }

    /** Whether shields are allowed. */
    public boolean shields() {
        return shields;
    }
}
