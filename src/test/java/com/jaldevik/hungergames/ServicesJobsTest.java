/*
 * Jobs T1-T3: telemetry posts and the update check against the HTTP stand-in on 127.0.0.1, and the
 * panel status file.
 */
package com.jaldevik.hungergames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServicesJobsTest {
    /**
     * JUnit gives each test method a fresh empty folder here, used as the server folder, so
     * configs and files from one test never reach another.
     */
    @TempDir
    Path dir;

    /**
     * Builds a config with telemetry off and both update sources pointed at paths of the given
     * local server; the two-space indent keeps hangar-url and spiget-url inside update-checker.
     */
    private static String updates(HttpStandIn http) {
        return "telemetry:\n  enabled: false\nupdate-checker:\n  hangar-url: " + http.url("/hangar")
                + "\n  spiget-url: " + http.url("/spiget") + "\n";
    }

    @Test
    void t1TelemetryPostsStartupHeartbeatAndShutdown() throws Exception {
        try (HttpStandIn http = new HttpStandIn(0).answer("/collect", 200, "")) {
            HostSetup.config(dir, "telemetry:\n  endpoint: " + http.url("/collect")
                    + "\n  interval-minutes: 15\nupdate-checker:\n  enabled: false\n");
            // tick 18000 is 15 minutes at 20 ticks per second, one interval-minutes period, so
            // exactly one heartbeat falls between the startup post and the shutdown post that
            // stopping the server sends.
            String out = StandIn.run(dir, true, "hg telemetry", "tick 1200", "tick 18000");
            assertTrue(http.await("\"event\":\"shutdown\"", 1), http.received());
            // Each received request is one line, method and path then the body, so cutting "POST
            // /collect " off the first line leaves the startup JSON.
            String[] posts = http.received().split("\n");
            assertEquals(3, posts.length, http.received());
            JsonObject startup = JsonParser.parseString(posts[0].substring("POST /collect ".length())).getAsJsonObject();
            assertEquals("startup", startup.get("event").getAsString());
            // The id printed by hg telemetry must be the one sent in the startup post.
            assertTrue(out.contains("Anonymous server id: " + startup.get("server_id").getAsString()), out);
            assertTrue(posts[1].contains("\"event\":\"heartbeat\""), posts[1]);
            assertTrue(out.contains("Endpoint: " + http.url("/collect")), out);
        }
    }

    @Test
    void t2UpdateCheckerWarnsTheConsoleAndUpdatePlayers() throws Exception {
        try (HttpStandIn http = new HttpStandIn(0).answer("/hangar", 200, "2.0.0")) {
            HostSetup.config(dir, updates(http));
            try (StandIn server = StandIn.start(dir, true)) {
                // admin is made op before joining, so admin gets the in-game notice, while bob,
                // never op, must not.
                server.send("op admin", "tick 300").await("A new version of .* is available: 2.0.0 \\(you have 1.0.0\\)");
                server.send("join admin", "join bob", "tick 40").await("\\[admin] \\[HG] A new version is out: 2.0.0 \\(you run 1.0.0\\)");
                assertFalse(server.stop().contains("[bob] [HG] A new version"));
            }
        }
    }

    @Test
    void t2VersionsAreComparedAsReleasesAndSpigetIsTheFallback() throws Exception {
        try (HttpStandIn http = new HttpStandIn(0)) {
            // The /hangar answers are expected in the order added, one per check: a prerelease, a
            // short form and a v-prefixed build of 1.0.0 are none of them newer than 1.0.0, and
            // the 404 on the fourth check falls back to Spiget, whose 1.0.1-beta is newer.
            http.answer("/hangar", 200, "1.0.0-rc.1").answer("/hangar", 200, "1.0")
                    .answer("/hangar", 200, "v1.0.0+build.7").answer("/hangar", 404, "")
                    .answer("/spiget", 200, "{\"id\":1,\"name\":\"1.0.1-beta\",\"releaseDate\":1}");
            HostSetup.config(dir, updates(http));
            try (StandIn server = StandIn.start(dir, true)) {
                server.send("tick 300");
                // Each pass waits for the check-th hangar request, then jumps 864000 ticks, 12
                // hours at 20 ticks per second, to the next check; with the one after tick 300
                // that makes four checks.
                for (int check = 1; check <= 3; check++) {
                    assertTrue(http.await("GET /hangar", check), http.received());
                    server.send("tick 864000");
                }
                server.await("A new version of .* is available: 1.0.1-beta \\(you have 1.0.0\\). Download: https://www.spigotmc.org/");
                String out = server.stop();
                // Splitting on the phrase counts its occurrences: exactly one warning over all
                // four checks.
                assertEquals(1, out.split("A new version of").length - 1, out);
            }
        }
    }

    @Test
    void t3PanelWritesTheStatusFileNowAndPeriodically() throws Exception {
        HostSetup.config(dir, HostSetup.QUIET + "panel:\n  enabled: true\n  interval-seconds: 5\n");
        Path file = dir.resolve("plugins/HungerGames/panel-status.json");
        try (StandIn server = StandIn.start(dir, true)) {
            server.send("join alice", "tick 20");
            // Polls up to 50 times 200 ms, 10 s in all, for the first write, since the server runs
            // in a separate process.
            for (int i = 0; i < 50 && !Files.exists(file); i++) {
                Thread.sleep(200);
            }
            assertEquals("alice", JsonParser.parseString(Files.readString(file)).getAsJsonObject()
                    .getAsJsonArray("players").get(0).getAsString());
            server.send("join bob", "hg panel").await("Status file written to .*panel-status.json; it updates every 5s.");
        }
        // Read after the server has stopped, so this is the last write, made after bob joined.
        JsonObject status = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals(2, status.get("online_players").getAsInt());
        assertEquals("HungerGames", status.get("plugin").getAsString());
    }

    @Test
    void tRefusalsTelemetryOffJunkReleasesAndAnUnwritablePanelFolder() throws Exception {
        try (HttpStandIn http = new HttpStandIn(0)) {
            http.answer("/hangar", 200, "<html>busy</html>").answer("/spiget", 200, "{\"error\":\"latest\"}");
            // String.replace changes every match, and updates() holds only the telemetry "enabled:
            // false", so the endpoint lands under telemetry; the panel path runs through
            // config.yml, a file, so its folder cannot be made.
            HostSetup.config(dir, updates(http).replace("enabled: false", "enabled: false\n  endpoint: " + http.url("/collect"))
                    + "panel:\n  file: config.yml/panel-status.json\n");
            try (StandIn server = StandIn.start(dir, true)) {
                server.send("hg telemetry", "tick 1300");
                // Waiting for the Spiget request shows that the junk hangar answer led to the
                // fallback, whose error JSON must raise no warning either.
                assertTrue(http.await("GET /spiget", 1), http.received());
                server.send("hg panel").await("Could not write the status file .*config.yml/panel-status.json");
                String out = server.stop();
                assertTrue(out.contains("[console] [HG] Telemetry is off"), out);
                assertFalse(out.contains("A new version"), out);
            }
            // With telemetry off there must be no POST at all, not even startup or shutdown.
            assertFalse(http.received().contains("POST"), http.received());
        }
    }
}
