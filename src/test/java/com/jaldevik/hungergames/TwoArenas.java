/*
 * Shared test setup for the vote, menu and sign jobs: the playable arenas "alpha" and "beta", both
 * built by the lines of Arenas.ALPHA (beta with its name changed). The server folder is built once
 * per test run (under target/) and copied into each test's folder.
 */
package com.jaldevik.hungergames;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

final class TwoArenas {
    static final String[] SCRIPT = Stream.concat(Stream.of(Arenas.ALPHA),
            Stream.of(Arenas.ALPHA).skip(2).map(l -> l.replace("alpha", "beta"))).toArray(String[]::new);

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
