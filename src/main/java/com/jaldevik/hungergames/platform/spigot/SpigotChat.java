/*
 * Lets hooks change a player's chat line on AsyncPlayerChatEvent by editing the event's format
 * string and recipient set, keeping one State per event in a synchronized weak map. Prefixes
 * become an escaped legacy block set ahead of the format body, and state() re-derives the body
 * when another plugin changed the format in between. The first register call also adds a MONITOR
 * handler running finish, which removes the state and, for recipients matched by viewer prefixes,
 * takes them out of normal delivery and sends each an assembled component line through Platform.
 */
package com.jaldevik.hungergames.platform.spigot;

import com.jaldevik.hungergames.platform.Platform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IllegalFormatException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Chat handling on {@link AsyncPlayerChatEvent}: hooks edit the message, the
 * format, prefixes and recipients; prefixes meant only for some viewers are
 * delivered to those viewers separately at MONITOR priority.
 */
final class SpigotChat {

    /**
     * Appended after every prefix. It ends an open legacy color, so the next
     * piece of the format cannot inherit it.
     */
    private static final String RESET = "\u00a7r";

    /**
     * Stands in for the chat message while the line is parsed; the message
     * itself is then put in as plain text.
     */
    private static final String MESSAGE_SLOT = "\uE000";

    /**
     * Owner of the shared MONITOR handler; each hook registers under the plugin passed with it.
     */
    private final JavaPlugin plugin;
    /** Per-event state, weakly keyed so events that are never finished drop out. */
    private final Map<AsyncPlayerChatEvent, State> states =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Empty listener used only as the owner object of the finisher registration.
     */
    private final Listener owner = new Listener() {
    };
    /**
     * Read and set only inside the synchronized register, so the finisher is added once.
     */
    private boolean finisherRegistered;

