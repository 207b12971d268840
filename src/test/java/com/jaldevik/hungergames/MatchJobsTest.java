/*
 * Jobs B1-B7 and C1-C11: a whole match from the stand-in console, in shared mode (Paper) and in
 * dedicated mode (Spigot): joining, the waiting room, ready, leaving, login restores, play again,
 * pedestals, the fight, chests, refills, deaths and points, spectators, the deathmatch, the winner,
 * admin control, airdrops and the rules for players in games. Runs that several jobs read are
 * made once and shared.
 */
package com.jaldevik.hungergames;

import static com.jaldevik.hungergames.Matches.ARENA;
import static com.jaldevik.hungergames.Matches.DUEL;
import static com.jaldevik.hungergames.Matches.QUIET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MatchJobsTest {
    /**
     * Static, so one temporary directory lives for the whole class and the folders of cached runs
     * stay on disk while later tests read their output.
     */
    @TempDir
    static Path dir;

    /**
     * Maps a run name, which is also its subfolder under dir, to that run's full output. It is a
     * plain HashMap, reached only through the synchronized static helpers below, which all lock
     * the class object.
     */
    private static final Map<String, String> RUNS = new HashMap<>();

    /** Shared mode, Paper: a whole match of a and b, ranked (the kill comes after 65 s), with refusals. */
    private static synchronized String match() {
        // computeIfAbsent replays the script only on the first call; later calls return the stored
        // string. The script rejects an unknown arena, a leave and a ready while a is outside any
        // game, and a second join while a is in the room. Then it readies both players by command
        // and by dye, fights, opens three chests and lands four hits. After the end it checks
        // stats and plays again.
        return RUNS.computeIfAbsent("match", k -> Matches.run(dir.resolve(k), true,
                QUIET + "timings: {grace: 5}\nrefill: {base-seconds: 10}\n"
                        + "rewards: {win: ['say {player} won {arena}']}\n",
                "join a", "join b", "as a hg join nosuch", "as a hg leave", "as a hg ready", "pickup a DIAMOND 3",
                "as a hg join alpha", "tick 40", "as b hg join", "tick 40", "as a hg join alpha", "look a",
                "as a hg ready", "hold b 4", "use b", "tick 240", "move a 0.5 -2 3.5", "look a", "tick 340",
                "hit a b 5", "look b", "as a hg again", "tick 1300", "use a 20 -2 0", "block hg_game_1_alpha 20 -2 0",
                "use a -20 -2 0", "block hg_game_1_alpha -20 -2 0", "use a 0 -2 3", "block hg_game_1_alpha 0 -2 3",
                "hit a b 5", "hit a b 5", "hit a b 5", "hit a b 5", "tick 20", "look b",
                "tick 300", "look a", "hg stats a", "tick 5", "as a hg again", "tick 40", "look a"));
    }

    /** Three tributes: the waiting countdown, a leave in the waiting room, kill credit by the tag. */
    private static synchronized String three() {
        // The rejoin after the leave is needed for later checks. Once b and c are back, b's hit
        // tags a before a's fall damage, while c dies to lava with no hitter. a asks to watch in
        // between.
        return RUNS.computeIfAbsent("three", k -> Matches.run(dir.resolve(k), true, QUIET,
                "join a", "join b", "join c", "pickup b APPLE 2", "as a hg join alpha", "tick 40", "as b hg join alpha",
                "tick 640", "as b hg leave", "look b", "tick 40", "as b hg join alpha", "as c hg join alpha", "tick 660",
                "hit b a 5", "damage a 20 FALL", "tick 5", "as a hg again watch", "damage c 20 LAVA", "tick 5"));
    }

    /** Dedicated mode, Spigot: the lobby, leaving with the bed, a quit in combat. */
    private static synchronized String dedicated() {
        // The false flag goes with the dedicated setting here. b hits a just before a quits, which
        // is what the combat quit message in b5 relies on.
        return RUNS.computeIfAbsent("dedicated", k -> Matches.run(dir.resolve(k), false, QUIET + "server-mode: dedicated\n",
                "join a", "join b", "look a", "as a hg join alpha", "tick 40", "hold a 8", "use a", "tick 5", "look a",
                "as a hg join alpha", "tick 40", "as b hg join alpha", "tick 40", "hg start", "tick 440",
                "hit b a 3", "quit a", "tick 300", "look b", "join a", "look a"));
    }

    /** Admin control: start, stop, airdrops (one launched, one at second 10); no_refill forced. */
    private static synchronized String admin() {
        // The config has no QUIET prefix and turns events off. The first "hg start" and the bad
        // arena names run before any game exists, so their refusals are what c9 and c10 check.
        return RUNS.computeIfAbsent("admin", k -> Matches.run(dir.resolve(k), true,
                "events: {enabled: false}\nairdrops: {times: [10], fall-seconds: 2}\nrefill: {base-seconds: 10}\n",
                "hg start", "hg start nosuch", "hg stop nosuch", "hg airdrop alpha", "op a", "join a",
                "as a hg modifiers force no_refill", "join b", "as a hg join alpha", "tick 40", "as b hg join alpha",
                "tick 40", "hg start", "tick 440", "as admin hg airdrop", "hg airdrop alpha", "tick 800",
                "hg stop alpha", "tick 5", "look a"));
    }

    @Test
    void b1JoinOpensARoomWithTheWaitingHotbarAndSnapshot() {
        // The first join of a room also shows the waiting hotbar, whose slot 4 dye and slot 8 bed
        // the other scripts use through "hold" and "use".
        String out = match();
        assertTrue(out.contains("[a] [HG] Unknown arena: nosuch."), out);
        assertTrue(out.contains("[a] [HG] You joined alpha (1/3, 2 needed to start)."), out);
        assertTrue(out.contains("[a] [HG] You are already in a game. Use /hg leave first."), out);
        assertTrue(out.contains("[look a] at hg_game_1_alpha 0.50 -2 10.50"), out);
        assertTrue(out.contains("4: GRAY_DYE x1 \"Ready up (right-click)\""), out);
        assertTrue(out.contains("8: RED_BED x1 \"Leave (right-click)\""), out);
        assertTrue(out.contains("[look a] sidebar HUNGER GAMES | Map: alpha"), out);
        assertTrue(out.contains("[look a] boss bars Starting in"), out);
    }

    @Test
    void b2QuickJoinTakesTheOpenRoomOrSaysThereIsNone() {
        // match() is called twice, but the second call only reads the cache.
        assertTrue(match().contains("[b] [HG] You joined alpha (2/3, 2 needed to start)."), match());
        // The folder holds only the QUIET config and the script is just two commands, with no
        // ARENA lines as in b6, so the quick join finds no room.
        String none = StandIn.run(Matches.folder(dir.resolve("none"), QUIET), true, "join c", "as c hg join");
        assertTrue(none.contains("[c] [HG] There are no arenas available."), none);
    }

    @Test
    void b3WaitingCountdownRunsAndResetsBelowTheMinimum() {
        // Trace: a joins, then b, and 640 ticks later b leaves, so the 60 and 30 second notices
        // reach a. The count drops to 1/2 and the countdown stops. After b and c rejoin, the 15
        // and 5 second notices reach c.
        String out = three();
        assertTrue(out.contains("[a] [HG] The game starts in 60 seconds."), out);
        assertTrue(out.contains("[a] [HG] The game starts in 30 seconds."), out);
        assertTrue(out.contains("[a] [HG] Not enough players (1/2). The countdown was stopped."), out);
        assertTrue(out.contains("[c] [HG] The game starts in 15 seconds."), out);
        assertTrue(out.contains("[c] [HG] The game starts in 5 seconds."), out);
    }

    @Test
    void b4ReadyByCommandAndDyeCutsTheCountdown() {
        // The "not in a game" refusal comes from "as a hg ready" before a joins. b readies with
        // the dye in slot 4, and 2 of 2 ready is enough for the 10 second start.
        String out = match();
        assertTrue(out.contains("[a] [HG] You are not in a game."), out);
        assertTrue(out.contains("[b] [HG] a is ready (1/2)."), out);
        assertTrue(out.contains("[a] [HG] b is ready (2/2)."), out);
        assertTrue(out.contains("[a] [HG] Half of the players are ready: starting in 10 seconds!"), out);
    }

    @Test
    void b5LeaveByCommandBedOrQuitRestoresOrSendsToTheLobby() {
        String three = three();
        assertTrue(three.contains("[a] [HG] b left the game (1/3)."), three);
        assertTrue(three.contains("[b] [HG] You left the game."), three);
        // b picked up two apples before joining, so leaving must give back exactly that inventory
        // with slot 0 held.
        assertTrue(three.contains("[look b] held slot 0, inventory {0: APPLE x2}"), three);
        // In the dedicated run, leaving or quitting ends in the lobby hotbar with a chest in slot
        // 0 and slot 4 held, instead of the saved inventory.
        String out = dedicated();
        assertTrue(out.contains("[a] [HG] You left the game."), out);
        assertTrue(out.contains("[b] [HG] a quit while fighting b. 1 left."), out);
        assertTrue(out.contains("[b] [HG] +5 points for killing a."), out);
        assertTrue(out.contains("[look b] held slot 4, inventory {0: CHEST x1 \"Kits (right-click)\""), out);
        // The dedicated script has three "look a" lines: after the first join, after leaving with
        // the bed, and after rejoining from the combat quit. A count of 3 means every one of them
        // shows the lobby hotbar.
        assertEquals(3, count(out, "[look a] held slot 4, inventory {0: CHEST x1 \"Kits (right-click)\""), out);
    }

    @Test
    void b6LoginGivesBackASnapshotAfterACrashOrRestartAndQuarantinesACorruptOne() throws IOException {
        // Both StandIn.run calls below share this folder, so the second start sees whatever
        // snapshots the first left behind.
        Path folder = Matches.folder(dir.resolve("restart"), QUIET);
        // a quits and rejoins while in the room, which gives the interrupted-game message. The
        // script then ends with a back in a room, so a snapshot is still on disk when the server
        // starts again.
        String first = StandIn.run(folder, true, Matches.lines(ARENA, "join a", "pickup a DIAMOND 3",
                "as a hg join alpha", "tick 40", "quit a", "join a", "look a", "as a hg join alpha", "tick 40"));
        assertTrue(first.contains("[a] [HG] Your items from an interrupted game were given back."), first);
        assertTrue(first.contains("inventory {0: DIAMOND x3}"), first);
        Path snapshots = folder.resolve("plugins/HungerGames/snapshots");
        // Writes an unparseable YAML file under the name-based UUID built from "OfflinePlayer:c",
        // so c's login meets a corrupt snapshot.
        Files.writeString(snapshots.resolve(UUID.nameUUIDFromBytes("OfflinePlayer:c".getBytes(StandardCharsets.UTF_8)) + ".yml"), "inventory: [unclosed");
        String second = StandIn.run(folder, true, "join a", "look a", "join c");
        assertTrue(second.contains("[a] [HG] Your items from before the restart were given back."), second);
        assertTrue(second.contains("[look a] held slot 0, inventory {0: DIAMOND x3}"), second);
        assertTrue(second.contains("[c] [HG] Your saved inventory could not be read"), second);
    }

    @Test
    void b7PlayAgainAfterTheGameOrWatchAfterDeath() {
        String out = match();
        // The "still in the game" refusal answers "hg again" sent while the first game is still
        // running.
        assertTrue(out.contains("[a] [HG] You are still in the game! Play again once this round is over."), out);
        assertTrue(three().contains("[a] [HG] You will keep watching until this round ends."), three());
        // The place line and the move to hg_game_2_alpha come from the final "hg again" after a
        // won, which opens a new game world.
        assertTrue(out.contains("[a] Place #1 of 2 | Kills 1"), out);
        assertTrue(out.contains("[look a] at hg_game_2_alpha"), out);
    }

    @Test
    void c1PedestalsHandOutKitsAndHoldTheTributes() {
        String out = match();
        assertTrue(out.contains("[a] [HG] You received the kit Survivor (level 1)."), out);
        assertTrue(out.contains("[a] [HG] The fight starts in 15 seconds!"), out);
        assertTrue(out.contains("[a title] 10"), out);
        assertTrue(out.contains("inventory {0: STONE_SWORD x1; 1: BREAD x4; 2: LEATHER_CHESTPLATE x1}"), out);
        // a was moved to 0.5 -2 3.5 while on the pedestal. The later look must not report that
        // spot, which shows the tribute was held in place.
        assertFalse(out.contains("[look a] at hg_game_1_alpha 0.50 -2 3.50"), out);
    }

    @Test
    void c2FightStartsWithGraceAndAShrinkingBorder() {
        String out = match();
        assertTrue(out.contains("[a] [HG] The game has begun. Good luck!"), out);
        assertTrue(out.contains("[hg_game_1_alpha border] 200 -> 20 in 24000 ticks"), out);
        // b is looked at just after the 240 tick wait, before the grace period ends, and must be
        // at full health and food in SURVIVAL.
        assertTrue(out.contains("[look b] health 20, food 20, SURVIVAL"), out);
        assertTrue(out.contains("[a] [HG] The grace period is over. PvP is now on!"), out);
    }

    @Test
    void c3ChestsFillFromLootWhenOpenedWithTier2MarkedOrNearTheCenter() {
        String out = match();
        // a opens each chest with "use" before its "block" query, so the query reads filled
        // contents. block returns an empty string when the line is missing, which fails the check
        // instead of throwing.
        assertTrue(block(out, "20 -2 0").contains("DIAMOND x1"), out);
        assertTrue(block(out, "-20 -2 0").contains("STICK x1"), out);
        assertTrue(block(out, "0 -2 3").contains("DIAMOND x1"), out);
    }

    @Test
    void c4ChestsRefillOnTheirIntervalUnlessNoRefill() {
        String out = match();
        // Exactly one refill in match, with base-seconds 10. The admin run has the same interval
        // but forces no_refill, so it must show none.
        assertEquals(1, count(out, "[a] [HG] The chests have been refilled!"), out);
        assertFalse(admin().contains("The chests have been refilled!"), admin());
    }

    @Test
    void c5DeathCreditsTheKillerWithPointsAndLightning() {
        String out = match();
        // Only the prefix is checked, since the line continues with a position.
        assertTrue(out.contains("[hg_game_1_alpha] lightning at"), out);
        assertTrue(out.contains("[a] [HG] +5 points for killing b."), out);
        assertTrue(out.contains("[b] [HG] You lost 5 points."), out);
        assertTrue(out.contains("[b] [HG] b was killed by a. 1 left."), out);
    }

    @Test
    void c6TheDeadWatchAsSpectators() {
        String out = match();
        assertTrue(out.contains("[b] [HG] You are now spectating. Use /hg leave to quit."), out);
        // The position the spectator is moved to differs from the waiting spot in b1, so this line
        // would not match a look from the waiting room.
        assertTrue(out.contains("[look b] at hg_game_1_alpha 0.50 0 10.50"), out);
        assertTrue(out.contains("[look b] health 20, food 20, SPECTATOR"), out);
    }

    @Test
    void c7DeathmatchRanksByKillsBeforeHealth() {
        // With a 20 second game, a 5 second pre-deathmatch and a 10 second deathmatch, the 500
        // tick wait reaches the deathmatch. There, a has one kill (c) and b has none. a wins on
        // kills even though b's hit left a with less health.
        String out = Matches.run(dir.resolve("deathmatch"), true,
                QUIET + "timings: {game: 20, pre-deathmatch: 5, deathmatch: 10}\npoints: {min-game-seconds: 0}\n",
                "join a", "join b", "join c", "as a hg join alpha", "tick 40", "as b hg join alpha", "as c hg join alpha",
                "tick 40", "hg start", "tick 440", "hit a c 20", "hit b a 5", "tick 500", "look a", "tick 300");
        assertTrue(out.contains("[a] [HG] Deathmatch in 5 seconds!"), out);
        // The expected 200 ticks matches the configured deathmatch length of 10 at 20 ticks per
        // second.
        assertTrue(out.contains("[hg_game_1_alpha border] 40 -> 12 in 200 ticks"), out);
        assertTrue(out.contains("[a] [HG] The deathmatch has begun. Fight to the end!"), out);
        assertTrue(out.contains("[b] [HG] a won the game!"), out);
        assertTrue(out.contains("[b] [HG] +10 points for second place!"), out);
    }

    @Test
    void c8WinnerGetsPointsAndRewardsAndEveryoneGoesHome() {
        String out = match();
        assertTrue(out.contains("[a] [HG] a won the game!"), out);
        assertTrue(out.contains("[a] [HG] +30 points for winning!"), out);
        assertTrue(out.contains("[b] [HG] +10 points for second place!"), out);
        assertTrue(out.contains("[a] [HG] +5 points for playing."), out);
        // The console line is the configured win reward with {player} and {arena} filled in as a
        // and alpha.
        assertTrue(out.contains("[stand-in] CONSOLE runs: say a won alpha"), out);
        assertTrue(out.contains("[a] [HG] Your inventory and position were restored."), out);
        // The three diamonds are those a picked up before first joining. They return only after
        // the game ends and the snapshot is restored.
        assertTrue(out.contains("[look a] held slot 0, inventory {0: DIAMOND x3}"), out);
        assertTrue(out.contains("Points 140 | Wins 1 | Kills 1"), out);
    }

    @Test
    void c9StartAndStopGames() {
        String out = admin();
        assertTrue(out.contains("[console] [HG] There is no waiting game to start."), out);
        // The two unknown-arena replies come from "hg start nosuch" and "hg stop nosuch".
        assertEquals(2, count(out, "[console] [HG] Unknown arena: nosuch."), out);
        assertTrue(out.contains("[console] [HG] The game will start in 5 seconds."), out);
        assertTrue(out.contains("[console] [HG] Stopped 1 game(s)."), out);
        // After "hg stop alpha", a is back in the main world.
        assertTrue(out.contains("[look a] at world"), out);
    }

    @Test
    void c10AirdropsLandAChestWithAirdropLoot() {
        String out = admin();
        assertTrue(out.contains("[console] [HG] No game on alpha is in a combat phase."), out);
        assertTrue(out.contains("[admin] [HG] You are not in a game and none runs in this world. Name an arena."), out);
        assertTrue(out.contains("[console] [HG] Airdrop launched on alpha #1"), out);
        // Two landings: the one launched by command and the one set for second 10, both before "hg
        // stop" after the 800 tick wait.
        assertEquals(2, count(out, "[a] [HG] The supply drop has landed at"), out);
        // A separate short server, closed by try-with-resources. Its first airdrop comes at second
        // 1 with a one second fall, so the 100 ticks sent cover the landing.
        try (StandIn server = StandIn.start(Matches.folder(dir.resolve("drop"),
                "events: {enabled: false}\nairdrops: {times: [1], fall-seconds: 1}\n"), true)) {
            server.send(Matches.lines(ARENA, DUEL, "tick 100"));
            // Takes the landing coordinates from the announcement. Each may be negative, so the
            // groups allow a leading minus.
            Matcher at = Pattern.compile("landed at (-?\\d+) (-?\\d+) (-?\\d+)!").matcher(server.await("landed at"));
            assertTrue(at.find());
            server.send("block hg_game_1_alpha " + at.group(1) + " " + at.group(2) + " " + at.group(3));
            // The brackets are escaped because await is given a regex here. The pattern matches
            // the contents line of the queried block.
            assertTrue(server.await("\\[block hg_game_1_alpha .*\\] \\{").contains("EMERALD x1"), server.output());
        }
    }

    @Test
    void c11RulesProtectIsolateChatAndTabAndKeepSpawnsAndFrames() {
        // c stays outside every game as the control player. The waiting-room frame and block break
        // happen before b joins, and the in-game placements happen after the start, before a kills
        // b.
        String out = Matches.run(dir.resolve("rules"), true, QUIET, "join c", "join a", "join b", "as a hg join alpha",
                "tick 40", "place a 1 -2 12 ITEM_FRAME", "break a 0 -3 12", "as b hg join alpha", "tick 40",
                "hg start", "tick 440", "chat a in game", "chat c outside", "look a", "look c", "tab c hg stats ",
                "place a 2 -2 2 ITEM_FRAME", "place a 2 -2 4 RED_BED", "use a 2 -2 4", "place a 3 -2 3 ENDER_CHEST",
                "use a 3 -2 3", "place c 2 64 2 RED_BED", "use c 2 64 2", "hit a b 10", "hit a b 10", "tick 5",
                "chat b spectating", "frame b 2 -2 2", "block hg_game_1_alpha 2 -2 2", "block hg_game_1_alpha 1 -2 12",
                "block hg_game_1_alpha 0 -3 12");
        // Each pair checks both sides: a line seen inside must not leak outside, and the reverse.
        assertTrue(out.contains("[b] a: in game") && !out.contains("[c] a: in game"), out);
        assertTrue(out.contains("[c] <c> outside") && !out.contains("[a] <c> outside"), out);
        assertTrue(out.contains("[b] [Spectator] b: spectating") && !out.contains("[a] [Spectator]"), out);
        // The trailing newline pins c's viewer list to admin alone, so a player in the game must
        // not see c.
        assertTrue(out.contains("[look a] seen by b") && out.contains("[look c] seen by admin\n"), out);
        assertTrue(out.contains("[tab] admin, c"), out);
        // Both a and c place and use a bed. Only c, who is outside the game, may set a respawn
        // point, so the message appears once.
        assertEquals(1, count(out, "[c] Respawn point set"), out);
        assertTrue(out.contains("[a] [HG] Ender chests cannot be used here."), out);
        assertTrue(out.contains("[block hg_game_1_alpha 2 -2 2] item frame STONE_SWORD x1"), out);
        // The frame placed in the waiting room must be gone, and the block a broke there must
        // still be grass.
        assertFalse(out.contains("[block hg_game_1_alpha 1 -2 12] item frame"), out);
        assertTrue(out.contains("[block hg_game_1_alpha 0 -3 12] GRASS_BLOCK"), out);
    }

    @Test
    void killCreditGoesToTheLastHitterWithinTheCombatTagOnly() {
        // In three(), b's hit tags a just before a's lethal fall, so b gets the kill. c dies to
        // lava with no hitter, so the kill-point line appears exactly once.
        String out = three();
        assertTrue(out.contains("[a] [HG] a died while fighting b. 2 left."), out);
        assertTrue(out.contains("[b] [HG] +5 points for killing a."), out);
        assertTrue(out.contains("[b] [HG] c has fallen. 1 left."), out);
        assertEquals(1, count(out, "points for killing"), out);
    }

    @Test
    void unrankedGameSaysWhyAndGivesNoEndPoints() {
        // A duel has only two distinct players, so a minimum of 3 makes the game unranked.
        String out = Matches.run(dir.resolve("unranked"), true, QUIET + "points: {anti-farm: {min-distinct-players: 3}}\n",
                Matches.lines(DUEL, "hit a b 20", "tick 5"));
        assertTrue(out.contains("[a] [HG] This game is unranked: fewer than 3 different players."), out);
        assertTrue(out.contains("[b] [HG] a won the game!"), out);
        assertTrue(out.contains("[a] [HG] No points for killing b: this game is unranked."), out);
        assertTrue(out.contains("[a] [HG] No end-of-game points: fewer than 3 different players took part."), out);
        assertFalse(out.contains("points for winning"), out);
        // With the default config the duel ends right after the lethal hit, well under 60 seconds,
        // unlike match().
        String quick = Matches.run(dir.resolve("short"), true, QUIET, Matches.lines(DUEL, "hit a b 20", "tick 5"));
        assertTrue(quick.contains("[a] [HG] The game lasted less than 60s, so no end-of-game points were given."), quick);
        assertFalse(quick.contains("points for winning"), quick);
    }

    private static String block(String out, String xyz) {
        // xyz is put in the pattern unquoted. Coordinates only hold digits, spaces and minus
        // signs, which regex reads literally. The group runs from "{" to the end of that line, and
        // only the first match is used.
        Matcher m = Pattern.compile("\\[block hg_game_1_alpha " + xyz + "\\] (\\{.*)").matcher(out);
        return m.find() ? m.group(1) : "";
    }

    private static int count(String out, String text) {
        // Pattern.quote makes the text literal, and the -1 limit keeps trailing empty parts.
        // Example: "xaxa" split on "a" gives ["x","x",""], so 3-1=2. Without -1 it gives ["x","x"]
        // and a final match would be lost.
        return out.split(Pattern.quote(text), -1).length - 1;
    }
}
