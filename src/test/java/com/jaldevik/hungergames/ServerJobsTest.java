/*
 * Jobs S1-S8: the stand-in server loads the plugin, runs its commands, help, permissions, tab
 * completion, reload, mode switch, bundled files and messages.
 */
package com.jaldevik.hungergames;

import static java.nio.file.StandardOpenOption.APPEND;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerJobsTest {
    @TempDir
    Path dir;

    @Test
    void s1StartsAndStopsOnPaperAndSpigot() {
        // With no lines the server only starts and stops; true selects Paper, and no SEVERE line
        // may appear.
        String paper = StandIn.run(dir.resolve("paper"), true);
        assertTrue(paper.contains("Platform: Paper"), paper);
        assertTrue(paper.contains("ready. Playable arenas: 0 | combat: hybrid | mode: shared"), paper);
        assertTrue(paper.contains("[INFO] [HungerGames] Disabling HungerGames"), paper);
        assertFalse(paper.contains("[SEVERE]"), paper);

        // false runs the Spigot layer, which must report the adventure text output.
        String spigot = StandIn.run(dir.resolve("spigot"), false);
        assertTrue(spigot.contains("Platform: Spigot (Spigot compatibility layer, text output: adventure-platform-bukkit)"), spigot);
        assertFalse(spigot.contains("[SEVERE]"), spigot);
    }

    /** A run folder with the playable arena m and these config.yml lines (no telemetry or update check). */
    private Path arena(String... config) throws IOException {
        // The run folder sits in dir, so s6 and s8 each build their own.
        Path run = dir.resolve("run"), hg = run.resolve("plugins/HungerGames");
        Files.createDirectories(hg.resolve("maps/m"));
        Files.createDirectories(hg.resolve("arenas"));
        // The map folder needs only an empty level.dat here.
        Files.writeString(hg.resolve("maps/m/level.dat"), "");
        Files.writeString(hg.resolve("arenas/m.yml"),
                "enabled: true\npedestals: ['0,64,0', '5,64,5']\ncenter: '0,64,0'\nborder: {start: 50, end: 10}\n");
        Files.writeString(hg.resolve("config.yml"),
                "telemetry: {enabled: false}\nupdate-checker: {enabled: false}\n" + String.join("\n", config) + "\n");
        return run;
    }

    @Test
    void s2HelpPagesByPermission() {
        // The console sees the admin and setup help. bob, not op, gets the same player page 3 but
        // the admin pages are refused.
        String out = StandIn.run(dir, true, "hg", "hg help 3", "hg help admin 7", "hg help setup", "hg help 9",
                "join bob", "as bob hg help 3", "as bob hg help admin");
        assertTrue(out.contains("[console] Page 1/3. Next: /hg help 2"), out);
        assertTrue(out.contains("[console] Admin commands: /hg help admin. Setup guide: /hg help setup"), out);
        assertTrue(out.contains("[console] ----- HungerGames admin (7/7) -----\n[console] /hg storage import [force]"), out);
        assertTrue(out.contains("[console] 7. /hg arena enable <map>, then try it with /hg test <map> bots 3"), out);
        assertTrue(out.contains("[console] [HG] There is no page 9. Pages: 1-3."), out);
        assertTrue(out.contains("[bob] /hg again [watch]"), out);
        assertFalse(out.contains("[bob] Admin commands"), out);
        assertTrue(out.contains("[bob] [HG] You don't have permission to do that."), out);
    }

    @Test
    void s3PermissionGatePlayersOnlyAndUnknown() {
        String out = StandIn.run(dir, true, "join bob", "as bob hg reload", "as bob hg mode", "hg join", "hg foo",
                "op bob", "as bob hg mode");
        // split with -1 keeps trailing pieces, so the count is exactly the number of refusals: 2,
        // for reload and for mode before bob is opped.
        assertEquals(2, out.split("\\[bob\\] \\[HG\\] You don't have permission to do that.", -1).length - 1, out);
        assertTrue(out.contains("[console] [HG] Only players can use this command."), out);
        assertTrue(out.contains("[console] [HG] Unknown subcommand foo. Try /hg help."), out);
        assertTrue(out.contains("[bob] [HG] Usage: /hg mode <shared|dedicated> (now: shared)"), out);
    }

    @Test
    void s4TabCompletionBySender() {
        // bob, not op, sees only player subcommands, while alice, an op, gets the admin ones
        // filtered by prefix, such as "st" giving five.
        String out = StandIn.run(dir, true, "join bob", "join alice", "op alice", "tab bob hg ", "tab alice hg st",
                "tab alice hg storage ", "tab alice hg storage import ", "tab alice hg mode dedicated ");
        assertTrue(out.contains("[tab] join, leave, arenas, kits, ready, stats, top, modifiers, vote, party, cosmetics, "
                + "sponsor, season, help, again\n"), out);
        assertTrue(out.contains("[tab] stats, start, stop, storage, status\n"), out);
        assertTrue(out.contains("[tab] migrate, import\n"), out);
        assertTrue(out.contains("[tab] force\n"), out);
        assertTrue(out.contains("[tab] confirm\n"), out);
    }

    @Test
    void s5ReloadStepsAndBrokenConfigNeverOverwritten() throws IOException {
        // One server stays up across three reloads: a good one, one with broken lang, and one with
        // broken config.
        Path run = dir.resolve("run"), hg = run.resolve("plugins/HungerGames"), config = hg.resolve("config.yml");
        String broken;
        try (StandIn server = StandIn.start(run, true)) {
            server.send("hg reload").await("\\[console\\] \\[HG\\] HungerGames reloaded\\.");
            // Appending an unclosed list breaks the YAML of lang/en.yml.
            Files.writeString(hg.resolve("lang/en.yml"), "x: [\n", APPEND);
            server.send("hg reload").await("\\[console\\] \\[HG\\] Could not reload lang: ");
            Files.writeString(config, "bad: [\n", APPEND);
            broken = Files.readString(config);
            // A broken config blocks both the reload and the mode change, and the file must keep
            // its broken bytes.
            server.send("hg reload", "hg mode dedicated confirm").await("config.yml has an error, so nothing was changed");
            String out = server.stop();
            assertTrue(out.contains("[console] [HG] config.yml has a YAML error, so nothing was reloaded: "), out);
        }
        assertEquals(broken, Files.readString(config));
        // A fresh start with the broken file runs on defaults and still must not rewrite it.
        String out = StandIn.run(run, true);
        assertTrue(out.contains("config.yml has a YAML error and was NOT updated or changed"), out);
        assertTrue(out.contains("The plugin runs with the DEFAULT values until you fix it"), out);
        assertEquals(broken, Files.readString(config));
    }

    @Test
    void s6ModeSwitchBusyAndConfirm() throws IOException {
        Path run = arena();
        // The mode switch is refused while bob's game runs; after hg stop it needs confirmation,
        // and switching back asks again.
        String out = StandIn.run(run, true, "join bob", "as bob hg join m", "tick", "hg mode dedicated",
                "as bob hg leave", "hg stop", "tick", "hg mode dedicated", "hg mode dedicated confirm", "hg mode shared");
        assertTrue(out.contains("[console] [HG] Games are running. Stop them first with /hg stop."), out);
        assertTrue(out.contains("[console] Confirm with /hg mode dedicated confirm"), out);
        assertTrue(out.contains("[console] [HG] Server mode changed to dedicated."), out);
        assertTrue(out.contains("[console] Confirm with /hg mode shared confirm"), out);
        assertTrue(Files.readString(run.resolve("plugins/HungerGames/config.yml")).contains("\nserver-mode: dedicated\n"));
    }

    @Test
    void s7FilesWrittenKeptAndUpdated() throws IOException {
        Path run = dir.resolve("run"), hg = run.resolve("plugins/HungerGames");
        List<String> files = List.of("config.yml", "lang/en.yml", "lang/es.yml", "loot.yml", "kits.yml", "cosmetics.yml",
                "sponsors.yml");
        // The first run writes the bundled files; the second must find them current and make no
        // backup.
        StandIn.run(run, true, false);
        String second = StandIn.run(run, true);
        assertFalse(second.contains("backup"), second);
        for (String f : files) {
            // Each written file must equal the copy in target/classes byte for byte.
            assertEquals(Files.readString(Path.of("target/classes", f)), Files.readString(hg.resolve(f)), f);
        }
        // Removes points.win's line and adds the old key stats.win-points: 42, which the next
        // start must move to points.win.
        Files.writeString(hg.resolve("config.yml"), Files.readString(hg.resolve("config.yml")).replace("  win: 30\n", "")
                + "stats:\n  win-points: 42\n");
        // Drops the prefix from es.yml so it must be added back. Lowering loot-version to 1 makes
        // the start check for missing loot.
        Files.writeString(hg.resolve("lang/es.yml"), Files.readString(hg.resolve("lang/es.yml")).replaceFirst("\nprefix: .*", ""));
        Files.writeString(hg.resolve("loot.yml"), Files.readString(hg.resolve("loot.yml")).replace("loot-version: 2", "loot-version: 1"));
        String third = StandIn.run(run, true);
        assertTrue(third.contains("config.yml: old option stats.win-points moved to points.win (42)."), third);
        assertTrue(third.contains("lang/es.yml: added 1 new option(s): prefix"), third);
        assertTrue(third.contains("loot.yml: no new loot was missing; marked as loot-version: 2."), third);
        assertTrue(Files.readString(hg.resolve("config.yml")).contains("\n  win: 42\n"));
        // The migration leaves a config.yml.bak-v1-* copy next to the files.
        try (var listed = Files.list(hg)) {
            assertTrue(listed.anyMatch(p -> p.getFileName().toString().startsWith("config.yml.bak-v1-")));
        }
    }

    @Test
    void s8MessagesTitlesActionBarsAndSoundsInSpanish() throws IOException {
        Path run = arena("language: es");
        Files.createDirectories(run.resolve("plugins/HungerGames/lang"));
        // The custom es.yml mixes & colours and MiniMessage tags in the prefix and the
        // unknown-command text; the output must show them as plain text.
        Files.writeString(run.resolve("plugins/HungerGames/lang/es.yml"),
                "prefix: '&6[J]&r '\ncommand:\n  unknown: '<red>No existe <bold>{sub}</bold>&a!'\n");
        // 800 ticks run through the countdown into play, and acid rain is then forced on m for 400
        // ticks.
        String out = StandIn.run(run, true, "hg foo", "join bob", "join carl", "as bob hg join m", "tick",
                "as carl hg join m", "tick", "hg start m", "tick 800", "hg event acid-rain m", "tick 400");
        assertTrue(out.contains("[console] [J] No existe foo!"), out);
        assertTrue(out.contains("[bob] [J] La partida empieza en 5 segundos.\n[bob sound] block.note_block.hat"), out);
        assertTrue(out.contains("[bob title] 10\n[bob subtitle] ¡Prepárate!\n[bob sound] block.note_block.pling"), out);
        assertTrue(out.contains("[bob actionbar] ¡La lluvia ácida te quema! Ponte bajo techo."), out);
        // No message, title, subtitle or action bar line may be only a dotted lowercase key, which
        // would mean a text was not found in Spanish.
        assertFalse(Pattern.compile("(?m)^\\[\\w+( title| subtitle| actionbar)?] (\\[J] )?[a-z-]+(\\.[a-z0-9_-]+)+$").matcher(out).find(), out);
    }
}
