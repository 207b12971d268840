/* Stand-in for the Minecraft server: a scoreboard team. */
package standin;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.ChatColor;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/** Prefix, suffix and display name are held as components; the String forms are legacy text. */
public class STeam implements Team {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();
    private SScoreboard board;
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);
    private Component prefix = Component.empty(), suffix = Component.empty(), displayName;
    private NamedTextColor color;
    private boolean friendlyFire = true, seeInvisibles = true;

    STeam(SScoreboard board, String name) {
        this.board = board;
        this.name = name;
        this.displayName = Component.text(name);
    }

    private SScoreboard board() {
        if (board == null) {
            throw new IllegalStateException("Unregistered scoreboard component");
        }
        return board;
    }

    @Override
    public void addEntry(String entry) {
        for (STeam t : board().teams.values()) {
            t.entries.remove(entry);
        }
        entries.add(entry);
    }

    @Override
    public boolean removeEntry(String entry) {
        return entries.remove(entry);
    }

    @Override
    public boolean hasEntry(String entry) {
        return entries.contains(entry);
    }

    @Override
    public Set<String> getEntries() {
        return new LinkedHashSet<>(entries);
    }

    @Override
    public int getSize() {
        return entries.size();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Scoreboard getScoreboard() {
        // After unregister this gives null, and most other methods here keep working on the
        // detached team, whereas the server's team throws IllegalStateException from them.
        return board;
    }

    @Override
    public void unregister() {
        board().teams.remove(name);
        board = null;
    }

    @Override
    public boolean allowFriendlyFire() {
        return friendlyFire;
    }

    @Override
    public void setAllowFriendlyFire(boolean enabled) {
        friendlyFire = enabled;
    }

    @Override
    public boolean canSeeFriendlyInvisibles() {
        return seeInvisibles;
    }

    @Override
    public void setCanSeeFriendlyInvisibles(boolean enabled) {
        seeInvisibles = enabled;
    }

    @Override
    public OptionStatus getOption(Option option) {
        return options.getOrDefault(option, OptionStatus.ALWAYS);
    }

    @Override
    public void setOption(Option option, OptionStatus status) {
        options.put(option, status);
    }

    @Override
    public boolean hasColor() {
        return color != null;
    }

    @Override
    public TextColor color() {
        if (color == null) {
            throw new IllegalStateException("Team colors must have hex values");
        }
        return color;
    }

    @Override
    public void color(NamedTextColor color) {
        this.color = color;
    }

    @Override
    public ChatColor getColor() {
        return color == null ? ChatColor.RESET : ChatColor.valueOf(NamedTextColor.NAMES.key(color).toUpperCase(Locale.ROOT));
    }

    @Override
    public void setColor(ChatColor color) {
        this.color = color == null || !color.isColor() ? null : NamedTextColor.NAMES.value(color.name().toLowerCase(Locale.ROOT));
    }

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component displayName) {
        this.displayName = displayName == null ? Component.empty() : displayName;
    }

    @Override
    public String getDisplayName() {
        return LEGACY.serialize(displayName);
    }

    @Override
    public void setDisplayName(String displayName) {
        // A null display name becomes empty text here, unlike the server, which rejects null with
        // IllegalArgumentException; setPrefix and setSuffix below treat null the same way.
        this.displayName = LEGACY.deserialize(displayName == null ? "" : displayName);
    }

    @Override
    public Component prefix() {
        return prefix;
    }

    @Override
    public void prefix(Component prefix) {
        this.prefix = prefix == null ? Component.empty() : prefix;
    }

    @Override
    public String getPrefix() {
        return LEGACY.serialize(prefix);
    }

    @Override
    public void setPrefix(String prefix) {
        this.prefix = LEGACY.deserialize(prefix == null ? "" : prefix);
    }

    @Override
    public Component suffix() {
        return suffix;
    }

    @Override
    public void suffix(Component suffix) {
        this.suffix = suffix == null ? Component.empty() : suffix;
    }

    @Override
    public String getSuffix() {
        return LEGACY.serialize(suffix);
    }

    @Override
    public void setSuffix(String suffix) {
        this.suffix = LEGACY.deserialize(suffix == null ? "" : suffix);
    }
}
