/* Stand-in for the Minecraft server: the one server instance, holding worlds, players, plugins and time. */
package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Event;

/**
 * The running stand-in server. Created once by Main (or a test) for a run folder; every Bukkit static
 * call reaches it through {@link #get()}.
 */
public final class StandInServer {
    private static volatile StandInServer instance;

    private final File folder;
    private final Properties properties;
    private final SPluginManager pluginManager = new SPluginManager();
    private final SScheduler scheduler = new SScheduler();
    private final SMessenger messenger = new SMessenger();
    private final SConsoleSender console = new SConsoleSender();
    private final List<SWorld> worlds = new CopyOnWriteArrayList<>();
    private final Map<UUID, SPlayer> players = new ConcurrentHashMap<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private volatile Thread mainThread;
    private volatile long currentTick;

    public StandInServer(File folder, Properties properties) {
        this.folder = folder;
        this.properties = properties;
        instance = this;
    }

    public static StandInServer get() {
        return instance;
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

    public Collection<SPlayer> players() {
        return new ArrayList<>(players.values());
    }

    public SPlayer player(UUID id) {
        return players.get(id);
    }

    public SPlayer player(String name) {
        for (SPlayer p : players.values()) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    public void addPlayer(SPlayer player) {
        players.put(player.getUniqueId(), player);
    }

    public void removePlayer(SPlayer player) {
        players.remove(player.getUniqueId());
    }

    public Set<UUID> ops() {
        return ops;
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
