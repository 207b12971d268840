/* Stand-in for the Minecraft server API (Bukkit/Spigot/Paper), written for this project from the plugin's calls. */
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The handlers of one event type, by priority (LOWEST first, MONITOR last). */
public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private final EnumMap<EventPriority, List<RegisteredListener>> slots = new EnumMap<>(EventPriority.class);
    private volatile RegisteredListener[] handlers;

    public HandlerList() {
        for (EventPriority p : EventPriority.values()) {
            slots.put(p, new ArrayList<>());
        }
        ALL.add(this);
    }

    public static void bakeAll() {
        for (HandlerList h : ALL) {
            h.bake();
        }
    }

    public static void unregisterAll() {
        for (HandlerList h : ALL) {
            synchronized (h) {
                h.slots.values().forEach(List::clear);
                h.handlers = null;
            }
        }
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList h : ALL) {
            h.unregister(plugin);
        }
    }

    public static void unregisterAll(Listener listener) {
        for (HandlerList h : ALL) {
            h.unregister(listener);
        }
    }

    /**
     * A listener that is already registered is added again here; Bukkit throws
     * IllegalStateException for a duplicate.
     */
    public synchronized void register(RegisteredListener listener) {
        slots.get(listener.getPriority()).add(listener);
        handlers = null;
    }

    public void registerAll(Collection<RegisteredListener> listeners) {
        for (RegisteredListener l : listeners) {
            register(l);
        }
    }

    public synchronized void unregister(RegisteredListener listener) {
        if (slots.get(listener.getPriority()).remove(listener)) {
            handlers = null;
        }
    }

    public synchronized void unregister(Plugin plugin) {
        for (List<RegisteredListener> list : slots.values()) {
            if (list.removeIf(l -> l.getPlugin().equals(plugin))) {
                handlers = null;
            }
        }
    }

    public synchronized void unregister(Listener listener) {
        for (List<RegisteredListener> list : slots.values()) {
            if (list.removeIf(l -> l.getListener().equals(listener))) {
                handlers = null;
            }
        }
    }

    public synchronized void bake() {
        if (handlers != null) {
            return;
        }
        List<RegisteredListener> all = new ArrayList<>();
        for (List<RegisteredListener> list : slots.values()) {
            all.addAll(list);
        }
        handlers = all.toArray(new RegisteredListener[0]);
    }

    public RegisteredListener[] getRegisteredListeners() {
        RegisteredListener[] h;
        while ((h = handlers) == null) {
            bake();
        }
        return h;
    }

    public static ArrayList<RegisteredListener> getRegisteredListeners(Plugin plugin) {
        ArrayList<RegisteredListener> out = new ArrayList<>();
        for (HandlerList h : ALL) {
            for (RegisteredListener l : h.getRegisteredListeners()) {
                if (l.getPlugin().equals(plugin)) {
                    out.add(l);
                }
            }
        }
        return out;
    }

    public static ArrayList<HandlerList> getHandlerLists() {
        return new ArrayList<>(ALL);
    }
}
