/*
 * Every text the plugin shows. reload writes the bundled lang/en.yml and lang/es.yml into the data
 * folder when they are absent, then loads the one named by the top-level "language" setting of
 * config.yml into an immutable map (key -> text or list of lines) that is swapped in whole, so
 * placeholder and chat threads can read it at any time; the sounds section of config.yml is read
 * the same way. Texts are MiniMessage with legacy & codes and &#RRGGBB also accepted; {name}
 * placeholders are filled from name/value pairs before parsing and unknown ones are left as they
 * are. A missing key gives the key itself and a blank message gives "" (send skips it). get
 * returns the instance built last, or null before the plugin built one.
 */
package com.jaldevik.hungergames.util;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.platform.Platform;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/** Message texts, placeholders, colours and configured sounds. */
public final class Msg {

    private static final Set<String> LANGUAGES = Set.of("en", "es");
    private static final String LEGACY = "0123456789abcdefklmnor";
    private static final String[] TAGS = {"black", "dark_blue", "dark_green", "dark_aqua", "dark_red",
            "dark_purple", "gold", "gray", "dark_gray", "blue", "green", "aqua", "red", "light_purple",
            "yellow", "white", "obfuscated", "bold", "strikethrough", "underlined", "italic", "reset"};

    private static volatile Msg instance;

    private final HungerGamesPlugin plugin;
    /** Key -> String or List<String>; replaced whole on reload. */
    private volatile Map<String, Object> messages = Map.of();
    private volatile Map<String, String> sounds = Map.of();
    private volatile String language;

    public Msg(HungerGamesPlugin plugin) {
        this.plugin = plugin;
        instance = this;
    }

    /** The live instance, or null before the plugin created it. */
    public static Msg get() {
        return instance;
    }

