/*
 * Bootstraps the plugin. onEnable creates the data folders and builds every manager against this
 * instance, then registers the event listeners and command executors and starts a repeating
 * asynchronous save. Listeners and commands receive the plugin itself and reach shared state
 * through the getters below, so the managers must exist before either is registered. onDisable
 * persists the managers and closes the database, while reload re-reads the configuration and
 * resets selected in-memory state without a restart. A static reference to the running instance
 * serves code that is not handed the plugin.
 */
package de.lantavio;

import de.lantavio.commands.AAAAlertCommand;
import de.lantavio.commands.AAABypassCommand;
import de.lantavio.commands.AAAChecksCommand;
import de.lantavio.commands.AAAClearCommand;
import de.lantavio.commands.AAACommand;
import de.lantavio.commands.AAAFreezeCommand;
import de.lantavio.commands.AAAHistoryCommand;
import de.lantavio.commands.AAALogCommand;
import de.lantavio.commands.AAAMuteCommand;
import de.lantavio.commands.AAANoteCommand;
import de.lantavio.commands.AAAReloadCommand;
import de.lantavio.commands.AAAReportCommand;
import de.lantavio.commands.AAARoleCommand;
import de.lantavio.commands.AAARollbackCommand;
import de.lantavio.commands.AAASearchCommand;
import de.lantavio.commands.AAASessionCommand;
import de.lantavio.commands.AAAStatsCommand;
import de.lantavio.commands.AAATopCommand;
import de.lantavio.commands.AAAWatchCommand;
import de.lantavio.listeners.AntiGodmodeListener;
import de.lantavio.listeners.ChatListener;
import de.lantavio.listeners.CommandListener;
import de.lantavio.listeners.EnderChestListener;
import de.lantavio.listeners.ExtendedLoggingListener;
import de.lantavio.listeners.FlyListener;
import de.lantavio.listeners.FreezeListener;
import de.lantavio.listeners.GamemodeListener;
import de.lantavio.listeners.InventoryListener;
import de.lantavio.listeners.MovementListener;
import de.lantavio.listeners.PlayerListener;
import de.lantavio.listeners.RoleListener;
import de.lantavio.listeners.RollbackListener;
import de.lantavio.listeners.TeleportListener;
import de.lantavio.listeners.TimeWeatherListener;
import de.lantavio.managers.AlertManager;
import de.lantavio.managers.BypassManager;
import de.lantavio.managers.ConfigManager;
import de.lantavio.managers.DatabaseManager;
import de.lantavio.managers.ExtendedLogManager;
import de.lantavio.managers.FreezeManager;
import de.lantavio.managers.LogManager;
import de.lantavio.managers.MuteManager;
import de.lantavio.managers.NoteManager;
import de.lantavio.managers.PlayerDataManager;
import de.lantavio.managers.ReportManager;
import de.lantavio.managers.RoleManager;
import de.lantavio.managers.RollbackManager;
import de.lantavio.managers.SessionManager;
import de.lantavio.managers.SpeedManager;
import de.lantavio.managers.StatsManager;
import de.lantavio.managers.ViolationManager;
import de.lantavio.managers.WatchManager;
import de.lantavio.utils.AAAAction;

import java.io.File;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * AAA Plugin – Anti Admin Abuse System | Hauptklasse
 * Verwaltet alle Manager einschließlich Mute und Speed.
 */
public class LantaVio extends JavaPlugin {

    /**
     * Set at the start of onEnable and cleared at the end of onDisable, so getInstance returns
     * null outside the enabled lifetime.
     */
    private static LantaVio instance;

    // ─── Manager ─────────────────────────────────────────────────────────────
    private LogManager        logManager;
    /**
     * Every manager field stays null until onEnable assigns it, which is why onDisable and the
     * auto-save task check each one for null before use.
     */
    private ConfigManager     configManager;
    private PlayerDataManager playerDataManager;
    private ViolationManager  violationManager;
    private FreezeManager     freezeManager;
    private WatchManager      watchManager;
    private StatsManager      statsManager;
    private DatabaseManager   databaseManager;
    private BypassManager     bypassManager;
    private ReportManager     reportManager;
    private AlertManager      alertManager;
    private SessionManager    sessionManager;
    private MuteManager       muteManager;
    private SpeedManager      speedManager;
    private NoteManager       noteManager;
    private RoleManager       roleManager;
    private RollbackManager   rollbackManager;
    private ExtendedLogManager extendedLogManager;

