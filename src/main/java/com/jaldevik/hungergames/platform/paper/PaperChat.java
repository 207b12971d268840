/*
 * Bridges Paper's asynchronous chat event to the plugin's ChatHook callbacks. register installs
 * one event executor per hook, and each event is wrapped in a fresh Context that hooks use to read
 * or rewrite the message, cancel it, drop recipients, or add prefixes and a template. Prefix and
 * template calls go through a Lines renderer. It is created lazily, stored in a weak map keyed by
 * the event so every hook handling the same event shares it, and installed as the event's
 * renderer. It keeps the renderer it replaced and calls it whenever no template is set, so each
 * viewer's line is assembled at render time.
 */
package com.jaldevik.hungergames.platform.paper;

import com.jaldevik.hungergames.platform.Platform;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TextReplacementConfig;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Adapts Paper's {@code io.papermc.paper.event.player.AsyncChatEvent} to
 * {@link Platform.ChatContext}.
 */
final class PaperChat {

    /**
     * Compiled as LITERAL so the braces match as text rather than as regex syntax. Format
     * templates must contain this token to receive the sender's display name, and MESSAGE_TOKEN to
     * receive the message.
     */
    private static final Pattern PLAYER_TOKEN = Pattern.compile("{player}", Pattern.LITERAL);
    private static final Pattern MESSAGE_TOKEN = Pattern.compile("{message}", Pattern.LITERAL);

    // Weakly keyed per event, so the line state survives between hooks without leaking the event.
    private final Map<AsyncChatEvent, Lines> lines = Collections.synchronizedMap(new WeakHashMap<>());

    void register(JavaPlugin plugin, EventPriority priority, Platform.ChatHook hook) {
        // The empty anonymous Listener only serves as the owner object Bukkit requires. The
        // trailing true makes Bukkit skip events that are already cancelled, so a hook never sees
        // a message an earlier handler cancelled.
        Bukkit.getPluginManager().registerEvent(AsyncChatEvent.class, new Listener() { },
                priority, (listener, event) -> {
                    // The executor receives a plain Event; the pattern match narrows it to the
                    // chat event before a Context is built.
                    if (event instanceof AsyncChatEvent chatEvent) {
                        hook.onChat(new Context(chatEvent));
                    }
                }, plugin, true);
    }

    /** A prefix rendered only for viewers matching the predicate. */
    private record ViewerPrefix(Predicate<Player> viewers, Component prefix) { }

    /**
     * The full line a message renders as: the event's own renderer, or the template when one
     * is set, preceded by this plugin's prefixes.
     */
    private static final class Lines implements ChatRenderer {
        /**
         * The renderer the event had when this Lines was installed; it renders every viewer's line
         * while no template is set.
         */
        private final ChatRenderer inner;
        /**
         * Copy-on-write lists let hooks add prefixes while another thread iterates them during
         * rendering.
         */
        private final List<Component> prefixes = new CopyOnWriteArrayList<>();
        private final List<ViewerPrefix> viewerPrefixes = new CopyOnWriteArrayList<>();
        /**
         * Volatile so render reads the current template without locking. Writes go through the
         * synchronized template setter, which also clears the cache.
         */
        private volatile Component template;
        /**
         * The name and message objects the cached line was built from; these three cache fields
         * are guarded by this object's monitor.
         */
        private Component cachedName;
        private Component cachedMessage;
        private Component cachedLine;

        Lines(ChatRenderer inner) {
            this.inner = inner;
        }

        @Override
        public Component render(Player source, Component sourceDisplayName, Component message, Audience viewer) {
            Component template = this.template;
            Component line = template == null
                    ? inner.render(source, sourceDisplayName, message, viewer)
                    : templateLine(template, sourceDisplayName, message);
            // With no prefixes at all, the base line is returned as is, without a wrapping
            // component.
            if (prefixes.isEmpty() && viewerPrefixes.isEmpty()) {
                return line;
            }
            // The result is ordered as unconditional prefixes in insertion order, then the viewer
            // prefixes this viewer passes, then the line. For example, prefix A plus viewer prefix
            // B visible to this viewer gives A, B, line.
            TextComponent.Builder builder = Component.text();
            for (Component extra : prefixes) {
                builder.append(extra);
            }
            for (ViewerPrefix viewerPrefix : viewerPrefixes) {
                if (sees(viewerPrefix, viewer)) {
                    builder.append(viewerPrefix.prefix());
                }
            }
            return builder.append(line).build();
        }

        /** Console and non-player audiences show everything. */
        private static boolean sees(ViewerPrefix viewerPrefix, Audience viewer) {
            // Console and other non-player audiences always get every viewer prefix.
            if (!(viewer instanceof Player player)) {
                return true;
            }
            try {
                return viewerPrefix.viewers().test(player);
            } catch (RuntimeException ignored) {
                return false; // a broken predicate hides the prefix rather than the player
            }
        }