    /**
     * Writes missing language files, then loads the selected one and the sounds section. A broken
     * file keeps the current texts and throws; on the first load the bundled copy is used instead.
     */
    public void reload() {
        for (String lang : LANGUAGES) {
            if (!new File(plugin.getDataFolder(), "lang/" + lang + ".yml").exists()) {
                plugin.saveResource("lang/" + lang + ".yml", false);
            }
        }
        Map<String, String> snd = new HashMap<>();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("sounds");
        if (section != null) {
            for (String id : section.getKeys(false)) {
                Object v = section.get(id);
                if (v != null && !(v instanceof ConfigurationSection)) snd.put(id, String.valueOf(v));
            }
        }
        sounds = Map.copyOf(snd);

        String chosen = String.valueOf(plugin.getConfig().getString("language", "en")).trim().toLowerCase(Locale.ROOT);
        if (!LANGUAGES.contains(chosen)) {
            plugin.getLogger().warning("Unknown language '" + chosen + "' in config.yml (use en or es); using en.");
            chosen = "en";
        }
        String name = "lang/" + chosen + ".yml";
        YamlConfiguration yml = new YamlConfiguration();
        try {
            yml.load(new File(plugin.getDataFolder(), name));
        } catch (IOException | InvalidConfigurationException ex) {
            if (!messages.isEmpty()) {
                throw new IllegalStateException(name + " could not be loaded, the previous messages stay: "
                        + ex.getMessage(), ex);
            }
            plugin.getLogger().severe(name + " could not be loaded (" + ex.getMessage()
                    + "); using the bundled messages until it is fixed.");
            yml = new YamlConfiguration();
            InputStream in = plugin.getResource(name);
            if (in != null) {
                try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    yml = YamlConfiguration.loadConfiguration(reader);
                } catch (IOException ignored) {
                    // The bundled copy was read; only closing it failed.
                }
            }
        }
        Map<String, Object> map = new HashMap<>();
        for (String key : yml.getKeys(true)) {
            Object v = yml.get(key);
            if (v instanceof List<?> list) {
                List<String> lines = new ArrayList<>();
                for (Object line : list) lines.add(String.valueOf(line));
                map.put(key, List.copyOf(lines));
            } else if (v != null && !(v instanceof ConfigurationSection)) {
                map.put(key, String.valueOf(v));
            }
        }
        messages = Map.copyOf(map);
        language = chosen;
    }

    /** Tag of the loaded language, e.g. "en". */
    public String language() {
        return language;
    }

    /** Whether the key is defined in the loaded language. */
    public boolean has(String key) {
        return messages.containsKey(key);
    }

    /** The text with placeholders filled, not coloured; the key itself when missing. */
    public String raw(String key, Object... kv) {
        Object v = messages.get(key);
        if (v == null) return key;
        String text = v instanceof List<?> l ? String.join("\n", l.stream().map(String::valueOf).toList()) : (String) v;
        return text.isBlank() ? "" : fill(text, kv);
    }

    /** The lines of a list message (a single text gives one line; missing gives none). */
    public List<String> list(String key, Object... kv) {
        Object v = messages.get(key);
        List<String> out = new ArrayList<>();
        if (v instanceof List<?> l) {
            for (Object line : l) out.add(fill((String) line, kv));
        } else if (v != null) {
            out.add(fill((String) v, kv));
        }
        return out;
    }

    public Component component(String key, Object... kv) {
        return color(raw(key, kv));
    }

    public List<Component> components(String key, Object... kv) {
        List<Component> out = new ArrayList<>();
        for (String line : list(key, kv)) out.add(color(line));
        return out;
    }

    /** Chat message with the prefix; blank messages are not sent. */
    public void send(CommandSender to, String key, Object... kv) {
        String text = raw(key, kv);
        if (!text.isBlank()) Platform.get().sendMessage(to, color(raw("prefix") + text));
    }

    /** Chat message without the prefix; blank messages are not sent. */
    public void sendRaw(CommandSender to, String key, Object... kv) {
        String text = raw(key, kv);
        if (!text.isBlank()) Platform.get().sendMessage(to, color(text));
    }

    public void actionBar(Player p, String key, Object... kv) {
        Platform.get().sendActionBar(p, component(key, kv));
    }

    /** Title and subtitle from two keys filled with the same pairs; times in ticks. */
    public void showTitle(Player p, String titleKey, String subtitleKey, int fadeIn, int stay, int fadeOut, Object... kv) {
        Platform.get().showTitle(p, component(titleKey, kv), component(subtitleKey, kv), fadeIn, stay, fadeOut);
    }

    /**
     * Plays the sound configured as sounds.&lt;id&gt;, else the fallback; both are
     * "&lt;sound key&gt; [volume] [pitch]", and none, blank or a bad spec is silent.
     */
    public void playSound(Player p, String id, String fallbackSpec) {
        Map<String, String> configured = sounds;
        String spec = configured.containsKey(id) ? configured.get(id) : fallbackSpec;
        if (p == null || spec == null || spec.isBlank() || spec.trim().equalsIgnoreCase("none")) return;
        String[] parts = spec.trim().split("\\s+");
        try {
            float volume = parts.length > 1 ? Float.parseFloat(parts[1]) : 1f;
            float pitch = parts.length > 2 ? Float.parseFloat(parts[2]) : 1f;
            p.playSound(p.getLocation(), parts[0], volume, pitch);
        } catch (RuntimeException ignored) {
            // Malformed number or a key not valid on this runtime: silence.
        }
    }

    public void playSound(Collection<? extends Player> players, String id, String fallbackSpec) {
        for (Player p : players) playSound(p, id, fallbackSpec);
    }

    /** Parses MiniMessage text that may also carry legacy &amp; codes and &amp;#RRGGBB. */
    public static Component color(String text) {
        if (text == null || text.isEmpty()) return Component.empty();
        return MiniMessage.miniMessage().deserialize(legacyToTags(text));
    }

    /** Plain text without tags or codes. */
    public static String strip(String text) {
        return PlainTextComponentSerializer.plainText().serialize(color(text));
    }

    /** Fills {name} tokens from name/value pairs; an odd trailing argument is ignored. */
    private static String fill(String text, Object[] kv) {
        if (kv == null) return text;
        for (int i = 0; i + 1 < kv.length; i += 2) {
            text = text.replace("{" + kv[i] + "}", String.valueOf(kv[i + 1]));
        }
        return text;
    }

    /**
     * Turns legacy codes into MiniMessage tags. As in legacy text, a colour ends the decorations
     * (bold and the like) that legacy codes opened before it.
     */
    private static String legacyToTags(String s) {
        if (s.indexOf('&') < 0) return s;
        StringBuilder out = new StringBuilder(s.length() + 16);
        boolean decorated = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '&' && i + 1 < s.length()) {
                char n = Character.toLowerCase(s.charAt(i + 1));
                if (n == '#' && i + 8 <= s.length() && s.substring(i + 2, i + 8).matches("[0-9a-fA-F]{6}")) {
                    out.append(decorated ? "<reset>" : "").append("<#").append(s, i + 2, i + 8).append('>');
                    decorated = false;
                    i += 7;
                    continue;
                }
                int code = LEGACY.indexOf(n);
                if (code >= 0) {
                    if (code < 16 && decorated) out.append("<reset>");
                    decorated = code >= 16 && code < 21;
                    out.append('<').append(TAGS[code]).append('>');
                    i++;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }
}
