/*
 * Gets and sets an ItemMeta's display name and lore as components by reaching its private
 * displayName and lore fields reflectively and converting with the server's CraftChatMessage
 * fromJSON and toJSON methods. The first call with a non-null meta runs init under a lock: it
 * walks the meta's class chain for a class declaring both fields, derives the util package from
 * that class name, checks the method signatures and proves a round trip. The outcome is cached in
 * volatile flags. Every public method goes through ready, and any later reflective failure clears
 * available through disable, so all following calls return false or null and callers write plain
 * text.
 */
package com.jaldevik.hungergames.platform.spigot;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.json.JSONComponentSerializer;

import org.bukkit.inventory.meta.ItemMeta;

/**
 * Reads and writes an item's display name and lore as kyori components by
 * round-tripping them through the server's CraftChatMessage JSON codec.
 *
 * <p>Everything is resolved reflectively, so when the running server lays its
 * meta out differently every call turns into a no-op and the caller keeps
 * writing plain text.
 */
final class CraftItemText {

    /**
     * Guards only the one-time initialisation; later reads rely on the volatile flags.
     */
    private static final Object LOCK = new Object();

    /**
     * Set once init has run, whether or not it succeeded, so a failed probe is never retried.
     */
    private static volatile boolean initialised;
    /**
     * Only init sets this true; disable clears it after any failure.
     */
    private static volatile boolean available;

    /**
     * These handles are written inside init before initialised is set, so a thread that reads
     * initialised as true also sees them.
     */
    private static Method fromJson;
    private static Method toJson;
    private static Class<?> metaItemClass;
    private static Field displayName;
    private static Field lore;

    private CraftItemText() {
    }

    /**
     * @return true when the name was applied, false when the caller must write it itself
     */
    static boolean displayName(ItemMeta meta, Component name, Logger log) {
        if (!ready(meta, log)) {
            return false;
        }
        try {
            // A null name clears the field; otherwise the component is serialized to JSON and
            // parsed by the server into its own component type before being stored.
            displayName.set(meta, name == null ? null : fromJson.invoke(null, json(name)));
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError broken) {
            // One failure switches the whole reflective path off, not just this call.
            disable(log, broken);
            return false;
        }
    }

    /**
     * @return true when the lore was applied, false when the caller must write it itself
     */
    static boolean lore(ItemMeta meta, List<Component> lines, Logger log) {
        if (!ready(meta, log)) {
            return false;
        }
        try {
            // Null or empty lore clears the field instead of storing an empty list.
            if (lines == null || lines.isEmpty()) {
                lore.set(meta, null);
                return true;
            }
            List<Object> converted = new ArrayList<>(lines.size());
            for (Component line : lines) {
                // Null lines become empty components, so every lore position is kept.
                converted.add(fromJson.invoke(null, json(line == null ? Component.empty() : line)));
            }
            lore.set(meta, converted);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError broken) {
            disable(log, broken);
            return false;
        }
    }

    /**
     * @return the stored name as a component, or null when there is none or it cannot be read
     */
    static Component displayName(ItemMeta meta, Logger log) {
        if (!ready(meta, log)) {
            return null;
        }
        try {
            Object component = displayName.get(meta);
            if (component == null) {
                return null;
            }
            Object json = toJson.invoke(null, component);
            // A JSON result that is not a String counts as unreadable and yields null.
            return json instanceof String serialized ? JSONComponentSerializer.json().deserialize(serialized) : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError broken) {
            disable(log, broken);
            return null;
        }
    }

    /**
     * @return the stored lore as components, or null when there is none or it cannot be read
     */
    static List<Component> lore(ItemMeta meta, Logger log) {
        if (!ready(meta, log)) {
            return null;
        }
        try {
            // Anything other than a list, including null, means there is no lore.
            if (!(lore.get(meta) instanceof List<?> lines)) {
                return null;
            }
            List<Component> result = new ArrayList<>(lines.size());
            for (Object line : lines) {
                // One null or unconvertible line makes the whole lore unreadable, so the method
                // returns null rather than a partial list.
                Object json = line == null ? null : toJson.invoke(null, line);
                if (json instanceof String serialized) {
                    result.add(JSONComponentSerializer.json().deserialize(serialized));
                } else {
                    return null;
                }
            }
            return result;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError broken) {
            disable(log, broken);
            return null;
        }
    }

