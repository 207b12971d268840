/*
 * Holds one configured pool server: its address and display data, the last status read from its
 * MOTD, and the sends this instance made toward it that a status may not show yet. fromPing turns
 * a ping into an immutable Status, publish stores it with its time, and reserve, arrived and
 * reserved track sends until a newer status counts them. free subtracts both the reported players
 * and the outstanding reservations from the reported maximum, and a separate unreachable deadline
 * overrides the shown state key.
 */
package com.jaldevik.hungergames.network;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;

/**
 * One pool server as this plugin instance sees it: where it lives, what it
 * reports about itself through its MOTD state code, and how many players the
 * plugin has sent its way that the reported player count may not show yet.
 * {@link #reserve} counts each send against the free slots until a later status
 * shows it.
 */
public final class RemoteServer {

    /** The pool phases announced in the MOTD states (plus the plugin's own views). */
    public enum Phase {
        /**
         * The first six are read from the MOTD; UNKNOWN, OFFLINE and CHECKING are set by this
         * plugin.
         */
        WAITING, STARTING, INGAME, ENDING, RESTARTING, DISABLED,
        /** reachable, but no recognised state in its MOTD */
        UNKNOWN,
        /** no answer to the status request */
        OFFLINE,
        /** no status received yet */
        CHECKING;

        /**
         * Lower-case name with underscores turned into hyphens, e.g. INGAME becomes "ingame".
         */
        public String key() {
            return name().toLowerCase(Locale.ROOT).replace('_', '-');
        }

        /**
         * Null, unknown text and "checking" all give UNKNOWN, so a reported state can never look
         * like the plugin's own not-yet-checked view.
         */
        static Phase of(String key) {
            if (key == null) return UNKNOWN;
            try {
                Phase phase = Phase.valueOf(key.trim().toUpperCase(Locale.ROOT));
                return phase == CHECKING ? UNKNOWN : phase;
            } catch (IllegalArgumentException e) {
                return UNKNOWN;
            }
        }
    }

    /** An immutable snapshot of a status request. */
    public record Status(Phase phase, String arena, int players, int max, int countdown) {

        /**
         * countdown -1 stands for no countdown read; the shared constants are reused for every
         * server.
         */
        public static final Status CHECKING = new Status(Phase.CHECKING, "", 0, 0, -1);
        public static final Status OFFLINE = new Status(Phase.OFFLINE, "", 0, 0, -1);

        /**
         * Null arena becomes empty and negative counts become 0; countdown is kept as given.
         */
        public Status {
            arena = arena == null ? "" : arena;
            players = Math.max(0, players);
            max = Math.max(0, max);
        }

        /** True while the server is waiting or starting. */
        public boolean joinable() {
            return phase == Phase.WAITING || phase == Phase.STARTING;
        }

        public boolean online() {
            return phase != Phase.OFFLINE && phase != Phase.CHECKING;
        }
    }

    private final String id;
    private final String proxyName;
    private final String host;
    private final int port;
    private final String display;
    /**
     * volatile so a snapshot published on one thread is seen whole by readers on another.
     */
    private volatile Status status = Status.CHECKING;
    /**
     * Sends not yet shown by a status: {expiresAt, arrivedAt (0 = not yet),
     * baseline player count}. An arrived send stops being reserved once a status
     * taken after its arrival shows the player count above the baseline.
     */
    private final Deque<long[]> reservations = new ArrayDeque<>();
    /**
     * Time of the last publish; reserved compares it with each send's arrival time.
     */
    private volatile long statusAt;
    /**
     * Deadline in milliseconds; markUnreachable only ever moves it later.
     */
    private long unreachableUntil;

    RemoteServer(String id, String proxyName, String host, int port, String display) {
        this.id = id;
        this.proxyName = proxyName;
        this.host = host;
        this.port = port;
        this.display = display;
    }

    /**
     * Returns null for a missing section or a port outside 1 to 65535; blank proxy-name and
     * display fall back to the id, a blank host to 127.0.0.1.
     */
    static RemoteServer fromConfig(String id, ConfigurationSection section) {
        if (section == null) return null;
        int port = section.getInt("port", 25565);
        if (port < 1 || port > 65535) return null;
        String proxyName = section.getString("proxy-name", id);
        if (proxyName == null || proxyName.isBlank()) proxyName = id;
        String host = section.getString("host", "127.0.0.1");
        if (host == null || host.isBlank()) host = "127.0.0.1";
        String display = section.getString("display", id);
        if (display == null || display.isBlank()) display = id;
        return new RemoteServer(id, proxyName.trim(), host.trim(), port, display);
    }

    public String id() { return id; }
    public String proxyName() { return proxyName; }
    public String host() { return host; }
    public int port() { return port; }
    public String display() { return display; }
    public Status status() { return status; }

