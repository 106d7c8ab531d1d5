/*
 * Records moderation actions in two places at once: an in-memory list per player and a text file.
 * Each log call builds one timestamped line, queues it for the file and appends a matching
 * LogEntry to the player's list, which keeps only the newest 500 entries. A repeating asynchronous
 * task drains the queue into the file, renaming the file first once it grows past the configured
 * size. reload must run before the first log call because it sets the date format and the file
 * path, so the constructor calls it before starting the write task.
 */
package de.lantavio.managers;

import de.lantavio.LantaVio;
import de.lantavio.utils.AAAAction;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

/**
 * Zentraler Log-Speicher für Moderationsaktionen.
 *
 * Alle Schreibvorgänge laufen über eine ConcurrentLinkedQueue + AsyncTask.
 */
public class LogManager {

    /**
     * Supplies the configuration, logger, scheduler and data folder used below.
     */
    private final LantaVio plugin;

    // In-Memory-Puffer: playerName -> Liste von LogEntry
    private final Map<String, List<LogEntry>> playerLogs = new HashMap<>();

    // Async-Schreibwarteschlange (Zeilen, die noch in die Datei geschrieben werden müssen)
    private final Queue<String> writeQueue = new ConcurrentLinkedQueue<>();

    /**
     * Both fields are set by reload, so calling reload again switches later lines to the newly
     * configured path and format.
     */
    private File    logFile;
    private SimpleDateFormat dateFormat;

    /**
     * Per-player cap on in-memory entries; older entries drop out of memory but stay in the file.
     */
    private static final int MAX_MEMORY_LOGS = 500;

    public LogManager(LantaVio plugin) {
        this.plugin = plugin;
        // Runs before startWriteTask so the first flush already has a logFile to write to.
        reload();
        startWriteTask();
    }

    public void reload() {
        String format = plugin.getConfigManager().getDateFormat();
        this.dateFormat = new SimpleDateFormat(format);
        String relPath  = plugin.getConfigManager().getLogFile();
        this.logFile    = new File(plugin.getDataFolder(), relPath);
        // Creates the folder so the FileWriter in flushQueue only needs to create the file itself.
        if (!logFile.getParentFile().exists()) logFile.getParentFile().mkdirs();
    }

    // =========================================================
    // Hauptfunktion: Log hinzufügen
    // =========================================================

    public void log(String playerName, AAAAction action, String details) {
        if (!plugin.getConfigManager().isLoggingEnabled()) return;
        // Exclusion matches the enum constant name against the configured list, so list entries
        // must use those exact names.
        if (plugin.getConfigManager().getExcludedActions().contains(action.name())) return;

        // The same timestamp string goes into the file line and the entry, e.g. a MUTE gives
        // "[<time>] [MUTE] <name> -> <details>".
        String timestamp = dateFormat.format(new Date());
        String line = "[" + timestamp + "] [" + action.name() + "] " + playerName + " -> " + details;

        // Async-Schreibwarteschlange
        writeQueue.offer(line);

        // In-Memory-Puffer
        LogEntry entry = new LogEntry(timestamp, action, playerName, details);
        // The key is lowercased so lookups ignore case, while the entry keeps the name as it was
        // passed in.
        playerLogs.computeIfAbsent(playerName.toLowerCase(), k -> new ArrayList<>()).add(entry);
        // Trimming after every add keeps each list at no more than 500 entries between calls.
        trimMemoryLogs(playerName.toLowerCase());

        // Optional: Konsolenausgabe
        if (plugin.getConfigManager().isConsoleOutput()) {
            plugin.getLogger().log(Level.INFO, "[LOG] " + line);
        }
    }

    public void log(String playerName, AAAAction action, String details, String executor) {
        // The executor only ends up inside the details text; the line is still filed under
        // playerName.
        log(playerName, action, details + " (ausgeführt von: " + executor + ")");
    }

    // =========================================================
    // Logs lesen
    // =========================================================

    /** Gibt Logs eines Spielers paginiert zurück (neueste zuerst). */
    public List<LogEntry> getPlayerLogs(String playerName, int page, int pageSize) {
        // Pages count from 1 and are cut from the end of the oldest-first list.
        List<LogEntry> entries = playerLogs.getOrDefault(playerName.toLowerCase(), new ArrayList<>());
        int total = entries.size();
        int start = Math.max(0, total - page * pageSize);
        // With 25 entries and pageSize 10: page 1 is 15..25, page 2 is 5..15, page 3 is 0..5, and
        // page 4 gives 0..0, which returns empty.
        int end   = Math.max(0, total - (page - 1) * pageSize);
        if (start >= end) return new ArrayList<>();
        // Copying before the reverse leaves the stored list in oldest-first order.
        List<LogEntry> result = new ArrayList<>(entries.subList(start, end));
        Collections.reverse(result);
        return result;
    }