        /** Caches the rendered line for the per-viewer fan-out; reset by format(). */
        private synchronized Component templateLine(Component template, Component name, Component message) {
            // Compared by reference. While render receives the same name and message objects, the
            // replacement runs once and every later viewer reuses the cached line. A different
            // object, or a cleared cache, rebuilds it.
            if (cachedLine == null || name != cachedName || message != cachedMessage) {
                cachedName = name;
                cachedMessage = message;
                // Each config replaces every occurrence of its token in the template, not just the
                // first.
                cachedLine = template
                        .replaceText(replace(PLAYER_TOKEN, name))
                        .replaceText(replace(MESSAGE_TOKEN, message));
            }
            return cachedLine;
        }

        /**
         * Clearing cachedLine forces the next templated render to rebuild. Both assignments happen
         * under the same monitor that templateLine uses.
         */
        synchronized void template(Component template) {
            this.template = template;
            this.cachedLine = null;
        }
    }

    /**
     * Builds a replace-all config that inserts the given component at each match of the token.
     */
    private static TextReplacementConfig replace(Pattern token, Component with) {
        return TextReplacementConfig.builder().match(token).replacement(with).build();
    }

    private final class Context implements Platform.ChatContext {

        private final AsyncChatEvent event;

        Context(AsyncChatEvent event) {
            this.event = event;
        }

        /**
         * Synchronized on the map, so two hooks on different threads cannot each install a Lines
         * for the same event. The weak keys let the entry disappear once the event is no longer
         * referenced.
         */
        private Lines lines() {
            synchronized (lines) {
                Lines lines = PaperChat.this.lines.get(event);
                if (lines == null) {
                    // Wraps whatever renderer is current, which may be another plugin's, so that
                    // renderer still produces the line when no template is set.
                    lines = new Lines(event.renderer());
                    PaperChat.this.lines.put(event, lines);
                    event.renderer(lines);
                }
                return lines;
            }
        }

        @Override
        public Player sender() {
            return event.getPlayer();
        }

        @Override
        public String message() {
            // Plain-text serialization drops all styling, so hooks see and compare only the
            // visible text.
            return PlainTextComponentSerializer.plainText().serialize(event.message());
        }

        @Override
        public void message(String message) {
            // A null message is treated as an empty one.
            String expected = message == null ? "" : message;
            Component original = event.message();
            String current = PlainTextComponentSerializer.plainText().serialize(original);
            // Unchanged text leaves the original component, and its styling, untouched.
            if (current.equals(expected)) {
                return;
            }
            // When the new text is the tail of the current one, strip the leading part from
            // the component so its styling is kept.
            if (!expected.isEmpty() && current.length() > expected.length()
                    && current.endsWith(expected)) {
                // For example, current "[Tag] hello" and expected "hello" give leading "[Tag] ".
                // Removing the first literal match leaves "hello" with the styling of the
                // remaining text intact.
                String leading = current.substring(0, current.length() - expected.length());
                try {
                    Component stripped = original.replaceText(
                            TextReplacementConfig.builder().matchLiteral(leading).once()
                                    .replacement(Component.empty()).build());
                    // The stripped component is used only if it really reads as expected;
                    // otherwise, for example when the literal could not be removed as one piece,
                    // the plain replacement below applies.
                    if (PlainTextComponentSerializer.plainText().serialize(stripped).equals(expected)) {
                        event.message(stripped);
                        return;
                    }
                } catch (RuntimeException ignored) {
                    // Fall through to the plain replacement.
                }
            }
            // Fallback: the whole message becomes one text component that carries only the root
            // component's style, so any styling of child components is lost.
            event.message(Component.text(expected, original.style()));
        }

        @Override
        public void cancel() {
            event.setCancelled(true);
        }

        @Override
        public boolean cancelled() {
            return event.isCancelled();
        }

        @Override
        public void removeRecipients(Predicate<Player> remove) {
            try {
                // Only Player viewers are tested, so console and other audiences always remain.
                // The call changes the event's own viewer collection.
                event.viewers().removeIf(viewer -> viewer instanceof Player recipient && remove.test(recipient));
            } catch (UnsupportedOperationException ignored) {
                // An immutable viewer collection cannot be filtered.
            }
        }

        @Override
        public void prefix(Component component) {
            if (component != null) {
                // Prefixes accumulate across hooks and calls. Each one is shown once, before the
                // line, to every viewer.
                lines().prefixes.add(component);
            }
        }

        @Override
        public void format(Component template) {
            if (template != null) {
                // The last template set wins. Null is ignored and does not restore the original
                // renderer.
                lines().template(template);
            }
        }

        @Override
        public void viewerPrefix(Predicate<Player> viewers, Component component) {
            if (viewers != null && component != null) {
                // Both arguments are required; if either is null, the call does nothing.
                lines().viewerPrefixes.add(new ViewerPrefix(viewers, component));
            }
        }
    }
}
