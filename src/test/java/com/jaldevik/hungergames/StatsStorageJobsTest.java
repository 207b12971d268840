/*
 * Jobs P1-P6: stats and the leaderboard at the console and in menus, stats kept in SQLite or
 * MariaDB and loaded on join, games and purchases changing them, /hg points and /hg storage; then
 * the rules they rest on: kill steal percentage and minimum, win points, the points clamp, and
 * writes kept while MariaDB is away. The MariaDB tests use the server of .ci/mariadb.sh.
 */
package com.jaldevik.hungergames;

import static com.jaldevik.hungergames.StatsRuns.after;
import static com.jaldevik.hungergames.StatsRuns.arena;
import static com.jaldevik.hungergames.StatsRuns.config;
import static com.jaldevik.hungergames.StatsRuns.match;
import static com.jaldevik.hungergames.StatsRuns.mysql;
import static com.jaldevik.hungergames.StatsRuns.prefix;
import static com.jaldevik.hungergames.StatsRuns.until;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatsStorageJobsTest {
    /**
     * What a's console stats line reads after p4's two-player match, in which a killed b and won;
     * p4 checks it against stats kept in MariaDB.
     */
    private static final String A_AFTER_MATCH = "Points 140 | Wins 1 | Kills 1 | Deaths 0 | Games 1 | Best kill streak 1";

    @TempDir
    Path dir;

    @Test
    void p1StatsAsLinesAndAsMenu() {
        // config(dir) with no extra lines writes only the base settings, so this server has no
        // MariaDB lines and keeps stats in its own folder.
        try (StandIn s = StandIn.start(config(dir), true)) {
            after(s, "Points 100 | Wins 0 | Kills 0 | Deaths 0 | Games 0 | Best kill streak 0", "join a", "hg stats a");
            s.send("as a hg stats");
            // The menu is read back with look a; until keeps sending both lines because the menu
            // may open some ticks later, and the line it returns must hold the Points item.
            assertTrue(until(s, "open \"Stats: a\"", "tick 1", "look a").contains("\"Points: 100\""));
            after(s, "Usage: /hg stats <player>", "hg stats");
            after(s, "No player named nosuch has played here.", "hg stats nosuch");
            // The console lookups above are not held back, but a's second lookup right after its
            // first one is refused with the 2s wait.
            after(s, "[a] [HG] Please wait 2s before looking up stats again.", "as a hg stats nosuch", "as a hg stats a");
        }
    }

    @Test
    void p2TopOfPlayersWithGames() {
        try (StandIn s = StandIn.start(config(dir), true)) {
            arena(s, 2);
            s.send("join a", "join b");
            match(s, "a", "b");
            s.send("as a hg top wins");
            until(s, "\"#1 a (you)\" lore[\"Wins: 1\"", "tick 1", "look a");
        }
        // A new run in the same folder after the first server closed, so the console ranking comes
        // from stored stats: a with 1 win above b with 0, and an unknown sort key gives the usage
        // line.
        String out = StandIn.run(dir, true, "hg top wins", "hg top nosuch");
        assertTrue(out.contains("[console] #1 a - 1\n[console] #2 b - 0\n"), out);
        assertTrue(out.contains("Usage: /hg top [points|wins|kills] [season]"), out);
    }

    @Test
    void p3StatsInMariaDbLoadedOnJoinUnloadedOnQuit() {
        String prefix = prefix("p3");
        try (StandIn one = StandIn.start(config(dir.resolve("one"), mysql(prefix, "hg", 3307)), true);
             StandIn two = StandIn.start(config(dir.resolve("two"), mysql(prefix, "hg", 3307)), true)) {
            // await is given a pattern, so the parentheses around the table prefix are escaped.
            one.await("Stats: connected to MySQL/MariaDB at 127.0.0.1:3307/hg \\(table prefix '" + prefix + "'\\)");
            after(one, "Points 100 |", "join a", "hg stats a");
            one.send("quit a");
            // a joined and quit only on one, so two, which never saw a join, must read a's row
            // from MariaDB.
            after(two, "Points 100 |", "hg stats a");
            after(two, "Points 100 |", "join a", "hg stats a");
            // On two, a gains 5 and quits; one then shows 105 instead of the 100 it printed
            // before, so the change reached the shared tables.
            after(two, "Points 105 |", "hg points a 5", "quit a", "hg stats a");
            after(one, "Points 105 |", "hg stats a");
        }
        // Same prefix with a wrong password: the server still starts, logs the failure, turns
        // stats off, and the lookup answers that no stats exist instead of failing.
        String wrong = StandIn.run(config(dir.resolve("wrong"), mysql(prefix, "nothg", 3307)), true, "hg stats a");
        assertTrue(wrong.contains("[SEVERE] [HungerGames] Stats: could NOT connect to MySQL/MariaDB at 127.0.0.1:3307/hg as 'hg':"), wrong);
        assertTrue(wrong.contains("Access denied for user 'hg'"), wrong);
        assertTrue(wrong.contains("Stats: stats, points, seasons and kit mastery are DISABLED"), wrong);
        assertTrue(wrong.contains("[console] [HG] No stats found."), wrong);
    }

    @Test
    void p4GamesFeedStatsAndPurchasesChargeInOneStep() {
        try (StandIn s = StandIn.start(config(dir, mysql(prefix("p4"), "hg", 3307)), true)) {
            arena(s, 2);
            s.send("join a", "join b");
            match(s, "a", "b");
            // The kill line and the death line come one right after the other: a gains 5 and b
            // loses the same 5.
            assertTrue(s.output().contains("[a] [HG] +5 points for killing b.\n[b] [HG] You lost 5 points."), s.output());
            assertTrue(s.output().contains("[a] [HG] +30 points for winning!"), s.output());
            after(s, A_AFTER_MATCH, "hg stats a");
            after(s, "Points 110 | Wins 0 | Kills 0 | Deaths 1 | Games 1 | Best kill streak 0", "hg stats b");
            // a holds 140, short of the 200 price; adding 60 makes exactly 200, so the purchase
            // leaves Points 0 in the same stats.
            after(s, "Not enough points: you need 200 and have 140.", "as a hg kits buy archer");
            after(s, "You bought the kit Archer for 200 points!", "hg points a 60", "as a hg kits buy archer");
            after(s, "Points 0 | Wins 1", "hg stats a");
        }
    }

    @Test
    void p5PointsCommand() {
        String out = StandIn.run(config(dir), true, "join a", "join b", "hg stats b", "hg points b 50", "hg stats b",
                "hg points a 0", "hg points a 1000000001", "hg points nosuch 5");
        assertTrue(out.contains("[console] [HG] Changed the points of b by 50."), out);
        assertTrue(out.contains("[console] Points 150 |"), out);
        assertTrue(out.contains("Usage: /hg points <player> <amount> (negative takes points away)"), out);
        assertTrue(out.contains("The amount must be between -1000000000 and 1000000000."), out);
        assertTrue(out.contains("nosuch is not online."), out);
    }

    @Test
    void p6ImportYamlAndMigrateStatsDbIntoMariaDb() {
        try (StandIn s = StandIn.start(config(dir), true)) {
            arena(s, 2);
            s.send("join a", "join b");
            match(s, "a", "b");
            // b gets 50 more points before buying, and a buys a cosmetic; both purchases must
            // survive the later move to MariaDB.
            after(s, "You bought the kit Explorer", "hg points b 50", "as b hg kits buy explorer");
            after(s, "You bought Dramatic", "as a hg cosmetics buy dramatic");
            after(s, "Points 40 | Wins 1 | Kills 1 | Deaths 0 | Games 1 | Best kill streak 1", "hg stats a");
        }
        String prefix = prefix("p6");
        try (StandIn s = StandIn.start(config(dir, mysql(prefix, "hg", 3307)), true)) {
            // The MariaDB server starts in the same folder, so kits-data.yml and the local stats
            // from the run above are still there to import.
            until(s, "Kits: purchases are stored in MySQL", "tick 5");
            after(s, "Imported 2 rows from kits-data.yml into MySQL.", "hg storage import");
            // A plain second import is refused once the tables hold rows; force imports the same 2
            // rows again.
            after(s, "Skipped kits-data.yml: the MySQL tables already hold data.", "hg storage import");
            after(s, "Imported 2 rows from kits-data.yml into MySQL.", "hg storage import force");
            // migrate copies the local stats rows; none of the 5 were in MariaDB yet, so 0 are
            // kept.
            after(s, "Copied 5 rows into MySQL; 0 already there were kept.", "hg storage migrate");
            after(s, "Points 40 | Wins 1 | Kills 1 | Deaths 0 | Games 1 | Best kill streak 1", "hg stats a");
        }
        // A new folder with the same prefix has no local files, so a's stats and b's Explorer kit
        // can only come from MariaDB.
        try (StandIn s = StandIn.start(config(dir.resolve("second"), mysql(prefix, "hg", 3307)), true)) {
            after(s, "Points 40 | Wins 1 | Kills 1 | Deaths 0 | Games 1 | Best kill streak 1", "hg stats a");
            s.send("join b");
            until(s, "+ Explorer (explorer) level 1/3", "tick 20", "as b hg kits list");
        }
    }

    @Test
    void killStealPercentAndMinimumAndWinPoints() {
        config(dir, "points.kill-steal-percent: 10", "points.kill-steal-min: 8", "points.win: 25");
        try (StandIn s = StandIn.start(dir, true)) {
            arena(s, 3);
            // c drops from 100 to 20 before the match: killing b, who has 100, steals 10 percent,
            // which is 10, while 10 percent of c's 20 is 2, under the minimum, so 8 is taken.
            after(s, "Changed the points of c by -80", "join a", "join b", "join c", "hg stats c", "hg points c -80");
            match(s, "a", "b", "c");
            assertTrue(s.output().contains("[a] [HG] +10 points for killing b."), s.output());
            assertTrue(s.output().contains("[a] [HG] +8 points for killing c."), s.output());
            assertTrue(s.output().contains("[a] [HG] +25 points for winning!"), s.output());
            // Two kills by a in one game give a best kill streak of 2.
            after(s, "Points 148 | Wins 1 | Kills 2 | Deaths 0 | Games 1 | Best kill streak 2", "hg stats a");
        }
    }

    @Test
    void pointsStayBetweenZeroAndTheIntMaximum() {
        try (StandIn s = StandIn.start(config(dir, mysql(prefix("pc"), "hg", 3307)), true)) {
            // b starts at 100, so taking 500 would go below zero; the total stops at 0.
            after(s, "Points 0 |", "join b", "hg stats b", "hg points b -500", "hg stats b");
            // Two adds of 1000000000 reach 2000000000; a third would pass the int maximum
            // 2147483647 and is refused.
            after(s, "b has 2000000000 points; that amount would go over the maximum.",
                    "hg points b 1000000000", "hg points b 1000000000", "hg points b 1000000000");
            // After b quits, the stored row still shows 2000000000, so the refused add was not
            // written.
            after(s, "Points 2000000000 |", "quit b", "hg stats b");
        }
    }

    @Test
    void writesKeptWhileMariaDbIsAwayAreReplayed() throws Exception {
        String prefix = prefix("pk");
        // Resources close in reverse order: direct, then s, then the relay. s reaches MariaDB only
        // through the relay, while direct connects to port 3307 itself.
        try (StatsRuns.Relay relay = new StatsRuns.Relay();
             StandIn s = StandIn.start(config(dir.resolve("one"), mysql(prefix, "hg", relay.port)), true);
             StandIn direct = StandIn.start(config(dir.resolve("two"), mysql(prefix, "hg", 3307)), true)) {
            after(s, "Points 100 |", "join a", "hg stats a");
            // From here s has no database: its points change is kept, and direct still reads 100.
            relay.close();
            after(s, "MySQL cannot write now", "hg points a 7");
            after(direct, "Points 100 |", "hg stats a");
            relay.open();
            // Once the relay listens on the same port again, s writes the kept change and direct
            // reads 100 + 7 = 107.
            until(s, "MySQL is writable again", "tick 100");
            after(direct, "Points 107 |", "hg stats a");
        }
    }
}