    public int getTotalLogPages(String playerName, int pageSize) {
        int total = playerLogs.getOrDefault(playerName.toLowerCase(), new ArrayList<>()).size();
        // Rounds up, so 25 entries at 10 per page give 3 pages, and no entries give 0.
        return (int) Math.ceil((double) total / pageSize);
    }

    /** Gibt die X neuesten Logs aller Spieler zurück. */
    public List<LogEntry> getAllRecentLogs(int count) {
        List<LogEntry> all = new ArrayList<>();
        for (List<LogEntry> entries : playerLogs.values()) all.addAll(entries);
        // Compares the creation times, not the formatted timestamps, which a date format like
        // dd.MM.yyyy does not order. The reverse then puts the newest first.
        all.sort(Comparator.comparingLong(e -> e.time));
        Collections.reverse(all);
        // A count larger than the number of entries returns all of them.
        return all.subList(0, Math.min(count, all.size()));
    }

    /** Löscht alle Logs in-memory für einen Spieler. Dateien bleiben unangetastet. */
    public void clearPlayerLogs(String playerName) {
        playerLogs.remove(playerName.toLowerCase());
    }

    // =========================================================
    // Hilfsmethoden
    // =========================================================

    private void trimMemoryLogs(String player) {
        List<LogEntry> entries = playerLogs.get(player);
        if (entries != null && entries.size() > MAX_MEMORY_LOGS) {
            // With 501 entries this keeps 1..501, dropping only the oldest. The copy stops the new
            // list from pointing back into the old one.
            List<LogEntry> trimmed = new ArrayList<>(
                    entries.subList(entries.size() - MAX_MEMORY_LOGS, entries.size()));
            playerLogs.put(player, trimmed);
        }
    }

    /** Startet den wiederkehrenden async Write-Task: leert die Schreibwarteschlange in die Datei. */
    private void startWriteTask() {
        // Alle 2 Sekunden die Warteschlange in die Datei leeren
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, this::flushQueue, 40L, 40L);
    }

    private void flushQueue() {
        if (writeQueue.isEmpty()) return;
        // Nothing is rotated or opened when there is nothing to write.
        if (logFile == null) return;

        // Log-Rotation prüfen
        checkAndRotateLog();

        // The file is opened in append mode. The loop drains until poll returns null, so lines
        // offered while it runs are written in the same pass.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true))) {
            String line;
            while ((line = writeQueue.poll()) != null) {
                writer.write(line);
                writer.newLine();
            }
        } catch (IOException e) {
            // If opening the file fails, no line has been polled yet, so the queue still holds
            // them for the next run.
            plugin.getLogger().warning("[AAA] Fehler beim Schreiben der Log-Datei: " + e.getMessage());
        }
    }

    /** Rotiert die Log-Datei wenn sie die maximale Größe überschreitet. */
    private void checkAndRotateLog() {
        if (!logFile.exists()) return;
        // Converts megabytes to bytes: 10 gives 10,485,760.
        long maxBytes = plugin.getConfigManager().getMaxLogFileSizeMb() * 1024L * 1024L;
        if (logFile.length() > maxBytes) {
            // The old file becomes <name>_<millis>.txt in the same folder, and the next FileWriter
            // starts a new file under the original name.
            String baseName = logFile.getName().replace(".txt", "");
            File rotated = new File(logFile.getParent(),
                    baseName + "_" + System.currentTimeMillis() + ".txt");
            logFile.renameTo(rotated);
        }
    }

    /** Leert die Warteschlange synchron. */
    public void flush() {
        // Performs the same drain on the calling thread instead of waiting for the timer.
        flushQueue();
    }



    // =========================================================
    // LogEntry-Datenklasse
    // =========================================================

    public static class LogEntry {
        public final String       timestamp;
        public final AAAAction action;
        public final String       playerName;
        public final String       details;
        /**
         * Set when the entry is created. getAllRecentLogs sorts by this value, not by the
         * formatted timestamp.
         */
        public final long         time = System.currentTimeMillis();

        public LogEntry(String timestamp, AAAAction action,
                        String playerName, String details) {
            this.timestamp  = timestamp;
            this.action     = action;
            this.playerName = playerName;
            this.details    = details;
        }

        @Override
        public String toString() {
            // Uses § color codes for in-game display; the action is left out here.
            return "[" + timestamp + "] §e" + playerName + " §7-> §f" + details;
        }
    }
}
