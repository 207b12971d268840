/*
 * Builds the hunger games plugin. onEnable creates each subsystem in a fixed order and stores it
 * in a field, which the rest of the plugin reads through the accessor methods. onDisable tears the
 * subsystems down in separate, isolated steps. The configLoadedOk and configError pair is set by
 * reloadConfig and read by saveConfig, canSaveConfig and startup, so a config.yml that failed to
 * parse is never overwritten. reloadAll checks config.yml first, then re-reads each subsystem's
 * settings one step at a time, collecting failures instead of stopping. The sponsor team check is
 * a static hook: it is installed on enable, reads the games field and the Teams singleton each
 * time it is called, and is cleared again on disable.
 */
package com.jaldevik.hungergames;

import com.jaldevik.hungergames.arena.ArenaManager;
import com.jaldevik.hungergames.combat.CombatProfile;
import com.jaldevik.hungergames.compass.NightCompass;
import com.jaldevik.hungergames.cosmetic.CosmeticManager;
import com.jaldevik.hungergames.game.AntiFarm;
import com.jaldevik.hungergames.game.Game;
import com.jaldevik.hungergames.game.GameManager;
import com.jaldevik.hungergames.hologram.HologramManager;
import com.jaldevik.hungergames.integration.Integrations;
import com.jaldevik.hungergames.kit.KitManager;
import com.jaldevik.hungergames.listener.VisibilityListener;
import com.jaldevik.hungergames.loot.LootManager;
import com.jaldevik.hungergames.network.GameServerRole;
import com.jaldevik.hungergames.network.LobbyRole;
import com.jaldevik.hungergames.panel.PanelStatusExporter;
import com.jaldevik.hungergames.platform.Platform;
import com.jaldevik.hungergames.rules.ModifierManager;
import com.jaldevik.hungergames.sponsor.SponsorManager;
import com.jaldevik.hungergames.stats.StatsStore;
import com.jaldevik.hungergames.telemetry.TelemetryService;
import com.jaldevik.hungergames.ui.JoinSigns;
import com.jaldevik.hungergames.ui.Sidebar;
import com.jaldevik.hungergames.update.UpdateChecker;
import com.jaldevik.hungergames.util.ConfigUpdater;
import com.jaldevik.hungergames.util.Msg;
import com.jaldevik.hungergames.vote.MapVoteManager;
import com.jaldevik.hungergames.world.MapWorlds;

import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * TwoCHungerGames plugin entry point: wires up every subsystem on enable and
 * shuts them down in order on disable.
 */
public final class HungerGamesPlugin extends JavaPlugin {

    private Msg msg;
    private LootManager loot;
    private StatsStore stats;
    private ArenaManager arenas;
    private MapWorlds maps;
    private GameManager games;
    private CombatProfile combat;
    private JoinSigns signs;
    /**
     * Created early in onEnable so its create method can be handed to the loot engine as the power
     * factory; it is registered as a listener and started later, after the command and game
     * listener.
     */
    private com.jaldevik.hungergames.power.PowerManager powers;
    private KitManager kits;
    private com.jaldevik.hungergames.listener.GameListener gameListener;
    private ModifierManager modifiers;
    /**
     * Its forInventory method becomes the loot engine's profile resolver, so loot lookups go
     * through whatever this instance holds after each reload.
     */
    private com.jaldevik.hungergames.loot.LootProfiles lootProfiles;
    private NightCompass nightCompass;
    private MapVoteManager mapVotes;

    private CosmeticManager cosmetics;
    private SponsorManager sponsors;

    // True when config.yml loaded cleanly; while false, saveConfig() writes nothing.
    private volatile boolean configLoadedOk = true;
    /**
     * Validation error text from the last reloadConfig, or null when that validation passed;
     * saveConfig reports this stored text instead of re-checking while configLoadedOk is false.
     */
    private volatile String configError;

    private com.jaldevik.hungergames.season.SeasonManager seasons;
    private com.jaldevik.hungergames.mastery.MasteryManager mastery;
    private com.jaldevik.hungergames.panel.PanelStatusExporter panel;

