/*
 * Turns the modifiers picked for one game, plus their config section, into an immutable bundle of
 * resolved numbers that the rest of the game reads through getters. Apart from the shared NONE
 * instance, `of` is the only way to build one. It reads config values only for the modifiers that
 * are present and clamps each into a fixed range. Absent modifiers keep neutral values
 * (multipliers 1.0, zero powers, health and speed 0, time -1), so any getter can be read without
 * first checking `has`.
 */
package com.jaldevik.hungergames.rules;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Parámetros de una partida ya resueltos a partir de sus modificadores: cooldown y
 * fuerza de las habilidades, poderes iniciales, salud máxima, hora fija y velocidad.
 */
public final class GameRules {

    /** Reglas clásicas: ningún modificador activo. */
    public static final GameRules NONE =
            new GameRules(EnumSet.noneOf(Modifier.class), 1.0, 1.0, 0, 0.0, -1L, 0);

    /**
     * Wraps an EnumSet in an unmodifiable view, so membership checks are cheap and iteration
     * follows the enum declaration order.
     */
    private final Set<Modifier> active;
    private final double powerCooldownMultiplier;
    private final double powerStrengthMultiplier;
    private final int startingPowers;
    private final double maxHealth;
    /**
     * -1 means the day cycle is not fixed. Any configured value is wrapped into 0 to 23999, so
     * `eternalNight` only has to test for a non-negative value.
     */
    private final long fixedTime;
    private final int speedLevel;

    private GameRules(Set<Modifier> active, double powerCooldownMultiplier,
                      double powerStrengthMultiplier, int startingPowers,
                      double maxHealth, long fixedTime, int speedLevel) {
        this.active = Collections.unmodifiableSet(active);
        this.powerCooldownMultiplier = powerCooldownMultiplier;
        this.powerStrengthMultiplier = powerStrengthMultiplier;
        this.startingPowers = startingPowers;
        this.maxHealth = maxHealth;
        this.fixedTime = fixedTime;
        this.speedLevel = speedLevel;
    }

    /**
     * Resuelve las reglas de una partida a partir de sus modificadores y el config.
     * Una colección vacía da {@link #NONE}: el clásico no necesita leer el config.
     */
    static GameRules of(Collection<Modifier> picked, ConfigurationSection cfg) {
        // Besides skipping config reads, this early return is required: EnumSet.copyOf throws on
        // an empty collection that is not itself an EnumSet.
        if (picked == null || picked.isEmpty()) return NONE;
        // Duplicates in `picked` collapse into a single entry here.
        Set<Modifier> active = EnumSet.copyOf(picked);

        // `cfg` is only read when DOUBLE_POWERS, DOUBLE_HEALTH, ETERNAL_NIGHT or SPEED is active,
        // so NO_REFILL on its own needs no config.
        double cooldown = 1.0;
        double strength = 1.0;
        int starting = 0;
        if (active.contains(Modifier.DOUBLE_POWERS)) {
            String base = Modifier.DOUBLE_POWERS.configPath();
            // With the defaults, recharge time halves and strength doubles. An out-of-range value
            // such as 25 is pulled back to 10.0.
            cooldown = clamp(cfg.getDouble(base + ".cooldown-multiplier", 0.5), 0.0, 10.0);
            strength = clamp(cfg.getDouble(base + ".strength-multiplier", 2.0), 0.1, 10.0);
            // The int is clamped as a double, and the cast back is exact because the result lies
            // between 0 and 9.
            starting = (int) clamp(cfg.getInt(base + ".starting-powers", 1), 0, 9);
        }

        double maxHealth = 0.0;
        if (active.contains(Modifier.DOUBLE_HEALTH)) {
            String base = Modifier.DOUBLE_HEALTH.configPath();
            // Stays 0.0 when the modifier is absent, which `maxHealth` treats as unset. When
            // present, the value is kept between 1 and 1024 HP, with 40 as the default.
            maxHealth = clamp(cfg.getDouble(base + ".max-health", 40.0), 1.0, 1024.0);
        }

        long fixedTime = -1L;
        if (active.contains(Modifier.ETERNAL_NIGHT)) {
            String base = Modifier.ETERNAL_NIGHT.configPath();
            // floorMod wraps any tick count into one day: -6000 becomes 18000 and 30000 becomes
            // 6000. The result is never negative, so `eternalNight` is true whenever the modifier
            // is active.
            fixedTime = Math.floorMod(cfg.getLong(base + ".time", 18000L), 24000L);
        }

        int speedLevel = 0;
        if (active.contains(Modifier.SPEED)) {
            String base = Modifier.SPEED.configPath();
            // The level is forced to at least 1 while the modifier is on, so a 0 from `speedLevel`
            // only ever means the modifier is absent.
            speedLevel = (int) clamp(cfg.getInt(base + ".level", 1), 1, 5);
        }

        return new GameRules(active, cooldown, strength, starting, maxHealth, fixedTime, speedLevel);
    }