    SpigotChat(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    synchronized void register(JavaPlugin plugin, EventPriority priority, Platform.ChatHook hook) {
        if (!this.finisherRegistered) {
            this.finisherRegistered = true;
            // Registered with ignoreCancelled false so it also runs on cancelled events and can
            // drop their state; finish checks cancellation itself.
            Bukkit.getPluginManager().registerEvent(AsyncPlayerChatEvent.class, this.owner,
                    EventPriority.MONITOR, (listener, raw) -> {
                        if (raw instanceof AsyncPlayerChatEvent chat) {
                            finish(chat);
                        }
                    }, this.plugin, false);
        }
        // A fresh listener per registration, so each hook is its own handler.
        Bukkit.getPluginManager().registerEvent(AsyncPlayerChatEvent.class, new Listener() {
        }, priority, (listener, raw) -> {
            if (raw instanceof AsyncPlayerChatEvent chat) {
                // Hooks use ignoreCancelled true, so a hook never sees an event that is already
                // cancelled.
                hook.onChat(new Context(chat));
            }
        }, plugin, true);
    }

    /** A prefix shown only to the viewers matching the predicate. */
    private record ViewerPrefix(Predicate<Player> viewers, Component prefix) {
    }

    private State state(AsyncPlayerChatEvent event) {
        // Whichever hook touches the event first creates its state.
        State state = this.states.computeIfAbsent(event, key -> new State());
        String current = event.getFormat();
        // Example: with block "[A]§r", if another plugin turned "[A]§r<%1$s> %2$s" into
        // "[A]§r%1$s: %2$s", the block is still in front, so the body becomes "%1$s: %2$s".
        if (state.lastSet == null) {
            // First contact: the current format is the body.
            state.body = current;
        } else if (!current.equals(state.lastSet)) {
            // Another plugin changed the format since it was last set here;
            // strip the prefix block if it is still in front.
            state.body = current.startsWith(state.block) ? current.substring(state.block.length()) : current;
        }
        return state;
    }

    private static void apply(AsyncPlayerChatEvent event, State state) {
        // The format is always the block followed by the body; lastSet records it so state() can
        // tell a foreign change from one made here.
        String assembled = state.block + state.body;
        event.setFormat(assembled);
        state.lastSet = assembled;
    }

    /**
     * Doubles every percent sign. Bukkit hands chat formats to
     * {@code String.format}, so a bare literal percent sign would be read as a
     * format specifier.
     */
    static String escape(String text) {
        // Example: "100%" becomes "100%%", which String.format prints as 100%.
        return text.replace("%", "%%");
    }

    /** Parses the line and puts the chat message into its slot as plain text. */
    private static Component withMessage(String line, String text) {
        // The line is parsed before the message goes in, so the player's text is never parsed
        // itself; a null message becomes empty.
        return SpigotText.parse(line).replaceText(config -> config
                .matchLiteral(MESSAGE_SLOT)
                .replacement(Component.text(text == null ? "" : text)));
    }

    /** Turns a named chat template into a Bukkit positional format string. */
    static String templateFormat(Component template) {
        // Escaping comes before the placeholder swap, so the inserted specifiers are not doubled:
        // a plain template "{player}: {message} 5%" becomes "%1$s: %2$s 5%%".
        return escape(SpigotText.legacy(template)).replace("{player}", "%1$s").replace("{message}", "%2$s");
    }

    /**
     * Runs at MONITOR: recipients matching a viewer prefix are taken out of the
     * normal delivery and get the line with their extra prefixes instead.
     */
    private void finish(AsyncPlayerChatEvent event) {
        // Removing here ends this event's state whether or not anything is sent.
        State state = this.states.remove(event);
        // Without viewer prefixes nothing differs from normal delivery, and a cancelled message
        // goes to nobody.
        if (state == null || state.viewerPrefixes.isEmpty() || event.isCancelled()) {
            return;
        }
        Map<Player, List<Component>> extras = new LinkedHashMap<>();
        for (Player player : event.getRecipients()) {
            List<Component> mine = null;
            // Every matching viewer prefix is collected for the player, in the order hooks added
            // them.
            for (ViewerPrefix entry : state.viewerPrefixes) {
                boolean include;
                try {
                    include = entry.viewers().test(player);
                } catch (RuntimeException broken) {
                    include = false; // a failing predicate counts as no match
                }
                if (include) {
                    if (mine == null) {
                        mine = new ArrayList<>();
                    }
                    mine.add(entry.prefix());
                }
            }
            if (mine != null) {
                extras.put(player, mine);
            }
        }
        if (extras.isEmpty()) {
            return;
        }
        try {
            // Matched players leave the recipient set so they do not also get the normal line; if
            // the set cannot be changed, everyone keeps normal delivery and nothing extra is sent.
            event.getRecipients().removeAll(extras.keySet());
        } catch (UnsupportedOperationException broken) {
            return;
        }
        // Prefixes still in front of the format are sent as components rather than legacy text.
        String format = event.getFormat();
        List<Component> sharedBlock = List.of();
        // If the prefix block is still in front it is cut off and its components are used instead;
        // if another plugin moved it, it stays inside the legacy format text.
        if (!state.block.isEmpty() && format.startsWith(state.block)) {
            sharedBlock = state.prefixes;
            format = format.substring(state.block.length());
        }
        Component message;
        try {
            // The display name fills %1$s and the slot character fills %2$s, so the message is put
            // in afterwards as plain text.
            message = withMessage(String.format(format, event.getPlayer().getDisplayName(), MESSAGE_SLOT),
                    event.getMessage());
        } catch (IllegalFormatException conflict) {
            // The format cannot take the arguments: fall back to the plain layout.
            message = withMessage("<" + event.getPlayer().getDisplayName() + "> " + MESSAGE_SLOT,
                    event.getMessage());
        }
        for (Map.Entry<Player, List<Component>> entry : extras.entrySet()) {
            TextComponent.Builder line = Component.text();
            // Each line is the shared prefixes, then this viewer's own prefixes, then the
            // formatted message.
            for (Component piece : sharedBlock) {
                line.append(piece);
            }
            for (Component piece : entry.getValue()) {
                line.append(piece);
            }
            line.append(message);
            // Sent through Platform rather than by the event, since these players are no longer
            // among its recipients.
            Platform.get().sendMessage(entry.getKey(), line.build());
        }
    }

    /** The per-event bookkeeping shared by all hooks for one message. */
    private static final class State {
        /**
         * Prefix components in order, kept so finish can rebuild the block as components.
         */
        final List<Component> prefixes = new ArrayList<>();
        /**
         * Prefixes for some viewers only; they never enter the format string.
         */
        final List<ViewerPrefix> viewerPrefixes = new ArrayList<>();
        /** The escaped legacy text of the prefixes, placed in front of the body. */
        String block = "";
        /** The format without the prefix block. */
        String body;
        /** The last format set on the event here; null until one is set. */
        String lastSet;
    }

    private final class Context implements Platform.ChatContext {

        private final AsyncPlayerChatEvent event;

        Context(AsyncPlayerChatEvent event) {
            this.event = event;
        }

        @Override
        public Player sender() {
            return this.event.getPlayer();
        }

        @Override
        public String message() {
            return this.event.getMessage();
        }

        @Override
        public void message(String text) {
            // Null is stored as an empty message.
            this.event.setMessage(text == null ? "" : text);
        }

        @Override
        public void cancel() {
            this.event.setCancelled(true);
        }

        @Override
        public boolean cancelled() {
            return this.event.isCancelled();
        }

        @Override
        public void removeRecipients(Predicate<Player> remove) {
            try {
                // Recipients matching the predicate are dropped; if the set cannot be changed, the
                // call has no effect.
                this.event.getRecipients().removeIf(remove);
            } catch (UnsupportedOperationException ignored) {
                // The recipient set may be unmodifiable.
            }
        }

        @Override
        public void prefix(Component prefix) {
            if (prefix == null) {
                return;
            }
            State state = state(this.event);
            state.prefixes.add(prefix);
            // Each prefix adds its legacy text, percent-escaped for String.format, followed by
            // RESET; a plain prefix "[A]" grows the block by "[A]§r".
            state.block = state.block + escape(SpigotText.legacy(prefix)) + RESET;
            apply(this.event, state);
        }

        @Override
        public void format(Component format) {
            if (format == null) {
                return;
            }
            State state = state(this.event);
            // Only the body is replaced, so prefixes added before or after stay in front.
            state.body = templateFormat(format);
            apply(this.event, state);
        }

        @Override
        public void viewerPrefix(Predicate<Player> viewers, Component prefix) {
            if (viewers == null || prefix == null) {
                return;
            }
            // Only recorded here; viewer prefixes leave the format alone and are applied in
            // finish.
            SpigotChat.this.states.computeIfAbsent(this.event, key -> new State())
                    .viewerPrefixes.add(new ViewerPrefix(viewers, prefix));
        }
    }
}
