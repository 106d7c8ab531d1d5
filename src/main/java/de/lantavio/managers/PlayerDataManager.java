/*
 * Caches a PlayerData object per UUID and creates it on first lookup. saveAll writes six
 * persistent fields per UUID to data/player-data.yml, and loadAll, run by the constructor, reads
 * them back with defaults for missing values. Every other PlayerData field exists only in memory:
 * counters with window start times, such as the report counters used by ReportManager.
 */
package de.lantavio.managers;

import de.lantavio.LantaVio;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class PlayerDataManager {

    private final LantaVio plugin;
    /**
     * Entries are never removed here, so the map grows with every UUID that is looked up.
     */
    private final Map<UUID, PlayerData> playerData = new HashMap<>();
    private File dataFile;

    public PlayerDataManager(LantaVio plugin) {
        this.plugin   = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "data/player-data.yml");
        loadAll();
    }

    public PlayerData getData(UUID uuid) {
        // Even a lookup for a UUID with no data adds a default entry, and saveAll will write it
        // out.
        return playerData.computeIfAbsent(uuid, k -> new PlayerData());
    }

    public PlayerData getData(Player player) {
        PlayerData data = getData(player.getUniqueId());
        // The name is refreshed on every lookup through a Player, so the saved name is the one
        // from the last such call.
        data.lastKnownName = player.getName();
        return data;
    }

    public void saveAll() {
        // A new configuration each time, so the file is replaced by exactly the players currently
        // in the map.
        YamlConfiguration config = new YamlConfiguration();
        for (Map.Entry<UUID, PlayerData> entry : playerData.entrySet()) {
            String uuid = entry.getKey().toString();
            PlayerData pd = entry.getValue();
            config.set(uuid + ".name", pd.lastKnownName);
            config.set(uuid + ".lastGamemode", pd.lastGamemode);
            config.set(uuid + ".totalViolations", pd.totalViolations);
            config.set(uuid + ".firstSeen", pd.firstSeen);
            config.set(uuid + ".lastSeen", pd.lastSeen);
            // Stores the notes list as a YAML string list, which loadAll reads back with
            // getStringList.
            config.set(uuid + ".notes", pd.notes);
        }
        try { config.save(dataFile); } catch (Exception e) {
            plugin.getLogger().warning("[AAA] Fehler beim Speichern der Spielerdaten: " + e.getMessage());
        }
    }

    public void loadAll() {
        if (!dataFile.exists()) return;
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile);
        for (String uuidStr : config.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(uuidStr);
                PlayerData pd = new PlayerData();
                pd.lastKnownName   = config.getString(uuidStr + ".name", "Unbekannt");
                pd.lastGamemode    = config.getString(uuidStr + ".lastGamemode", "SURVIVAL");
                pd.totalViolations = config.getInt(uuidStr + ".totalViolations", 0);
                // A missing firstSeen or lastSeen defaults to the time of loading, not to any
                // earlier time.
                pd.firstSeen       = config.getLong(uuidStr + ".firstSeen", System.currentTimeMillis());
                pd.lastSeen        = config.getLong(uuidStr + ".lastSeen", System.currentTimeMillis());
                pd.notes           = config.getStringList(uuidStr + ".notes");
                // A key that is not a UUID makes fromString throw, and that key is skipped.
                playerData.put(uuid, pd);
            } catch (Exception ignored) {}
        }
    }

    public void addNote(UUID uuid, String note) {
        // Changes only memory; the note reaches the file on the next saveAll.
        getData(uuid).notes.add(note);
    }

    public List<String> getNotes(UUID uuid) {
        // Returns the live list, creating the player's entry if needed.
        return getData(uuid).notes;
    }

    /**
     * Enthält alle persistierten und nicht-persistierten Spieler-Statistiken.
     */
    public static class PlayerData {
        // Persistent gespeicherte Felder
        public String       lastKnownName   = "Unbekannt";
        public String       lastGamemode    = "SURVIVAL";
        public int          totalViolations = 0;
        /**
         * Defaults to the moment the object is created.
         */
        public long         firstSeen       = System.currentTimeMillis();
        public long         lastSeen        = System.currentTimeMillis();
        public List<String> notes           = new ArrayList<>();

        // ---- Nicht persistierte Felder ----
        public long lastGamemodeChange = 0;
        /**
         * Both values start at 0 and are never written by saveAll.
         */
        public long lastTeleport       = 0;

        // ---- Command-Spam-Tracking ----
        /** Anzahl der Commands in der aktuellen Minute */
        public int  commandsThisMinute   = 0;
        /** Startzeit der aktuellen Command-Minute */
        public long commandMinuteStart   = 0;

        // ---- Drop-Spam-Tracking ----
        /** Anzahl der Item-Drops in der letzten Minute */
        public int  dropsThisMinute      = 0;
        /** Startzeit des Drop-Counters */
        public long dropMinuteStart      = 0;

        // ---- Teleport-Spam-Tracking ----
        /** Anzahl der Teleports in der letzten Minute */
        public int  teleportsThisMinute  = 0;
        /** Startzeit des Teleport-Counters */
        public long teleportMinuteStart  = 0;

        // ---- Chat-Spam ----
        public long lastChatMessage = 0;

        // ---- Command-Wiederholung ----
        public String lastCommand           = "";
        /**
         * Counts repeats of lastCommand within the window started at repeatedCommandWindowStart.
         */
        public int    repeatedCommandCount  = 0;
        public long   repeatedCommandWindowStart = 0;

        // ---- Weitere Zähler ----
        public int  kicksThisHour   = 0;
        /**
         * Each count/start pair forms a fixed window. A start of 0 means the first check always
         * opens a fresh window, as canReport in ReportManager does for reports.
         */
        public long kickHourStart   = 0;
        public int  bansThisDay     = 0;
        public long banDayStart     = 0;
        public long vanishStartTime = 0;
        public int  timeCommandCount      = 0;
        public long timeCommandMinuteStart = 0;
        public int  reportsThisHour   = 0;
        /**
         * ReportManager resets this window after more than 3,600,000 ms and adds one per created
         * report.
         */
        public long reportHourStart   = 0;
    }
}