    private static double clamp(double value, double min, double max) {
        // The inner min caps at `max` and the outer max lifts to `min`: clamp(12, 1, 5) gives 5,
        // and clamp(-3, 0, 9) gives 0.
        return Math.max(min, Math.min(max, value));
    }

    /** Si esta partida tiene el modificador indicado. */
    public boolean has(Modifier modifier) {
        return active.contains(modifier);
    }

    /** Igual que {@link #has(Modifier)}, por la clave en texto. */
    public boolean has(String id) {
        // Goes through `byId`, so text like "Double-Powers" also matches; null or unknown text
        // gives false instead of an exception.
        Modifier modifier = Modifier.byId(id);
        return modifier != null && active.contains(modifier);
    }

    /** Los modificadores activos en esta partida, en orden. */
    public List<Modifier> active() {
        // Returns a fresh immutable list in enum declaration order, whatever order the modifiers
        // were picked in.
        return List.copyOf(active);
    }

    /** Si esta partida no lleva ningún modificador. */
    public boolean isClassic() {
        return active.isEmpty();
    }

    /** Si el reabastecimiento está activo: no lo está con {@link Modifier#NO_REFILL}. */
    public boolean refillEnabled() {
        return !active.contains(Modifier.NO_REFILL);
    }

    /** Si los eventos corren en esta partida; no depende de ningún modificador. */
    public boolean eventsEnabled() {
        // Returns true for every game, NONE included.
        return true;
    }

    /** Si el ciclo día/noche está fijado en esta partida. */
    public boolean eternalNight() {
        return fixedTime >= 0;
    }

    /** La hora del día fijada, en ticks. Solo tiene efecto con {@link #eternalNight()}. */
    public long fixedTime() {
        return fixedTime;
    }

    /** Multiplicador sobre la recarga de las habilidades. */
    public double powerCooldownMultiplier() {
        return powerCooldownMultiplier;
    }

    /** Multiplicador sobre la fuerza de las habilidades. */
    public double powerStrengthMultiplier() {
        return powerStrengthMultiplier;
    }

    /** La fuerza de una habilidad con el modificador aplicado, tope 1.0. */
    public double powerStrength(double base) {
        // Caps the scaled result at 1.0: base 0.4 with multiplier 2.0 gives 0.8, while base 0.6
        // gives 1.2 and is returned as 1.0.
        return Math.min(1.0, base * powerStrengthMultiplier);
    }

    /** Cuántas habilidades extra recibe cada jugador al empezar. */
    public int startingPowers() {
        return startingPowers;
    }

    /** La salud máxima de esta partida en HP, o 0 si no lleva el modificador. */
    public double maxHealth() {
        return maxHealth;
    }

    /** El nivel de velocidad que recibe cada jugador, o 0 si no lleva el modificador. */
    public int speedLevel() {
        return speedLevel;
    }
}