    private TelemetryService telemetry;

    // Per-day anti-farm counters for in-game kills.
    private AntiFarm antiFarm;

    private UpdateChecker updates;

    private HologramManager holograms;

    /** The seasons subsystem. */
    public com.jaldevik.hungergames.season.SeasonManager seasons() {
        return seasons;
    }

    /** The mastery subsystem. */
    public com.jaldevik.hungergames.mastery.MasteryManager mastery() {
        return mastery;
    }

    /** The panel status exporter. */
    public com.jaldevik.hungergames.panel.PanelStatusExporter panel() {
        return panel;
    }

    /** The telemetry service. */
    public TelemetryService telemetry() {
        return telemetry;
    }

    /**
     * The per-day anti-farm kill counter, created on first use.
     */
    public AntiFarm antiFarm() {
        // onEnable calls this once before games start, so callers after startup share one
        // instance; disable still null-checks the field in case enable stopped before that call.
        if (antiFarm == null) {
            antiFarm = new AntiFarm(this);
        }
        return antiFarm;
    }

    /** The hologram manager. */
    public HologramManager holograms() {
        return holograms;
    }

    @Override
    public void onEnable() {
        // Resolve the server abstraction first.
        Platform.init(this);
        Platform platform = Platform.get();
        // Spigot platforms also log which text output the compatibility layer chose; every other
        // platform is reported as the native API.
        getLogger().info("Platform: " + platform.name()
                + (platform instanceof com.jaldevik.hungergames.platform.spigot.SpigotPlatform sp
                ? " (Spigot compatibility layer, text output: " + sp.outputName() + ")"
                : " (native API)"));

        // saveDefaultConfig writes the bundled file only when none exists; ConfigUpdater then
        // updates the file on disk, and the overridden reloadConfig re-validates it, setting
        // configLoadedOk before any subsystem reads the config.
        saveDefaultConfig();
        ConfigUpdater.update(this, "config.yml");
        reloadConfig();

        // Nothing may be written to disk after this point while the file is
        // broken: every later setting would end up in a default config.yml.
        if (!configLoadedOk) {
            // The warning is only logged; enable continues with default values, and saveConfig
            // refuses to write until a later reload succeeds.
            getLogger().severe("==================================================================");
            getLogger().severe("config.yml could not be loaded (" + configError + ").");
            getLogger().severe("The plugin runs with the DEFAULT values until you fix it and use /hg reload.");
            getLogger().severe("Until then nothing is saved to config.yml (/hg setlobby, /hg refill, /hg mode).");
            getLogger().severe("==================================================================");
        }

        msg = new Msg(this);
        msg.reload();
        // Reload the messages if either bundled language file was updated.
        boolean langRefreshed = false;
        // The |= operator does not short-circuit, so both language files are updated even when the
        // English one already changed; a non-empty result from update marks that file as changed.
        langRefreshed |= !ConfigUpdater.update(this, "lang/en.yml").isEmpty();
        langRefreshed |= !ConfigUpdater.update(this, "lang/es.yml").isEmpty();
        if (langRefreshed) {
            // A second reload is needed because the first one ran before either language file was
            // updated.
            msg.reload();
        }

        // An older loot.yml gets the loot of the newer loot-versions once, after a backup.
        ConfigUpdater.updateLoot(this, new java.io.File(getDataFolder(), "loot.yml"));
        loot = new LootManager(this);
        // Bridge the power registry into the loot engine.
        powers = new com.jaldevik.hungergames.power.PowerManager(this);
        // The power registry is bridged into the loot engine here, before any loot is generated.
        loot.setPowerFactory(powers::create);

        lootProfiles = new com.jaldevik.hungergames.loot.LootProfiles(this);
        loot.setProfileResolver(lootProfiles::forInventory);

        nightCompass = new NightCompass(this);
        nightCompass.start();

        kits = new KitManager(this);
        kits.reload();

        stats = new StatsStore(this);
        // The store is opened here, before the loop at the end of onEnable calls stats.load for
        // players who are already online.
        stats.open();

        seasons = new com.jaldevik.hungergames.season.SeasonManager(this);
        seasons.start();
        mastery = new com.jaldevik.hungergames.mastery.MasteryManager(this);
        mastery.start();

        arenas = new ArenaManager(this);
        arenas.reload();
        maps = new MapWorlds(this);
        // Map folders are normalized and leftovers deleted before GameManager exists, so the game
        // manager starts from cleaned folders.
        maps.normalizeMapFolders();
        maps.deleteLeftovers();
        // Read after the reloadConfig above, so combat settings come from the validated file or
        // from defaults when it was broken.
        combat = CombatProfile.fromConfig(getConfig());
        games = new GameManager(this);
        // Snapshots are backed up before games.start runs further down.
        games.backupSnapshots();

        com.jaldevik.hungergames.command.HgCommand cmd
                = new com.jaldevik.hungergames.command.HgCommand(this);
        org.bukkit.command.PluginCommand hg
                = Objects.requireNonNull(getCommand("hg"), "command 'hg' is missing from plugin.yml");
        hg.setExecutor(cmd);
        hg.setTabCompleter(cmd);

        gameListener = new com.jaldevik.hungergames.listener.GameListener(this);
        Bukkit.getPluginManager().registerEvents(gameListener, this);
        // Platform-specific listeners are optional; a failure only logs a warning.
        try {
            Platform.get().registerPlatformListeners(this);
        } catch (RuntimeException | LinkageError ex) {
            getLogger().log(Level.WARNING, "Some platform listeners could not be registered", ex);
        }

        signs = new JoinSigns(this);
        Bukkit.getPluginManager().registerEvents(signs, this);
        signs.start();

        Bukkit.getPluginManager().registerEvents(powers, this);
        powers.start();
        modifiers = new ModifierManager(this);
        Bukkit.getPluginManager().registerEvents(modifiers, this);
        modifiers.start();

        // Teams is enabled before the sponsor team check is installed, because the check reads
        // Teams.get().
        com.jaldevik.hungergames.team.Teams.enable(this);

        cosmetics = new CosmeticManager(this);
        cosmetics.enable();
        sponsors = new SponsorManager(this);
        sponsors.enable();
        // Two players count as allies when they share a party leader or a team
        // in the same game.
        SponsorManager.setTeamCheck((helper, receiver) -> {
            com.jaldevik.hungergames.team.Teams teams
                    = com.jaldevik.hungergames.team.Teams.get();
            // When Teams is null or the helper has no party leader, helperParty is null and the
            // check falls through to the game test.
            UUID helperParty = teams == null ? null : teams.parties().leaderOf(helper);
            if (helperParty != null
                    && helperParty.equals(teams.parties().leaderOf(receiver))) {
                return true;
            }
            Game g = games == null ? null : games.gameOf(helper);
            // The same-game test compares Game instances by reference. Two players on the same
            // team number in different games are not allies, and two players in one game count
            // only if that game's teams say they share a team.
            return g != null && g == games.gameOf(receiver)
                    && g.teams().sameTeam(helper, receiver);
        });

        // Called only for its side effect of creating the anti-farm counter during enable.
        antiFarm();

        // Games start only after every listener, the team check and the anti-farm counter are in
        // place.
        games.start();
        mapVotes = new MapVoteManager(this);
        mapVotes.start();

        // Network roles start after the local subsystems they link to.
        GameServerRole.startIfEnabled(this);
        LobbyRole.enable(this);

        // The panel exporter, telemetry, update checker and holograms start last among the
        // services, after games and network roles are running.
        panel = new PanelStatusExporter(this);
        panel.start();

        telemetry = new TelemetryService(this);
        telemetry.start();
        updates = new UpdateChecker(this);
        updates.start();

        holograms = new HologramManager(this);
        holograms.start();

        // Restore players already online (e.g. after /reload); one failing
        // join does not abort startup for the rest.
        for (Player online : Bukkit.getOnlinePlayers()) {
            // The stats load sits outside the try, so only failures from handleJoin are caught and
            // logged per player.
            stats.load(online.getUniqueId(), online.getName());
            try {
                games.handleJoin(online);
            } catch (RuntimeException ex) {
                getLogger().log(Level.SEVERE, "Could not restore " + online.getName() + " after reload", ex);
            }
        }

        // Integrations hook in once everything else is running.
        Integrations.enable(this);

        // The summary reports the playable arena count, the combat mode and whether the game
        // manager runs dedicated or shared.
        getLogger().info("TwoCHungerGames ready. Playable arenas: "
                + arenas.playable().size() + " | combat: " + combat.mode()
                + " | mode: " + (games.dedicated() ? "dedicated" : "shared"));
    }

