/*
 * Jobs Q1-Q9 through the stand-in server: seasons with their counters, monthly rotation and
 * rewards, kit mastery, cosmetics and their effects, sponsors, parties, teams with team chat and
 * potion friendly fire, leaderboard holograms and the PlaceholderAPI expansion.
 */
package com.jaldevik.hungergames;

import static com.jaldevik.hungergames.StandIn.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test runs its lines through Social.run on the temp folder, then checks the printed output.
 */
class SeasonSocialJobsTest {
    @TempDir
    Path dir;

    /**
     * MULTILINE lets ^ and $ match at each line break, so the regex must fill one whole output
     * line, not just a part of one.
     */
    private static boolean line(String out, String regex) {
        return Pattern.compile("^" + regex + "$", Pattern.MULTILINE).matcher(out).find();
    }

    @Test
    void q1SeasonCommandsWithRefusals() {
        // Shows the empty status, starts Spring, refuses a second start while it runs, asks for
        // confirmation before ending, and lists Spring as the last season.
        String out = Social.run(dir, "", "join a", "hg season", "hg season start Spring", "hg season start Autumn",
                "as a hg season", "tick 5", "hg season end", "hg season end confirm", "tick 5", "hg season info");
        has(out, "[console] [HG] No season is running.", "[a] [HG] A new season has begun: Spring!",
                "[console] [HG] A season is already running: Spring.", "[a] [HG] Season Spring",
                "[a]   You are not ranked yet.", "Type /hg season end confirm to confirm.",
                "[a] [HG] The season Spring has ended!", "Last season: Spring (#1)");
        // A console that waits for no answer is told so, then answered.
        out = Social.run(dir, "commands: {console-wait-ms: 0}\n", "hg season start Frost", "tick");
        // With console-wait-ms 0 the console gets this notice before the result. The raw key
        // season.command.slow must never be printed in its place.
        String slow = "[console] [HG] The data store is slow; the answer will follow when it arrives.";
        has(out, slow);
        assertTrue(out.indexOf(slow) < out.indexOf("A new season has begun: Frost!"), out);
        assertFalse(out.contains("season.command.slow"), out);
    }

    @Test
    void q2MatchesFeedTheSeasonAndItsEndPaysRewards() {
        // Place 1 gets a display name and two commands; places 2-3 share one command. b quits
        // before the end and only logs back in afterwards.
        String out = Social.run(dir, "seasons: {rewards: {places: {'1': {display: Champion, commands: "
                + "['hg points {player} 50', 'say {player} won']}, 2-3: ['hg points {player} 7']}}}\n",
                Social.join(Social.alpha(Social.join(new String[] {"hg season start Spring"}, Social.MATCH)),
                "hg top season", "quit b", "hg season end confirm", "tick 5", "join b", "tick 120", "tick"));
        has(out, "#1 a - 40\n[console] #2 b - 15", "[stand-in] CONSOLE runs: hg points a 50",
                "[console] [HG] Changed the points of a by 50.", "[stand-in] CONSOLE runs: say a won",
                "given to a: 1/2 command(s) ran.", "[a] [HG] You finished #1 in the season Spring and won Champion!");
        // b was offline at the end: paid only once back.
        assertTrue(out.indexOf("CONSOLE runs: hg points b 7") > out.indexOf("> join b"), out);
    }

