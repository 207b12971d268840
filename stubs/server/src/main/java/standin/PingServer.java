/* Stand-in for the Minecraft server: answers the server-list ping (status request) on 127.0.0.1:server-port. */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.event.server.ServerListPingEvent;

/**
 * Handshake (next state 1) and status request are answered with the status JSON (version, players,
 * description) after the ServerListPingEvent has run; a ping packet after it gets its pong. Other
 * connections (logins) are closed: players join through the console.
 */
public final class PingServer {
    private PingServer() {
    }

    public static void start(int port) {
        ServerSocket socket;
        try {
            // Only the loopback address is bound, so the ping is answered for this machine alone;
            // the vanilla server binds server-ip, or every address when that is empty.
            socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            Out.log(Level.WARNING, "**** FAILED TO BIND TO PORT!\nThe exception was: " + e
                    + "\nPerhaps a server is already running on that port? The server-list ping is not answered.");
            return;
        }
        Out.log(Level.INFO, "Starting Minecraft server on 127.0.0.1:" + port);
        Thread t = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket s = socket.accept();
                    Thread c = new Thread(() -> handle(s), "Server list ping");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "Server listener");
        t.setDaemon(true);
        t.start();
    }

    private static void handle(Socket s) {
        try (s) {
            s.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            readVarInt(in);
            if (readVarInt(in) != 0) {
                return;
            }
            int protocol = readVarInt(in);
            byte[] host = new byte[readVarInt(in)];
            in.readFully(host);
            in.readUnsignedShort();
            if (readVarInt(in) != 1) {
                return;
            }
            readVarInt(in);
            if (readVarInt(in) != 0) {
                return;
            }
            StandInServer server = StandInServer.get();
            ServerListPingEvent event = new ServerListPingEvent(new String(host, StandardCharsets.UTF_8), s.getInetAddress(),
                    Bukkit.getMotd(), server.players().size(), Bukkit.getMaxPlayers());
            server.call(event);
            JsonObject json = new JsonObject();
            JsonObject version = new JsonObject();
            version.addProperty("name", "1.21.4");
            // The client's own protocol number is sent back, so every client reads the version as
            // matching; a real server reports its own protocol, and clients of another version
            // show it as incompatible.
            version.addProperty("protocol", protocol);
            json.add("version", version);
            // The players object carries no sample list of names and no favicon is sent, unlike
            // the vanilla status response, which adds a sample and the server icon when there is
            // one.
            JsonObject players = new JsonObject();
            players.addProperty("max", event.getMaxPlayers());
            players.addProperty("online", event.getNumPlayers());
            json.add("players", players);
            json.add("description", new JsonParser().parse(GsonComponentSerializer.gson().serialize(event.motd())));
            byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            DataOutputStream p = new DataOutputStream(packet);
            writeVarInt(p, 0);
            writeVarInt(p, body.length);
            p.write(body);
            writeVarInt(out, packet.size());
            out.write(packet.toByteArray());
            out.flush();
            if (readVarInt(in) == 9 && readVarInt(in) == 1) {
                long payload = in.readLong();
                writeVarInt(out, 9);
                writeVarInt(out, 1);
                out.writeLong(payload);
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        } catch (RuntimeException e) {
            Out.log(Level.WARNING, Commands.trace("Server-list ping failed", e));
        }
    }

    private static void writeVarInt(DataOutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }

    private static int readVarInt(InputStream in) throws IOException {
        int value = 0;
        for (int i = 0; i < 5; i++) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException();
            }
            value |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IOException("VarInt too big");
    }
}
