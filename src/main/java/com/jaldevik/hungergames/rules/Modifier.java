/*
 * Lists the per-game rule modifiers, each pairing a lowercase id with a default menu icon. The id
 * is the single source for each modifier's config path and message keys. `byId` maps free-form
 * user text back to a constant.
 */
package com.jaldevik.hungergames.rules;

import java.util.Locale;

import org.bukkit.Material;

/**
 * Reglas que se activan por partida. Sin ninguna el juego se juega a la clásica.
 *
 * <p>La clave ({@link #id()}) se usa tanto en la ruta del config como en las claves
 * de los mensajes. Los valores concretos de cada modificador los resuelve {@link GameRules}.
 */
public enum Modifier {

    /** Desactiva el reabastecimiento. */
    NO_REFILL("no_refill", Material.BARRIER),

    /** El ciclo día/noche se queda fijado a la hora que diga el config. */
    ETERNAL_NIGHT("eternal_night", Material.CLOCK),

    /** Las habilidades recargan antes y pegan más. */
    DOUBLE_POWERS("double_powers", Material.BLAZE_ROD),

    /** Cada jugador empieza con más salud máxima. */
    DOUBLE_HEALTH("double_health", Material.GOLDEN_APPLE),

    /** Cada jugador se mueve más rápido. */
    SPEED("speed", Material.SUGAR);

    /** El nombre bajo el que se vota, se configura y se mira en los mensajes. */
    private final String id;

    /** El icono por defecto con el que sale en el menú de votación. */
    private final Material defaultIcon;

    Modifier(String id, Material defaultIcon) {
        this.id = id;
        this.defaultIcon = defaultIcon;
    }

    public String id() {
        return id;
    }

    Material defaultIcon() {
        return defaultIcon;
    }

    /** Dónde cuelga este modificador en el config. */
    String configPath() {
        // For SPEED this gives "modifiers.list.speed", under which GameRules reads
        // "modifiers.list.speed.level".
        return "modifiers.list." + id;
    }

    /** La línea de mensajes con un texto de este modificador, como {@code modifier.speed.name}. */
    String langKey(String what) {
        // For example, langKey("name") on SPEED gives "modifier.speed.name", and the menu reads
        // name, short and description this way.
        return "modifier." + id + "." + what;
    }

    /** Resuelve una clave escrita por el usuario, con las variantes habituales (mayúsculas, guiones). */
    public static Modifier byId(String raw) {
        if (raw == null) return null;
        // Normalises the text before comparing: " Double-Powers " becomes "double_powers" and
        // matches DOUBLE_POWERS.
        String clean = raw.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        // A linear scan over values(). When nothing matches, including empty or blank input, the
        // method returns null.
        for (Modifier modifier : values()) {
            if (modifier.id.equals(clean)) return modifier;
        }
        return null;
    }
}
