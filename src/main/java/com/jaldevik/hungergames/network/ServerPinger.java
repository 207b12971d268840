/*
 * Polls each configured RemoteServer on one daemon thread with the status request of the Minecraft
 * server-list ping, and hands every result, or OFFLINE, to that server through publish. ping opens
 * a socket, writes a handshake and a request framed with VarInt lengths, reads one status packet
 * and passes its JSON to parse. parse uses the nested Json reader and flattens the description
 * into plain text. Unreachable servers are logged once per change of reachability, tracked in
 * lastOnline. start stops any earlier executor first, so it can be called again to restart
 * polling.
 */
package com.jaldevik.hungergames.network;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * A small, dependency-free Server-List-Ping that regularly polls the
 * configured servers and publishes their status.
 */
public final class ServerPinger {

    /** Protocol version sent in the handshake. */
    private static final int PROTOCOL = 767;

    /** A server-list response is only a few KB; this caps hostile replies. */
    private static final int MAX_PACKET = 128 * 1024;

    /** Legacy colour codes some servers send for MOTDs, e.g. {@code §6}. */
    private static final Pattern LEGACY_CODES =
            Pattern.compile("(?i)\\x{00A7}[0-9a-fk-orx]");

    private final Logger logger;
    private final List<RemoteServer> servers;
    private final int timeoutMs;
    /**
     * Replaced on every start and cleared by stop; null means no polling is running.
     */
    private ScheduledExecutorService executor;

    /** A ping reply: the MOTD flattened to plain text, plus the player count. */
    public record Result(String motd, int online, int max) {}

    /** Per server: did the last attempt reach it? A log line for changes only. */
    private final Map<String, Boolean> lastOnline = new ConcurrentHashMap<>();

    /**
     * The list is copied, so later changes to the caller's list do not affect polling; timeouts
     * below 200 ms are raised, so 50 becomes 200.
     */
    ServerPinger(Logger logger, List<RemoteServer> servers, int timeoutMs) {
        this.logger = logger;
        this.servers = List.copyOf(servers);
        this.timeoutMs = Math.max(200, timeoutMs);
    }

