/* Stand-in for the Minecraft server: a scoreboard (objectives, display slots, teams). */
package standin;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class SScoreboard implements Scoreboard {
    private final Map<String, SObjective> objectives = new LinkedHashMap<>();
    private final Map<DisplaySlot, SObjective> slots = new EnumMap<>(DisplaySlot.class);
    final Map<String, STeam> teams = new LinkedHashMap<>();

    /**
     * What the player sees in the sidebar, top to bottom, as plain text: the title, then the
     * entries by score (highest first, at most 15), each with its team's prefix and suffix. The
     * score numbers are left out.
     */
    public List<String> sidebarLines() {
        List<String> out = new ArrayList<>();
        SObjective o = slots.get(DisplaySlot.SIDEBAR);
        if (o == null) {
            return out;
        }
        out.add(Out.plain(o.displayName()));
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(o.scores.entrySet());
        entries.sort((a, b) -> {
            int c = Integer.compare(b.getValue(), a.getValue());
            return c != 0 ? c : a.getKey().compareTo(b.getKey());
        });
        for (Map.Entry<String, Integer> e : entries.subList(0, Math.min(15, entries.size()))) {
            out.add(entryText(e.getKey()));
        }
        return out;
    }

    /** An entry as shown: its team's prefix, the entry, its team's suffix, as plain text. */
    public String entryText(String entry) {
        Team t = getEntryTeam(entry);
        return t == null ? Out.plain(entry) : Out.plain(t.prefix()) + Out.plain(entry) + Out.plain(t.suffix());
    }

    /** The player's name in the tab list of someone with this scoreboard. */
    public String tabName(Player player) {
        return entryText(player.getName());
    }

    @Override
    public Team getEntryTeam(String entry) {
        for (STeam t : teams.values()) {
            if (t.hasEntry(entry)) {
                return t;
            }
        }
        return null;
    }

    @Override
    public Team getTeam(String name) {
        return teams.get(name);
    }

    @Override
    public Set<Team> getTeams() {
        return new LinkedHashSet<>(teams.values());
    }

    @Override
    public Objective getObjective(String name) {
        return objectives.get(name);
    }

    @Override
    public Objective getObjective(DisplaySlot slot) {
        return slots.get(slot);
    }

    @Override
    public Set<Objective> getObjectives() {
        return new LinkedHashSet<>(objectives.values());
    }

    @Override
    public Set<String> getEntries() {
        Set<String> out = new LinkedHashSet<>();
        for (SObjective o : objectives.values()) {
            out.addAll(o.scores.keySet());
        }
        return out;
    }

    @Override
    public void clearSlot(DisplaySlot slot) {
        slots.remove(slot);
    }

    @Override
    public Objective registerNewObjective(String name, Criteria criteria, String displayName) {
        return registerNewObjective(name, criteria, LegacyComponentSerializer.legacySection().deserialize(displayName));
    }

    @Override
    public Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
        if (objectives.containsKey(name)) {
            throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        }
        // The criteria argument is ignored here, so the objective never holds it, unlike
        // CraftBukkit, which keeps it.
        SObjective o = new SObjective(this, name, displayName);
        objectives.put(name, o);
        return o;
    }

    @Override
    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        }
        STeam t = new STeam(this, name);
        teams.put(name, t);
        return t;
    }

    @Override
    public void resetScores(String entry) {
        for (SObjective o : objectives.values()) {
            o.scores.remove(entry);
        }
    }

    DisplaySlot slotOf(SObjective o) {
        for (Map.Entry<DisplaySlot, SObjective> e : slots.entrySet()) {
            if (e.getValue() == o) {
                return e.getKey();
            }
        }
        return null;
    }

    void show(SObjective o, DisplaySlot slot) {
        slots.values().remove(o);
        if (slot != null) {
            slots.put(slot, o);
        }
    }

    void remove(SObjective o) {
        objectives.remove(o.getName());
        slots.values().remove(o);
    }
}
