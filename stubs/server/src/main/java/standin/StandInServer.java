/* Stand-in for the Minecraft server: the one server instance, holding worlds, players, plugins and time. */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.event.Event;

/**
 * The running stand-in server. Created once by Main (or a test) for a run folder; every Bukkit static
 * call reaches it through {@link #get()}.
 */
public final class StandInServer implements Server {
    private static volatile StandInServer instance;

    private final File folder;
    private final Properties properties;
    private final SPluginManager pluginManager = new SPluginManager();
    private final SScheduler scheduler = new SScheduler();
    private final SMessenger messenger = new SMessenger();
    private final SConsoleSender console = new SConsoleSender();
    private final Commands commands = new Commands();
    private final Logger logger = new SLogger(null);
    private final Server.Spigot spigot;
    private final List<SWorld> worlds = new CopyOnWriteArrayList<>();
    private final Map<UUID, SPlayer> players = new LinkedHashMap<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    private final boolean paper;
    private volatile Thread mainThread;
    private volatile long currentTick;

    public StandInServer(File folder, Properties properties) {
        this.folder = folder;
        this.properties = properties;
        this.spigot = new Server.Spigot(folder);
        boolean found;
        try {
            Class.forName("io.papermc.paper.event.player.AsyncChatEvent");
            found = true;
        } catch (ClassNotFoundException e) {
            found = false;
        }
        this.paper = found;
        instance = this;
        readUsers();
    }

    public static StandInServer get() {
        return instance;
    }

    /** True when the Paper-only types are on the class path. */
    public boolean isPaper() {
        return paper;
    }

    public File folder() {
        return folder;
    }

    public Properties properties() {
        return properties;
    }

    public String property(String key, String fallback) {
        return properties.getProperty(key, fallback);
    }

    @Override
    public SPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public SConsoleSender getConsoleSender() {
        return console;
    }

    @Override
    public Collection<SPlayer> getOnlinePlayers() {
        return players();
    }

    public SPluginManager pluginManager() {
        return pluginManager;
    }

    public SScheduler scheduler() {
        return scheduler;
    }

    public SMessenger messenger() {
        return messenger;
    }

    public SConsoleSender console() {
        return console;
    }

    public Commands commands() {
        return commands;
    }

    /** The server log (Bukkit.getLogger): lines without a plugin prefix. */
    public Logger logger() {
        return logger;
    }

    public Server.Spigot spigot() {
        return spigot;
    }

    public List<SWorld> worlds() {
        return worlds;
    }

    public SWorld world(String name) {
        for (SWorld w : worlds) {
            if (w.getName().equals(name)) {
                return w;
            }
        }
        return null;
    }

    public SWorld world(UUID id) {
        for (SWorld w : worlds) {
            if (w.getUID().equals(id)) {
                return w;
            }
        }
        return null;
    }

    /** The main world (the first one created). */
    public SWorld mainWorld() {
        return worlds.isEmpty() ? null : worlds.get(0);
    }

    /** Online players in the order they joined. */
    public Collection<SPlayer> players() {
        synchronized (players) {
            // Each call returns a new list copied under the lock, so later joins and quits do not
            // show in it, unlike the real server, which hands out a live unmodifiable view of its
            // player list.
            return new ArrayList<>(players.values());
        }
    }

    public SPlayer player(UUID id) {
        synchronized (players) {
            return players.get(id);
        }
    }

    public SPlayer player(String name) {
        for (SPlayer p : players()) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    public void addPlayer(SPlayer player) {
        synchronized (players) {
            players.put(player.getUniqueId(), player);
        }
        remember(player.getUniqueId(), player.getName());
    }

    public void removePlayer(SPlayer player) {
        synchronized (players) {
            players.remove(player.getUniqueId());
        }
    }

    public Set<UUID> ops() {
        return ops;
    }

    /** Operator status, kept in ops.txt of the server folder. */
    public void setOp(UUID id, boolean op) {
        // Operators are saved as tab-separated UUID and name lines in ops.txt, where the real
        // server keeps them in ops.json.
        if (op ? ops.add(id) : ops.remove(id)) {
            writeUsers();
        }
    }

    /** Keeps the name of a UUID (usercache.txt), so offline lookups find it. */
    public void remember(UUID id, String name) {
        // Names are saved as tab-separated UUID and name lines in usercache.txt, where the real
        // server keeps usercache.json.
        if (!name.equals(names.put(id, name))) {
            writeUsers();
        }
    }

    /** The name last seen for a UUID (players who joined once), or null. */
    public String knownName(UUID id) {
        return names.get(id);
    }

    private void readUsers() {
        read("usercache.txt", line -> {
            int tab = line.indexOf('\t');
            if (tab > 0) {
                names.put(UUID.fromString(line.substring(0, tab)), line.substring(tab + 1));
            }
        });
        read("ops.txt", line -> ops.add(UUID.fromString(line.split("\t")[0])));
    }

    private void read(String file, java.util.function.Consumer<String> each) {
        File f = new File(folder, file);
        if (!f.isFile()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                if (!line.isBlank()) {
                    each.accept(line.trim());
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            Out.log(java.util.logging.Level.WARNING, "Could not read " + f + ": " + e);
        }
    }

    private synchronized void writeUsers() {
        StringBuilder cache = new StringBuilder();
        names.forEach((id, name) -> cache.append(id).append('\t').append(name).append('\n'));
        StringBuilder opList = new StringBuilder();
        for (UUID id : ops) {
            opList.append(id).append('\t').append(names.getOrDefault(id, "")).append('\n');
        }
        try {
            Files.writeString(new File(folder, "usercache.txt").toPath(), cache);
            Files.writeString(new File(folder, "ops.txt").toPath(), opList);
        } catch (IOException e) {
            Out.log(java.util.logging.Level.WARNING, "Could not save ops/usercache: " + e);
        }
    }

    /** The UUID a player name always gets, the same on every start. */
    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public Thread mainThread() {
        return mainThread;
    }

    public void setMainThread(Thread thread) {
        this.mainThread = thread;
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    public long currentTick() {
        return currentTick;
    }

    public void setCurrentTick(long tick) {
        this.currentTick = tick;
    }

    /** Fires an event to every registered handler and returns it. */
    public <T extends Event> T call(T event) {
        pluginManager.callEvent(event);
        return event;
    }
}