    @Override
    public void onEnable() {
        // Assigned first so that code running inside the manager and listener constructors can
        // already reach the plugin through getInstance.
        instance = this;
        createDirectories();
        // saveDefaultConfig writes the bundled config.yml only when none exists on disk, and it
        // runs before ConfigManager is constructed so the configuration is in place by then.
        saveDefaultConfig();

        configManager     = new ConfigManager(this);
        // The database is initialized immediately, ahead of the other managers, so any of them
        // that touches it in its constructor finds it set up.
        databaseManager   = new DatabaseManager(this);
        databaseManager.initialize();

        // LogManager is only created here, so nothing above may log through it; the first entry it
        // writes is the enable message at the end of this method.
        logManager        = new LogManager(this);
        playerDataManager = new PlayerDataManager(this);
        violationManager  = new ViolationManager(this);
        freezeManager     = new FreezeManager(this);
        watchManager      = new WatchManager(this);
        statsManager      = new StatsManager(this);
        bypassManager     = new BypassManager(this);
        reportManager     = new ReportManager(this);
        alertManager      = new AlertManager(this);
        sessionManager    = new SessionManager(this);
        muteManager       = new MuteManager(this);
        speedManager      = new SpeedManager(this);
        noteManager       = new NoteManager(this);
        roleManager       = new RoleManager(this);
        rollbackManager   = new RollbackManager(this);
        extendedLogManager = new ExtendedLogManager(this);

        // Registration comes only after every manager field is assigned, because listeners and
        // commands are constructed with the plugin and may fetch managers right away or on their
        // first event.
        registerListeners();
        registerCommands();
        startAutoSaveTask();

        // getDescription().getVersion() is the version declared in plugin.yml.
        logManager.log("System", AAAAction.PLUGIN_ENABLE,
                "AAA Plugin v" + getDescription().getVersion() + " aktiviert");

        getLogger().info("╔══════════════════════════════╗");
        getLogger().info("║   AAA Plugin v" + getDescription().getVersion() + " aktiv!   ║");
        getLogger().info("║   Anti Admin Abuse System    ║");
        getLogger().info("╚══════════════════════════════╝");
    }

    @Override
    public void onDisable() {
        // Each call is guarded because onEnable may have thrown before reaching a given manager,
        // leaving its field null; the database is closed last, after the managers before it have
        // saved and flushed.
        if (statsManager      != null) statsManager.saveAll();
        if (playerDataManager != null) playerDataManager.saveAll();
        if (noteManager       != null) noteManager.save();
        if (roleManager       != null) roleManager.save();
        if (rollbackManager   != null) rollbackManager.saveAll();
        if (logManager        != null) logManager.flush();
        if (extendedLogManager != null) extendedLogManager.flush();
        if (databaseManager   != null) databaseManager.close();
        getLogger().info("[AAA] Deaktiviert. Alle Daten gespeichert.");
        // Clearing the static reference keeps getInstance from handing out a disabled plugin.
        instance = null;
    }

    /**
     * mkdirs also creates the data folder itself when missing and just returns false for a folder
     * that already exists, so repeated enables do not fail here.
     */
    private void createDirectories() {
        new File(getDataFolder(), "logs").mkdirs();
        new File(getDataFolder(), "data").mkdirs();
        new File(getDataFolder(), "reports").mkdirs();
        new File(getDataFolder(), "stats").mkdirs();
    }

    private void registerListeners() {
        // Each listener is registered with this plugin as its owner, so Bukkit unregisters them
        // all when the plugin is disabled.
        PluginManager pm = getServer().getPluginManager();
        pm.registerEvents(new GamemodeListener(this),     this);
        pm.registerEvents(new FlyListener(this),          this);
        pm.registerEvents(new CommandListener(this),      this);
        pm.registerEvents(new TeleportListener(this),     this);
        pm.registerEvents(new InventoryListener(this),    this);
        pm.registerEvents(new ChatListener(this),         this);
        pm.registerEvents(new PlayerListener(this),       this);
        pm.registerEvents(new FreezeListener(this),       this);
        pm.registerEvents(new MovementListener(this),     this);
        pm.registerEvents(new TimeWeatherListener(this),  this);
        pm.registerEvents(new EnderChestListener(this),   this);
        pm.registerEvents(new AntiGodmodeListener(this),  this);
        pm.registerEvents(new ExtendedLoggingListener(this), this);
        pm.registerEvents(new RoleListener(this),         this);
        pm.registerEvents(new RollbackListener(this),     this);
        // The count in this debug message is written by hand and matches the fifteen registrations
        // above; it does not follow when a listener is added or removed.
        if (getConfig().getBoolean("general.debug"))
            getLogger().info("[AAA] Alle 15 Listener registriert.");
    }

