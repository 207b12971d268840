/*
 * Jobs K1-K11: the kit menu and kit commands, the kit handed out at the pedestals, the ten powers
 * and their refusals, the modifier votes and forced modifiers, the tracker compass at night, the
 * automatic and forced events, and the combat profile; then the rules they rest on (how modifiers
 * are chosen, the power cooldown and strength multipliers).
 */
package com.jaldevik.hungergames;

import static com.jaldevik.hungergames.StandIn.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives a running server through console lines for each job. KitMatch.start copies bundled files
 * with text swaps into the plugin folder. The lines then log players in, build arena alpha, give
 * points and act for players, and has checks the stopped server's output for each expected text.
 * Fights only begin 540 ticks after KitMatch.READY, so the power, compass, event and combat checks
 * first tick that far. Numbers in the expected texts follow from the edited settings; for example,
 * a 60-second cooldown reads as 30 seconds under Double Powers.
 */
class KitPowerJobsTest {
    /**
     * JUnit gives each test a fresh empty folder, so one test's server files, config edits and
     * kits-data.yml never reach another.
     */
    @TempDir
    Path dir;

    @Test
    void k1KitMenuAndChestItemBuyUpgradeSelectAndPage() throws Exception {
        // Twenty-one extra kits are appended after the last bundled kit line, each a STONE icon
        // priced 10, 20 and 30, so the menu needs another page; after d clicks slot 44 the check
        // expects Extra 11 in slot 0.
        StringBuilder extra = new StringBuilder();
        for (int i = 0; i < 21; i++) {
            extra.append("\n  extra").append(i).append(":\n    name: Extra ").append(i)
                    .append("\n    icon: STONE\n    prices: [10, 20, 30]\n    levels:\n      1: [STONE]");
        }
        // Each searched text must occur in the bundled file, or start throws an AssertionError, so
        // a changed default stops the test instead of quietly leaving shared mode on.
        try (StandIn s = KitMatch.start(dir, new String[] {"config.yml", "server-mode: shared", "server-mode: dedicated"},
                new String[] {"kits.yml", "GOLDEN_CARROT 4]", "GOLDEN_CARROT 4]" + extra})) {
            s.send("join a", "join b", "join c", "join d");
            // d gets no points, so its menu title shows the 100 points a player holds before any
            // are given.
            for (String name : new String[] {"a", "b", "c"}) {
                KitMatch.points(s, name, 1000);
            }
            // a buys Explorer through the chest item in hotbar slot 0, b upgrades Survivor from
            // menu slot 9, and c selects Survivor from slot 0 after buying Explorer by command.
            s.send("as c hg kits buy explorer", "hold a 0", "use a", "click a 3", "as b hg kits", "click b 9",
                    "as c hg kits", "click c 0", "as d hg kits", "click d 44", "tick 1", "look d");
            has(s.stop(), "[a] [HG] You bought the kit Explorer for 150 points!",
                    "[b] [HG] Survivor upgraded to level 2 for 150 points!", "[c] [HG] Kit selected: Survivor.",
                    "[look d] open \"Kits · 100 pts\" {0: STONE x1 \"Extra 11 (locked)\"");
        }
    }

    @Test
    void k2KitCommandsSpendPointsUpToLevelThree() throws Exception {
        try (StandIn s = KitMatch.start(dir)) {
            s.send("join a");
            // One point on top of the starting 100 makes 101, short of Explorer's 150, which the
            // first refusal shows.
            KitMatch.points(s, "a", 1);
            s.send("as a hg kits buy explorer", "tick 1");
            // 101 + 699 = 800 points pay exactly for Explorer at 150, level 2 at 250 and level 3
            // at 400, leaving 0. The fourth upgrade then hits the level cap, and Archer at 200 is
            // refused for lack of points.
            KitMatch.points(s, "a", 699);
            s.send("as a hg kits buy explorer", "as a hg kits upgrade explorer", "as a hg kits upgrade explorer",
                    "as a hg kits upgrade explorer", "as a hg kits buy archer", "as a hg kits list",
                    "as a hg kits select archer", "as a hg kits buy nosuch");
            has(s.stop(), "[a] [HG] Not enough points: you need 150 and have 101.",
                    "[a] [HG] You bought the kit Explorer for 150 points!",
                    "[a] [HG] Explorer upgraded to level 2 for 250 points!",
                    "[a] [HG] Explorer upgraded to level 3 for 400 points!",
                    "[a] [HG] Explorer is already at the highest level.",
                    "[a] [HG] Not enough points: you need 200 and have 0.",
                    "[a]  * Explorer (explorer) level 3/3 (max) [selected]",
                    "[a] [HG] You don't own Archer. Buy it for 200 points: /hg kits buy archer",
                    "[a] [HG] Unknown kit nosuch. See /hg kits list.");
        }
    }

