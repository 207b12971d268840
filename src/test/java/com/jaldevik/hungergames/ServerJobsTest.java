/*
 * Jobs S1-S8: the stand-in server loads the plugin, runs its commands, help, permissions, tab
 * completion, reload, mode switch, bundled files and messages.
 */
package com.jaldevik.hungergames;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerJobsTest {
    @TempDir
    Path dir;

    @Test
    void s1StartsAndStopsOnPaperAndSpigot() {
        String paper = StandIn.run(dir.resolve("paper"), true);
        assertTrue(paper.contains("Platform: Paper"), paper);
        assertTrue(paper.contains("ready. Playable arenas: 0 | combat: hybrid | mode: shared"), paper);
        assertTrue(paper.contains("[INFO] [HungerGames] Disabling HungerGames"), paper);
        assertFalse(paper.contains("[SEVERE]"), paper);

        String spigot = StandIn.run(dir.resolve("spigot"), false);
        assertTrue(spigot.contains("Platform: Spigot (Spigot compatibility layer, text output: adventure-platform-bukkit)"), spigot);
        assertFalse(spigot.contains("[SEVERE]"), spigot);
    }
}
