/*
 * Parses the network settings once into immutable fields, clamping each number into a fixed range
 * and turning unknown enum words into a default, so callers never see out-of-range or null values.
 * load() is the only way to build an instance, and each call reads the config again without
 * caching. The static helpers are separate from any instance: they read spigot.yml and Paper's
 * config/paper-global.yml from the working directory to decide at startup whether the network role
 * may run, and to sort offline-mode UUIDs into expected or suspicious when a player joins.
 */
package com.jaldevik.hungergames.network;

import com.jaldevik.hungergames.util.Msg;

import java.io.File;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Typed view of the {@code network:} block of {@code config.yml}. The block is optional: every value falls
 * back to its default, and {@code role} resolves to {@link Role#GAME} unless the config explicitly says
 * {@code lobby}.
 *
 * A server with {@code enabled: false} is neither a game nor a lobby server.
 */
public final class NetworkConfig {
    public enum Role {GAME, LOBBY}

    /**
     * Any fallback value other than "kick", in any case, resolves to LOBBY.
     */
    public enum Fallback {LOBBY, KICK}

    /** Where a lobby reads peer status: the database, a direct ping, or detect which one works. */
    public enum StatusSource {AUTO, MYSQL, PING}

    /**
     * Sentinel arena values, compared case-insensitively by arenaAuto() and arenaVote().
     */
    public static final String ARENA_AUTO = "auto";
    public static final String ARENA_VOTE = "vote";

    private final boolean enabled;
    private final Role role;
    private final String serverName;
    private final String lobbyServer;
    private final int connectTimeoutTicks;
    private final String bypassPermission;
    private final StatusSource statusSource;
    private final String arena;
    private final int joinDelayTicks;
    private final int sendBackDelayTicks;
    private final boolean returnOnDeath;
    private final boolean spectateRunning;
    private final int returnOnDeathDelaySeconds;
    private final Fallback fallback;
    private final boolean motdEnabled;
    private final String motdFormat;
    private final boolean pingMaxPlayers;
    private final int restartAfterGames;
    private final String restartCommand;
    private final int restartGraceSeconds;

    private NetworkConfig(FileConfiguration config) {
        this.enabled = config.getBoolean("network.enabled", false);
        String role = config.getString("network.role", "game");
        // The value is trimmed and compared without case, so " Lobby " counts as lobby, while
        // null, "" or "hub" give GAME.
        this.role = "lobby".equalsIgnoreCase(role == null ? "" : role.trim()) ? Role.LOBBY : Role.GAME;
        this.serverName = trimmed(config.getString("network.server-name", ""));
        this.lobbyServer = trimmed(config.getString("network.lobby-server", "lobby"));
        // Clamped to 100..160 ticks: 200 becomes 160 and 50 becomes 100.
        this.connectTimeoutTicks = clamp(config.getInt("network.connect-timeout-ticks", 120), 100, 160);
        this.bypassPermission = trimmed(config.getString("network.bypass-permission", "hg.network.bypass"));
        // An unrecognised word such as "redis" falls to AUTO.
        String source = trimmed(config.getString("network.status-source", "auto")).toLowerCase(Locale.ROOT);
        this.statusSource = source.equals("mysql") ? StatusSource.MYSQL : source.equals("ping") ? StatusSource.PING : StatusSource.AUTO;

        // Without a game section every field below takes its default through the null checks. Each
        // default is written twice, in the null branch and in the getter fallback, so changing one
        // means changing both.
        ConfigurationSection game = config.getConfigurationSection("network.game");
        String arena = game == null ? ARENA_AUTO : trimmed(game.getString("arena", ARENA_AUTO));
        // A blank arena string becomes "auto".
        this.arena = arena.isEmpty() ? ARENA_AUTO : arena;
        // Join delay is clamped to 1..200 ticks and send-back delay to 0..400.
        this.joinDelayTicks = clamp(game == null ? 10 : game.getInt("join-delay-ticks", 10), 1, 200);
        this.sendBackDelayTicks = clamp(game == null ? 40 : game.getInt("send-back-delay-ticks", 40), 0, 400);
        // Defaults differ on purpose per field: return-on-death is false without a section, while
        // spectate-running, motd.enabled and motd.max-players are true.
        this.returnOnDeath = game != null && game.getBoolean("return-on-death", false);
        this.spectateRunning = game == null || game.getBoolean("spectate-running", true);
        // Clamped to 0..120 seconds.
        this.returnOnDeathDelaySeconds = clamp(game == null ? 5 : game.getInt("return-on-death-delay", 5), 0, 120);
        String fallback = game == null ? "lobby" : trimmed(game.getString("fallback", "lobby"));
        this.fallback = "kick".equalsIgnoreCase(fallback) ? Fallback.KICK : Fallback.LOBBY;

        this.motdEnabled = game == null || game.getBoolean("motd.enabled", true);
        String motdFormat = game == null ? null : game.getString("motd.format", "HG|{state}|{arena}|{players}|{max}|{countdown}");
        // A null (no section) or blank format gets the built-in template, which is repeated in two
        // literals.
        this.motdFormat = (motdFormat == null || motdFormat.isBlank()) ? "HG|{state}|{arena}|{players}|{max}|{countdown}" : motdFormat;
        this.pingMaxPlayers = game == null || game.getBoolean("motd.max-players", true);

        // Negative counts are raised to 0.
        this.restartAfterGames = Math.max(0, game == null ? 0 : game.getInt("restart-after-games", 0));
        String restartCommand = game == null ? "restart" : trimmed(game.getString("restart-command", "restart"));
        // Accepted with or without the slash, stored without it.
        this.restartCommand = restartCommand.startsWith("/") ? restartCommand.substring(1) : restartCommand;
        // Clamped to 0..600 seconds.
        this.restartGraceSeconds = clamp(game == null ? 30 : game.getInt("restart-grace-seconds", 30), 0, 600);
    }

    public static NetworkConfig load(FileConfiguration config) {
        return new NetworkConfig(config);
    }

    /**
     * Whether the config enables the network with any role other than {@code lobby}.
     */
    public static boolean forcesDedicated(FileConfiguration config) {
        // Uses the same role parsing as the constructor. A null config or disabled network returns
        // false.
        if (config == null || !config.getBoolean("network.enabled", false)) return false;
        String role = config.getString("network.role", "game");
        return !"lobby".equalsIgnoreCase(role == null ? "" : role.trim());
    }

    /**
     * Proxy security check. Returns false (the network role must not start) unless BungeeCord or Velocity
     * forwarding is on. Logs a warning if the backend is online-mode, which breaks proxy joins, or if
     * server-ip is empty so the backend listens on every interface.
     */
    public static boolean checkProxySetup(JavaPlugin plugin) {
        // settings.bungeecord: true means BungeeCord forwarding.
        boolean bungeeForwarding = false;
        // Catches Throwable so that any failure, error or exception, from the Spigot config API
        // falls through to reading spigot.yml directly.
        try {
            bungeeForwarding = Bukkit.spigot().getConfig().getBoolean("settings.bungeecord", false);
        } catch (Throwable ignored) {
        }
        if (!bungeeForwarding) {
            // Resolved against the working directory; a missing file leaves forwarding off.
            File spigot = new File("spigot.yml");
            if (spigot.isFile()) bungeeForwarding = YamlConfiguration.loadConfiguration(spigot).getBoolean("settings.bungeecord", false);
        }
        // proxies.velocity.enabled: true means Paper's Velocity modern forwarding.
        boolean velocityForwarding = false;
        try {
            // A missing paper-global.yml leaves Velocity forwarding off.
            File global = new File("config", "paper-global.yml");
            if (global.isFile()) velocityForwarding = YamlConfiguration.loadConfiguration(global).getBoolean("proxies.velocity.enabled", false);
        } catch (RuntimeException ignored) {
        }
        // Either kind of forwarding is enough to pass.
        if (!bungeeForwarding && !velocityForwarding) {
            plugin.getLogger().severe("network.enabled is true but proxy forwarding is OFF (spigot.yml settings.bungeecord and "
                    + "Paper config/paper-global.yml proxies.velocity.enabled are both false). Without forwarding players get wrong UUIDs and "
                    + "anyone can join with any name. The network role is NOT enabled. Turn on forwarding (and online-mode=false), then restart.");
            return false;
        }
        // Only warns; the check still returns true.
        if (Bukkit.getOnlineMode()) {
            plugin.getLogger().warning("online-mode=true behind a proxy: players coming through the proxy can't join. "
                    + "Set online-mode=false in server.properties (the proxy does the authentication).");
        }
        String serverIp = Bukkit.getIp();
        if (serverIp == null || serverIp.isBlank()) {
            // Names the Velocity secret when Velocity forwarding is on, and BungeeGuard otherwise.
            plugin.getLogger().warning("server-ip is empty: this backend listens on every interface. Make sure only the proxy can reach "
                    + "port " + Bukkit.getPort() + " (firewall, server-ip=127.0.0.1, or"
                    + (velocityForwarding ? " Velocity modern forwarding secret" : " BungeeGuard")
                    + "), or anyone can fake a name and UUID.");
        }
        return true;
    }

    /**
     * Logs a console line when a player arrives with an offline-mode (version 3) UUID: an info line when the
     * proxy declares offline mode, otherwise a warning. Returns whether the UUID was offline-mode.
     */
    public static boolean warnOfflineUuid(JavaPlugin plugin, Player player) {
        // Version 3 is the name-based UUID that offline-mode servers derive; any other version
        // returns false without logging.
        if (player.getUniqueId().version() != 3) return false;
        // Counts as expected only when the file explicitly declares proxy online mode false; an
        // unreadable or missing file (null) leads to a warning.
        boolean expected = Boolean.FALSE.equals(declaredProxyOnlineMode());
        Msg msg = Msg.get();
        String key = expected ? "network.console.offline-uuid-expected" : "network.console.offline-uuid";
        // Without a loaded Msg the message key itself is logged.
        String line = msg == null ? key
                : Msg.strip(msg.raw(key, "player", player.getName(), "uuid", player.getUniqueId()));
        // A blank translated line skips logging but the method still returns true.
        if (line != null && !line.isBlank()) {
            if (expected) plugin.getLogger().info(line);
            else plugin.getLogger().warning(line);
        }
        return true;
    }

    /**
     * The proxy online mode declared in Paper's {@code config/paper-global.yml}: Velocity's when Velocity
     * forwarding is enabled, otherwise BungeeCord's. null when the file is missing or cannot be read.
     */
    private static Boolean declaredProxyOnlineMode() {
        try {
            File global = new File("config", "paper-global.yml");
            if (!global.isFile()) return null;
            YamlConfiguration config = YamlConfiguration.loadConfiguration(global);
            if (config.getBoolean("proxies.velocity.enabled", false)) {
                // A missing key reads as online mode true, which sends the caller down the warning
                // path.
                return config.getBoolean("proxies.velocity.online-mode", true);
            }
            return config.getBoolean("proxies.bungee-cord.online-mode", true);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static String trimmed(String value) {
        return value == null ? "" : value.trim();
    }

    private static int clamp(int value, int min, int max) {
        // Applies the upper bound, then the lower: clamp(300, 0, 120) gives 120.
        return Math.max(min, Math.min(max, value));
    }

    public boolean enabled() {
        return enabled;
    }

    public Role role() {
        return role;
    }

    public boolean isGameServer() {
        // With the network disabled both isGameServer() and isLobbyServer() return false whatever
        // the role.
        return enabled && role == Role.GAME;
    }

    public boolean isLobbyServer() {
        return enabled && role == Role.LOBBY;
    }

    public String serverName() {
        return serverName;
    }

    public String lobbyServer() {
        return lobbyServer;
    }

    public int connectTimeoutTicks() {
        return connectTimeoutTicks;
    }

    public String bypassPermission() {
        return bypassPermission;
    }

    public String arena() {
        return arena;
    }

    public boolean arenaAuto() {
        // Case-insensitive, so a stored "AUTO" also matches.
        return ARENA_AUTO.equalsIgnoreCase(arena);
    }

    public boolean arenaVote() {
        return ARENA_VOTE.equalsIgnoreCase(arena);
    }

    public int joinDelayTicks() {
        return joinDelayTicks;
    }

    public int sendBackDelayTicks() {
        return sendBackDelayTicks;
    }

    public boolean returnOnDeath() {
        return returnOnDeath;
    }

    public boolean spectateRunning() {
        return spectateRunning;
    }

    public StatusSource statusSource() {
        return statusSource;
    }

    public int returnOnDeathDelaySeconds() {
        return returnOnDeathDelaySeconds;
    }

    public Fallback fallback() {
        return fallback;
    }

    public boolean motdEnabled() {
        return motdEnabled;
    }

    public String motdFormat() {
        return motdFormat;
    }

    public boolean pingMaxPlayers() {
        return pingMaxPlayers;
    }

    public int restartAfterGames() {
        return restartAfterGames;
    }

    public String restartCommand() {
        return restartCommand;
    }

    public int restartGraceSeconds() {
        return restartGraceSeconds;
    }

    public String roleName() {
        // Gives "game" or "lobby".
        return role.name().toLowerCase(Locale.ROOT);
    }
}
