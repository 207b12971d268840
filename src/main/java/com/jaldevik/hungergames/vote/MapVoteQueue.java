/*
 * Holds the live state of one vote queue: the players waiting, the map options, each player's
 * chosen option, a countdown and a boss bar. Tallies are not stored but counted on demand from the
 * votes map, so removing a player drops both their place and their vote in one step.
 */
package com.jaldevik.hungergames.vote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

/** Live state of one running queue: who's in it, the map options, who voted what, countdown and boss bar. */
final class MapVoteQueue {

    final String pool;
    final boolean dedicated;
    final List<UUID> players = new ArrayList<>();
    final List<String> options = new ArrayList<>();
    final Map<UUID, String> votes = new HashMap<>();
    /** Countdown, or -1 while none is running. */
    int countdown = -1;
    int total = 1;
    final BossBar bar;
    boolean allVotedNotice;

    MapVoteQueue(String pool, boolean dedicated) {
        this.pool = pool;
        this.dedicated = dedicated;
        this.bar = BossBar.bossBar(Component.empty(), 1f, BossBar.Color.BLUE, BossBar.Overlay.PROGRESS);
    }

    int votesFor(String option) {
        int count = 0;
        for (String vote : votes.values()) {
            // Matching ignores case, so a vote stored as "Forest" counts for the option "forest".
            if (vote.equalsIgnoreCase(option)) count++;
        }
        return count;
    }

    /**
     * Only a strictly higher count replaces the leader, so a tie keeps the option listed first,
     * and with no votes at all the result is null.
     */
    String leader() {
        String best = null;
        int high = 0;
        for (String option : options) {
            int count = votesFor(option);
            if (count > high) { high = count; best = option; }
        }
        return best;
    }

    void remove(UUID uuid) {
        players.remove(uuid);
        votes.remove(uuid);
    }
}