    @Override
    public void onDisable() {
        // Every step is attempted on its own so one failing service does not
        // stop the next; the stats store is always closed.
        step("shutdown flag", () -> {
            if (games != null) {
                games.beginShutdown();
            }
        });
        step("telemetry", () -> {
            if (telemetry != null) {
                telemetry.shutdown();
            }
        });
        step("update checker", () -> {
            if (updates != null) {
                updates.stop();
            }
        });
        step("panel status file", () -> {
            if (panel != null) {
                panel.stop();
            }
        });
        step("holograms", () -> {
            if (holograms != null) {
                holograms.shutdown();
            }
        });
        // The network roles are static, so they are stopped through method references and need no
        // null check.
        step("network game role", GameServerRole::stopActive);
        step("integrations", () -> Integrations.disable(this));
        step("join signs", () -> {
            if (signs != null) {
                signs.stop();
            }
        });
        step("network lobby", LobbyRole::disable);
        step("powers", () -> {
            if (powers != null) {
                powers.stop();
            }
        });
        step("night compass", () -> {
            if (nightCompass != null) {
                nightCompass.stop();
            }
        });
        step("teams", com.jaldevik.hungergames.team.Teams::disable);
        // Players are revealed to one another before the games shut down.
        step("visibility", () -> VisibilityListener.revealAll(this));
        step("map votes", () -> {
            if (mapVotes != null) {
                mapVotes.shutdown();
            }
        });
        step("games", () -> {
            if (games != null) {
                games.shutdown();
            }
        });
        step("modifiers", () -> {
            if (modifiers != null) {
                modifiers.stop();
            }
        });
        step("kits", () -> {
            if (kits != null) {
                kits.flush();
            }
        });
        step("cosmetics", () -> {
            if (cosmetics != null) {
                cosmetics.disable();
            }
        });
        step("sponsors", () -> {
            if (sponsors != null) {
                sponsors.disable();
            }
        });
        // Clearing the static hook drops the lambda, which captures this plugin's games field.
        step("sponsor team check", () -> SponsorManager.setTeamCheck(null));
        step("anti-farm", () -> {
            if (antiFarm != null) {
                antiFarm.save();
            }
        });
        // The sidebars are hidden before the seasons and mastery services stop.
        step("scoreboards", Sidebar::hideAll);
        step("seasons", () -> {
            if (seasons != null) {
                seasons.stop();
            }
            if (mastery != null) {
                mastery.stop();
            }
        });
        // The stats store is closed outside step, in its own try, and the finally block makes the
        // platform shutdown run even if close throws.
        try {
            if (stats != null) {
                stats.close();
            }
        } catch (Throwable ex) {
            getLogger().log(Level.SEVERE, "Error closing the stats storage", ex);
        } finally {
            // Platform shutdown goes last.
            step("platform", Platform::shutdown);
        }
    }

