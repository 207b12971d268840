/*
 * Turns chat from living contestants into team-only or global lines, based on the teams snapshot.
 * Each chat event reads one State from Teams and looks up the sender's seat. It then picks the
 * line kind from the configured default and the optional prefix, trims the recipients for team
 * lines and sets a coloured prefix. The listener keeps no per-player state. Everything comes from
 * the snapshot read at the start, so one event stays coherent while a newer snapshot is published.
 */
package com.jaldevik.hungergames.team;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.platform.Platform;
import com.jaldevik.hungergames.util.Msg;

import java.util.UUID;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.bukkit.event.EventPriority;

/**
 * The team chat filter, hooked in through {@link Platform#registerChat}.
 *
 * <p>For a living contestant it decides, in this order:
 *
 * <ol>
 *   <li><b>Which kind of line is it?</b> {@code team-by-default} plus the global prefix
 *       decide. The prefix is stripped from the message before anyone hears it; a line
 *       that is only the prefix is cancelled.</li>
 *   <li><b>Who gets to hear it?</b> A team line reaches the sender, their team, and
 *       players holding {@code hg.chat.spy}.</li>
 *   <li><b>How does it render?</b> The team or global format, with {@code {tag}} filled
 *       in, becomes the prefix; an empty format leaves the line as it is.</li>
 * </ol>
 */
final class TeamChatListener {

    /**
     * The module whose published snapshot every chat event reads; the listener never builds or
     * changes it.
     */
    private final Teams teams;

    /** Cleared on unregister; the chat hook itself stays registered and then does nothing. */
    private volatile boolean active = true;

    TeamChatListener(Teams teams) {
        this.teams = teams;
    }

    void register(HungerGamesPlugin plugin) {
        // Registered once per instance; unregister only flips active, because no removal call for
        // this hook is used here.
        Platform.get().registerChat(plugin, EventPriority.HIGHEST, this::onChat);
    }

    void unregister() {
        active = false;
    }

    private void onChat(Platform.ChatContext ctx) {
        if (!active) return;
        // The snapshot is read once, so every check below uses the same seats, spies and config
        // even if refresh publishes mid-event.
        Teams.State state = teams.state();
        Teams.ChatConfig cfg = state.chat();
        // An empty seat map means no game has active teams; publish also stores ChatConfig.OFF in
        // that case, so the two checks usually agree.
        if (!cfg.enabled() || state.seats().isEmpty()) return;

        Player player = ctx.sender();
        Teams.Seat seat = state.seats().get(player.getUniqueId());
        if (seat == null || !seat.alive()) return; // dead and outside players get global chat, untouched

        // --- which kind of line is this? -------------------------------------------
        boolean team = cfg.teamByDefault();
        String prefix = cfg.globalPrefix();
        // Leading whitespace is ignored when matching: with prefix "!", the line "  !hi" matches
        // and rest becomes "hi".
        if (!prefix.isEmpty() && ctx.message().stripLeading().startsWith(prefix)) {
            String rest = ctx.message().stripLeading().substring(prefix.length());
            if (rest.isBlank()) {
                // They typed the prefix and nothing else. Nobody should hear that.
                ctx.cancel();
                return;
            }
            // With team-by-default on, "!hello" goes global; with it off, the same line goes to
            // the team. The next statement strips the prefix and any whitespace around it from the
            // front only.
            team = !team;                       // the prefix flips the default…
            // …and is removed from what gets heard
            ctx.message(ctx.message().replaceFirst("^\\s*" + Pattern.quote(prefix) + "\\s*", ""));
        }

        // --- who gets to hear it? ----------------------------------------------------
        if (team) {
            // sameTeam compares this object by identity, which holds because every seat of one
            // team in a publish is built from the same team instance.
            Object theirs = seat.team();
            UUID sender = player.getUniqueId();
            // Everyone except the sender, spies and teammates is dropped; teammates include dead
            // members still in the game, because sameTeam ignores alive.
            ctx.removeRecipients(p ->
                    !p.getUniqueId().equals(sender)                       // the sender always hears their own line
                    && !state.spies().contains(p.getUniqueId())            // spies hear every team line
                    && !sameTeam(state, theirs, p.getUniqueId()));
        }

        // --- and how does it render? ---------------------------------------------------
        String format = team ? cfg.teamFormat() : cfg.globalFormat();
        if (format.isEmpty()) return; // an empty format leaves the normal renderer alone
        // {tag} is replaced literally, so the format "&c[{tag}] " with tag "RED" becomes "&c[RED]
        // " before colouring.
        ctx.prefix(Msg.color(format.replace("{tag}", seat.tag())));
    }

    /** Whether the other player holds a seat on the given team; spies are not counted. */
    private static boolean sameTeam(Teams.State state, Object team, UUID other) {
        Teams.Seat s = state.seats().get(other);
        // Identity comparison against the team taken from the sender's seat in the same snapshot;
        // a player with no seat never matches.
        return s != null && s.team() == team;
    }
}
