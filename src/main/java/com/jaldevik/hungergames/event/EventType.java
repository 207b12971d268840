/*
 * Lists the global events. Each has an id that forms its config and message key prefixes and is
 * used for parsing and tab completion.
 */
package com.jaldevik.hungergames.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Every timed global event and its config root. */
public enum EventType {
    FEAST("feast"),
    FOG("fog"),
    ACID_RAIN("acid-rain"),
    GLOW("glow");

    private final String id;

    EventType(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    String path(String key) {
        // For ACID_RAIN, path("damage") gives "events.acid-rain.damage".
        return "events." + id + "." + key;
    }

    String lang(String key) {
        // For ACID_RAIN, lang("start") gives "event.acid-rain.start".
        return "event." + id + "." + key;
    }

    /** The ids of every event, for tab completion. */
    public static List<String> ids() {
        List<String> out = new ArrayList<>();
        for (EventType type : values()) out.add(type.id);
        return out;
    }

    /** @return the event with this id, ignoring case and allowing underscores; null if none. */
    public static EventType parse(String input) {
        if (input == null) return null;
        // Input " ACID_RAIN " becomes "acid-rain" and matches that id.
        String wanted = input.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        for (EventType type : values()) if (type.id.equals(wanted)) return type;
        return null;
    }
}