    @Test
    void k3KitHandedOutAtThePedestalsWithItsAbility() throws Exception {
        try (StandIn s = KitMatch.start(dir)) {
            s.send(KitMatch.ALPHA);
            // 250 points buy Illusionist before the match, and the kit is handed out at level 1
            // when the pedestals end.
            KitMatch.points(s, "a", 250);
            s.send("as a hg kits buy illusionist");
            s.send(KitMatch.READY);
            // After tick 540, kit changes are refused, and using hotbar slot 1 places the decoy,
            // whose ArmorStand named a must show in the entity listing.
            s.send("tick 540", "look a", "as a hg kits", "as a hg kits list", "hold a 1", "use a",
                    "entities hg_game_1_alpha");
            has(s.stop(), "[a] [HG] You received the kit Illusionist (level 1).",
                    "inventory {0: WOODEN_SWORD x1; 1: ARMOR_STAND x1 \"Stealth Decoy (50%)\"",
                    "[a] [HG] Kits can only be changed before the game starts.",
                    "[a]  + Illusionist (illusionist) level 1/3 - upgrade for 400 points [selected]",
                    "[a] [HG] Decoy placed for 4s; you are invisible for 3s.",
                    "[entities hg_game_1_alpha] ArmorStand \"a\"");
            // Ownership and selection must also reach kits-data.yml in the server folder, not only
            // chat.
            has(Files.readString(dir.resolve("plugins/HungerGames/kits-data.yml")), "illusionist: 1",
                    "selected: illusionist");
        }
    }

    @Test
    void k4EachPowerWorksInAFight() throws Exception {
        // A cooldown of 0 lets all ten powers be used back to back in one match.
        try (StandIn s = KitMatch.start(dir, new String[] {"config.yml", "cooldown-seconds: 2", "cooldown-seconds: 0"})) {
            s.send(KitMatch.ALPHA);
            s.send(KitMatch.READY);
            // a stands 3 blocks from b, the distance the lightning message reports, and first
            // loses 5 health so Capitol Aid is not refused at full health.
            s.send("tick 540", "move a 0 -2 0", "move b 3 -2 0", "damage a 5", "hg power lightning_storm a", "hold a 3",
                    "use a", "tick 1");
            // Each command gives a power item, and the test then uses hotbar slot 3, expecting
            // every power item to land there.
            for (String power : new String[] {"speed_escape", "shadow_cloak", "divine_shield",
                "smoke_bomb", "web_trap", "capitol_aid", "swap", "tracker_pulse", "decoy"}) {
                s.send("hg power " + power + " a", "hold a 3", "use a");
            }
            // The checks expect the swap to have put a at 3 -2 0, b's old place, with a cobweb at
            // 3 -1 0 and the decoy standing at 3 -2 0.
            s.send("look a", "look b", "block hg_game_1_alpha 3 -1 0", "entities hg_game_1_alpha");
            has(s.stop(), "[a] [HG] Lightning strikes b (3 blocks away)!", "[hg_game_1_alpha] lightning at 3 -2 0",
                    "[a] [HG] Speed boost for 8s! Press jump in mid-air to double jump.",
                    "[a] [HG] You vanish into the shadows for 10s.",
                    "[a] [HG] Divine shield! Resistance for 5s and +4 ❤ absorption.",
                    "[b] [HG] a blinded you with a smoke bomb for 6s!", "[a] [HG] You trapped b in cobwebs for 8s.",
                    "[a] [HG] Capitol aid: +4 ❤ and regeneration for 6s.", "[a] [HG] You swapped places with b.",
                    "[b] [HG] a revealed you: you glow for 6s!", "[a] [HG] Decoy placed for 8s; you are invisible for 6s.",
                    "[b] [HG] a used Stealth Decoy!", "speed 3 for 160 ticks", "resistance 4 for 100 ticks",
                    "regeneration 2 for 120 ticks", "blindness 1 for 120 ticks", "glowing 1 for 120 ticks",
                    "[look a] at hg_game_1_alpha 3 -2 0", "[block hg_game_1_alpha 3 -1 0] COBWEB",
                    "[entities hg_game_1_alpha] ArmorStand \"a\" at 3 -2 0");
        }
    }

