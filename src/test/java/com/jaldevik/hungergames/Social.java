/*
 * Shared test setup for the season and social jobs (Q): runs with a config.yml that keeps telemetry
 * and the update check off, the arena alpha (Arenas) with tributes a and b online, the match on it
 * that a wins over b after more than a minute, and the flat arena duo (teams of two, spawns at x 10,
 * 11, -10, -11, ground at y -3) with a and b in a party against c and d, 65 s into its match.
 */
package com.jaldevik.hungergames;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

final class Social {
    static final String[] MATCH = {"as a hg join alpha", "as b hg join alpha", "tick 400", "tick 1500",
        "hit a b 100", "tick 440"};

    private static final String[] DUO = {"op admin", "join admin", "as admin hg map create duo flat",
        "as admin hg set center", "move admin 10 -2 0", "as admin hg set spawn", "move admin 11 -2 0",
        "as admin hg set spawn", "move admin -10 -2 0", "as admin hg set spawn", "move admin -11 -2 0",
        "as admin hg set spawn", "as admin hg set border 60 10", "as admin hg set players 4 4", "as admin hg save",
        "tick 30", "hg arena enable duo", "hg arena set duo team-size 2", "join a", "join b", "join c", "join d",
        "as a hg party invite b", "as b hg party accept", "as a hg join duo", "as c hg join duo",
        "as d hg join duo", "tick 400", "tick 1500"};

    private Social() {
    }

    /** The lines on a server in dir whose config.yml holds the given YAML; everything printed. */
    static String run(Path dir, String config, String... lines) {
        file(dir, "config.yml", HostSetup.QUIET + config);
        return StandIn.run(dir, true, lines);
    }

    /** alpha set up and enabled, a and b online, then the lines. */
    static String[] alpha(String... more) {
        return Arenas.alpha(join(new String[] {"join a", "join b"}, more));
    }

    /** The duo match running, then the lines. */
    static String[] duo(String... more) {
        return join(DUO, more);
    }

    static String[] join(String[] lines, String... more) {
        return Stream.concat(Stream.of(lines), Stream.of(more)).toArray(String[]::new);
    }

    /** Writes a file of the plugin's data folder under dir (e.g. lang/en.yml). */
    static void file(Path dir, String name, String text) {
        try {
            Path f = dir.resolve("plugins/HungerGames/" + name);
            Files.createDirectories(f.getParent());
            Files.writeString(f, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
