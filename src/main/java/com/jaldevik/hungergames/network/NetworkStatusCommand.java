/*
 * Prints the network status to a command sender from whichever source exists: the running
 * GameServerRole's config and last state, or a freshly loaded config and a state computed on the
 * spot. The config, state, MOTD and room lines are always sent. Proxy counters, heartbeat and
 * restart lines need a live role.
 */
package com.jaldevik.hungergames.network;

import com.jaldevik.hungergames.HungerGamesPlugin;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

/**
 * Network status readout. Read-only; prefers the live {@link GameServerRole} when active,
 * otherwise reports from the configuration.
 */
public final class NetworkStatusCommand {

    private NetworkStatusCommand() {}

    public static void run(HungerGamesPlugin plugin, CommandSender sender) {
        var m = plugin.msg();
        GameServerRole role = GameServerRole.active();
        NetworkConfig cfg = role != null ? role.config() : NetworkConfig.load(plugin.getConfig());
        // A live role that has no state yet also falls back to a computed snapshot.
        ServerState snapshot = role != null && role.state() != null ? role.state()
                : GameServerRole.computeState(plugin, cfg, false);
        // Placeholder text shown in place of empty names and a negative countdown.
        String none = m.raw("network.status.none");

        m.sendRaw(sender, "network.status.header");
        m.sendRaw(sender, "network.status.network",
                "enabled", m.raw(cfg.enabled() ? "network.status.on" : "network.status.off"),
                "role", cfg.roleName(),
                "server", serverName(role, cfg).isEmpty() ? none : serverName(role, cfg),
                "lobby", cfg.lobbyServer().isEmpty() ? none : cfg.lobbyServer());
        m.sendRaw(sender, "network.status.state",
                "state", snapshot.state().name(),
                "arena", snapshot.arena(),
                "players", snapshot.players(),
                "max", snapshot.max(),
                "countdown", snapshot.countdown() < 0 ? none : snapshot.countdown());
        m.sendRaw(sender, "network.status.motd", "motd", snapshot.format(cfg.motdFormat()));
        m.sendRaw(sender, "network.status.rooms",
                "rooms", plugin.games().games().size(),
                "online", Bukkit.getOnlinePlayers().size(),
                "mode", plugin.games().dedicated() ? "dedicated" : "shared");

        if (role == null) {
            // Without a live role, a config that marks this as a game server gets a hint that the
            // role is not running.
            if (cfg.isGameServer()) m.sendRaw(sender, "network.status.not-running");
            return;
        }
        m.sendRaw(sender, "network.status.proxy",
                "sent", role.messenger().sentCount(),
                "failed", role.messenger().failureCount());
        m.sendRaw(sender, "network.status.heartbeat",
                "enabled", m.raw(role.heartbeatEnabled() ? "network.status.on" : "network.status.off"));
        int restartAfterGames = cfg.restartAfterGames();
        // Restart lines appear only when restartAfterGames is positive; the key shown depends on
        // whether a restart is already pending.
        if (restartAfterGames > 0) {
            m.sendRaw(sender,
                    role.restartPending() ? "network.status.restart-pending" : "network.status.restart",
                    "games", GameServerRole.gamesFinished(),
                    "limit", restartAfterGames,
                    "command", cfg.restartCommand());
        }
    }

    private static String serverName(GameServerRole role, NetworkConfig cfg) {
        // A live role's name is preferred over the name in the config.
        return role != null ? role.serverName() : cfg.serverName();
    }
}
