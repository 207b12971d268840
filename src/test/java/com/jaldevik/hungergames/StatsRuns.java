/*
 * Shared setup of the stats and storage tests: config.yml of a run folder (no outside calls, short
 * match timings, SQLite or the MariaDB of .ci/mariadb.sh with a table prefix of its own), the arena
 * alpha built from the console, a match, waiting for a text printed after some console lines, and a
 * TCP relay in front of MariaDB that a test can cut to take the database away.
 */
package com.jaldevik.hungergames;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class StatsRuns {
    private static final List<String> BASE = List.of("telemetry.enabled: false", "update-checker.enabled: false",
            "timings.lobby-full-countdown: 1", "timings.pedestal: 1", "timings.ending: 1", "points.min-game-seconds: 0");

    private StatsRuns() {
    }

    /** A table prefix that no other test and no earlier run uses. */
    static String prefix(String test) {
        return test + "_" + Long.toString(System.currentTimeMillis(), 36) + "_";
    }

    /** Adds lines (dotted keys) to the folder's config.yml, written with the base lines first. */
    static Path config(Path dir, String... lines) {
        try {
            Path file = Files.createDirectories(dir.resolve("plugins/HungerGames")).resolve("config.yml");
            if (!Files.exists(file)) Files.write(file, BASE);
            Files.write(file, List.of(lines), StandardOpenOption.APPEND);
            return dir;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** config.yml lines for MariaDB (database hg, user hg) on that port. */
    static String[] mysql(String prefix, String password, int port) {
        return new String[] {"storage.type: mysql", "storage.mysql.port: " + port, "storage.mysql.database: hg",
                "storage.mysql.user: hg", "storage.mysql.password: " + password, "storage.mysql.table-prefix: " + prefix};
    }

    /** Builds, saves and enables the flat arena alpha for exactly that many players. */
    static void arena(StandIn s, int players) {
        s.send("op admin", "join admin", "as admin hg map create alpha flat", "as admin hg set center");
        for (int i = 0; i < players; i++) {
            s.send("move admin " + (i == 2 ? 0 : 10 - 20 * i) + " 65 " + (i == 2 ? 10 : 0), "as admin hg set spawn");
        }
        s.send("as admin hg set border 100 10", "as admin hg set players " + players + " " + players, "as admin hg save");
        until(s, "Map alpha saved", "tick 10");
        after(s, "Arena alpha enabled", "as admin hg arena enable alpha", "quit admin");
    }

    /** The online players join alpha; the winner kills the others in turn and the game ends. */
    static void match(StandIn s, String winner, String... losers) {
        s.send("as " + winner + " hg join alpha");
        for (String loser : losers) s.send("as " + loser + " hg join alpha");
        until(s, "[" + winner + "] [HG] The game has begun", "tick 20");
        for (String loser : losers) s.send("hit " + winner + " " + loser + " 20");
        until(s, "[" + winner + "] Game over on alpha", "tick 20");
    }

    /** Sends the lines once, then ticks until a line printed after them contains the text; returns it. */
    static String after(StandIn s, String text, String... lines) {
        return wait(s, false, text, lines);
    }

    /** Sends the lines again and again until a line printed after the first send contains the text. */
    static String until(StandIn s, String text, String... lines) {
        return wait(s, true, text, lines);
    }

    private static String wait(StandIn s, boolean repeat, String text, String... lines) {
        int from = s.output().length();
        s.send(lines);
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; ) {
            for (String line : s.output().substring(from).split("\n")) {
                if (line.contains(text)) return line;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            if (repeat) s.send(lines); else s.send("tick 1");
        }
        throw new AssertionError("nothing contains " + text + " in:\n" + s.output().substring(from));
    }

    /** A relay on 127.0.0.1 to MariaDB; close() takes the database away, open() brings it back. */
    static final class Relay implements AutoCloseable {
        final int port;
        private final List<Socket> sockets = new CopyOnWriteArrayList<>();
        private ServerSocket server;

        Relay() throws IOException {
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            port = server.getLocalPort();
            accept();
        }

        void open() throws IOException {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            accept();
        }

        private void accept() {
            ServerSocket listening = server;
            Thread.ofVirtual().start(() -> {
                try {
                    while (true) {
                        Socket in = listening.accept();
                        Socket out = new Socket("127.0.0.1", 3307);
                        sockets.addAll(List.of(in, out));
                        pump(in, out);
                        pump(out, in);
                    }
                } catch (IOException closed) {
                    // close() ends the relay.
                }
            });
        }

        private static void pump(Socket from, Socket to) {
            Thread.ofVirtual().start(() -> {
                try (from; to) {
                    from.getInputStream().transferTo(to.getOutputStream());
                } catch (IOException ignored) {
                    // One side closed.
                }
            });
        }

        @Override
        public void close() throws IOException {
            server.close();
            for (Socket socket : sockets) socket.close();
            sockets.clear();
        }
    }
}