    void publish(Status snapshot) {
        // A null snapshot is stored as OFFLINE, and the time is recorded either way.
        status = snapshot == null ? Status.OFFLINE : snapshot;
        statusAt = System.currentTimeMillis();
    }

    /**
     * Reads a status ping into a {@link Status}. Returns OFFLINE for an absent
     * ping and UNKNOWN, with the pinged player counts, for a reachable backend
     * without a usable state in its MOTD.
     */
    static Status fromPing(ServerPinger.Result ping) {
        if (ping == null) return Status.OFFLINE;
        ServerState state = parseMotd(ping.motd());
        if (state == null) return new Status(Phase.UNKNOWN, "", ping.online(), ping.max(), -1);
        // <prefix>|<phase>|<arena>|<online>|<max>|<countdown>
        String[] parts = state.format().split("\\|", -1);
        // Fewer than six fields cannot be trusted, so the ping's own counts are used under
        // UNKNOWN.
        if (parts.length < 6) return new Status(Phase.UNKNOWN, "", ping.online(), ping.max(), -1);
        // Unparsable counts fall back to the ping's values and an unparsable countdown to -1.
        return new Status(Phase.of(parts[1]), parts[2],
                toInt(parts[3], ping.online()), toInt(parts[4], ping.max()),
                toInt(parts[5], -1));
    }

    /**
     * Parses the whole MOTD, or else the first line that holds a state code,
     * read from its "HG|" marker on.
     */
    private static ServerState parseMotd(String motd) {
        if (motd == null || motd.isBlank()) return null;
        ServerState state = safeParse(motd.trim());
        if (state != null) return state;
        for (String line : motd.split("\n")) {
            String text = line.trim();
            int marker = text.indexOf("HG|");
            if (marker < 0) continue;
            state = safeParse(text.substring(marker));
            if (state != null) return state;
        }
        return null;
    }

    /**
     * Any runtime failure from ServerState.parse reads as no state, so one bad line only moves on
     * to the next.
     */
    private static ServerState safeParse(String line) {
        try {
            return ServerState.parse(line);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * A null or non-numeric value gives the fallback, since both throw runtime exceptions.
     */
    static int toInt(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Drops expired reservations and those a newer status already shows, and
     * returns how many still count against this server.
     */
    int reserved(long now) {
        // Entries whose expiresAt has passed are dropped first, arrived or not.
        reservations.removeIf(entry -> entry[0] <= now);
        Status view = status;
        long observedAt = statusAt;
        int matched = 0;
        // Baseline: the player count recorded when the first arrived send arrived.
        int baseline = -1;
        for (Iterator<long[]> it = reservations.iterator(); it.hasNext(); ) {
            long[] entry = it.next();
            if (entry[1] == 0) continue; // not arrived yet
            // Each later entry is compared with this baseline plus the sends already matched, not
            // with its own stored count.
            if (baseline < 0) baseline = (int) entry[2];
            // Example: two arrived sends with baseline 4 and a newer status showing 5 players; the
            // first is removed (5-4=1 > 0), the second stays (1 > 1 fails) and its baseline is
            // raised to 5, so 1 is returned.
            if (observedAt > entry[1] && view.players() - baseline > matched) {
                it.remove(); // the status already counts this send
                matched++;
            } else if (entry[2] < baseline + matched) {
                entry[2] = baseline + matched;
            }
        }
        // Sends that have not arrived are always included in the count.
        return reservations.size();
    }

    void reserve(int amount, long expiresAt) {
        for (int i = 0; i < amount; i++) {
            // Each new entry starts with arrivedAt 0, meaning not yet arrived.
            reservations.addLast(new long[]{expiresAt, 0, 0});
        }
    }

    /** Marks the oldest not yet arrived send as arrived, with the current player count as its baseline. */
    void arrived(long now) {
        // Marks in queue order, so arrivals match sends oldest first.
        for (long[] entry : reservations) {
            if (entry[1] != 0) continue;
            entry[1] = now;
            entry[2] = Math.max(0, status.players());
            return;
        }
    }

    int free(long now) {
        Status view = status;
        // A server reporting no maximum, including OFFLINE and CHECKING, has no free slots.
        if (view.max() <= 0) return 0;
        // Example: max 24, players 20 and 3 reserved leaves 1; the result never drops below 0.
        return Math.max(0, view.max() - view.players() - reserved(now));
    }

    boolean unreachable(long now) {
        return unreachableUntil > now;
    }

    void markUnreachable(long until) {
        // Keeping the later of the two deadlines means a shorter mark never cuts an existing one
        // short.
        unreachableUntil = Math.max(unreachableUntil, until);
    }

    /** The phase key, or "unreachable" while the server is marked unreachable. */
    String stateKey(long now) {
        return unreachable(now) ? "unreachable" : status.phase().key();
    }
}
