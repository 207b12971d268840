/*
 * Shared test setup for the season and social jobs (Q): console lines that build a playable flat
 * arena through the plugin's setup commands ("alpha": two tributes a and b; "duo": teams of two, a
 * and b in a party against c and d, ground at y -3), the match on alpha that a wins over b after
 * more than a minute, and setting files written before a server starts.
 */
package com.jaldevik.hungergames;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

final class Social {
    /** a and b join alpha; the match runs 65 s, a kills b and the room closes. */
    static final String[] MATCH = {"as a hg join alpha", "as b hg join alpha", "tick 400", "tick 1500",
        "hit a b 100", "tick 440"};

    private Social() {
    }

    /** alpha set up and enabled, a and b online, then the given lines. */
    static String[] alpha(String... more) {
        return arena("alpha", List.of("10", "-10"), List.of("join a", "join b"), more);
    }

    /** duo (team size 2) set up, a, b, c, d online and in it, 65 s into the match, then the lines. */
    static String[] duo(String... more) {
        return arena("duo", List.of("10", "11", "-10", "-11"), List.of("hg arena set duo team-size 2", "join a", "join b",
                "join c", "join d", "as a hg party invite b", "as b hg party accept", "as a hg join duo",
                "as c hg join duo", "as d hg join duo", "tick 400", "tick 1500"), more);
    }

    private static String[] arena(String name, List<String> spawns, List<String> then, String... more) {
        List<String> lines = new ArrayList<>(List.of("op admin", "join admin",
                "as admin hg map create " + name + " flat", "as admin hg set center"));
        for (String x : spawns) {
            lines.add("move admin " + x + " -2 0");
            lines.add("as admin hg set spawn");
        }
        lines.addAll(List.of("as admin hg set border 60 10", "as admin hg set players " + spawns.size() + " " + spawns.size(),
                "as admin hg save", "tick 30", "hg arena enable " + name));
        lines.addAll(then);
        lines.addAll(List.of(more));
        return lines.toArray(String[]::new);
    }

    /** Writes a file of the plugin's data folder under dir (e.g. config.yml) and returns dir. */
    static Path file(Path dir, String name, String text) {
        try {
            Path f = dir.resolve("plugins/HungerGames/" + name);
            Files.createDirectories(f.getParent());
            Files.writeString(f, text);
            return dir;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