    @Test
    void q2MonthlySeasonReplacesOneFromAnEarlierMonth() throws Exception {
        // The first run starts the season Old and leaves its data in stats.db.
        Social.run(dir, "", "hg season start Old");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/HungerGames/stats.db"))) {
            // Moving started_at back by 3456000000 (40 days in milliseconds) puts Old in an
            // earlier month.
            c.createStatement().executeUpdate("UPDATE hg_seasons SET started_at = started_at - 3456000000");
        }
        // auto-monthly must end Old and start a season named by YearMonth.now(); 200 ticks (10 s)
        // covers the 10 s refresh.
        String out = Social.run(dir, "seasons: {rank-refresh-seconds: 10, auto-monthly: {enabled: true}}\n",
                "tick 200", "tick", "hg season");
        has(out, "[console] [HG] The season Old has ended!",
                "A new season has begun: " + java.time.YearMonth.now() + "!", "Last season: Old (#1)");
    }

    @Test
    void q3MatchesRaiseKitMastery() {
        // With thresholds 5 and 30, a's 8 XP reaches level 1 of 2 while b's 1 XP stays at rank 0,
        // so only a sees the level-up line.
        String out = Social.run(dir, "mastery: {levels: [5, 30]}\n",
                Social.join(Social.alpha(Social.MATCH), "hg stats a", "hg stats b"));
        has(out, "[a] [HG] Kit mastery up! Survivor is now level 1/2", " - Survivor: Rank 1 ★1 (8/30 XP, 1 games)",
                " - Survivor: Rank 0 ☆ (1/5 XP, 1 games)");
        assertFalse(out.contains("[b] [HG] Kit mastery up!"), out);
    }

    @Test
    void q4CosmeticsMenuCommandsAndEffects() {
        // a starts with 100 points, so Flame helix (200) is refused while Dramatic (100) is
        // bought. Equipping the unowned Thunder fails. The bow shot and the kill then have to show
        // the crit trail, hearts and fireworks.
        String out = Social.run(dir, "", Social.alpha("as a hg cosmetics", "click a 10", "tick", "look a", "close a",
                "as a hg cosmetics list", "as a hg cosmetics buy flame_helix", "as a hg cosmetics buy dramatic",
                "as a hg cosmetics equip thunder", "as a hg cosmetics equip dramatic",
                "as a hg cosmetics unequip kill-message", "as a hg cosmetics equip hearts",
                "as a hg cosmetics equip crit_trail", "as a hg cosmetics equip fireworks", "as a hg join alpha",
                "as b hg join alpha", "tick 400", "tick 1500", "pickup a BOW", "pickup a ARROW", "hold a 3", "use a",
                "tick", "hit a b 100", "tick 440"));
        has(out, "[look a] open \"Kill Effects", "\"Hearts\"", "[a]  • Flame helix (flame_helix) 200 pts",
                "[a] [HG] Flame helix costs 200 points; you have 100.", "[a] [HG] You bought Dramatic for 100 points.",
                "[a] [HG] You do not own Thunder yet.", "[a] [HG] Equipped Dramatic.",
                "[a] [HG] Kill Messages: nothing equipped now.", "[a] [HG] Equipped Sparks.", "particle] crit x2",
                "particle] heart x10", "] firework at");
    }

    @Test
    void q5SpectatorSponsorsATribute() {
        // d, killed by a, watches as a spectator and may sponsor. a, still playing, may not; c is
        // d's teammate and is refused; sponsoring a costs 50 points and puts 6 cooked beef in slot
        // 3.
        String out = Social.run(dir, "", Social.duo("hit a d 100", "tick 40", "as d hg sponsor",
                "as a hg sponsor b food", "as d hg sponsor c food", "as d hg sponsor a food", "look a"));
        has(out, "[d]   • a ❤ 20 1 kills", "[a] [HG] Only spectators of a game can sponsor its tributes.",
                "[d] [HG] You cannot sponsor your own teammate.", "[a] [HG] You received Food basket from sponsor d!",
                "[d] [HG] You sent Food basket to a for 50 points.", "3: COOKED_BEEF x6");
    }

    @Test
    void q6PartyMembersFollowTheirLeader() {
        // A self-invite is refused, and b cannot kick because only the leader can. When leader a
        // joins alpha, b follows and fills it to 2/2.
        String out = Social.run(dir, "", Social.alpha("as a hg party invite a", "as a hg party invite b",
                "as b hg party accept", "as b hg party kick a", "as a hg party list", "as a hg join alpha",
                "tick 100"));
        has(out, "[a] [HG] You cannot invite yourself.", "[b] [HG] b joined a's party (2/4).",
                "[b] [HG] Only the party leader can do that.", "[a]  - b - in the lobby",
                "[b] [HG] Following your party leader a to alpha...", "[b] [HG] You joined alpha (2/2");
    }

    @Test
    void q7TeamChatAndNoHarmFromATeammatesPotion() {
        // a and b are moved next to each other with c on a's other side, so the splash potion of
        // harming reaches both b and c.
        String out = Social.run(dir, "", Social.duo("chat a hello", "chat c !hi", "move a 0 -2 0", "move b 1 -2 0",
                "move c -1 -2 0", "pickup a SPLASH_POTION 1 harming", "hold a 3", "use a", "look b", "look c"));
        // a and b are one team, c and d the other; a's line reaches only a's team, c's "!" line all.
        assertTrue(line(out, "\\[b] \\[Team] .*a: hello") && line(out, "\\[d] \\[All] .*c: hi"), out);
        // No line seen by c or d may carry a's hello.
        assertFalse(line(out, "\\[[cd]] .*a: hello"), out);
        has(out, "[a] [HG] Your team: ", "(2): a, b", "[look b] health 20,");
        // The harming potion hurts c, who is not on a's team, so c's health is below 20.
        assertFalse(out.contains("[look c] health 20,"), out);
    }

    @Test
    void q8HologramShowsTheLeaderboard() {
        // After one match, an unknown hologram type is refused and a wins hologram with 5 lines is
        // created. Unfilled rows show ---, and removing the hologram empties the list.
        String out = Social.run(dir, "", Social.join(Social.alpha(Social.MATCH), "as admin hg hologram create nosuch",
                "as admin hg hologram create wins 5", "tick 5", "tick", "look admin", "hg hologram list",
                "as admin hg hologram remove wins", "hg hologram list"));
        has(out, "[admin] [HG] Unknown type nosuch.", "[admin] [HG] Hologram 1 created: Wins, 5 lines.",
                ": Top 5 - Wins | #1 a - 1 | #2 b - 0 | #3 ---", "[console]  1 Wins, 5 lines - world",
                "Hologram 1 (Wins) removed.", "There are no holograms.");
    }

    @Test
    void q9PlaceholdersForOthersAndInOwnTexts() {
        // Overrides the waiting sidebar title so the plugin's own texts must resolve %hg_points%
        // too.
        Social.file(dir, "lang/en.yml", "scoreboard: {waiting: {title: 'Waiting with %hg_points% points'}}\n");
        String out = Social.run(dir, "", Social.alpha("as a hg join alpha", "tick 5", "look a",
                "papi parse a %hg_points% %hg_wins% %hg_arena% %hg_bogus%"));
        // Known placeholders resolve, while %hg_bogus% is left unchanged.
        has(out, "[look a] sidebar Waiting with 100 points |", "[console] 100 0 alpha %hg_bogus%");
    }
}
