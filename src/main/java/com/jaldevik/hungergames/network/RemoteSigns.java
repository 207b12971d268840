/*
 * Keeps a map from sign block positions to remote server ids and persists it as world;x,y,z;id
 * lines through load and save. A SignChangeEvent with a tag row and a server row registers the
 * block. A right-click on a registered block hands the player to the LobbyRole, and breaking one
 * unregisters it. refresh walks the registered blocks in loaded chunks and renders their rows from
 * message templates. It writes a sign only when its rows differ from the cached copy in shown, and
 * drops entries whose block is no longer a sign. Until load runs, the map is empty and no sign is
 * recognised.
 */
package com.jaldevik.hungergames.network;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.integration.PapiText;
import com.jaldevik.hungergames.platform.Platform;
import com.jaldevik.hungergames.util.Msg;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Lobby signs bound to a remote server. A sign is created with a sign-tag line
 * as the first row and the target server behind {@code server:<id>} in the
 * second; right-clicking it sends the player to that server. Creating and
 * breaking a registered sign need {@code hg.sign.create} or {@code hg.admin}.
 *
 * <p>The rows are rebuilt on each refresh and only written into the world when
 * the result differs from the last one. {@code network-signs.yml} merely
 * persists which block is which server.</p>
 */
final class RemoteSigns implements Listener {

    /** Fallback when nothing is configured under {@code signs.tags}. */
    private static final List<String> DEFAULT_TAGS = List.of("[hg]", "[sg]", "[hungergames]");

    /** Prefix of the binding line, e.g. {@code server:sg-1}. */
    private static final String PREFIX = "server:";

    private final HungerGamesPlugin plugin;
    private final LobbyRole role;
    private final File file;

    /** {@code world;x,y,z} -> server id. */
    private final Map<String, String> signs = new LinkedHashMap<>();
    /** The last written text per sign, so only real changes reach the world. */
    private final Map<String, String[]> shown = new HashMap<>();

    /**
     * Only resolves the file path; nothing is read until load is called.
     */
    RemoteSigns(HungerGamesPlugin plugin, LobbyRole role) {
        this.plugin = plugin;
        this.role = role;
        this.file = new File(plugin.getDataFolder(), "network-signs.yml");
    }

