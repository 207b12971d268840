/*
 * Shared set-up of the network and services tests: config.yml written as an owner would, server
 * folders behind the proxy stand-in (forwarding on in spigot.yml and config/paper-global.yml), the
 * console script that builds and enables a small arena, and a wait for what real hosts (MariaDB, the
 * server-list ping) answer in their own time.
 */
package com.jaldevik.hungergames;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class HostSetup {
    /** Keeps runs that tick far from the outside addresses of telemetry and the update check. */
    static final String QUIET = "telemetry:\n  enabled: false\nupdate-checker:\n  enabled: false\n";

    private HostSetup() {
    }

    /** The storage section for the test MariaDB (database hg) with this table prefix. */
    static String mysql(String prefix) {
        return "storage:\n  type: mysql\n  mysql:\n    host: 127.0.0.1\n    port: 3307\n    database: hg\n"
                + "    user: hg\n    password: hg\n    table-prefix: " + prefix + "\n";
    }

    /** Writes the plugin's config.yml in the server folder (the plugin adds every missing option). */
    static void config(Path dir, String yaml) {
        write(dir.resolve("plugins/HungerGames/config.yml"), yaml);
    }

    /** Starts a server behind the proxy stand-in on a fixed port, named NAME there. */
    static StandIn proxied(Path dir, int port, String name, String config) {
        config(dir, config + QUIET);
        write(dir.resolve("spigot.yml"), "settings:\n  bungeecord: true\n");
        write(dir.resolve("config/paper-global.yml"), "proxies:\n  bungee-cord:\n    online-mode: false\n");
        return StandIn.start(dir, true, "server-port=" + port, "server-ip=127.0.0.1", "online-mode=false",
                "server-name=" + name, "proxy-servers=lobby, game1");
    }

    /** Console lines that build the arena "arena1" with this many spawns and enable it. */
    static String[] arena(int spawns) {
        List<String> lines = new ArrayList<>(List.of("op admin", "join admin", "as admin hg map create arena1 flat",
                "as admin hg set center", "as admin hg set border 100 20"));
        for (int i = 0; i < spawns; i++) {
            lines.add("move admin " + 3 * i + " -60 3");
            lines.add("as admin hg set spawn");
        }
        lines.addAll(List.of("as admin hg save", "tick 100", "as admin hg arena enable arena1", "quit admin"));
        return lines.toArray(String[]::new);
    }

    /** Sends the lines again and again until the output matches (30 s at most) and returns the match. */
    static String until(StandIn server, String regex, String... lines) {
        Matcher m = Pattern.compile(regex).matcher("");
        for (int i = 0; i < 100; i++) {
            server.send(lines);
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (m.reset(server.output()).find()) {
                return m.group();
            }
        }
        throw new AssertionError("no match for " + regex + " in:\n" + server.output());
    }

    private static void write(Path file, String text) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