    private static String json(Component component) {
        return JSONComponentSerializer.json().serialize(component);
    }

    /** Resolves the reflective plumbing once; false on any layout it does not recognise. */
    private static boolean ready(ItemMeta meta, Logger log) {
        if (meta == null) {
            return false;
        }
        // The unlocked read skips the lock once set up, and the locked recheck keeps two threads
        // from both running init.
        if (!initialised) {
            synchronized (LOCK) {
                if (!initialised) {
                    available = init(meta, log);
                    initialised = true;
                }
            }
        }
        // The handles belong to the class found from the first meta seen, so a meta outside that
        // class is refused even when initialisation worked.
        return available && metaItemClass.isInstance(meta);
    }

    private static boolean init(ItemMeta meta, Logger log) {
        try {
            Class<?> itemClass = meta.getClass();
            Field name = null;
            Field loreField = null;
            Class<?> definer = null;
            // Walks from the concrete meta class toward Object and stops at the first class
            // declaring both fields; a class declaring only displayName is passed over because the
            // lore lookup throws.
            for (Class<?> probe = itemClass; probe != null && probe != Object.class; probe = probe.getSuperclass()) {
                try {
                    name = probe.getDeclaredField("displayName");
                    loreField = probe.getDeclaredField("lore");
                    definer = probe;
                    break;
                } catch (NoSuchFieldException ignored) {
                    // keep walking up
                }
            }
            // No declaring class, or a lore field that is not a List, means an unrecognised
            // layout.
            if (definer == null || !List.class.isAssignableFrom(loreField.getType())) {
                return false;
            }
            // .../craftbukkit/inventory/CraftMetaItem -> .../craftbukkit/util/CraftChatMessage
            String binary = definer.getName();
            // The util package is found by cutting the declaring class name at its inventory
            // package; a name without one gives up.
            int inventory = binary.lastIndexOf(".inventory.");
            if (inventory < 0) {
                return false;
            }
            // Loaded through the meta class's own loader, since that loader sees the server's
            // classes.
            Class<?> craftChat = Class.forName(binary.substring(0, inventory) + ".util.CraftChatMessage", true, itemClass.getClassLoader());
            Method fromJsonMethod = craftChat.getMethod("fromJSON", String.class);
            // fromJSON must return something the displayName field can hold, and toJSON is looked
            // up by that field's type, so both directions match the field.
            if (!name.getType().isAssignableFrom(fromJsonMethod.getReturnType())) {
                return false;
            }
            Method toJsonMethod = craftChat.getMethod("toJSON", name.getType());
            name.setAccessible(true);
            loreField.setAccessible(true);
            // Handles are stored before the probe; if the probe fails, available stays false and
            // they go unused.
            fromJson = fromJsonMethod;
            toJson = toJsonMethod;
            displayName = name;
            lore = loreField;
            metaItemClass = definer;

            // prove the whole round trip before trusting it on live items
            Object probeComponent = fromJsonMethod.invoke(null, json(Component.text("hg")));
            // A null component or a non-string JSON result means the codec cannot be relied on, so
            // the path stays off.
            if (probeComponent == null || !(toJsonMethod.invoke(null, probeComponent) instanceof String)) {
                return false;
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError probe) {
            if (log != null) {
                // Runs at most once, because init runs only once.
                log.info("Item names with translated parts use plain text on this server (" + probe + ").");
            }
            return false;
        }
    }

    private static void disable(Logger log, Throwable cause) {
        // Warns only while available is still true, so a run of failures logs one warning.
        if (available && log != null) {
            log.warning("Item names with translated parts switched to plain text (" + cause + ").");
        }
        available = false;
    }
}
