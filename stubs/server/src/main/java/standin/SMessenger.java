/* Stand-in for the Minecraft server: plugin message channels, and the proxy (BungeeCord) that answers them. */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.plugin.messaging.PluginMessageListenerRegistration;

/**
 * A message a player sends prints as "[alice -> proxy CHANNEL] Connect game-1" (its writeUTF strings).
 * On the BungeeCord channel the proxy answers on the next tick: GetServer with server-name, GetServers
 * with proxy-servers; Connect (and ConnectOther) print the move and the player quits this server.
 */
public class SMessenger implements org.bukkit.plugin.messaging.Messenger {
    private final List<Object[]> outgoing = new CopyOnWriteArrayList<>();
    private final List<PluginMessageListenerRegistration> incoming = new CopyOnWriteArrayList<>();

    private static boolean proxyChannel(String channel) {
        return "BungeeCord".equals(channel) || "bungeecord:main".equals(channel);
    }

    private static boolean same(String a, String b) {
        return a.equals(b) || proxyChannel(a) && proxyChannel(b);
    }

    @Override
    public PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        // No check is made of the channel name or of a registration already held, whereas the
        // server's messenger validates the name and refuses a duplicate.
        PluginMessageListenerRegistration r = new PluginMessageListenerRegistration(this, plugin, channel, listener);
        incoming.add(r);
        return r;
    }

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        if (!isOutgoingChannelRegistered(plugin, channel)) {
            outgoing.add(new Object[] {plugin, channel});
        }
    }

    @Override
    public void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.removeIf(r -> r.getPlugin() == plugin && same(r.getChannel(), channel) && r.getListener() == listener);
    }

    @Override
    public void unregisterIncomingPluginChannel(Plugin plugin, String channel) {
        incoming.removeIf(r -> r.getPlugin() == plugin && same(r.getChannel(), channel));
    }

    @Override
    public void unregisterIncomingPluginChannel(Plugin plugin) {
        incoming.removeIf(r -> r.getPlugin() == plugin);
    }

    @Override
    public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.removeIf(o -> o[0] == plugin && same((String) o[1], channel));
    }

    @Override
    public void unregisterOutgoingPluginChannel(Plugin plugin) {
        outgoing.removeIf(o -> o[0] == plugin);
    }

    @Override
    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        for (Object[] o : outgoing) {
            if (o[0] == plugin && same((String) o[1], channel)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Set<String> getOutgoingChannels(Plugin plugin) {
        Set<String> out = new LinkedHashSet<>();
        for (Object[] o : outgoing) {
            if (o[0] == plugin) {
                out.add((String) o[1]);
            }
        }
        return out;
    }

    @Override
    public Set<PluginMessageListenerRegistration> getIncomingChannelRegistrations(String channel) {
        Set<PluginMessageListenerRegistration> out = new LinkedHashSet<>();
        for (PluginMessageListenerRegistration r : incoming) {
            if (same(r.getChannel(), channel)) {
                out.add(r);
            }
        }
        return out;
    }

    @Override
    public boolean isRegistrationValid(PluginMessageListenerRegistration registration) {
        return incoming.contains(registration);
    }

    /** The channels a player's connection listens on: the proxy's. */
    public Set<String> listening() {
        // This set is fixed whatever plugins register, while a real player's connection reports
        // the channels its client registered.
        return Set.of("bungeecord:main");
    }

    /** Player.sendPluginMessage: prints the message and lets the proxy answer it. */
    public void send(Player player, Plugin plugin, String channel, byte[] message) {
        if (!isOutgoingChannelRegistered(plugin, channel)) {
            throw new IllegalArgumentException("Attempted to send a plugin message through the unregistered channel `" + channel + "'.");
        }
        List<String> parts = strings(message);
        // The message is printed instead of going to a client, and any bytes that are not writeUTF
        // strings show only as their count.
        Out.to(player.getName(), "-> proxy " + channel, String.join(" ", parts));
        if (!proxyChannel(channel) || parts.isEmpty()) {
            return;
        }
        StandInServer server = StandInServer.get();
        // Only these four subchannels get an answer or a move here, while a real BungeeCord proxy
        // also answers others such as PlayerCount and PlayerList.
        switch (parts.get(0)) {
            case "GetServer" -> answer(player, "GetServer", server.property("server-name", "server"));
            case "GetServers" -> answer(player, "GetServers", String.join(", ", servers()));
            case "Connect" -> {
                if (parts.size() > 1) {
                    move(player.getName(), parts.get(1));
                }
            }
            case "ConnectOther" -> {
                if (parts.size() > 2) {
                    move(parts.get(1), parts.get(2));
                }
            }
            default -> {
                // the proxy has nothing to say
            }
        }
    }

    private static List<String> servers() {
        List<String> out = new ArrayList<>();
        for (String s : StandInServer.get().property("proxy-servers", "").split(",")) {
            if (!s.isBlank()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    private void move(String name, String target) {
        StandInServer server = StandInServer.get();
        server.scheduler().runInternal(() -> {
            SPlayer p = server.player(name);
            if (p == null) {
                return;
            }
            if (!servers().isEmpty() && !servers().contains(target)) {
                Out.print("[proxy] " + name + ": no server " + target);
                return;
            }
            Out.print("[proxy] " + name + " moves to " + target);
            Console.quit(p);
        }, 1);
    }

    /** The proxy's reply, delivered to the incoming listeners on the next tick. */
    private void answer(Player player, String... parts) {
        byte[] data = message(parts);
        StandInServer.get().scheduler().runInternal(() -> {
            if (!player.isOnline()) {
                return;
            }
            for (PluginMessageListenerRegistration r : incoming) {
                if (proxyChannel(r.getChannel())) {
                    try {
                        r.getListener().onPluginMessageReceived(r.getChannel(), player, data);
                    } catch (Throwable t) {
                        Out.log(Level.SEVERE, Commands.trace("Could not pass incoming plugin message to " + r.getPlugin(), t));
                    }
                }
            }
        }, 1);
    }

    private static byte[] message(String... parts) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (String part : parts) {
                out.writeUTF(part);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The writeUTF strings of a message; bytes that are no such string show as "<N bytes>". */
    static List<String> strings(byte[] data) {
        List<String> out = new ArrayList<>();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            while (in.available() > 0) {
                in.mark(data.length);
                try {
                    out.add(in.readUTF());
                } catch (IOException e) {
                    in.reset();
                    out.add("<" + in.available() + " bytes>");
                    break;
                }
            }
        } catch (IOException e) {
            out.add("<unreadable>");
        }
        return out;
    }
}