    /**
     * Runs one shutdown step; a failure is logged with context and does not
     * stop the sequence.
     */
    private void step(String what, Runnable unit) {
        // Catching Throwable, including Errors, means every later step still runs after a failure.
        try {
            unit.run();
        } catch (Throwable ex) {
            getLogger().log(Level.SEVERE, "Error while disabling (" + what + ")", ex);
        }
    }

    /**
     * Full reload used by /hg reload. Runs every step even when one fails and
     * reports each failure.
     *
     * @return false if config.yml is invalid or any step failed (details in the
     *     console and, when a sender exists, in the chat)
     */
    public boolean reloadAll() {
        // With a null sender, failures are reported only in the console.
        return reloadAll(null);
    }

    /**
     * @param notify sender to notify of failures (may be null)
     */
    public boolean reloadAll(org.bukkit.command.CommandSender notify) {
        // Refuse to reload anything while config.yml has a YAML error.
        String broken = ConfigUpdater.validate(configFile());
        if (broken != null) {
            getLogger().severe("/hg reload cancelled: config.yml has a YAML error (" + broken
                    + "). Nothing was reloaded; the current settings stay active.");
            if (notify != null) {
                msg.send(notify, "command.reload.config-invalid", "file", "config.yml", "error", safe(broken));
            }
            return false;
        }
        // Each reloadStep call is evaluated regardless of ok, so every part is attempted. For
        // example, if lang fails, ok becomes false but loot.yml and everything after it still
        // reloads.
        boolean ok = true;
        // config.yml is reloaded first so every later step reads the new values.
        ok &= reloadStep(notify, "config.yml", this::reloadConfig);
        // The server mode is reloaded right after the config, before the other parts.
        ok &= reloadStep(notify, "server-mode", () -> games.reloadMode());
        ok &= reloadStep(notify, "lang", msg::reload);
        ok &= reloadStep(notify, "loot.yml", loot::reload);
        ok &= reloadStep(notify, "loot profiles", () -> {
            if (lootProfiles != null) {
                lootProfiles.reload();
            }
        });
        ok &= reloadStep(notify, "kits.yml", kits::reload);
        ok &= reloadStep(notify, "cosmetics.yml", cosmetics::reload);
        ok &= reloadStep(notify, "sponsors.yml", sponsors::reload);
        ok &= reloadStep(notify, "arenas", arenas::reload);
        // The combat profile is replaced only if fromConfig returns normally; if it throws, the
        // previous profile stays in use.
        ok &= reloadStep(notify, "combat", () -> combat = CombatProfile.fromConfig(getConfig()));
        ok &= reloadStep(notify, "join signs", () -> {
            // Join signs are stopped before they are started again, rather than reloaded in place.
            signs.stop();
            signs.start();
        });
        ok &= reloadStep(notify, "map votes", () -> {
            if (mapVotes != null) {
                mapVotes.reload();
            }
        });
        ok &= reloadStep(notify, "network lobby", () -> LobbyRole.reload(this));
        ok &= reloadStep(notify, "seasons", () -> {
            // Seasons and mastery share one step, so a failure in seasons skips the mastery reload
            // and reports both under "seasons".
            seasons.reload();
            mastery.reload();
        });
        ok &= reloadStep(notify, "integrations", () -> Integrations.reload(this));
        ok &= reloadStep(notify, "network", () -> GameServerRole.reload(this));
        ok &= reloadStep(notify, "panel status file", () -> {
            if (panel != null) {
                panel.reload();
            }
        });
        ok &= reloadStep(notify, "telemetry", () -> {
            if (telemetry != null) {
                telemetry.reload();
            }
        });
        // The update checker and holograms are refreshed by calling start again; they have no
        // reload call of their own.
        ok &= reloadStep(notify, "update checker", () -> {
            if (updates != null) {
                updates.start();
            }
        });
        ok &= reloadStep(notify, "holograms", () -> {
            if (holograms != null) {
                holograms.start();
            }
        });
        return ok;
    }

