/*
 * Tracks one in-memory session per player UUID, opened by startSession and closed by endSession.
 * In between, it collects counters, a deduplicated list of suspicious reasons and a capped,
 * timestamped action log, all fed by other managers through the record methods. The record methods
 * do nothing for a UUID with no open session, so only events between start and end are counted.
 * endSession stamps the end time, writes the summary to the log manager and, when enabled and
 * worthwhile, broadcasts it to admins through the alert manager.
 */
package de.lantavio.managers;

import de.lantavio.LantaVio;
import de.lantavio.utils.AAAAction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Verfolgt Admin-Sessions und erstellt Zusammenfassungen beim Session-Ende.
 */
public class SessionManager {

    private final LantaVio plugin;
    /**
     * Keyed by player UUID; startSession replaces any existing entry, so starting twice resets all
     * counters and the action log.
     */
    private final Map<UUID, AdminSession> sessions = new HashMap<>();

    public SessionManager(LantaVio plugin) {
        this.plugin = plugin;
    }

    /** Startet eine neue Session für einen Spieler. */
    public void startSession(Player player) {
        sessions.put(player.getUniqueId(), new AdminSession(player.getName()));
        // The session object is created whether or not tracking is enabled; only the start log
        // entry depends on the setting.
        if (plugin.getConfigManager().isSessionTrackingEnabled()) {
            plugin.getLogManager().log(player.getName(), AAAAction.SESSION_START,
                "Session gestartet | GameMode: " + player.getGameMode().name()
                + " | Fly: " + player.isFlying());
        }
    }

    /** Beendet eine Session und sendet eine Zusammenfassung an Admins. */
    public void endSession(Player player) {
        // Removed before the config check, so the session is discarded even when tracking is
        // disabled and no summary is produced; a second call for the same player finds nothing and
        // returns.
        AdminSession session = sessions.remove(player.getUniqueId());
        if (session == null || !plugin.getConfigManager().isSessionTrackingEnabled()) return;

        // Fixes endTime so getDurationString and getSummary below report the same closed duration
        // instead of measuring up to now.
        session.end();

        plugin.getLogManager().log(player.getName(), AAAAction.SESSION_END,
            session.getSummary());

        // Suspicious reasons alone do not count as significant, so a session whose four counters
        // are all zero is logged but never broadcast.
        if (plugin.getConfigManager().isSessionSummaryEnabled()
                && session.hasSignificantActions()) {
            String prefix = plugin.getConfigManager().getPrefix();
            plugin.getAlertManager().broadcastToAdmins(
                prefix + "§6§l[Session-Ende] §e" + player.getName());
            plugin.getAlertManager().broadcastToAdmins(
                prefix + "§7Dauer: §f" + session.getDurationString()
                + " §8| §7Befehle: §f" + session.commandCount
                + " §8| §7Teleports: §f" + session.teleportCount
                + " §8| §7GM-Wechsel: §f" + session.gamemodeChanges
                + " §8| §7Verstöße: §c" + session.violations);
            if (!session.suspiciousActions.isEmpty()) {
                plugin.getAlertManager().broadcastToAdmins(
                    prefix + "§c⚠ Verdächtige Aktionen: §f"
                    + String.join(", ", session.suspiciousActions));
            }
        }
    }

    /**
     * Adds to the per-session action log, which AdminSession caps at 100 entries.
     */
    public void recordAction(UUID uuid, String action) {
        AdminSession s = sessions.get(uuid);
        if (s == null) return;
        s.recordAction(action);
    }

    public void recordCommand(UUID uuid) {
        AdminSession s = sessions.get(uuid);
        if (s != null) s.commandCount++;
    }

    public void recordTeleport(UUID uuid) {
        AdminSession s = sessions.get(uuid);
        if (s != null) s.teleportCount++;
    }

    public void recordGamemodeChange(UUID uuid) {
        AdminSession s = sessions.get(uuid);
        if (s != null) s.gamemodeChanges++;
    }

    public void recordViolation(UUID uuid) {
        AdminSession s = sessions.get(uuid);
        if (s != null) s.violations++;
    }

    public void addSuspicious(UUID uuid, String reason) {
        AdminSession s = sessions.get(uuid);
        // Duplicate reasons are dropped by exact string match, so the same reason from repeated
        // violations is listed once.
        if (s != null && !s.suspiciousActions.contains(reason)) {
            s.suspiciousActions.add(reason);
        }
    }

    /**
     * Returns null when the player has no open session.
     */
    public AdminSession getSession(UUID uuid) { return sessions.get(uuid); }

    public Map<UUID, AdminSession> getAllSessions() {
        // Read-only view backed by the live map, so it reflects later starts and ends; the
        // AdminSession values themselves stay mutable.
        return Collections.unmodifiableMap(sessions);
    }

    // ─── Interne Datenklasse ──────────────────────────────────────────────────

    public static class AdminSession {
        public final String playerName;
        public final long   startTime;
        /**
         * Zero until end() is called; getDurationString treats zero as still running.
         */
        public long         endTime;
        public int          commandCount    = 0;
        public int          teleportCount   = 0;
        public int          gamemodeChanges = 0;
        public int          violations      = 0;
        public final List<String> suspiciousActions = new ArrayList<>();
        private final List<String> actionLog = new ArrayList<>();

        private final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

        public AdminSession(String playerName) {
            this.playerName = playerName;
            this.startTime  = System.currentTimeMillis();
        }

        public void end() { this.endTime = System.currentTimeMillis(); }

        public void recordAction(String action) {
            // Once 100 entries are stored, further actions are dropped rather than evicting old
            // ones, so the log keeps the first 100.
            if (actionLog.size() < 100) { // Max 100 Aktionen
                actionLog.add("[" + sdf.format(new Date()) + "] " + action);
            }
        }

        public boolean hasSignificantActions() {
            return commandCount > 0 || teleportCount > 0
                    || gamemodeChanges > 0 || violations > 0;
        }

        public String getDurationString() {
            // Example: startTime 1,000 and endTime 126,000 give ms 125,000, so min = 2 and sec =
            // (125,000 % 60,000) / 1,000 = 5, returning "2m 5s"; leftover milliseconds are
            // truncated.
            long ms  = (endTime > 0 ? endTime : System.currentTimeMillis()) - startTime;
            long min = ms / 60000;
            long sec = (ms % 60000) / 1000;
            return min + "m " + sec + "s";
        }

        /**
         * The suspicious part is appended only when the list is non-empty.
         */
        public String getSummary() {
            return "Session-Ende | Dauer: " + getDurationString()
                    + " | Befehle: " + commandCount
                    + " | Teleports: " + teleportCount
                    + " | GM-Wechsel: " + gamemodeChanges
                    + " | Verstöße: " + violations
                    + (suspiciousActions.isEmpty() ? "" :
                       " | Verdächtig: " + String.join(", ", suspiciousActions));
        }

        public List<String> getActionLog() {
            return Collections.unmodifiableList(actionLog);
        }
    }
}
