/*
 * Counts violations per player in memory and keeps a timestamped history of each one. Every new
 * violation is then passed to the log, admin alerts, stats and the current session before
 * configured reactions run. addViolation is the entry point: it increments the count, records the
 * entry, and uses the new count both to match auto-action rules from the auto-actions config
 * section and to compare against the auto-freeze threshold. Counts only grow until clearViolations
 * or clearAll removes them.
 */
package de.lantavio.managers;

import de.lantavio.LantaVio;
import de.lantavio.utils.AAAAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Verwaltet Verstöße von Spielern und führt optionale Auto-Aktionen aus.
 */
public class ViolationManager {

    private final LantaVio plugin;
    /**
     * Running count per player; it matches the size of that player's history list because both
     * maps are cleared together.
     */
    private final Map<UUID, Integer> violations = new HashMap<>();
    private final Map<UUID, List<ViolationEntry>> violationHistory = new HashMap<>();

    public ViolationManager(LantaVio plugin) {
        this.plugin = plugin;
    }

    /**
     * Protokolliert einen neuen Verstoß.
     * @param player    Der betroffene Spieler
     * @param reason    Beschreibung des Verstoßes
     * @param actionType Die AAA-Aktion
     */
    public void addViolation(Player player, String reason, AAAAction actionType) {
        UUID uuid = player.getUniqueId();
        // The first violation gives count 1; the number is stored on the entry as violationNumber.
        int count = violations.getOrDefault(uuid, 0) + 1;
        violations.put(uuid, count);

        // Verlauf speichern
        ViolationEntry entry = new ViolationEntry(reason, actionType, System.currentTimeMillis(), count);
        violationHistory.computeIfAbsent(uuid, k -> new ArrayList<>()).add(entry);

        plugin.getLogManager().log(player.getName(), AAAAction.VIOLATION,
            "Verstoß #" + count + " - " + reason + " [" + actionType.name() + "]");

        // Admins benachrichtigen
        if (plugin.getConfigManager().isNotifyAdmins()) {
            plugin.getAlertManager().sendViolationAlert(player, reason, count);
        }

        // Statistiken aktualisieren
        plugin.getStatsManager().recordViolation(player.getUniqueId());

        // Session-Tracking
        plugin.getSessionManager().recordViolation(player.getUniqueId());
        // Adds the reason to the session's suspicious list, where identical text is listed once.
        plugin.getSessionManager().addSuspicious(player.getUniqueId(), reason);

        // Auto-Aktionen prüfen
        checkAutoActions(player, count);

        // Auto-Freeze prüfen
        int autoFreezeThreshold = plugin.getConfigManager().getAutoFreezeViolations();
        // A threshold of 0 or less disables auto-freeze. With a threshold of 5, violation 5 and
        // every later one trigger a freeze unless the player is already frozen.
        if (autoFreezeThreshold > 0 && count >= autoFreezeThreshold
                && !plugin.getFreezeManager().isFrozen(uuid)) {
            plugin.getFreezeManager().freeze(player, "Automatisch durch AAA (Verstoß-Limit erreicht)");
        }
    }

    private void checkAutoActions(Player player, int count) {
        // Disabled unless the config explicitly sets auto-actions.enabled to true.
        if (!plugin.getConfig().getBoolean("auto-actions.enabled", false)) return;

        List<Map<?, ?>> actions = plugin.getConfig().getMapList("auto-actions.actions");
        for (Map<?, ?> actionMap : actions) {
            Object violationsVal = actionMap.get("violations");
            // Rules without a numeric violations value are skipped; a decimal such as 3.7 becomes
            // 3 through intValue.
            if (!(violationsVal instanceof Number number)) continue;
            int violationsTarget = number.intValue();

            // Exact match: a rule for 3 fires only when the count equals 3, and several rules
            // sharing a number all fire in list order.
            if (count == violationsTarget) {
                Object actionVal = actionMap.get("action");
                Object messageVal = actionMap.get("message");
                // A missing action defaults to NOTIFY and a missing message to an empty string.
                String action = actionVal != null ? actionVal.toString() : "NOTIFY";
                String message = messageVal != null ? messageVal.toString() : "";
                executeAutoAction(player, action, message);
            }
        }
    }

    private void executeAutoAction(Player player, String action, String message) {
        // Matching ignores case through toUpperCase; any other action name falls through the
        // switch and does nothing.
        switch (action.toUpperCase()) {
            case "WARN" -> {
                player.sendMessage(plugin.getConfigManager().getPrefix() + message);
            }
            case "KICK" -> {
                player.kickPlayer(message);
            }
            case "FREEZE" -> {
                plugin.getFreezeManager().freeze(player, "Automatisch durch AAA");
            }
            // The broadcast names the action string itself, not the configured message.
            case "NOTIFY" -> {
                plugin.getAlertManager().broadcastToAdmins(
                    plugin.getConfigManager().getPrefix() + "§cAuto-Aktion für §e"
                    + player.getName() + "§c: " + action);
            }
        }
    }

    /** Gibt die aktuelle Verstoß-Anzahl eines Spielers zurück. */
    public int getViolationCount(UUID uuid) {
        return violations.getOrDefault(uuid, 0);
    }

    /** Gibt die Verstoß-Historie eines Spielers zurück. */
    public List<ViolationEntry> getViolationHistory(UUID uuid) {
        // For known players this returns the stored list itself, so callers see later additions;
        // unknown players get a new empty list that is not stored.
        return violationHistory.getOrDefault(uuid, new ArrayList<>());
    }

    /** Setzt Verstöße eines Spielers zurück. */
    public void clearViolations(UUID uuid) {
        violations.remove(uuid);
        violationHistory.remove(uuid);
    }

    /** Setzt alle Verstöße zurück. */
    public void clearAll() {
        violations.clear();
        violationHistory.clear();
    }

    public Map<UUID, Integer> getAllViolations() {
        return Collections.unmodifiableMap(violations);
    }

    // ─── Interne Datenklassen ────────────────────────────────────────────────
    public static class ViolationEntry {
        public final String reason;
        public final AAAAction action;
        public final long timestamp;
        public final int violationNumber;

        public ViolationEntry(String reason, AAAAction action, long timestamp, int violationNumber) {
            this.reason = reason;
            this.action = action;
            this.timestamp = timestamp;
            this.violationNumber = violationNumber;
        }
    }
}
