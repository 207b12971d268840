/*
 * Jobs N1-N3: a game server and a lobby server, two stand-in processes on two ports of 127.0.0.1
 * behind the proxy stand-in, sharing the test MariaDB for heartbeats and party hand-offs.
 */
package com.jaldevik.hungergames;

import static com.jaldevik.hungergames.HostSetup.until;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test gives its servers their own fixed ports (25690 to 25693) and its own table prefix, so
 * two servers of a test share data while separate tests do not.
 */
class NetworkJobsTest {
    /**
     * %s is the status source ("mysql" in N1, "ping" in N2) and %d the game server's port.
     */
    private static final String LOBBY = "network:\n  enabled: true\n  role: lobby\n  server-name: lobby\n"
            + "  status-source: %s\n  servers:\n    game1: {host: 127.0.0.1, port: %d, display: 'Game 1'}\n";

    @TempDir
    Path dir;

    @Test
    void n1GameServerPlacesArrivalsAndSendsThemBack() {
        // Both servers get the prefix ntn1_ and so read and write the same tables; the game server
        // returns dead players to the lobby and restarts after 1 game.
        try (StandIn game = HostSetup.proxied(dir.resolve("game"), 25690, "game1", HostSetup.mysql("ntn1_")
                + "network:\n  enabled: true\n  game:\n    return-on-death: true\n    restart-after-games: 1\n");
             StandIn lobby = HostSetup.proxied(dir.resolve("lobby"), 25691, "lobby",
                     HostSetup.mysql("ntn1_") + LOBBY.formatted("mysql", 25690))) {
            game.send(HostSetup.arena(3));
            game.send("join d");
            until(game, "\\[d] \\[HG] You joined arena1", "tick 10");
            // With the mysql source, the lobby can only list d as waiting once the game server's
            // status has reached the shared tables.
            until(lobby, "Game 1 - Waiting 1/3", "tick 20", "hg servers list");
            // With the network on, leaving sends d to the lobby through the proxy instead of
            // keeping d on the server.
            game.send("as d hg leave");
            until(game, "\\[d -> proxy BungeeCord] Connect lobby", "tick 10");
            game.send("join a", "join b", "join c");
            until(game, "\\[c] \\[HG] You joined arena1", "tick 10");
            // 700 ticks take the three-player game past its start; a kills b, and return-on-death
            // sends b to the lobby after 5 s.
            game.send("tick 700", "hit a b 100");
            until(game, "\\[b -> proxy BungeeCord] Connect lobby", "tick 20");
            // a's kill of c ends the game, the 1-game limit is reached, and the restart command
            // runs.
            game.send("hit a c 100", "tick 300");
            until(game, "CONSOLE runs: restart", "tick 20");
            until(lobby, "Game 1 - Restarting", "tick 20", "hg servers list");
            lobby.send("hg status").await("Network: on \\| Role: lobby \\| Server: lobby");
            String out = game.send("hg status").stop();
            assertTrue(out.contains("Heartbeat: on"), out);
            // a is still online, so the restart waits for an empty server.
            assertTrue(out.contains("Restart pending (1/1 games): restart runs once the server is empty."), out);
            assertTrue(out.contains("using the name the proxy gives this server, 'game1'"), out);
            assertTrue(out.contains("[d] [HG] Sending you to lobby..."), out);
            assertTrue(out.contains("[b] [HG] You will be sent back to the lobby in 5s."), out);
            assertTrue(out.contains("[a -> proxy BungeeCord] Connect lobby"), out);
        }
    }

    @Test
    void n2LobbySendsPlayersAndPartiesToTheGameServer() {
        // Here the game server names itself game1, and the lobby reads its status by pinging port
        // 25692 instead of the tables.
        try (StandIn game = HostSetup.proxied(dir.resolve("game"), 25692, "game1", HostSetup.mysql("ntn2_")
                + "network:\n  enabled: true\n  server-name: game1\n");
             StandIn lobby = HostSetup.proxied(dir.resolve("lobby"), 25693, "lobby",
                     HostSetup.mysql("ntn2_") + LOBBY.formatted("ping", 25692))) {
            game.send(HostSetup.arena(4)).send("tick 20");
            lobby.send("op d", "join d", "join a", "join b", "join c", "join e");
            until(lobby, "Game 1 - Waiting 0/4, 4 free - arena1", "tick 20", "hg servers list");
            // a invites b and joins game1, which sends the party along. c's plain join, e's use of
            // the server sign placed by d, and d's join to an unknown server are each checked in
            // the output.
            lobby.send("as a hg servers list", "as a hg servers", "look a", "close a", "as a hg party invite b",
                    "as b hg party accept", "as a hg join server game1", "as c hg join", "sign d 3 64 3 [hg]|server:game1||",
                    "tick 20", "block world 3 64 3", "use e 3 64 3", "as d hg join server nosuch");
            until(lobby, "\\[e -> proxy BungeeCord] Connect game1", "tick 20");
            // Joining the game server stands for arriving there; b must be placed in arena1 with
            // its leader a.
            game.send("join a", "join b");
            until(game, "\\[b] \\[HG] You joined arena1", "tick 10");
            game.send("as a hg party list").await("\\[a]  - b - arena1");
            // Once the game server stops, pings fail and the lobby must list it as Offline with
            // its 1 sign, so d's later join is refused.
            game.stop();
            until(lobby, "Game 1 - Offline .* 1 signs", "tick 20", "hg servers list");
            String out = lobby.send("as d hg join server game1").stop();
            assertTrue(out.contains("[a]  Game 1 - Waiting 0/4 - arena1"), out);
            assertTrue(out.contains("open \"Game servers (1)\" {0: LIME_CONCRETE x1 \"Game 1\""), out);
            assertTrue(out.contains("[b -> proxy BungeeCord] Connect game1"), out);
            assertTrue(out.contains("[c -> proxy BungeeCord] Connect game1"), out);
            assertTrue(out.contains("front Game 1 | arena1 | 0/4"), out);
            assertTrue(out.contains("[d] [HG] Unknown server nosuch. Servers: game1"), out);
            assertTrue(out.contains("[d] [HG] Game 1 is offline."), out);
        }
    }

    @Test
    void n3StatusWithTheNetworkOffUnforwardedAndRunning() throws Exception {
        // Starts with the network off, then turns it on and enables proxy forwarding, reloading
        // each time.
        HostSetup.config(dir, HostSetup.QUIET);
        try (StandIn server = StandIn.start(dir, true)) {
            server.send("hg status").await("Network: off \\| Role: game");
            HostSetup.config(dir, HostSetup.QUIET + "network:\n  enabled: true\n");
            // Network on, but the game role does not run while proxy forwarding is off.
            server.send("hg reload", "hg status").await("the game role is not running");
            // bungeecord: true in spigot.yml turns forwarding on, so after the reload the proxy
            // send counters appear in the status.
            Files.writeString(dir.resolve("spigot.yml"), "settings:\n  bungeecord: true\n");
            server.send("hg reload", "hg status").await("Proxy sends: 0 sent, 0 failed");
            String out = server.stop();
            assertTrue(out.contains("proxy forwarding is OFF"), out);
            assertTrue(out.contains("Network: on | Role: game | Server: - | Lobby: lobby"), out);
        }
    }
}
