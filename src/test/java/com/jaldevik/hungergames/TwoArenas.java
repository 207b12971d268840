/*
 * Shared test setup for the vote, menu and sign jobs: the console lines that build the playable
 * arenas "alpha" and "beta" through the plugin's own setup commands (operator "admin": flat map,
 * center at the editor spawn, spawns at 10 -2 0 and -10 -2 0, border 60 to 10, players 2-2, save,
 * enable). The server folder is built once per test run and copied into each test's folder.
 */
package com.jaldevik.hungergames;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

final class TwoArenas {
    static final String[] SCRIPT = Stream.concat(Stream.of("op admin", "join admin"),
            Stream.of("alpha", "beta").flatMap(n -> Stream.of("as admin hg map create " + n + " flat",
                    "as admin hg set center", "move admin 10 -2 0", "as admin hg set spawn",
                    "move admin -10 -2 0", "as admin hg set spawn", "as admin hg set border 60 10",
                    "as admin hg set players 2 2", "as admin hg save", "tick 60",
                    "as admin hg arena enable " + n))).toArray(String[]::new);

    private static Path template;

    private TwoArenas() {
    }

    /** Fills dir with a server folder in which alpha and beta are enabled. */
    static synchronized Path into(Path dir) {
        try {
            if (template == null) {
                Path t = Files.createTempDirectory(Path.of("target"), "two-arenas");
                String out = StandIn.run(t, true, SCRIPT);
                if (!out.contains("Arena beta enabled.")) {
                    throw new AssertionError(out);
                }
                template = t;
            }
            try (Stream<Path> files = Files.walk(template)) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    Path to = dir.resolve(template.relativize(f).toString());
                    if (Files.isDirectory(f)) {
                        Files.createDirectories(to);
                    } else {
                        Files.copy(f, to);
                    }
                }
            }
            return dir;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