    @Test
    void k4PowerRefusalsBeforeTheFightInGraceAndOnCooldown() throws Exception {
        // Grace 30 and cooldown 60 replace the defaults, so each refusal can be reached in turn.
        try (StandIn s = KitMatch.start(dir, new String[] {"config.yml", "grace: 0", "grace: 30",
            "cooldown-seconds: 2", "cooldown-seconds: 60"})) {
            s.send(KitMatch.ALPHA);
            s.send(KitMatch.READY);
            // Tick 300 is still inside the 540 pedestal ticks, so the first use is refused as
            // outside a running game. 240 more ticks start the fight, but grace lasts 600 ticks
            // more (30 s at 20 ticks a second), so lightning is refused as offensive and Capitol
            // Aid at full health. Afterwards, smoke bomb finds no enemy within 7 blocks with b 30
            // blocks off, lightning reaches b, and the last use meets the 60-second recharge.
            s.send("tick 300", "hg power lightning_storm a", "hold a 3", "use a", "tick 240", "move a 0 -2 0",
                    "move b 30 -2 0", "use a", "hg power capitol_aid a", "hold a 4", "use a", "tick 600",
                    "hg power smoke_bomb a", "hold a 5", "use a", "hold a 3", "use a", "hold a 4", "use a");
            has(s.stop(), "[a] [HG] You can only use powers while alive in a running game.",
                    "[a] [HG] Offensive powers cannot be used during the grace period.",
                    "[a] [HG] You are already at full health.", "[a] [HG] No enemy within 7 blocks.",
                    "[a] [HG] Lightning strikes b (30 blocks away)!", "[a] [HG] This power is recharging: 60s left.");
        }
    }

    @Test
    void k5PowerCommandGivesPowerItems() throws Exception {
        // With shadow_cloak disabled, giving it is refused with the disabled message, while
        // speed_escape still reaches a and shows in slot 0 with its lore.
        try (StandIn s = KitMatch.start(dir, new String[] {"config.yml", "shadow_cloak:\n    enabled: true",
            "shadow_cloak:\n    enabled: false"})) {
            s.send("join a", "hg power", "hg power nosuch", "hg power speed_escape", "hg power speed_escape zed",
                    "hg power shadow_cloak a", "as a hg power decoy", "hg power speed_escape a", "look a");
            has(s.stop(), "[console] [HG] Usage: /hg power <id> [player] Powers: lightning_storm, speed_escape,",
                    "[console] [HG] Unknown power nosuch.", "[console] [HG] zed is not online.",
                    "[console] [HG] The power shadow_cloak is disabled.", "[a] [HG] You don't have permission to do that.",
                    "[console] [HG] Gave Speed Escape to a.",
                    "inventory {0: FEATHER x1 \"Speed Escape\" lore[\"Speed III for 8s.\"");
        }
    }

    @Test
    void k6ModifierMenuAndVoteItemVotesApplyAtTheStart() throws Exception {
        // Two modifiers per game but at least two votes each, so Eternal Night, voted by a and b,
        // applies, while Speed with one vote does not.
        try (StandIn s = KitMatch.start(dir, new String[] {"config.yml", "count: 1\n  min-votes: 1",
            "count: 2\n  min-votes: 2"})) {
            s.send(KitMatch.ALPHA);
            // Voting before joining is refused; the same command works once a waits in alpha.
            s.send("as a hg modifiers");
            s.send(KitMatch.READY);
            // Slots 11 and 14 hold Eternal Night and Speed; b opens the menu through the item in
            // hotbar slot 6 instead of the command.
            s.send("as a hg modifiers", "click a 11", "click a 14", "tick 1", "hold b 6", "use b", "click b 11",
                    "tick 540", "worlds", "as a hg modifiers");
            String out = s.stop();
            has(out, "[a] [HG] You can only vote on modifiers while waiting for a game to start.",
                    "[a] [HG] You voted for Eternal Night (1 votes).", "[a] [HG] You voted for Speed (1 votes).",
                    "[b] [HG] You voted for Eternal Night (2 votes).", "[a] Modifiers: Eternal Night\n",
                    "[worlds] hg_game_1_alpha (flat), 2 players, time 18000",
                    "[a] [HG] Active modifiers: Eternal Night");
        }
    }

