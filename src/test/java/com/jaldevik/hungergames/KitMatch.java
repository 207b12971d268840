/*
 * Test helper for the kit, power, modifier, compass, event and combat jobs: a server whose bundled
 * files are edited before it starts, the shared arena alpha (spawns at 10 -2 0 and -10 -2 0, a
 * tier-1 chest at 20 -2 20) with the players a and b online, the lines that ready both for a
 * match, and points given once a player's stats have loaded (they load on a thread of their own,
 * not with the ticks).
 */
package com.jaldevik.hungergames;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

final class KitMatch {
    /** Arena alpha (Arenas.ALPHA) saved and enabled, then a and b log in. */
    static final String[] ALPHA = Arenas.alpha("join a", "join b");
    /** a and b join alpha and get ready; 540 ticks later the pedestals are over and the fight is on. */
    static final String[] READY = {"as a hg join alpha", "as b hg join alpha", "tick 5", "as a hg ready", "as b hg ready"};

    private KitMatch() {
    }

    /**
     * Starts a Paper server in dir. Each edit is a bundled file name followed by pairs of a text in
     * it and its replacement; the edited file is put into the plugin folder first.
     */
    static StandIn start(Path dir, String[]... edits) throws IOException {
        for (String[] edit : edits) {
            String text = Files.readString(Path.of("target", "classes", edit[0]));
            for (int i = 1; i < edit.length; i += 2) {
                if (!text.contains(edit[i])) {
                    throw new AssertionError(edit[0] + " has no " + edit[i]);
                }
                text = text.replace(edit[i], edit[i + 1]);
            }
            Path file = dir.resolve("plugins/HungerGames/" + edit[0]);
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        }
        return StandIn.start(dir, true);
    }

    /** Gives a player n points, asking again while the player's stats are not loaded yet. */
    static void points(StandIn server, String name, int n) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            int seen = server.output().length();
            server.send("hg points " + name + " " + n);
            String reply;
            while (!(reply = server.output().substring(seen)).contains("[console]")) {
                Thread.sleep(10);
            }
            if (reply.contains("Changed the points")) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the stats of " + name + " did not load:\n" + server.output());
    }
}
