/*
 * Jobs V1-V8: the map vote queue, votes by command, menu and item, the countdown and its result,
 * vote signs, the arena menu, the stats menu, join signs and the HUD, run from the stand-in
 * console on a server with the arenas alpha and beta (TwoArenas); then the vote and sign rules
 * those jobs rest on.
 */
package com.jaldevik.hungergames;

import static com.jaldevik.hungergames.StandIn.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MenuSignJobsTest {
    /**
     * JUnit gives every test method a new empty directory, so files such as signs.yml written by
     * one test never reach another.
     */
    @TempDir
    Path dir;

    private String run(String... lines) {
        return StandIn.run(TwoArenas.into(dir), true, lines);
    }

    /** The arena named by the first match of regex group 1. */
    private static String find(String out, String regex) {
        // Which map an option number stands for is not fixed by the test, so the name is read back
        // from the output and later checks are built from it; for "[a] [HG] You voted for beta (1
        // votes)" the group is "beta".
        Matcher m = Pattern.compile(regex).matcher(out);
        // A missing line fails the test with the whole output, so the cause can be seen.
        assertTrue(m.find(), regex + " missing in:\n" + out);
        return m.group(1);
    }

    @Test
    void v1JoinVoteGivesItemsMenuAndBar() {
        // The queue needs 2 players, so one joiner sees 1 waiting. The voting item sits in slot 2,
        // the leave bed in slot 8, and the vote menu opens on join.
        has(run("join a", "as a hg join vote", "look a"),
                "[a] [HG] You joined the All maps vote queue (1 waiting, 2 needed).",
                "2: MAP x1 \"Vote for a map\"", "8: RED_BED x1 \"Leave queue\"",
                "open \"Vote a map: All maps\"", "boss bars All maps | Waiting for players: 1/2 (max 2)");
    }

    @Test
    void v2VoteByCommandMenuClickAndItem() {
        // a votes by option number and b by clicking slot 3 in the menu still open from joining; a
        // then closes its menu and uses the held item, which must reopen the menu.
        String out = run("join a", "join b", "as a hg join vote", "as b hg join vote", "as a hg vote 1",
                "click b 3", "tick", "close a", "use a", "look a");
        // b's line must name the same map with 2 votes, so the slot-3 click has to land on the
        // option a chose by number.
        String map = find(out, "\\[a\\] \\[HG\\] You voted for (\\w+) \\(1 votes\\)");
        has(out, "[b] [HG] You voted for " + map + " (2 votes).", "[a] [HG] b voted for " + map,
                "[look a] open \"Vote a map: All maps\"");
    }

    @Test
    void v3CountdownMovesVotersIntoWinner() {
        // One vote each makes a tie, and with everyone voted the 30 s countdown drops to 5 s, so
        // 200 ticks (10 s at 20 ticks a second) is enough. Whichever map wins, both voters must
        // end up in its room 1, hg_game_1_<map>.
        String out = run("join a", "join b", "as a hg join vote", "as b hg join vote", "as a hg vote 1",
                "as b hg vote 2", "tick 200", "look a", "look b");
        String map = find(out, "\\[a\\] \\[HG\\] (\\w+) won the vote with 1 votes!");
        has(out, "The map vote ends in 30s.", "Everyone has voted! The vote ends in 5s.",
                "[b] [HG] " + map + " won the vote", "[look a] at hg_game_1_" + map, "[look b] at hg_game_1_" + map);
    }

    @Test
    void v4VoteSignJoinsQueueAndGoesOnBreak() {
        String out = run("join admin", "join a", "sign admin 3 64 6 [hg]|vote||", "tick", "block world 3 64 6",
                "break a 3 64 6", "use a 3 64 6", "tick 41", "block world 3 64 6", "break admin 3 64 6");
        has(out, "[admin] [HG] Vote sign created for All maps.", "front Map vote | All maps | 0/2 queued | Click to join",
                "[a] [HG] You joined the All maps vote queue", "front Map vote | All maps | 1/2 queued",
                "[a] [HG] You cannot break this sign.", "[admin] [HG] Vote sign removed.");
    }

    @Test
    void v5ArenaMenuShowsStatesAndClickJoins() {
        // b is waiting in alpha, so alpha shows yellow with 1/2 while beta is lime and free;
        // clicking slot 1 must join beta.
        has(run("join a", "join b", "as b hg join alpha", "tick 5", "as a hg arenas", "look a", "click a 1", "tick 5"),
                "0: YELLOW_CONCRETE x1 \"alpha\" lore[\"State: Waiting for players\", \"Waiting: 1/2\"",
                "1: LIME_CONCRETE x1 \"beta\" lore[\"State: Free\"", "8: FILLED_MAP x1 \"Map vote\"",
                "[a] [HG] You joined beta (1/2");
    }

    @Test
    void v6StatsMenuTabsAndButtons() throws InterruptedException {
        // try-with-resources closes the server even when an assertion fails.
        try (StandIn s = StandIn.start(dir, true)) {
            s.send("join b", "as b hg stats");
            // Polls at most 100 times, 50 ms apart (about 5 s), until the stats menu has opened.
            for (int i = 0; i < 100 && !s.output().contains("open \"Stats: b\""); i++) {
                s.send("tick", "look b");
                Thread.sleep(50);
            }
            // StatsMenu drops clicks within 300 ms of the last one.
            for (String step : new String[] {"18", "Top: Points", "31", "Top: Wins", "27", "Stats: b"}) {
                // Numbers are slots to click, each after 310 ms so the 300 ms click guard lets it
                // through; the other steps are menu titles awaited before the next click.
                if (step.matches("\\d+")) {
                    Thread.sleep(310);
                    s.send("click b " + step, "tick", "look b");
                } else {
                    s.await("open \"" + step + "\"");
                }
            }
            String out = s.stop();
            // The last "Stats: b" must come after "Top: Wins", which shows the arrow in slot 27
            // leads back to the player's own page.
            assertTrue(out.lastIndexOf("open \"Stats: b\"") > out.indexOf("open \"Top: Wins\""), out);
            has(out, "31: EMERALD x1 \"Top wins\"", "27: ARROW x1");
        }
    }

    @Test
    void v7JoinSignShowsStateJoinsAndGoesOnBreak() {
        // A sign naming only the arena binds room 1. b, not op, cannot break it but can join
        // through it, and 45 ticks later the front reads 1/2 Waiting. The last block line must
        // read AIR after admin's break.
        has(run("join admin", "join b", "sign admin 3 64 3 [hg]|alpha||", "block world 3 64 3", "break b 3 64 3",
                "use b 3 64 3", "tick 45", "block world 3 64 3", "break admin 3 64 3", "block world 3 64 3"),
                "[admin] [HG] Join sign created for alpha, room 1.",
                "front Hunger Games | ALPHA | 0/2 | Click to join", "[b] [HG] You cannot break this sign.",
                "[b] [HG] You joined alpha (1/2", "front Hunger Games | ALPHA | 1/2 | Waiting",
                "[admin] [HG] Join sign removed.", "[block world 3 64 3] AIR");
    }

    @Test
    void v8SidebarsAndBossBarsInGamesAndDedicatedLobby() {
        // In dedicated mode a lobby sidebar shows points, wins and kills; joining alpha swaps it
        // for the waiting sidebar and boss bar.
        String out = run("hg mode dedicated confirm", "join a", "tick 20", "look a", "as a hg join alpha", "tick 5",
                "look a", "as a hg leave", "tick 20", "look a");
        String lobby = "sidebar HUNGER GAMES | Points: 100 | Wins: 0 | Kills: 0 |";
        has(out, lobby, "sidebar HUNGER GAMES | Map: alpha |  | Players: 1/2 | Ready: 0 | Need 1 more",
                "boss bars Waiting for players 1/2 (2 needed)");
        // The lobby sidebar has to appear again after "You left the game.", not only at the first
        // login.
        assertTrue(out.lastIndexOf(lobby) > out.indexOf("You left the game."), out);
    }

    @Test
    void voteRefusals() {
        // The order matters: voting before queueing, an unknown pool, option 9, a second vote for
        // the same map and a second join each meet their own refusal; c, the third player, finds
        // the 2-player queue full.
        has(run("join a", "join b", "join c", "as a hg vote 1", "as a hg join vote nosuch", "as a hg join vote",
                "as a hg vote 9", "as a hg vote alpha", "as a hg vote alpha", "as a hg join vote",
                "as b hg join vote", "as c hg join vote"),
                "[a] [HG] You are not in a vote queue.", "[a] [HG] Unknown vote pool: nosuch.",
                "[a] [HG] No option 9. Options: ", "[a] [HG] You already voted for alpha.",
                "[a] [HG] You are already in the All maps queue.", "[c] [HG] The All maps queue is full (2 players).");
    }

    @Test
    void voteCancelsBelowMinimumAndPassesAnUnavailableLeader() {
        // b leaving after 20 ticks drops the queue below 2 and stops the countdown. Both later
        // vote alpha, but alpha is disabled before the vote ends, so beta must win with 0 votes.
        String out = run("join a", "join b", "as a hg join vote", "as b hg join vote", "tick 20", "as b hg leave",
                "tick 20", "as b hg join vote", "as a hg vote alpha", "as b hg vote alpha", "tick 40",
                "hg arena disable alpha", "tick 200", "look a", "look b");
        has(out, "[a] [HG] Not enough players: the vote countdown stopped.", "[a] [HG] beta won the vote with 0 votes!");
        // One "at hg_game_<room>_beta" look line per player, so exactly 2.
        assertEquals(2, Pattern.compile("\\] at hg_game_\\d+_beta").matcher(out).results().count(), out);
    }

    @Test
    void signRefusals() {
        // a is not op, so both of a's signs are refused. admin's signs fail on an unknown arena, a
        // room "#100" outside 1 to 99, and an unknown vote pool.
        String out = run("join admin", "join a", "sign a 3 64 3 [hg]|alpha||", "sign a 3 64 4 [hg]|vote||",
                "sign admin 3 64 5 [hg]|nosuch||", "sign admin 3 64 6 [hg]|alpha|#100|",
                "sign admin 3 64 7 [hg]|vote:nosuch||");
        // Two permission refusals split the output into 3 pieces.
        assertEquals(3, out.split("\\[a\\] \\[HG\\] You don't have permission to do that.").length, out);
        has(out, "[admin] [HG] Unknown arena: nosuch.",
                "[admin] [HG] Sign: line 1 [hg], line 2 arena", "[admin] [HG] Line 3 must be a room number from 1 to 99",
                "[admin] [HG] Unknown vote pool: nosuch.", "[admin] [HG] Vote sign: line 1 [hg]");
        // A refused sign is never written, so neither sign file is created.
        assertFalse(Files.exists(dir.resolve("plugins/HungerGames/signs.yml")));
        assertFalse(Files.exists(dir.resolve("plugins/HungerGames/vote-signs.yml")));
    }

    @Test
    void signRoomsAreNumberedAndBindTheirRoom() throws Exception {
        // The header accepts "[hg]", "[HG]" and "[sg]", and the room may be bracketed. The first
        // sign gets room 1 and the second room 2. Room 5 draws the limit warning (3), yet
        // signs.yml still keeps it.
        String out = run("join admin", "join b", "sign admin 1 64 1 [hg]|alpha||", "sign admin 1 64 2 [HG]|[alpha]||",
                "sign admin 1 64 3 [sg]|alpha|[5]|", "use b 1 64 2", "tick 45", "block world 1 64 1", "block world 1 64 2");
        has(out, "Join sign created for alpha, room 2.", "Room 5 is above the room limit (3)",
                "front Hunger Games | ALPHA #1 | 0/2 | Click to join", "front Hunger Games | ALPHA #2 | 1/2 | Waiting");
        // One entry per sign, written as world;x,y,z;arena;room.
        assertEquals("signs:\n- world;1,64,1;alpha;1\n- world;1,64,2;alpha;2\n- world;1,64,3;alpha;5\n",
                Files.readString(dir.resolve("plugins/HungerGames/signs.yml")));
    }
}