    @Test
    void k7ForcedModifiersWinOverVotesWhenTheAdminPlays() throws Exception {
        try (StandIn s = KitMatch.start(dir)) {
            s.send(KitMatch.ALPHA);
            // Forcing is refused from the console, a bare force prints usage, and an unknown id is
            // refused. a's later vote for Eternal Night loses to the forced Double Health because
            // admin plays in that game, and the check expects max health 40.
            s.send("hg modifiers force speed", "as admin hg modifiers force", "as admin hg modifiers force nosuch",
                    "as admin hg modifiers force double_health", "as admin hg join alpha", "as a hg join alpha",
                    "tick 5", "as a hg modifiers", "click a 11", "as admin hg ready", "as a hg ready", "tick 540",
                    "look admin");
            String out = s.stop();
            has(out, "[console] [HG] Only players can use this command.",
                    "[admin] [HG] Usage: /hg modifiers force <id,id...|none|clear>",
                    "[admin] [HG] Unknown modifier nosuch.", "[admin] [HG] Your next game will use: Double Health",
                    "[a] [HG] You voted for Eternal Night (1 votes).", "[a] Modifiers: Double Health\n",
                    "max_health 40.0");
        }
    }

    @Test
    void k8TrackerCompassFollowsTheNearestEnemyAtNight() throws Exception {
        // The tier-1 roll is set to one item, and the old tier-1 list is moved under an unused
        // key, so the chest at 20 -2 20 holds exactly one tracker compass.
        try (StandIn s = KitMatch.start(dir, new String[] {"loot.yml", "tier1:\n    min: 3\n    max: 6",
            "tier1:\n    min: 1\n    max: 1", "\ntier1:\n", "\ntier1:\n  - {type: tracker_compass, weight: 1}\nunused:\n"})) {
            s.send(KitMatch.ALPHA);
            s.send(KitMatch.READY);
            // a's Eternal Night vote makes the match night. a at 20 -2 19 and b at 20 -2 30 are 11
            // blocks apart, the distance the action bar must show.
            s.send("as a hg modifiers", "click a 11", "tick 540", "move a 20 -2 19", "move b 20 -2 30",
                    "use a 20 -2 20", "look a");
            // The compass slot is read from the open chest view rather than assumed, since the
            // loot decides where it lies.
            Matcher slot = Pattern.compile("open \"Chest\" \\{(\\d+): COMPASS").matcher(s.await("open \"Chest\""));
            assertTrue(slot.find(), s.output());
            // Shift-clicking moves the compass into the inventory; holding slot 3 for 20 ticks
            // must show b's direction and distance.
            s.send("click a " + slot.group(1) + " shift", "close a", "hold a 3", "tick 20");
            has(s.stop(), "[a] [HG] Night falls: your tracker now follows the nearest enemy!",
                    "[a actionbar] b ↑ 11m ● level");
        }
    }

    @Test
    void k9EventsRunByThemselvesDuringTheMatch() throws Exception {
        // Random event timings, gaps, warnings, the feast time, countdown and durations are cut to
        // a few seconds, so the feast, fog, acid rain and glow all fit in the 2140 ticks that
        // follow.
        try (StandIn s = KitMatch.start(dir, new String[] {"config.yml", "max-random: 2", "max-random: 3",
            "min: 150\n    max: 240", "min: 10\n    max: 10", "min: 180\n    max: 300", "min: 10\n    max: 10",
            "gap: 30", "gap: 3", "warning-seconds: 15", "warning-seconds: 5", "at: 600", "at: 11",
            "countdown: 60", "countdown: 10", "beam-seconds: 30", "beam-seconds: 5", "duration: 40", "duration: 8",
            "duration: 45", "duration: 8"})) {
            s.send(KitMatch.ALPHA);
            s.send(KitMatch.READY);
            s.send("tick 2140", "block hg_game_1_alpha 1 -2 0");
            String out = s.stop();
            has(out, "[a] [HG] The feast appears at the centre in 10s!", "Feast placed with 4 chests",
                    "[a] [HG] A thick fog covers the arena!", "[a] [HG] Acid rain is falling!",
                    "[a actionbar] The acid rain burns you!", "[a] [HG] Every tribute is glowing: nowhere to hide!");
            // The block at 1 -2 0 must list numbered slot contents, whatever the loot rolled.
            assertTrue(out.matches("(?s).*\\[block hg_game_1_alpha 1 -2 0\\] \\{\\d+: .*"), out);
        }
    }

