/*
 * Turns a season's final standings into console-command rewards kept in a season_rewards table and
 * pays them out later. readConfig builds an immutable Plan of place ranges from configuration, and
 * insert writes one row per rewarded player with most placeholders already filled in. Sweeps and
 * join checks then claim open rows by stamping them with this instance's token, pay them in the
 * completion callback, and release any that can't be paid yet. The volatile pending flag drives
 * tick sweeps, sweeping stops sweeps from overlapping, and inFlight holds claims made but not yet
 * paid so stop can release them.
 */
package com.jaldevik.hungergames.season;

import com.jaldevik.hungergames.HungerGamesPlugin;
import com.jaldevik.hungergames.game.GameManager;
import com.jaldevik.hungergames.storage.SqlDialect;
import com.jaldevik.hungergames.vote.MapVoteManager;
import com.jaldevik.hungergames.world.MapWorlds;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public final class SeasonRewards {

    /**
     * Most rows one claim query reads per batch; rows beyond it stay open, which keeps pending set
     * so a later sweep picks them up.
     */
    private static final int CLAIM_LIMIT = 200;
    /**
     * Most UUIDs bound into one IN (...) list; longer online lists are split into several queries.
     */
    private static final int IN_CHUNK = 100;
    /**
     * Delay before a join check, in server ticks (100 ticks is 5 seconds at the normal 20 ticks
     * per second).
     */
    private static final long JOIN_DELAY_TICKS = 100;
    /**
     * tick sweeps after 600000 ms (ten minutes) without a sweep, even when nothing marked the
     * table pending.
     */
    private static final long FALLBACK_SWEEP_MS = 600_000;

    /**
     * Only names matching this are put into console commands for {player}; any other name falls
     * back to the cached name or the UUID.
     */
    private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9_.*-]{1,32}");
    private static final Pattern RANGE = Pattern.compile("(\\d{1,3})\\s*-\\s*(\\d{1,3})");
    private static final Pattern TOP = Pattern.compile("top\\s*(\\d{1,3})");
    /**
     * Accepted place keys are '4-10', 'top10', '3' or '#3', each number having at most three
     * digits.
     */
    private static final Pattern EXACT = Pattern.compile("#?(\\d{1,3})");

    private final HungerGamesPlugin plugin;
    private final SeasonManager seasons;

    /**
     * Random per-instance token written to claimed_by, so release only reopens rows this instance
     * claimed.
     */
    private final String token = UUID.randomUUID().toString();

    /**
     * Replaced as a whole by readConfig, so methods copy it into a local to work on one consistent
     * plan.
     */
    private volatile Plan plan = Plan.OFF;
    /**
     * Starts true so the first tick sweeps; insert, changed and giving back set it, and each claim
     * query resets it to whether open rows remain.
     */
    private volatile boolean pending = true;
    /**
     * Set once by stop; claim, pay and run check it between steps so no new rewards are taken or
     * paid.
     */
    private volatile boolean stopping;

    /**
     * Claims this instance has stamped but not yet paid or released, keyed by Claim.key(); stop
     * releases whatever is left.
     */
    private final Map<String, Claim> inFlight = new ConcurrentHashMap<>();
    /**
     * True from a sweep's start until its completion callback, so tick and changed don't start a
     * second sweep meanwhile.
     */
    private boolean sweeping;
    private long lastSweep;

    /**
     * One configured place range; key is the configuration key as written, and from and to are
     * inclusive ranks within 1..100.
     */
    public record Place(String key, int from, int to, String display, List<String> commands) {
        boolean exact() {
            return from == to;
        }
    }

    public record Plan(boolean enabled, boolean requireOnline, List<Place> places) {

        static final Plan OFF = new Plan(false, true, List.of());

        /**
         * Picks the narrowest range containing rank, and on equal widths the earlier place wins
         * because only a strictly narrower one replaces it. Example: with top10 (1-10) and 3, rank
         * 3 gets place 3 and rank 5 gets top10; a rank no range covers gives null.
         */
        public Place forPlace(int rank) {
            Place pick = null;
            for (Place place : places) {
                if (rank < place.from() || rank > place.to()) continue;
                if (pick == null || place.to() - place.from() < pick.to() - pick.from()) pick = place;
            }
            return pick;
        }

        /**
         * Deepest rank that can earn a reward: the highest to among places that have commands, or
         * 0 when disabled. Example: places 1 and 4-10 with commands give 10.
         */
        int depth() {
            if (!enabled) return 0;
            int deepest = 0;
            for (Place place : places) {
                if (!place.commands().isEmpty()) deepest = Math.max(deepest, place.to());
            }
            return deepest;
        }
    }

    /**
     * An open reward row picked up for payment; its commands are already filled in except for
     * {player}.
     */
    record Claim(int seasonId, UUID uuid, int place, String name,
                 String season, List<String> commands) {
        /**
         * Matches the table's primary key (season_id, uuid), so a player has at most one reward
         * row per season.
         */
        String key() {
            return seasonId + ":" + uuid;
        }
    }

    SeasonRewards(HungerGamesPlugin plugin, SeasonManager seasons) {
        this.plugin = plugin;
        this.seasons = seasons;
    }

    /**
     * A missing seasons.rewards section turns rewards off; otherwise enabled and require-online
     * default to true.
     */
    void readConfig(FileConfiguration config) {
        ConfigurationSection root = config.getConfigurationSection("seasons.rewards");
        if (root == null) {
            plan = Plan.OFF;
            return;
        }

        List<Place> places = new ArrayList<>();
        ConfigurationSection section = root.getConfigurationSection("places");
        if (section != null) {
            // Each place key holds either a section with display and commands, or a plain list of
            // commands.
            for (String key : section.getKeys(false)) {
                int[] range = parsePlaces(key);
                if (range == null) {
                    plugin.getLogger().warning("seasons.rewards.places: '" + key
                            + "' is not a place (use 1, 2, 3, 4-10 or top10).");
                    continue;
                }
                String display = "";
                List<String> commands = new ArrayList<>();
                ConfigurationSection entry = section.getConfigurationSection(key);
                if (entry != null) {
                    display = entry.getString("display", "");
                    for (String line : entry.getStringList("commands")) {
                        String command = clean(line);
                        // Lines left blank after cleaning are dropped, so a place can end up with
                        // no commands; insert and depth then ignore it.
                        if (!command.isEmpty()) commands.add(command);
                    }
                } else {
                    for (String line : section.getStringList(key)) {
                        String command = clean(line);
                        if (!command.isEmpty()) commands.add(command);
                    }
                }
                places.add(new Place(key, range[0], range[1], display == null ? "" : display,
                        List.copyOf(commands)));
            }
        }

        plan = new Plan(root.getBoolean("enabled", true), root.getBoolean("require-online", true),
                List.copyOf(places));
    }

    /**
     * Returns inclusive {from, to}, or null for anything unparseable or outside 1..100. Example: '
     * Top 10 ' becomes 'top 10', matches TOP and gives {1, 10}; '10-4' gives null because to <
     * from, and '0' gives null because from < 1.
     */
    static int[] parsePlaces(String spec) {
        if (spec == null) return null;
        String value = spec.trim().toLowerCase(Locale.ROOT);
        int from;
        int to;
        // The three patterns never match the same trimmed string, so the order they are tried in
        // changes no result.
        Matcher m = EXACT.matcher(value);
        if (m.matches()) {
            from = Integer.parseInt(m.group(1));
            to = from;
        } else if ((m = RANGE.matcher(value)).matches()) {
            from = Integer.parseInt(m.group(1));
            to = Integer.parseInt(m.group(2));
        } else if ((m = TOP.matcher(value)).matches()) {
            from = 1;
            to = Integer.parseInt(m.group(1));
        } else return null;
        if (from < 1 || to < from || to > 100) return null;
        return new int[]{from, to};
    }

    /**
     * Turns line breaks into spaces, because insert joins commands with \n and claim splits them
     * back, and strips leading slashes before dispatchCommand. Example: ' //give x\n' becomes
     * 'give x'.
     */
    private static String clean(String command) {
        if (command == null) return "";
        String value = command.replace('\n', ' ').replace('\r', ' ').trim();
        while (value.startsWith("/")) value = value.substring(1).trim();
        return value;
    }

    public Plan plan() {
        return plan;
    }

    int depth() {
        return plan.depth();
    }

    /**
     * The non-MySQL branch needs a separate CREATE INDEX, while MySQL declares the same
     * (claimed_at, uuid) index inline; that index serves the lookups of open rows.
     */
    static String[] createSql(SqlDialect dialect) {
        String table = dialect.table("season_rewards");
        if (!dialect.mysql()) {
            return new String[]{
                    "CREATE TABLE IF NOT EXISTS " + table + " ("
                            + "season_id INTEGER NOT NULL,"
                            + "uuid TEXT NOT NULL,"
                            + "place INTEGER NOT NULL,"
                            + "name TEXT,"
                            + "season_name TEXT,"
                            + "commands TEXT NOT NULL,"
                            + "created_at INTEGER NOT NULL DEFAULT 0,"
                            + "claimed_at INTEGER,"
                            + "claimed_by TEXT,"
                            + "PRIMARY KEY (season_id, uuid))",
                    "CREATE INDEX IF NOT EXISTS idx_" + table + "_open ON " + table + "(claimed_at, uuid)"
            };
        }
        return new String[]{
                "CREATE TABLE IF NOT EXISTS " + table + " ("
                        + "season_id INT NOT NULL,"
                        + "uuid " + dialect.uuidType() + " NOT NULL,"
                        + "place INT NOT NULL,"
                        + "name VARCHAR(64) NULL,"
                        + "season_name VARCHAR(64) NULL,"
                        + "commands TEXT NOT NULL,"
                        + "created_at BIGINT NOT NULL DEFAULT 0,"
                        + "claimed_at BIGINT NULL,"
                        + "claimed_by VARCHAR(64) NULL,"
                        + "PRIMARY KEY (season_id, uuid),"
                        + "INDEX idx_open (claimed_at, uuid))" + dialect.tableOptions()
        };
    }

    /**
     * Stores one row per finalist whose rank falls in a place with commands, filling in {place},
     * {season}, {points}, {wins}, {kills} and {uuid} now and leaving {player} for pay. INSERT
     * IGNORE / INSERT OR IGNORE keeps an existing (season_id, uuid) row, so a second run for the
     * same season adds nothing.
     */
    void insert(Connection connection, SqlDialect dialect, SeasonManager.Season season,
                List<SeasonManager.FinalEntry> finals) throws SQLException {
        // Read once so every row uses the same plan even if readConfig swaps it meanwhile.
        Plan current = plan;
        if (!current.enabled() || finals.isEmpty()) return;
        String table = dialect.table("season_rewards");
        String sql = (dialect.mysql() ? "INSERT IGNORE INTO " : "INSERT OR IGNORE INTO ") + table
                + "(season_id, uuid, place, name, season_name, commands, created_at) VALUES(?, ?, ?, ?, ?, ?, ?)";
        long now = System.currentTimeMillis();
        int rows = 0;
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (SeasonManager.FinalEntry finalEntry : finals) {
                Place place = current.forPlace(finalEntry.rank());
                if (place == null || place.commands().isEmpty()) continue;
                List<String> commands = new ArrayList<>();
                for (String command : place.commands()) {
                    commands.add(command
                            .replace("{place}", String.valueOf(finalEntry.rank()))
                            .replace("{season}", season.name())
                            .replace("{points}", String.valueOf(finalEntry.points()))
                            .replace("{wins}", String.valueOf(finalEntry.wins()))
                            .replace("{kills}", String.valueOf(finalEntry.kills()))
                            .replace("{uuid}", finalEntry.uuid().toString()));
                }
                statement.setInt(1, season.id());
                statement.setString(2, finalEntry.uuid().toString());
                statement.setInt(3, finalEntry.rank());
                statement.setString(4, finalEntry.name());
                statement.setString(5, season.name());
                // All commands go in one column, joined by \n, which claim splits back into a
                // list.
                statement.setString(6, String.join("\n", commands));
                statement.setLong(7, now);
                statement.addBatch();
                rows++;
            }
            if (rows > 0) statement.executeBatch();
        }
        // New rows make the next tick sweep.
        if (rows > 0) pending = true;
    }

    /**
     * Works in two phases: it reads open rows (every one, or only those of the given UUIDs in
     * IN_CHUNK batches), then claims each with a conditional UPDATE. Only rows whose UPDATE
     * changed exactly one row are returned, so if several instances share the table each row goes
     * to one of them. A null uuids list means all open rows, whoever is online.
     */
    private List<Claim> claim(Connection connection, SqlDialect dialect, List<UUID> uuids) throws SQLException {
        String table = dialect.table("season_rewards");
        List<Claim> pickedUp = new ArrayList<>();

        List<List<UUID>> batches = new ArrayList<>();
        if (uuids == null) {
            batches.add(null);
        } else {
            // Example: 250 UUIDs become sublists 0-99, 100-199 and 200-249; an empty list makes no
            // batches and claims nothing.
            for (int from = 0; from < uuids.size(); from += IN_CHUNK) {
                batches.add(uuids.subList(from, Math.min(uuids.size(), from + IN_CHUNK)));
            }
        }

        for (List<UUID> batch : batches) {
            StringBuilder sql = new StringBuilder("SELECT season_id, uuid, place, name, season_name, commands FROM ")
                    .append(table)
                    .append(" WHERE claimed_at IS NULL");
            if (batch != null) {
                sql.append(" AND uuid IN (");
                for (int i = 0; i < batch.size(); i++) sql.append(i == 0 ? "?" : ", ?");
                sql.append(')');
            }
            // Each batch reads at most CLAIM_LIMIT rows, lowest season ids first.
            sql.append(" ORDER BY season_id LIMIT ").append(CLAIM_LIMIT);
            try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
                if (batch != null) {
                    for (int i = 0; i < batch.size(); i++) statement.setString(i + 1, batch.get(i).toString());
                }
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                        UUID uuid;
                        try {
                            uuid = UUID.fromString(rows.getString("uuid"));
                        } catch (IllegalArgumentException e) {
                            // Rows whose uuid can't be parsed are skipped and stay open.
                            continue;
                        }
                        String raw = rows.getString("commands");
                        List<String> commands = new ArrayList<>();
                        if (raw != null) {
                            for (String line : raw.split("\n")) {
                                if (!line.isBlank()) commands.add(line);
                            }
                        }
                        pickedUp.add(new Claim(rows.getInt("season_id"), uuid, rows.getInt("place"),
                                rows.getString("name"), rows.getString("season_name"), List.copyOf(commands)));
                    }
                }
            }
        }

        List<Claim> mine = new ArrayList<>();
        // claimed_at IS NULL in the WHERE makes each claim atomic: if another sweep or instance
        // got there first, the update changes 0 rows and this claim is dropped.
        try (PreparedStatement claim = connection.prepareStatement("UPDATE " + table
                + " SET claimed_at = ?, claimed_by = ? WHERE season_id = ? AND uuid = ? AND claimed_at IS NULL")) {
            for (Claim item : pickedUp) {
                // Once stopping, the remaining rows are left unclaimed instead of being claimed
                // with no one to pay them.
                if (stopping) break;
                claim.setLong(1, System.currentTimeMillis());
                claim.setString(2, token);
                claim.setInt(3, item.seasonId());
                claim.setString(4, item.uuid().toString());
                if (claim.executeUpdate() == 1) {
                    // Recorded at once so stop can release the claim if pay never runs.
                    inFlight.put(item.key(), item);
                    mine.add(item);
                }
            }
        }
        return mine;
    }

    /**
     * Reopens a claim only while claimed_by still holds this instance's token.
     */
    private void release(Connection connection, SqlDialect dialect, Claim claim) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("UPDATE " + dialect.table("season_rewards")
                + " SET claimed_at = NULL, claimed_by = NULL"
                + " WHERE season_id = ? AND uuid = ? AND claimed_by = ?")) {
            statement.setInt(1, claim.seasonId());
            statement.setString(2, claim.uuid().toString());
            statement.setString(3, token);
            statement.executeUpdate();
        }
    }

    private static boolean anyUnclaimed(Connection connection, SqlDialect dialect) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM "
                + dialect.table("season_rewards") + " WHERE claimed_at IS NULL LIMIT 1");
             ResultSet rows = statement.executeQuery()) {
            return rows.next();
        }
    }

    /**
     * Sweeps right away; pending stays set, so a later tick retries if this sweep is skipped.
     */
    void changed() {
        pending = true;
        sweep();
    }

    /**
     * Sweeps when pending, or when FALLBACK_SWEEP_MS has passed since the last sweep got past its
     * checks.
     */
    void tick() {
        if (pending || System.currentTimeMillis() - lastSweep > FALLBACK_SWEEP_MS) sweep();
    }

    /**
     * Waits JOIN_DELAY_TICKS, then claims only the joining player's rows; it runs apart from
     * sweeps, and the conditional UPDATE keeps the two from paying one row twice.
     */
    void joined(UUID uuid) {
        if (stopping || uuid == null || !plugin.isEnabled()) return;
        try {
            // If the scheduler throws, only this join check is dropped.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                Player player = Bukkit.getPlayer(uuid);
                if (!plan.enabled()) return;
                if (player != null && seasons.ready() && plugin.stats().isOpen() && free(player)) {
                    run(List.of(uuid), false);
                }
            }, JOIN_DELAY_TICKS);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * With require-online, only UUIDs of players that pass free are searched, and the sweep ends
     * early when there are none; otherwise online stays null and open rows of offline players are
     * claimed too.
     */
    private void sweep() {
        if (stopping || sweeping || !plan.enabled() || !seasons.ready() || !plugin.stats().isOpen()) return;
        lastSweep = System.currentTimeMillis();
        Plan current = plan;
        List<UUID> online = null;
        if (current.requireOnline()) {
            online = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (free(player)) online.add(player.getUniqueId());
            }
            if (online.isEmpty()) return;
        }
        // Set before run; run's completion callback clears it, or run itself does when already
        // stopping.
        sweeping = true;
        run(online, true);
    }

    /**
     * Claims inside plugin.stats().query, sets pending from whether open rows remain, and hands
     * the result to seasons.sync for paying.
     */
    private void run(List<UUID> online, boolean sweep) {
        if (stopping) {
            if (sweep) sweeping = false;
            return;
        }
        plugin.stats().query("claim season rewards", connection -> {
            if (stopping) return List.<Claim>of();
            SqlDialect dialect = plugin.stats().dialect();
            List<Claim> claimed = claim(connection, dialect, online);
            pending = anyUnclaimed(connection, dialect);
            return claimed;
        }).whenComplete((claimed, err) -> seasons.sync(() -> {
            if (sweep) sweeping = false;
            if (err == null && claimed != null) pay(claimed);
        }));
    }

    /**
     * Pays each claim by running its commands as the console with {player} filled in. With
     * require-online, claims whose player is offline or not free are collected and released at the
     * end so a later sweep retries them. A claim counts as paid once its commands have run, even
     * if some failed, so it stays claimed.
     */
    private void pay(List<Claim> claimed) {
        if (claimed.isEmpty()) return;
        boolean online = plan.requireOnline();
        List<Claim> giveBack = new ArrayList<>();

        for (Claim claim : claimed) {
            // Returning here leaves the remaining claims in inFlight for stop to release.
            if (stopping) return;
            Player player = Bukkit.getPlayer(claim.uuid());
            if (online && (player == null || !free(player))) {
                giveBack.add(claim);
                continue;
            }

            // Uses the live name when the player is online, else the stored name; if that fails
            // SAFE_NAME it tries the cached offline name, then the UUID string.
            String name = player != null ? player.getName() : claim.name();
            if (name == null || !SAFE_NAME.matcher(name).matches()) {
                String cached = Bukkit.getOfflinePlayer(claim.uuid()).getName();
                name = cached != null && SAFE_NAME.matcher(cached).matches()
                        ? cached : claim.uuid().toString();
            }

            int paid = 0;
            for (String command : claim.commands()) {
                String line = command.replace("{player}", name);
                try {
                    if (Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line)) paid++;
                    else plugin.getLogger().warning("Season reward: unknown command '" + line + "'");
                } catch (RuntimeException e) {
                    plugin.getLogger().log(Level.WARNING, "Season reward: the command '" + line + "' failed", e);
                }
            }

            // Removed once the commands have run, so stop won't reopen a reward that was paid.
            inFlight.remove(claim.key());
            plugin.getLogger().info("Season reward of '" + claim.season() + "' (place #" + claim.place()
                    + ") given to " + name + ": " + paid + "/" + claim.commands().size()
                    + " command(s) ran.");
            if (player != null && player.isOnline()) {
                // The display text comes from the current plan, so a changed config alters only
                // this message, never the stored commands.
                Place place = plan.forPlace(claim.place());
                String prize = place != null && !place.display().isBlank() ? place.display() : "";
                plugin.msg().send(player,
                        prize.isEmpty() ? "season-player.reward-received" : "season-player.reward-received-prize",
                        "season", claim.season() == null ? "" : claim.season(),
                        "place", claim.place(),
                        "prize", prize);
                plugin.msg().playSound(player, "season-reward", "ui.toast.challenge_complete 1 1.4");
            }
        }

        if (giveBack.isEmpty()) return;
        // Set so the next tick sweeps again for the rows being given back.
        pending = true;
        plugin.stats().query("give back season rewards", connection -> {
            SqlDialect dialect = plugin.stats().dialect();
            for (Claim claim : giveBack) {
                release(connection, dialect, claim);
                inFlight.remove(claim.key());
            }
            return null;
        });
    }

    /**
     * A player is free only when online, alive, outside editor and game worlds, in no game,
     * without a pending snapshot and not queued for a map vote; rewards wait for anyone else.
     */
    private boolean free(Player player) {
        if (player == null || !player.isOnline() || player.isDead()) return false;
        if (MapWorlds.isEditorWorld(player.getWorld()) || MapWorlds.isGameWorld(player.getWorld())) return false;
        GameManager games = plugin.games();
        UUID uuid = player.getUniqueId();
        if (games != null && (games.gameOf(uuid) != null || games.hasPendingSnapshot(uuid))) return false;
        MapVoteManager votes = plugin.mapVotes();
        return votes == null || !votes.isQueued(uuid);
    }

    /**
     * Sets stopping first so no new claims or payments begin, then releases every claim still in
     * inFlight; if the query throws, those rows keep this instance's token.
     */
    void stop() {
        stopping = true;
        if (!plugin.stats().isOpen()) return;
        try {
            plugin.stats().query("give back season rewards", connection -> {
                SqlDialect dialect = plugin.stats().dialect();
                for (Claim claim : new ArrayList<>(inFlight.values())) release(connection, dialect, claim);
                inFlight.clear();
                return null;
            });
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "Season rewards: could not give back "
                    + inFlight.size() + " claimed reward(s); they stay claimed and unpaid in the database", e);
        }
    }
}