    /**
     * Returns true only when the unit finishes without throwing. Every failure is logged with its
     * stack trace, and when a sender exists it is also told in chat.
     */
    private boolean reloadStep(org.bukkit.command.CommandSender notify, String what, Runnable unit) {
        try {
            unit.run();
            return true;
        } catch (Throwable ex) {
            getLogger().log(Level.SEVERE, "/hg reload: could not reload " + what, ex);
            if (notify != null && msg != null) {
                // An exception without a message falls back to its class name; for example, a bare
                // NullPointerException is shown as "NullPointerException".
                String text = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
                msg.send(notify, "command.reload.step-failed", "part", what, "error", safe(text));
            }
            return false;
        }
    }

    /** Neutralises markup characters and caps the length of error text shown in chat. */
    private static String safe(String text) {
        // Example: "<red>a&b" becomes "(red)a+b"; a 250-character error is cut to its first 200
        // characters plus "...", 203 in total.
        String clean = text.replace('<', '(').replace('>', ')').replace('&', '+');
        return clean.length() > 200 ? clean.substring(0, 200) + "..." : clean;
    }

    private java.io.File configFile() {
        return new java.io.File(getDataFolder(), "config.yml");
    }

    @Override
    public void reloadConfig() {
        // The file is validated before the superclass reads it, so the stored error describes the
        // same file that was just loaded.
        String broken = ConfigUpdater.validate(configFile());
        super.reloadConfig(); // swallows parse errors and leaves defaults behind
        configError = broken;
        // Every reload replaces both fields, so a successful reload clears an earlier error and
        // re-enables saving.
        configLoadedOk = broken == null;
    }