    @Test
    void k10EventCommandStartsAnEventInTheLiveGame() throws Exception {
        try (StandIn s = KitMatch.start(dir)) {
            s.send(KitMatch.ALPHA);
            // Before the match, each form fails: no live game, an unknown event, a missing arena
            // and an unknown arena.
            s.send("hg event fog alpha", "hg event nosuch alpha", "hg event fog", "hg event fog nosuch");
            s.send(KitMatch.READY);
            // A second feast is refused while the first is on its way; glow is then started, and
            // 320 ticks later a must still carry glowing.
            s.send("tick 540", "hg event feast alpha", "hg event feast alpha", "hg event glow alpha", "tick 320",
                    "look a");
            has(s.stop(), "[console] [HG] No live game on alpha.", "[console] [HG] Unknown event nosuch.",
                    "[console] [HG] Usage: /hg event <event> [arena]", "[console] [HG] Unknown arena: nosuch.",
                    "[console] [HG] Feast triggered on alpha #1; it starts in 60s.",
                    "[a] [HG] The feast appears at the centre in 60s!",
                    "[console] [HG] Feast is already on its way in that game.",
                    "[a] [HG] Every tribute is glowing: nowhere to hide!", "glowing 1 for");
        }
    }

    @Test
    void k11CombatProfileSetsAttackSpeedSweepsAndShields() throws Exception {
        try (StandIn s = KitMatch.start(dir)) {
            s.send(KitMatch.ALPHA);
            s.send(KitMatch.READY);
            // The first sweep hit and shield use run under the default profile, where the check
            // expects b still at 20 health and the shield raised.
            s.send("tick 540", "look a", "hit a b 2 sweep", "look b", "pickup a SHIELD", "hold a 3", "use a");
            // Waiting for the shield message before editing config.yml keeps that first use from
            // racing the reload.
            s.await("raises the shield");
            Path config = dir.resolve("plugins/HungerGames/config.yml");
            // After hg reload, sweep attacks on bring b to 18, and shields off keep the second use
            // silent, so the shield text appears exactly once.
            Files.writeString(config, Files.readString(config).replace("sweep-attacks: false", "sweep-attacks: true")
                    .replace("shields: true", "shields: false"));
            s.send("hg reload", "hit a b 2 sweep", "look b", "use a");
            String out = s.stop();
            has(out, "[look a] effects attack_speed 8.0", "[look b] health 20,", "[look b] health 18,");
            assertTrue(out.indexOf("raises the shield") == out.lastIndexOf("raises the shield"), out);
        }
    }

    @Test
    void modifiersChosenAtRandomAndPowerMultipliers() throws Exception {
        // Random selection of five modifiers and a 60-second cooldown expose both Double Powers
        // multipliers.
        try (StandIn s = KitMatch.start(dir, new String[] {"config.yml", "selection: vote", "selection: random",
            "count: 1", "count: 5", "cooldown-seconds: 2", "cooldown-seconds: 60"})) {
            s.send(KitMatch.ALPHA);
            KitMatch.points(s, "a", 250);
            s.send("as a hg kits buy illusionist");
            s.send(KitMatch.READY);
            // Clicking slot 12 is refused since there is no vote. With Double Powers, the level-1
            // decoy lasts 8 s with 6 s hidden, against k3's 4 s and 3 s, and the second use shows
            // 30 s left of the 60-second cooldown.
            s.send("as a hg modifiers", "click a 12", "tick 560", "look a", "worlds", "hold a 1", "use a", "hold a 2",
                    "use a");
            has(s.stop(), "[a] [HG] Modifiers are drawn at random here; there is no vote.",
                    "[a] Modifiers: No Refill, Eternal Night, Double Powers, Double Health, Speed",
                    "max_health 40.0", "speed 1 for", "time 18000",
                    "[a] [HG] Decoy placed for 8s; you are invisible for 6s.",
                    "[a] [HG] This power is recharging: 30s left.");
        }
    }
}
