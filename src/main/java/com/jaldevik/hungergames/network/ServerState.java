/*
 * Holds one server's state, arena, player count, capacity and countdown. The constructor
 * normalises these values: a null state becomes DISABLED, negative counts become 0 and any
 * negative countdown becomes -1. format fills a template's placeholders, and parse finds the
 * marker anywhere in a string, strips colour codes and reads the pipe-separated fields behind it.
 * parse returns null instead of throwing, and equality compares all five fields.
 */
package com.jaldevik.hungergames.network;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The parsed state announcement of a Hunger Games server. A pure wire format
 * without Bukkit usage:
 *
 * {@code HG|STATE|ARENA|PLAYERS|MAX|COUNTDOWN}
 *
 * Example: {@code HG|WAITING|gravity-rooms|6|24|120}. An empty arena is shown as
 * {@value #NO_ARENA} so the field count never shifts.
 */
public final class ServerState {

    /** The fixed first field that tells a Hunger Games announcement apart. */
    public static final String MARKER = "HG|";

    /** Lifecycle state of a server. */
    public enum State { WAITING, STARTING, INGAME, ENDING, RESTARTING, DISABLED, OFFLINE }

    /** Placeholder for "no arena", so the field count never shifts. */
    public static final String NO_ARENA = "-";

    /** Colour codes are stripped before parsing so a coloured MOTD still parses. */
    private static final Pattern COLOR = Pattern.compile("(?i)[&\u00a7]([0-9a-fk-or]|x([&\u00a7][0-9a-f]){6}|#[0-9a-f]{6})");

    /**
     * Field order here must match what parse reads after the marker: state, arena, players, max,
     * countdown.
     */
    public static final String DEFAULT_FORMAT = MARKER + "{state}|{arena}|{players}|{max}|{countdown}";

    private final State state;
    private final String arena;
    private final int players;
    private final int max;
    private final int countdown;

    /**
     * cleanArena guarantees a non-empty arena without separators, so a formatted instance always
     * parses back into the same fields.
     */
    public ServerState(State state, String arena, int players, int max, int countdown) {
        this.state = state == null ? State.DISABLED : state;
        this.arena = cleanArena(arena);
        this.players = Math.max(0, players);
        this.max = Math.max(0, max);
        this.countdown = countdown < 0 ? -1 : countdown;
    }

    public State state() { return state; }
    public String arena() { return arena; }
    public int players() { return players; }
    public int max() { return max; }
    /** Seconds until the match starts, -1 if none is running. */
    public int countdown() { return countdown; }

    /** Whether a server in this state is worth offering for a game. */
    public boolean joinable() {
        // Requires players below max, so a server with max 0 is never joinable.
        return (state == State.WAITING || state == State.STARTING) && players < max;
    }

    /** Free places, 0 when joining is pointless. */
    public int freeSlots() {
        // For example WAITING with 6 of 24 gives 18, while INGAME with 6 of 24 gives 0.
        return joinable() ? max - players : 0;
    }

    /** Serialises with the default format. */
    public String format() {
        return format(DEFAULT_FORMAT);
    }

    /** Serialises with the given format, if blank the default is used. */
    public String format(String tpl) {
        // Placeholders are replaced literally; any unknown braces in the template stay as they
        // are.
        if (tpl == null || tpl.isBlank()) tpl = DEFAULT_FORMAT;
        return tpl.replace("{state}", state.name())
                .replace("{arena}", arena)
                .replace("{players}", String.valueOf(players))
                .replace("{max}", String.valueOf(max))
                .replace("{countdown}", String.valueOf(countdown));
    }

    /**
     * Parses a serialised announcement. Returns {@code null} when the string is not
     * in the Hunger Games marker format, so callers can skip it without guesswork.
     * Tolerates colour codes and rejects unknown states.
     */
    public static ServerState parse(String s) {
        if (s == null) return null;
        // Colour is stripped first, so '&aHG|STARTING|x|3|8|10 Join!' becomes
        // 'HG|STARTING|x|3|8|10 Join!', and the cut at the space leaves five fields.
        String stripped = COLOR.matcher(s).replaceAll("");
        int start = stripped.indexOf(MARKER);
        if (start < 0) return null;
        String rest = stripped.substring(start + MARKER.length());
        // Cut at the first whitespace so a trailing MOTD does not interfere.
        int end = 0;
        while (end < rest.length() && !Character.isWhitespace(rest.charAt(end))) end++;
        // The -1 limit keeps trailing empty fields, so 'WAITING|a|6|24|' has an empty countdown
        // field, which toInt turns into -1.
        String[] parts = rest.substring(0, end).split("\\|", -1);
        // State, arena, players and max are required, while the countdown field is optional.
        if (parts.length < 4) return null;
        State st;
        try {
            // States match case-insensitively; an unknown name makes the whole string unparseable.
            st = State.valueOf(parts[0].trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
        Integer players = toInt(parts[2]);
        Integer max = toInt(parts[3]);
        if (players == null || max == null) return null;
        Integer countdown = parts.length > 4 ? toInt(parts[4]) : null;
        // The arena goes through cleanArena again, so '-' stays NO_ARENA.
        return new ServerState(st, parts[1], players, max, countdown == null ? -1 : countdown);
    }

    private static Integer toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The separator belongs to the format, and whitespace has no place in an arena name. */
    private static String cleanArena(String arena) {
        if (arena == null) return NO_ARENA;
        // Pipes are removed and whitespace runs become underscores, so 'a b|c' turns into 'a_bc'.
        String cleaned = arena.replace("|", "").replaceAll("\\s+", "_").trim();
        return cleaned.isEmpty() ? NO_ARENA : cleaned;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ServerState that)) return false;
        return state == that.state && players == that.players && max == that.max
                && countdown == that.countdown && arena.equals(that.arena);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal states always have equal hash codes.
        int result = state.hashCode();
        result = 31 * result + arena.hashCode();
        result = 31 * result + players;
        result = 31 * result + max * 7 + countdown;
        return result;
    }

    @Override
    public String toString() {
        return format();
    }
}
