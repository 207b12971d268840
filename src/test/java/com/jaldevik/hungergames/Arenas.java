/*
 * Shared test setup: the console lines that build the playable arena "alpha" through the plugin's
 * own setup commands. The operator "admin" joins and creates the flat map alpha (ground at y -3,
 * players stand at y -2), sets the center at the editor spawn (0.5 -1 0.5), spawns at 10 -2 0 and
 * -10 -2 0, border 60 to 10, players 2-2, places one chest at 20 -2 20 (tier 1: outside the tier-2
 * radius of 12 around the center), saves (admin is back in the main world, in no game) and enables
 * alpha. Tests append their own lines:
 * StandIn.run(dir, true, Arenas.alpha("join alice", ...)).
 */
package com.jaldevik.hungergames;

import java.util.stream.Stream;

final class Arenas {
    /** The setup lines; afterwards alpha is saved, enabled and joinable. */
    static final String[] ALPHA = {
        "op admin", "join admin", "as admin hg map create alpha flat", "as admin hg set center",
        "move admin 10 -2 0", "as admin hg set spawn", "move admin -10 -2 0", "as admin hg set spawn",
        "as admin hg set border 60 10", "as admin hg set players 2 2", "place admin 20 -2 20 CHEST",
        "as admin hg save", "tick 30", "as admin hg arena enable alpha"};

    private Arenas() {
    }

    /** ALPHA followed by the given lines. */
    static String[] alpha(String... more) {
        return Stream.concat(Stream.of(ALPHA), Stream.of(more)).toArray(String[]::new);
    }
}
