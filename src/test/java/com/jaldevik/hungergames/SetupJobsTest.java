/*
 * Jobs E1-E15: maps and arena setup run from the stand-in server's console (map list/scan/create/
 * import, the editor and every set option, dome, save, the arena registry, delete, team size, loot
 * profile, test rooms, lobby, refill period, start-up housekeeping), each with its refusals.
 */
package com.jaldevik.hungergames;

import static com.jaldevik.hungergames.StandIn.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test runs one script on a fresh server, then checks the printed lines with has and the
 * files left in the plugin data folder.
 */
class SetupJobsTest {
    @TempDir
    Path dir;

    /**
     * Runs the lines on a Paper-mode server in dir with the default offline config and returns all
     * output after stop.
     */
    private String run(String... lines) {
        return StandIn.run(dir, true, lines);
    }

    private Path data(String file) {
        return dir.resolve("plugins/HungerGames/" + file);
    }

    @Test
    void e1MapListAndScan() throws IOException {
        Files.createDirectories(data("maps"));
        // The archive's entries sit under a "Beta Map" folder; the scan is expected to import it
        // as beta_map, lowercased with the space made an underscore, and move the zip into
        // maps/_importados.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(data("maps/Beta Map.zip")))) {
            zip.putNextEntry(new ZipEntry("Beta Map/level.dat"));
            zip.write(1);
            zip.closeEntry();
        }
        // Text under a .zip name cannot be extracted; the scan reports it and leaves the file
        // where it was.
        Files.writeString(data("maps/broken.zip"), "no zip");
        // hg map runs before the scan to show the empty list, and tick 2 lets the import finish
        // before the list.
        String out = run("op admin", "join admin", "as admin hg map", "as admin hg map scan", "tick 2", "as admin hg map list");
        has(out, "[admin] [HG] There are no maps yet.", "The map archive broken.zip could not be extracted",
                "[admin] [HG] Scan done: 1 maps found. New: beta_map", "[admin] [HG] Maps (1): beta_map");
        assertTrue(Files.isRegularFile(data("maps/beta_map/level.dat")) && Files.exists(data("arenas/beta_map.yml"))
                && Files.exists(data("maps/_importados/Beta Map.zip")) && Files.exists(data("maps/broken.zip")));
    }

    @Test
    void e2MapCreateNormalFlatVoid() {
        // Each successful create moves admin into that map's editor world hg_edit_<name>, so after
        // the last one, n with the default normal type, only hg_edit_n lists a player; an unknown
        // type gets the usage line and the console is refused.
        String out = run("op admin", "join admin", "as admin hg map create alpha flat", "as admin hg map create alpha",
                "as admin hg map create v void", "as admin hg map create x weird", "hg map create y", "as admin hg map create n",
                "worlds", "look admin");
        has(out, "[admin] [HG] Map alpha created. You are now in its editor.", "[admin] [HG] A map with that name already exists.",
                "[admin] [HG] Usage: /hg map create <name> [normal|flat|void]", "[console] [HG] Only players can use this command.",
                "hg_edit_alpha (flat)", "hg_edit_v (void)", "hg_edit_n (normal), 1 players", "[look admin] health 20, food 20, CREATIVE");
        assertTrue(Files.exists(data("arenas/n.yml")), out);
    }

    @Test
    void e3MapImport() throws IOException {
        Files.createDirectories(dir.resolve("oldworld/region"));
        // delta, given no world, copies admin's current world; tick 25 waits out the copies; eps
        // fails on a missing folder, and from the console the world argument is required.
        String out = run("op admin", "join admin", "as admin hg map import delta", "hg map import zeta oldworld", "tick 25",
                "as admin hg map import delta world", "as admin hg map import eps nowhere", "hg map import eps");
        has(out, "[admin] [HG] Copying the map, please wait...", "[admin] [HG] Map delta imported. Edit it with /hg edit delta.",
                "[console] [HG] Map zeta imported.", "[admin] [HG] A map with that name already exists.",
                "[admin] [HG] The world nowhere is not loaded and has no folder.", "[console] [HG] Usage: /hg map import <name> [world]");
        assertTrue(Files.exists(data("maps/delta/level.dat")) && Files.isDirectory(data("maps/zeta/region"))
                && Files.exists(data("arenas/zeta.yml")), out);
    }

    @Test
    void e4EditOpensTheEditor() {
        // The editor opens with setup 3/3, puts admin at the centre 0.50 -1 0.50 in creative mode
        // and holds the chest at 20 -2 20; no name, an unknown name or the console are refused.
        String out = run(Arenas.alpha("as admin hg edit alpha", "tick 2", "look admin", "block hg_edit_alpha 20 -2 20",
                "as admin hg edit", "as admin hg edit nothere", "hg edit alpha"));
        has(out, "[admin] [HG] Editing alpha. Set it up with /hg set, then /hg save.", "[admin] [HG] Setup complete (3/3).",
                "[look admin] at hg_edit_alpha 0.50 -1 0.50", "CREATIVE", "[block hg_edit_alpha 20 -2 20] CHEST",
                "[admin] [HG] Usage: /hg edit", "[admin] [HG] There is no map named nothere.", "[console] [HG] Only players");
    }

    @Test
    void e5SetOptionsSpawnsAndDelspawn() throws IOException {
        // x and z of spawns move to the block centre, so 10 -2 0 is stored as 10.5,-2.0,0.5, while
        // the waiting spawn keeps 0.0,-2.0,10.0. Three spawns are added, delspawn 9 is outside 1
        // to 3, and a bare delspawn drops #3, leaving 2. Refused: min above max, border start
        // below end, deathmatch 3, refill 5; refill 100000 is clamped to 86400.
        String out = run("op admin", "join admin", "as admin hg set center", "as admin hg map create alpha flat",
                "as admin hg delspawn", "as admin hg set center", "move admin 10 -2 0", "as admin hg set spawn",
                "move admin -10 -2 0", "as admin hg set pedestal", "move admin 0 -2 10", "as admin hg set spawn",
                "as admin hg spawns", "as admin hg delspawn 9", "as admin hg delspawn", "as admin hg set waiting",
                "as admin hg set spectator", "as admin hg set players 3 2", "as admin hg set players 2 4",
                "as admin hg set border 10 60", "as admin hg set border 60 10", "as admin hg set deathmatch 3",
                "as admin hg set deathmatch 20", "as admin hg set refill 5", "as admin hg set refill 100000",
                "as admin hg set refill 30",
                "as admin hg set name Alpha Woods", "as admin hg set bogus", "place admin 3 -2 3 CHEST",
                "move admin 3.5 -2 1.5 hg_edit_alpha 180 30", "as admin hg set tier2",
                "move admin 3.5 -2 1.5 hg_edit_alpha 0 30", "as admin hg set tier2");
        // The first tier2 try faces yaw 180, away from the chest at z 3 in Minecraft's yaw
        // convention, so no container is seen; at yaw 0, pitched down 30, it hits the chest.
        has(out, "[admin] [HG] You are not in a map editor.", "[admin] [HG] This map has no spawns", "Center set to your position.",
                "[admin] [HG] Setup 1/3. Missing: spawns (0/2), border", "[admin] [HG] Spawn #3 added.",
                "[admin] [HG] This map has 3 spawns.", "[admin] [HG] Invalid spawn number \"9\". Use 1 to 3.",
                "[admin] [HG] Spawn #3 removed.", "Waiting room spawn set", "Spectator spawn set",
                "Usage: /hg set players <min> <max>", "[admin] [HG] Players set to 2-4.",
                "The maximum of 4 is above the 2 spawns, so only 2 can play.", "Usage: /hg set border",
                "[admin] [HG] Setup complete (3/3). Save it with /hg save.", "Usage: /hg set deathmatch",
                "Deathmatch radius set to 20.", "Usage: /hg set refill", "This map refills its chests every 86400s.",
                "This map refills its chests every 30s.",
                "Display name set to Alpha Woods.", "[admin] [HG] Usage: /hg set", "Look at a chest or barrel within 6 blocks.",
                "[admin] [HG] This chest is now tier 2.");
        String yml = Files.readString(data("arenas/alpha.yml"));
        // The file keeps max 4 despite the warning and the last refill value, 30.
        has(yml, "display-name: Alpha Woods", "pedestals:\n- 10.5,-2.0,0.5", "center: 0.5,-1.0,0.5", "waiting-spawn: 0.0,-2.0,10.0",
                "deathmatch-radius: 20", "start: 60", "max: 4", "tier2-chests:\n- 3,-2,3", "refill-seconds: 30");
    }

    @Test
    void e6DomeBuiltAndRemoved() {
        // The dome needs a centre first; 4 gets the usage line and 500 is over the 150 maximum.
        // tick 20 lets the blocks appear before x 10 is read; a second dome is refused while one
        // exists, and remove clears the same 1434 blocks.
        String out = run("op admin", "join admin", "as admin hg map create alpha flat", "as admin hg set dome 10",
                "as admin hg set center", "as admin hg set dome 4", "as admin hg set dome 500", "as admin hg set dome 10",
                "tick 20", "block hg_edit_alpha 10 -1 0", "as admin hg set dome 12", "as admin hg set dome remove",
                "tick 20", "block hg_edit_alpha 10 -1 0");
        has(out, "[admin] [HG] Set the center first with /hg set center.", "Usage: /hg set dome",
                "A radius of 500 is too large (max 150).", "[admin] [HG] Dome built: 1434 blocks, radius 10.",
                "[block hg_edit_alpha 10 -1 0] BARRIER", "A dome of radius 10 already exists.",
                "[admin] [HG] Dome removed: 1434 blocks, radius 10.", "[block hg_edit_alpha 10 -1 0] AIR");
    }

    @Test
    void e7SaveCopiesTheEditorOverTheMap() {
        // beta's save is refused with each missing part listed. In alpha's editor admin moves five
        // diamonds into the chest at 20 -2 20 and places gold beside it; after save and tick 30
        // only world has a player, and reopening the editor shows both changes kept.
        String out = run(Arenas.alpha("as admin hg save", "as admin hg map create beta flat", "as admin hg save",
                "as admin hg edit alpha", "tick 2", "pickup admin DIAMOND 5", "use admin 20 -2 20", "click admin 54 shift",
                "close admin", "place admin 21 -2 20 GOLD_BLOCK", "as admin hg save", "tick 30", "worlds",
                "as admin hg edit alpha", "tick 2", "block hg_edit_alpha 20 -2 20", "block hg_edit_alpha 21 -2 20"));
        has(out, "[admin] [HG] Map alpha saved.", "[admin] [HG] Next: open it to players with /hg arena enable alpha.",
                "[admin] [HG] You are not in a map editor.", "[admin] [HG] beta is not ready yet:",
                "[admin]  - only 0 spawns set, at least 2 needed", "[admin]  - no center set",
                "[worlds] world (normal), 1 players", "[block hg_edit_alpha 20 -2 20] {0: DIAMOND x5}",
                "[block hg_edit_alpha 21 -2 20] GOLD_BLOCK");
    }

    @Test
    void e8ArenaRegistry() {
        // beta was never saved, so check lists that and enable refuses it; the arena list marks
        // beta not ready; a missing name, an unknown name and an unknown subcommand each get their
        // refusal.
        String out = run(Arenas.alpha("as admin hg arena info alpha", "as admin hg arena check alpha",
                "as admin hg map create beta flat", "as admin hg arena check beta", "as admin hg arena enable beta",
                "as admin hg arena disable alpha", "as admin hg arena", "as admin hg arena info",
                "as admin hg arena info nothere", "as admin hg arena frob"));
        has(out, "[admin] [HG] Arena alpha enabled.", "[admin] [HG] Players can now join with /hg join alpha.",
                "[admin] [HG] alpha | enabled | spawns 2 | center 0.5, -1.0, 0.5 | players 2-2 | border 60 to 10 | tier-2 chests 0",
                "[admin] [HG] The arena alpha is ready to play.", "[admin] [HG] beta is not ready yet:",
                "[admin]  - the map was never saved", "[admin] [HG] The arena beta is not ready: only 0 spawns set",
                "[admin] [HG] Arena alpha disabled.", "[admin] [HG] Arenas: alpha, beta (not ready)",
                "Usage: /hg arena info", "There is no map named nothere.", "Usage: /hg arena");
    }

    @Test
    void e9ArenaDelete() {
        // The join sign at 5 64 5 names alpha. Without confirm the delete only describes what
        // would go; beta's delete is refused while its editor is open; the confirmed delete
        // removes the files and rewrites the sign to [Deleted].
        String out = run(Arenas.alpha("sign admin 5 64 5 [hg]|alpha", "as admin hg arena delete alpha", "tick 2",
                "as admin hg map create beta flat", "as admin hg arena delete beta confirm",
                "as admin hg arena delete alpha confirm", "tick 2", "as admin hg arena delete alpha", "block world 5 64 5"));
        has(out, "Delete the arena alpha? This removes the file arenas/alpha.yml, the map folder maps/alpha (1 MB) and 1 join sign(s).",
                "[admin] [HG] Deleting the map folder of alpha...", "[admin] [HG] Arena alpha deleted (1 join sign(s) removed).",
                "[admin] [HG] The editor of beta is open.", "[admin] [HG] There is no map named alpha.",
                "[block world 5 64 5] front [Deleted] | ALPHA");
        // alpha's file and folder are gone, while the refused beta keeps its file.
        assertFalse(Files.exists(data("arenas/alpha.yml")) || Files.exists(data("maps/alpha")), out);
        assertTrue(Files.exists(data("arenas/beta.yml")), out);
    }

    @Test
    void e10ArenaTeamSize() throws IOException {
        // Arena name and option may come in either order. alpha holds 2 players, so teams of 2
        // come with a warning; 1 means solo, and the last value, 3, is what the file keeps.
        String out = run(Arenas.alpha("as admin hg arena set alpha team-size 2", "as admin hg arena set team-size 1 alpha",
                "as admin hg arena set nothere team-size 2", "as admin hg arena set alpha team-size 3"));
        has(out, "[admin] [HG] alpha is now played in teams of 2.", "holds only 2 players, fewer than two teams of 2.",
                "[admin] [HG] alpha is now played solo.", "There is no map named nothere.");
        has(Files.readString(data("arenas/alpha.yml")), "team-size: 3");
    }

    @Test
    void e11ArenaLootProfileFillsItsChests() throws IOException {
        Files.createDirectories(data("loot-profiles"));
        // The profile's tier 1 holds only DIAMOND_BLOCK, so every filled slot of an alpha chest
        // must be that item.
        Files.writeString(data("loot-profiles/rich.yml"), "tier1:\n  - {item: DIAMOND_BLOCK, weight: 1}\n");
        // set loot without arguments lists the profiles found, here rich; the fast test game with
        // one bot fills the chests, and tick 300 lets it begin before the chest is opened.
        String out = run(Arenas.alpha("as admin hg arena set loot", "as admin hg arena set loot Bad! alpha",
                "as admin hg arena set loot rich nothere", "as admin hg arena set loot rich alpha",
                "as admin hg test alpha fast bots 1", "tick 300", "use admin 20 -2 20", "look admin"));
        has(out, "[admin] [HG] Usage: /hg arena set loot <profile|default> [arena] - profiles: rich",
                "Bad!", "nothere", "[admin] [HG] alpha now uses the loot profile rich (loot-profiles/rich.yml)",
                "[admin] [HG] The game has begun.");
        // (?s) lets .* cross line breaks; the braces must hold one or more DIAMOND_BLOCK slot
        // entries separated by "; ", so any other item fails.
        assertTrue(out.matches("(?s).*\\[look admin] open \"Chest\" \\{(\\d+: DIAMOND_BLOCK x\\d+(; )?)+}.*"), out);
    }

    @Test
    void e12TestRoomWithBots() {
        // beta is imported from world but never set up, so its test is refused. While alpha's test
        // room runs, creating a map, editing alpha and deleting it are refused; worlds lists
        // hg_game_1_alpha and tick 300 reaches the start.
        String out = run(Arenas.alpha("as admin hg test", "as admin hg test nothere", "as admin hg map import beta world",
                "tick 25", "as admin hg test beta", "as admin hg test alpha fast bots 1", "tick 2",
                "as admin hg map create omega", "as admin hg edit alpha", "hg arena delete alpha confirm", "worlds", "tick 300", "look admin"));
        has(out, "[admin] [HG] Usage: /hg test <map> [fast] [bots <n>]", "[admin] [HG] There is no map named nothere.",
                "[admin] [HG] The arena beta is not ready:", "[admin] [HG] Test game on alpha started with 1 bots.",
                "[admin] [HG] Games are running. Stop them before creating or importing maps.",
                "[admin] [HG] 1 room(s) of alpha are running.", "[console] [HG] 1 room(s) of alpha are running.",
                "[worlds] hg_game_1_alpha (flat), 1 players", "[admin] [HG] The game has begun.",
                "Alive: 1 (+1 bots)", "Mode: Test (fast)");
    }

    @Test
    void e13SetLobby() throws IOException {
        // The lobby keeps the raw position with its world, not moved to a block centre; once
        // create alpha has put admin in an editor, setlobby is refused.
        String out = run("op admin", "join admin", "move admin 5 70 -3", "as admin hg setlobby", "hg setlobby",
                "as admin hg map create alpha", "as admin hg setlobby");
        has(out, "[admin] [HG] Lobby set to your position.", "[console] [HG] Only players",
                "[admin] [HG] The lobby can't be set in a game or editor world.");
        has(Files.readString(data("config.yml")), "lobby-location: world;5.0,70.0,-3.0");
    }

    @Test
    void e14RefillPeriod() throws IOException {
        // abc and 5 both fail, 5 being below 10, so config.yml still holds 45.
        String out = run("op admin", "join admin", "as admin hg refill 45", "as admin hg refill abc", "as admin hg refill 5");
        has(out, "[admin] [HG] Global refill period set to 45s.", "[admin] [HG] Usage: /hg refill <seconds> (10 to 86400; now 45s)");
        has(Files.readString(data("config.yml")), "base-seconds: 45");
    }

    @Test
    void e15StartUpHousekeeping() throws IOException {
        // A mixed-case map folder, a leftover game world and a half-finished editor copy give
        // startup something to tidy.
        Files.createDirectories(data("maps/Gamma/region"));
        Files.createDirectories(dir.resolve("hg_game_3_alpha/region"));
        Files.createDirectories(dir.resolve("hg_edit_x.copying-1"));
        Files.createDirectories(data("arenas"));
        // Gamma is enabled with two pedestals, a centre and a border, enough to count as playable.
        Files.writeString(data("arenas/Gamma.yml"), "enabled: true\npedestals: ['1.5,64.0,0.5,0.0,0.0', '-1.5,64.0,0.5,0.0,0.0']\n"
                + "center: 0.5,64.0,0.5,0.0,0.0\nborder: {start: 60, end: 10}\n");
        // No lines: the server only starts and stops, which is when the housekeeping runs.
        String out = run();
        has(out, "Renamed map folder maps/Gamma -> maps/gamma", "Deleted leftover world hg_game_3_alpha",
                "Arenas loaded: 1", "ready. Playable arenas: 1");
        // The arena file and the map folder both get lowercase names, and both leftovers are
        // removed.
        assertTrue(Files.exists(data("arenas/gamma.yml")) && Files.isDirectory(data("maps/gamma"))
                && !Files.exists(dir.resolve("hg_game_3_alpha")) && !Files.exists(dir.resolve("hg_edit_x.copying-1")), out);
    }

    @Test
    void e15ArenaFilesOfOneSanitizedNameAreBothKept() throws IOException {
        Files.createDirectories(data("arenas"));
        // Both names sanitize to delta_map; the second is loaded under another name, and neither
        // file is deleted or overwritten, so two remain.
        Files.writeString(data("arenas/Delta Map.yml"), "display-name: One\n");
        Files.writeString(data("arenas/Delta-Map.yml"), "display-name: Two\n");
        String out = run();
        has(out, "Arenas loaded: 2", "delta_map.yml already exists: it is loaded as 'delta");
        try (var files = Files.list(data("arenas"))) {
            assertEquals(2, files.count(), out);
        }
    }
}