    /**
     * The first round runs at once. With a fixed delay, the next round starts intervalSeconds
     * after the previous one ends, so slow servers stretch the period. An interval of 0 or less
     * becomes 1 second.
     */
    void start(int intervalSeconds) {
        stop();
        // Without servers, no thread is created at all.
        if (servers.isEmpty()) return;
        executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "HG-Ping");
            thread.setDaemon(true);
            return thread;
        });
        executor.scheduleWithFixedDelay(this::round, 0,
                Math.max(1, intervalSeconds), TimeUnit.SECONDS);
    }

    /**
     * shutdownNow interrupts the running round, which checks the interrupt flag between servers
     * and stops early.
     */
    void stop() {
        if (executor != null) executor.shutdownNow();
        executor = null;
    }

    /**
     * Servers are pinged one after another, so one dead host delays the rest by up to its connect
     * and read timeouts.
     */
    private void round() {
        for (RemoteServer server : servers) {
            if (Thread.currentThread().isInterrupted()) return;
            RemoteServer.Status status;
            try {
                status = RemoteServer.fromPing(ping(server.host(), server.port(), timeoutMs));
            } catch (IOException | RuntimeException e) {
                status = RemoteServer.Status.OFFLINE;
                // No periodic exception spam, just one line on state changes
                // (and at least one at the start).
                if (!Boolean.FALSE.equals(lastOnline.put(server.id(), Boolean.FALSE))) {
                    logger.log(Level.INFO, "[network] " + server.id() + " ("
                            + server.host() + ":" + server.port()
                            + ") does not answer the ping: " + e.getMessage());
                }
            }
            // Every round publishes a status for every server, the OFFLINE one included.
            if (status.online()) lastOnline.put(server.id(), Boolean.TRUE);
            server.publish(status);
        }
    }

    /** One complete, blocking ping. */
    public static Result ping(String host, int port, int timeoutMs) throws IOException {
        // try-with-resources closes the socket on every path, errors included.
        try (Socket socket = new Socket()) {
            // The read timeout applies to each blocking read; connect gets its own timeout below.
            socket.setSoTimeout(timeoutMs);
            socket.setTcpNoDelay(true);
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());

            // Handshake: id 0, protocol, address, port, intent 1 = status.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(body);
            writeVarInt(data, 0x00);
            writeVarInt(data, PROTOCOL);
            byte[] hostBytes = host.getBytes(StandardCharsets.UTF_8);
            writeVarInt(data, hostBytes.length);
            data.write(hostBytes);
            // writeShort sends the low 16 bits, so a port such as 40000 goes out with the same
            // bits it has when read as unsigned.
            data.writeShort(port);
            writeVarInt(data, 1);
            writeVarInt(out, body.size());
            out.write(body.toByteArray());

            // Request: empty packet with id 0.
            writeVarInt(out, 1);
            writeVarInt(out, 0);
            out.flush();

            // The reply is framed as total length, packet id, then the JSON string's own length;
            // each is validated before anything is allocated.
            int length = readVarInt(in);
            if (length <= 0 || length > MAX_PACKET) {
                throw new IOException("bad status packet length " + length);
            }
            int id = readVarInt(in);
            if (id != 0x00) throw new IOException("unexpected packet id " + id);
            int jsonLength = readVarInt(in);
            // The JSON cannot be longer than its packet, so the allocation below is bounded by
            // MAX_PACKET, at most 131072 bytes.
            if (jsonLength <= 0 || jsonLength > length) {
                throw new IOException("bad status json length " + jsonLength);
            }
            byte[] json = new byte[jsonLength];
            // readFully blocks until every byte has arrived, or throws EOFException if the stream
            // ends first.
            in.readFully(json);
            return parse(new String(json, StandardCharsets.UTF_8));
        }
    }

    /** The MOTD is flattened to plain text, legacy and JSON-component forms both occur. */
    static Result parse(String json) throws IOException {
        Object document;
        try {
            document = new Json(json).document();
        } catch (RuntimeException e) {
            throw new IOException("invalid status json: " + e.getMessage());
        }
        if (!(document instanceof Map<?, ?> root)) {
            throw new IOException("status json is not an object");
        }
        StringBuilder motd = new StringBuilder();
        // A missing description leaves the MOTD empty instead of failing.
        appendText(root.get("description"), motd, 0);
        int online = 0;
        int max = 0;
        Object playersNode = root.get("players");
        // Without a players object, both counts stay 0.
        if (playersNode instanceof Map<?, ?> players) {
            online = intOf(players.get("online"));
            max = intOf(players.get("max"));
        }
        // Codes are removed after flattening, so '§6Hub §lNow' becomes 'Hub Now'.
        String plain = LEGACY_CODES.matcher(motd).replaceAll("");
        return new Result(plain, online, max);
    }

    /** Extracts the text of a MOTD component or string, nesting and size capped. */
    private static void appendText(Object node, StringBuilder into, int depth) {
        if (node == null || depth > 32 || into.length() > 4096) return;
        if (node instanceof String text) {
            into.append(text);
        } else if (node instanceof List<?> list) {
            for (Object child : list) appendText(child, into, depth + 1);
        } else if (node instanceof Map<?, ?> map) {
            Object text = map.get("text");
            // Component maps contribute their own text first and their extra children after it,
            // keeping reading order.
            if (text instanceof String str) into.append(str);
            Object extra = map.get("extra");
            if (extra instanceof List<?> children) {
                for (Object child : children) appendText(child, into, depth + 1);
            }
        }
    }

    /**
     * Json yields every number as a Double; values are clamped into int range, e.g. 3.0E10 becomes
     * 2147483647, and non-numbers give 0.
     */
    private static int intOf(Object value) {
        if (value instanceof Number number) {
            return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, number.longValue()));
        }
        return 0;
    }

    // region Wire format

    /** Minimal, recursion-limited JSON reader; enough for status responses. */
    static final class Json {

        private final String text;
        /**
         * Index of the next unread character, shared by every reading method.
         */
        private int pos;

        Json(String text) {
            this.text = text;
        }

        /**
         * After the value, only whitespace may remain; anything else is rejected as trailing data.
         */
        Object document() {
            Object value = value(0);
            skipSpace();
            if (pos != text.length()) throw error("trailing data");
            return value;
        }

        /**
         * The first non-space character selects the value kind; anything unrecognised goes to
         * number, which throws if no number character is there.
         */
        private Object value(int depth) {
            if (depth > 64) throw error("too deep");
            skipSpace();
            return switch (peek()) {
                case '{' -> object(depth);
                case '[' -> array(depth);
                case '"' -> string();
                case 't' -> literal("true", Boolean.TRUE);
                case 'f' -> literal("false", Boolean.FALSE);
                case 'n' -> literal("null", null);
                default -> number();
            };
        }

        /**
         * pos++ skips the opening brace; a repeated key keeps the later value, because put
         * replaces the earlier one.
         */
        private Map<String, Object> object(int depth) {
            Map<String, Object> out = new LinkedHashMap<>();
            pos++;
            skipSpace();
            if (peek() == '}') {
                pos++;
                return out;
            }
            while (true) {
                skipSpace();
                if (peek() != '"') throw error("expected a key");
                String key = string();
                skipSpace();
                if (next() != ':') throw error("expected a colon");
                out.put(key, value(depth + 1));
                skipSpace();
                // next() throws at end of input, so an unclosed object fails instead of looping.
                char separator = next();
                if (separator == '}') return out;
                if (separator != ',') throw error("expected a comma or the end of the object");
            }
        }

        private List<Object> array(int depth) {
            List<Object> out = new ArrayList<>();
            // The opening bracket is skipped and an empty array returns at once.
            pos++;
            skipSpace();
            if (peek() == ']') {
                pos++;
                return out;
            }
            while (true) {
                out.add(value(depth + 1));
                skipSpace();
                char separator = next();
                if (separator == ']') return out;
                if (separator != ',') throw error("expected a comma or the end of the array");
            }
        }

        /**
         * pos++ skips the opening quote; an unterminated string ends in the 'unexpected end' error
         * from next().
         */
        private String string() {
            pos++;
            StringBuilder out = new StringBuilder();
            while (true) {
                char c = next();
                if (c == '"') return out.toString();
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char escape = next();
                switch (escape) {
                    case 'n' -> out.append('\n');
                    case 'r' -> out.append('\r');
                    case 't' -> out.append('\t');
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'u' -> {
                        if (pos + 4 > text.length()) throw error("bad unicode escape");
                        out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        pos += 4;
                    }
                    // Any other escaped character, such as a quote, backslash or slash, is kept as
                    // it is.
                    default -> out.append(escape);
                }
            }
        }

        private Object literal(String word, Object value) {
            // startsWith at pos checks the whole word, so 'tru' or 'nul' fails here.
            if (!text.startsWith(word, pos)) throw error("unexpected token");
            pos += word.length();
            return value;
        }

        /**
         * Collects any run of these characters and leaves validation to Double.valueOf, so '1-2'
         * throws NumberFormatException.
         */
        private Double number() {
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            if (start == pos) throw error("unexpected character");
            return Double.valueOf(text.substring(start, pos));
        }

        /**
         * Character.isWhitespace accepts more characters than the four whitespace characters JSON
         * defines.
         */
        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        }

        private char peek() {
            if (pos >= text.length()) throw error("unexpected end");
            return text.charAt(pos);
        }

        private char next() {
            char c = peek();
            pos++;
            return c;
        }

        /**
         * Returned rather than thrown so that callers can write 'throw error(...)' inside
         * expressions.
         */
        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException(message + " at " + pos);
        }
    }

    /**
     * Writes seven bits per byte, lowest group first, with the high bit marking that more bytes
     * follow; 300 is written as 0xAC 0x02.
     */
    static void writeVarInt(DataOutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }

    /** Reads a Minecraft VarInt of at most five bytes. */
    static int readVarInt(InputStream in) throws IOException {
        int value = 0;
        for (int i = 0; i < 5; i++) {
            int current = in.read();
            if (current < 0) throw new EOFException("end of stream in VarInt");
            value |= (current & 0x7F) << (7 * i);
            if ((current & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too big");
    }

    // endregion
}