    /**
     * Replaces all state from disk; clearing shown as well makes the next refresh rewrite every
     * loaded sign.
     */
    void load() {
        signs.clear();
        shown.clear();
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (String line : yaml.getStringList("signs")) {
            // The limit of three keeps the id intact, so 'world;1,64,-3;sg-1' gives key
            // 'world;1,64,-3' and id 'sg-1'; lines with fewer parts or a blank id are skipped, and
            // ids are trimmed and lower-cased like serverLine's result.
            String[] parts = line.split(";", 3);
            if (parts.length < 3 || parts[2].isBlank()) continue;
            signs.put(parts[0] + ";" + parts[1], parts[2].trim().toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Rewrites the whole list in the map's insertion order; a failed write is only logged, so
     * memory and file can differ until the next successful save.
     */
    private void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, String> entry : signs.entrySet()) {
            lines.add(entry.getKey() + ";" + entry.getValue());
        }
        yaml.set("signs", lines);
        try {
            yaml.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save network-signs.yml: " + e.getMessage());
        }
    }

    /**
     * Produces the same key format that load reads and blockAt parses back, e.g. 'world;10,64,-3'.
     */
    private static String key(Block block) {
        return block.getWorld().getName() + ";" + block.getX() + ","
                + block.getY() + "," + block.getZ();
    }

    /** The sign-tag lines, colour-free, trimmed and lower case. */
    private Set<String> tags() {
        // A configured list, even an empty one, replaces the defaults completely; only a missing
        // or non-list value falls back to DEFAULT_TAGS.
        List<String> configured = plugin.getConfig().isList("signs.tags")
                ? plugin.getConfig().getStringList("signs.tags")
                : DEFAULT_TAGS;
        Set<String> out = new HashSet<>();
        for (String tag : configured) {
            if (tag == null) continue;
            String normal = Msg.strip(tag).trim().toLowerCase(Locale.ROOT);
            // Entries that are blank after normalising are dropped, so they can never match a
            // first row.
            if (!normal.isEmpty()) out.add(normal);
        }
        return out;
    }

    private static boolean canManage(Player player) {
        return player.hasPermission("hg.sign.create") || player.hasPermission("hg.admin");
    }

    /** The server id from a {@code server:<id>} line, otherwise {@code null}. */
    private static String serverLine(String raw) {
        // Brackets are ignored: [server:sg-2] works too.
        String plain = (raw == null ? "" : raw)
                .replace("[", "").replace("]", "").trim().toLowerCase(Locale.ROOT);
        // For example '[Server: SG-2 ]' becomes 'server: sg-2' and yields 'sg-2'; a bare 'server:'
        // yields an empty string rather than null.
        if (!plain.startsWith(PREFIX)) return null;
        return plain.substring(PREFIX.length()).trim();
    }

    /**
     * Runs at LOWEST priority, before other listeners of this event, and skips events that are
     * already cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onSignChange(SignChangeEvent event) {
        // The first row is trimmed and lower-cased before it is compared with the normalised tags.
        String tag = Platform.get().signLine(event, 0).trim().toLowerCase(Locale.ROOT);
        Set<String> tags = tags();
        if (!tags.contains(tag)) return;
        String wanted = serverLine(Platform.get().signLine(event, 1));
        // A tagged sign without a server row is left exactly as the player wrote it.
        if (wanted == null) {
            return;
        }
        Player player = event.getPlayer();
        // The permission check only happens once the sign is recognised as a network sign, so
        // ordinary signs are never blocked.
        if (!canManage(player)) {
            plugin.msg().send(player, "no-permission");
            event.setCancelled(true);
            return;
        }
        RemoteServer server = role.server(wanted);
        if (server == null) {
            plugin.msg().send(player, "network.lobby.sign.unknown",
                    "server", wanted, "list", role.idList());
            plugin.msg().send(player, "network.lobby.sign.usage");
            event.setCancelled(true);
            return;
        }

        // The entry is registered and saved before the rows are written; removing the cache entry
        // makes the next refresh write this sign regardless of what it held.
        String signKey = key(event.getBlock());
        signs.put(signKey, server.id());
        save();
        shown.remove(signKey);

        // Writing into the event makes the placed sign show the rendered rows at once, instead of
        // what the player typed.
        String[] lines = lines(server);
        for (int i = 0; i < 4; i++) {
            Platform.get().signLine(event, i, Msg.color(lines[i]));
        }
        // A first row that is itself a sign tag is blanked here; refresh() writes
        // the full sign on the next tick, after this event has completed.
        if (tags.contains(Msg.strip(lines[0]).trim().toLowerCase(Locale.ROOT))) {
            Platform.get().signLine(event, 0, Component.empty());
            // runTask defers refresh to the next tick; because shown no longer holds this key,
            // that refresh writes all four rows, including the first.
            Bukkit.getScheduler().runTask(plugin, this::refresh);
        }

        plugin.msg().send(player, "network.lobby.sign.created",
                "server", Msg.strip(server.display()), "id", server.id());
    }

    /**
     * Only registered positions are handled, whatever block now stands there; every other break
     * passes through untouched.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        String signKey = key(event.getBlock());
        if (!signs.containsKey(signKey)) return;
        Player player = event.getPlayer();
        if (!canManage(player)) {
            event.setCancelled(true);
            plugin.msg().send(player, "network.lobby.sign.break-denied");
            return;
        }
        signs.remove(signKey);
        shown.remove(signKey);
        save();
        plugin.msg().send(player, "network.lobby.sign.removed");
    }

    /**
     * ignoreCancelled is left at its default of false, so clicks cancelled by earlier listeners
     * still reach this handler.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block block = event.getClickedBlock();
        if (block == null) return;
        String serverId = signs.get(key(block));
        if (serverId == null) return;
        // Our sign: protect it even when the server is gone, and claim the
        // interaction for the off hand, too.
        event.setCancelled(true);
        // The event fires once per hand; both are cancelled, but only the main hand sends, so one
        // click causes one send.
        if (event.getHand() != EquipmentSlot.HAND) return;

        Player player = event.getPlayer();
        RemoteServer server = role.server(serverId);
        if (server == null) {
            plugin.msg().send(player, "network.lobby.unknown-server",
                    "server", serverId, "list", role.idList());
            return;
        }
        role.requestSend(player, server, true);
        role.closeMenuLater(player);
    }

    /** The four text rows for one server, taken from {@code network.lobby.sign.lines}. */
    private String[] lines(RemoteServer server) {
        // Placeholders are filled from the server's pairs at the current time, so each refresh can
        // produce new text.
        List<String> lines = plugin.msg().list("network.lobby.sign.lines",
                role.pairs(server, System.currentTimeMillis()));
        String[] out = new String[4];
        for (int row = 0; row < 4; row++) {
            // Missing or null rows become empty and rows beyond four are ignored; a two-row
            // template gives ["a", "b", "", ""].
            out[row] = row < lines.size() && lines.get(row) != null ? lines.get(row) : "";
        }
        // PlaceholderAPI placeholders are applied without a player.
        return PapiText.apply(null, out);
    }

    /** Rewrites all loaded signs whose text has changed since the last refresh. */
    void refresh() {
        // With no signs there is nothing to do, not even a save.
        if (signs.isEmpty()) return;
        boolean changed = false;
        // Iterates over a copy because entries are removed from signs inside the loop.
        for (Map.Entry<String, String> entry : new ArrayList<>(signs.entrySet())) {
            Block block = blockAt(entry.getKey());
            if (block == null) continue;
            // Never force-load a chunk that nobody is looking at.
            if (!block.getWorld().isChunkLoaded(block.getX() >> 4, block.getZ() >> 4)) continue;
            // Any non-sign block at a registered spot drops the entry and its cache; the file is
            // saved once, after the loop.
            if (!Tag.ALL_SIGNS.isTagged(block.getType())) {
                // No longer a sign: forget it.
                signs.remove(entry.getKey());
                shown.remove(entry.getKey());
                changed = true;
                continue;
            }
            RemoteServer server = role.server(entry.getValue());
            // A server id the role does not know is rendered with the lines-unknown template, so
            // the sign keeps showing which id it points at.
            String[] lines = server == null
                    ? padded(plugin.msg().list("network.lobby.sign.lines-unknown", "id", entry.getValue()))
                    : lines(server);
            // Compares the raw, uncoloured rows; a sign never shown has no cache entry, compares
            // unequal and is written.
            if (Arrays.equals(lines, shown.get(entry.getKey()))) continue;
            if (!(Platform.get().state(block) instanceof Sign sign)) continue;
            SignSide front = sign.getSide(Side.FRONT);
            for (int i = 0; i < 4; i++) {
                Platform.get().signLine(front, i, Msg.color(lines[i]));
            }
            // Waxing stops players from editing the sign text in game; update(false, false) writes
            // the state without forcing and without physics updates.
            sign.setWaxed(true);
            sign.update(false, false);
            // The cache is stored only after a write, so a skipped non-sign state is retried on
            // the next refresh.
            shown.put(entry.getKey(), lines);
        }
        if (changed) save();
    }

    /**
     * Pads a template result to exactly four rows, like lines(), but without placeholder
     * processing.
     */
    private static String[] padded(List<String> list) {
        String[] out = new String[4];
        for (int i = 0; i < 4; i++) out[i] = i < list.size() && list.get(i) != null ? list.get(i) : "";
        return out;
    }

    /**
     * Reverses key(); a missing world, a missing coordinate or a non-number yields null, and
     * refresh then skips the entry without removing it.
     */
    private static Block blockAt(String key) {
        String[] parts = key.split(";", 2);
        if (parts.length < 2) return null;
        World world = Bukkit.getWorld(parts[0]);
        if (world == null) return null;
        String[] coords = parts[1].split(",");
        try {
            return world.getBlockAt(Integer.parseInt(coords[0]), Integer.parseInt(coords[1]),
                    Integer.parseInt(coords[2]));
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Counts case-insensitively, though ids stored by load and onSignChange are already lower
     * case.
     */
    int countFor(String serverId) {
        int n = 0;
        for (String id : signs.values()) {
            if (id.equalsIgnoreCase(serverId)) n++;
        }
        return n;
    }
}
