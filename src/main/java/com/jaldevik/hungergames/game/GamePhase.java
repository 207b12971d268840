package com.jaldevik.hungergames.game;

import com.jaldevik.hungergames.util.Msg;

/** The phases a match moves through, from world loading to the end. */
public enum GamePhase {
    LOADING("loading"),
    WAITING("waiting"),
    PEDESTALS("pedestals"),
    LIVE("live"),
    PRE_DEATHMATCH("pre-deathmatch"),
    DEATHMATCH("deathmatch"),
    ENDING("ending");

    /**
     * Also used to build the "phase.<key>" message lookup, so changing a key needs a matching
     * message entry.
     */
    private final String key;

    GamePhase(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }

    /** Localized display name, falling back to the key before the messages load. */
    public String label() {
        Msg m = Msg.get();
        return m == null ? key : m.raw("phase." + key);
    }

    /** Whether this is one of the fighting phases. */
    public boolean isCombat() {
        // LOADING, WAITING, PEDESTALS and ENDING are the non-combat phases.
        return this == LIVE || this == PRE_DEATHMATCH || this == DEATHMATCH;
    }
}