    @Override
    public void saveConfig() {
        // After a failed load, the stored error is reused instead of re-validating. Example: the
        // file is broken at startup and then fixed on disk; /hg setlobby still does not save until
        // /hg reload runs reloadConfig again.
        String broken = configLoadedOk ? ConfigUpdater.validate(configFile()) : configError;
        if (configLoadedOk && broken == null) {
            // Saving happens only when the last load succeeded and the file on disk still
            // validates, so a file broken after startup is not overwritten either.
            super.saveConfig();
            return;
        }
        getLogger().severe("config.yml was NOT saved because it has a YAML error ("
                + broken + "). The change only applies until the next restart. Fix the file and use /hg reload.");
    }

    /** False when config.yml did not load and everything runs on defaults. */
    public boolean isConfigLoadedOk() {
        return configLoadedOk;
    }

    /**
     * True when writing to config.yml is safe right now: the original loaded and
     * the file on disk is still valid.
     */
    public boolean canSaveConfig() {
        // Applies the same condition as saveConfig but writes nothing, so callers can check before
        // changing settings.
        return configLoadedOk && ConfigUpdater.validate(configFile()) == null;
    }

    public Msg msg() {
        return msg;
    }

    public LootManager loot() {
        return loot;
    }

    public StatsStore stats() {
        return stats;
    }

    public ArenaManager arenas() {
        return arenas;
    }

    public MapWorlds maps() {
        return maps;
    }

    public GameManager games() {
        return games;
    }

    /** Notifies the game listener and teams after party membership changes. */
    public void membershipChanged() {
        // The game listener is null-checked because this method can run before onEnable creates
        // it.
        if (gameListener != null) {
            gameListener.membershipChanged();
        }
        com.jaldevik.hungergames.team.Teams teams
                = com.jaldevik.hungergames.team.Teams.get();
        if (teams != null) {
            // Teams publishes the change only when the Teams singleton exists.
            teams.publish();
        }
    }

    public CombatProfile combat() {
        return combat;
    }

    public JoinSigns signs() {
        return signs;
    }

    public com.jaldevik.hungergames.power.PowerManager powers() {
        return powers;
    }

    public com.jaldevik.hungergames.loot.LootProfiles lootProfiles() {
        return lootProfiles;
    }

    public NightCompass nightCompass() {
        return nightCompass;
    }

    public KitManager kits() {
        return kits;
    }

    /** The timed modifiers subsystem. */
    public ModifierManager modifiers() {
        return modifiers;
    }

    /** The map-voting subsystem. */
    public MapVoteManager mapVotes() {
        return mapVotes;
    }

    /** The cosmetics subsystem. */
    public CosmeticManager cosmetics() {
        return cosmetics;
    }

    /** The sponsor subsystem. */
    public SponsorManager sponsors() {
        return sponsors;
    }
}
