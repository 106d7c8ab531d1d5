/*
 * Keeps lifetime per-player counters in a UUID-keyed map that is filled from
 * stats/player-stats.yml in the data folder on construction and written back by saveAll. Each
 * record method creates the entry on first use via getOrCreate, which takes the name from the
 * player data manager, then increments one counter. Counting happens regardless of configuration;
 * only saveAll checks whether stats are enabled, so with stats disabled counts live in memory
 * only.
 */
package de.lantavio.managers;

import de.lantavio.LantaVio;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Speichert Statistiken über Spieler und Operator-aktionen in
 * einer YAML-Datei (persistent über Server-Neustarts).
 */
public class StatsManager {

    private final LantaVio plugin;
    private final Map<UUID, PlayerStats> stats = new HashMap<>();
    private File statsFile;

    public StatsManager(LantaVio plugin) {
        this.plugin = plugin;
        // The file is read immediately by loadAll, so counts from earlier runs are in memory
        // before any record call.
        this.statsFile = new File(plugin.getDataFolder(), "stats/player-stats.yml");
        loadAll();
    }

    // ─── Statistik-Methoden ───────────────────────────────────────────────────

    public void recordViolation(UUID uuid) {
        getOrCreate(uuid).violations++;
    }

    public void recordGamemodeChange(UUID uuid) {
        getOrCreate(uuid).gamemodeChanges++;
    }

    public void recordTeleport(UUID uuid) {
        getOrCreate(uuid).teleports++;
    }

    public void recordCommand(UUID uuid) {
        getOrCreate(uuid).commandsExecuted++;
    }

    public void recordFlyToggle(UUID uuid) {
        getOrCreate(uuid).flyToggles++;
    }

    public void recordKick(UUID uuid) {
        getOrCreate(uuid).kicks++;
    }

    public void recordBan(UUID uuid) {
        getOrCreate(uuid).bans++;
    }

    public PlayerStats getStats(UUID uuid) {
        // Unknown players get a fresh zeroed PlayerStats named "Unbekannt" that is not stored, so
        // changes to it are lost.
        return stats.getOrDefault(uuid, new PlayerStats());
    }

    public Map<UUID, PlayerStats> getAllStats() {
        return Collections.unmodifiableMap(stats);
    }

    private PlayerStats getOrCreate(UUID uuid) {
        // An entry is stored on the first recorded event, with the name kept at the player's join.
        return stats.computeIfAbsent(uuid, k -> {
            PlayerStats ps = new PlayerStats();
            ps.lastKnownName = plugin.getPlayerDataManager().getData(uuid).lastKnownName;
            return ps;
        });
    }

    // ─── Persistenz ──────────────────────────────────────────────────────────

    public void saveAll() {
        if (!plugin.getConfigManager().isStatsEnabled()) return;
        YamlConfiguration cfg = new YamlConfiguration();
        // A fresh configuration is built from the map on every save and overwrites the whole file,
        // so entries absent from memory disappear from it.
        for (Map.Entry<UUID, PlayerStats> e : stats.entrySet()) {
            String key = e.getKey().toString();
            PlayerStats ps = e.getValue();
            cfg.set(key + ".violations", ps.violations);
            cfg.set(key + ".gamemodeChanges", ps.gamemodeChanges);
            cfg.set(key + ".teleports", ps.teleports);
            cfg.set(key + ".commandsExecuted", ps.commandsExecuted);
            cfg.set(key + ".flyToggles", ps.flyToggles);
            cfg.set(key + ".kicks", ps.kicks);
            cfg.set(key + ".bans", ps.bans);
            cfg.set(key + ".name", ps.lastKnownName);
        }
        try {
            cfg.save(statsFile);
        } catch (Exception ex) {
            plugin.getLogger().warning("[AAA] Fehler beim Speichern der Statistiken: " + ex.getMessage());
        }
    }

    public void loadAll() {
        // On a first run with no file the map stays empty.
        if (!statsFile.exists()) return;
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(statsFile);
        for (String key : cfg.getKeys(false)) {
            try {
                // Top-level keys that are not valid UUIDs throw here and are skipped by the empty
                // catch.
                UUID uuid = UUID.fromString(key);
                PlayerStats ps = new PlayerStats();
                // Missing fields default to 0 and a missing name to "Unbekannt", so files with
                // fewer fields still load.
                ps.violations        = cfg.getInt(key + ".violations", 0);
                ps.gamemodeChanges   = cfg.getInt(key + ".gamemodeChanges", 0);
                ps.teleports         = cfg.getInt(key + ".teleports", 0);
                ps.commandsExecuted  = cfg.getInt(key + ".commandsExecuted", 0);
                ps.flyToggles        = cfg.getInt(key + ".flyToggles", 0);
                ps.kicks             = cfg.getInt(key + ".kicks", 0);
                ps.bans              = cfg.getInt(key + ".bans", 0);
                ps.lastKnownName     = cfg.getString(key + ".name", "Unbekannt");
                stats.put(uuid, ps);
            } catch (Exception ignored) {}
        }
    }

    // ─── Interne Datenklasse ──────────────────────────────────────────────────
    public static class PlayerStats {
        public int violations        = 0;
        public int gamemodeChanges   = 0;
        public int teleports         = 0;
        public int commandsExecuted  = 0;
        public int flyToggles        = 0;
        public int kicks             = 0;
        public int bans              = 0;
        public String lastKnownName  = "Unbekannt";
    }
}