    /**
     * Each name must also be declared in plugin.yml; otherwise reg only logs a warning and skips
     * it.
     */
    private void registerCommands() {
        reg("aaa",           new AAACommand(this));
        reg("aaareload",     new AAAReloadCommand(this));
        reg("aaalog",        new AAALogCommand(this));
        // aaawatch and aaaunwatch, like aaafreeze and aaaunfreeze, each get a separate executor
        // instance, so no field values are shared between the paired commands.
        reg("aaawatch",      new AAAWatchCommand(this));
        reg("aaaunwatch",    new AAAWatchCommand(this));
        reg("aaastats",      new AAAStatsCommand(this));
        reg("aaaclear",      new AAAClearCommand(this));
        reg("aaabypass",     new AAABypassCommand(this));
        reg("aaaalert",      new AAAAlertCommand(this));
        reg("aaafreeze",     new AAAFreezeCommand(this));
        reg("aaaunfreeze",   new AAAFreezeCommand(this));
        reg("aaareport",     new AAAReportCommand(this));
        reg("aaachecks",     new AAAChecksCommand(this));
        reg("aaahistory",    new AAAHistoryCommand(this));
        // One AAAMuteCommand instance serves both aaamute and aaaunmute, so any state it keeps is
        // common to the two commands.
        var muteCmd = new AAAMuteCommand(this);
        reg("aaamute",       muteCmd);
        reg("aaaunmute",     muteCmd);
        reg("aaanote",       new AAANoteCommand(this));
        reg("aaasession",    new AAASessionCommand(this));
        reg("aaatop",        new AAATopCommand(this));
        reg("aaarole",       new AAARoleCommand(this));
        reg("aaarollback",   new AAARollbackCommand(this));
        reg("aaasearch",     new AAASearchCommand(this));
    }

    /**
     * Takes Object so one call can wire up both roles: pattern matching sets the executor and,
     * independently, the tab completer, whichever the object implements. An AAAAlertCommand
     * implements only CommandExecutor and therefore gets no tab completer, while an
     * AAABypassCommand, being a TabExecutor, gets both.
     */
    private void reg(String name, Object executor) {
        // getCommand returns null when the name is missing from plugin.yml.
        PluginCommand cmd = getCommand(name);
        if (cmd == null) {
            getLogger().warning("[AAA] Befehl nicht in plugin.yml: /" + name);
            return;
        }
        if (executor instanceof CommandExecutor ce)
            cmd.setExecutor(ce);
        if (executor instanceof TabCompleter tc)
            cmd.setTabCompleter(tc);
    }

    private void startAutoSaveTask() {
        // Minutes are converted to server ticks at 20 ticks per second; the default of 5 gives 5 ×
        // 60 × 20 = 6000 ticks.
        long interval = getConfig().getLong("stats.save-interval-minutes", 5L) * 60L * 20L;
        // Runs off the main thread, first after one full interval and then once per interval; only
        // stats, player data and notes are saved here, while the other managers are persisted in
        // onDisable.
        getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
            if (statsManager      != null) statsManager.saveAll();
            if (playerDataManager != null) playerDataManager.saveAll();
            if (noteManager       != null) noteManager.save();
            if (getConfig().getBoolean("general.debug"))
                getLogger().info("[AAA] Auto-Save durchgeführt.");
        }, interval, interval);
    }

    /**
     * reloadConfig re-reads config.yml from disk first, so that ConfigManager and LogManager see
     * the new values when they refresh; the violation, bypass and mute managers then have clearAll
     * called, and notes are loaded again. Managers not called here keep their current state.
     */
    public void reload() {
        reloadConfig();
        configManager.reload();
        violationManager.clearAll();
        bypassManager.clearAll();
        muteManager.clearAll();
        logManager.reload();
        noteManager.load();
        getLogger().info("[AAA] Plugin-Konfiguration neu geladen.");
    }

    // ─── Getter ──────────────────────────────────────────────────────────────
    public static LantaVio         getInstance()          { return instance;          }
    /**
     * These return the live manager instances, which are null before onEnable has assigned them.
     */
    public LogManager               getLogManager()        { return logManager;        }
    public ConfigManager            getConfigManager()     { return configManager;     }
    public PlayerDataManager        getPlayerDataManager() { return playerDataManager; }
    public ViolationManager         getViolationManager()  { return violationManager;  }
    public FreezeManager            getFreezeManager()     { return freezeManager;     }
    public WatchManager             getWatchManager()      { return watchManager;      }
    public StatsManager             getStatsManager()      { return statsManager;      }
    public DatabaseManager          getDatabaseManager()   { return databaseManager;   }
    public BypassManager            getBypassManager()     { return bypassManager;     }
    public ReportManager            getReportManager()     { return reportManager;     }
    public AlertManager             getAlertManager()      { return alertManager;      }
    public SessionManager           getSessionManager()    { return sessionManager;    }
    public MuteManager              getMuteManager()       { return muteManager;       }
    public SpeedManager             getSpeedManager()      { return speedManager;      }
    public NoteManager              getNoteManager()       { return noteManager;       }
    public RoleManager              getRoleManager()       { return roleManager;       }
    public RollbackManager          getRollbackManager()   { return rollbackManager;   }
    public ExtendedLogManager       getExtendedLogManager() { return extendedLogManager; }
}
