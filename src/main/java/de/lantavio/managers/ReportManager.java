/*
 * Keeps player reports in an in-memory list with ids counting up from 1. canReport applies the
 * enabled switch and an hourly limit using the reporter's PlayerData counters, but createReport
 * does not call it, so callers must check it first for the limit to hold. createReport stores the
 * report, raises the counter, logs it and alerts admins. resolveReport closes an open report.
 * getOpenReports marks stale open reports as EXPIRED while it collects the rest.
 */
package de.lantavio.managers;

import de.lantavio.LantaVio;
import de.lantavio.utils.AAAAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Verwaltet interne Spieler-Reports.
 * Spieler können andere Spieler melden; Admins werden benachrichtigt.
 */
public class ReportManager {

    /**
     * status, resolvedBy and resolvedAt change after creation; every other field is fixed.
     */
    public static class Report {
        public final int      id;
        public final UUID     reporterUuid;
        public final String   reporterName;
        public final UUID     targetUuid;
        public final String   targetName;
        public final String   reason;
        public final long     createdAt;
        /**
         * Moves from OPEN to RESOLVED (resolveReport) or EXPIRED (getOpenReports), and neither
         * method moves it back.
         */
        public ReportStatus status     = ReportStatus.OPEN;
        public String       resolvedBy = null;
        public long         resolvedAt = 0;

        public Report(int id, UUID reporterUuid, String reporterName,
                      UUID targetUuid, String targetName, String reason) {
            this.id           = id;
            this.reporterUuid = reporterUuid;
            this.reporterName = reporterName;
            this.targetUuid   = targetUuid;
            this.targetName   = targetName;
            this.reason       = reason;
            this.createdAt    = System.currentTimeMillis();
        }
    }

    public enum ReportStatus { OPEN, RESOLVED, EXPIRED }

    private final LantaVio plugin;
    private final List<Report> reports  = new ArrayList<>();
    /**
     * Ids are never reused while this manager exists, and a new manager starts again at 1.
     */
    private int nextId = 1;

    public ReportManager(LantaVio plugin) {
        this.plugin = plugin;
    }

    /** Prüft ob der Spieler noch Reports senden darf (Rate-Limit). */
    public boolean canReport(Player player) {
        if (!plugin.getConfigManager().isReportsEnabled()) return false;
        int max = plugin.getConfigManager().getMaxReportsPerHour();
        // A limit of 0 or less means unlimited, but only once reports are enabled.
        if (max <= 0) return true;
        PlayerDataManager.PlayerData d = plugin.getPlayerDataManager().getData(player);
        long now = System.currentTimeMillis();
        // A fixed window: with reportHourStart still 0, the first call opens it. With a limit of
        // 3, the fourth check in the same window returns false until more than an hour has passed
        // since its start.
        if (now - d.reportHourStart > 3_600_000L) {
            d.reportsThisHour = 0;
            d.reportHourStart = now;
        }
        return d.reportsThisHour < max;
    }

    /** Erstellt einen neuen Report und benachrichtigt Admins. */
    public Report createReport(Player reporter, Player target, String reason) {
        // Post-increment: the first report gets id 1 and nextId becomes 2.
        Report report = new Report(nextId++, reporter.getUniqueId(), reporter.getName(),
                target.getUniqueId(), target.getName(), reason);
        reports.add(report);
        // Rate-Limit aktualisieren
        plugin.getPlayerDataManager().getData(reporter).reportsThisHour++;
        // Log
        plugin.getLogManager().log(reporter.getName(), AAAAction.REPORT_CREATED,
                reporter.getName() + " hat " + target.getName() + " gemeldet: " + reason);
        // Admins benachrichtigen
        String msg = plugin.getConfigManager().getMessage("report-received",
                "{reporter}", reporter.getName(),
                "{target}",   target.getName(),
                "{reason}",   reason);
        plugin.getAlertManager().broadcastToAdmins(msg);
        return report;
    }

    /** Schließt einen Report als gelöst. */
    public boolean resolveReport(int reportId, Player admin) {
        for (Report r : reports) {
            // Only OPEN reports match, so a second resolve or an EXPIRED report returns false. A
            // report past its expiry that getOpenReports has not yet marked can still be resolved.
            if (r.id == reportId && r.status == ReportStatus.OPEN) {
                r.status     = ReportStatus.RESOLVED;
                r.resolvedBy = admin.getName();
                r.resolvedAt = System.currentTimeMillis();
                plugin.getLogManager().log(admin.getName(), AAAAction.REPORT_RESOLVED,
                        "Report #" + reportId + " von " + r.reporterName
                                + " gegen " + r.targetName + " gelöst.");
                // Reporter benachrichtigen
                if (plugin.getConfigManager().isNotifyOnResolve()) {
                    // Looking up by UUID finds only online players, so an offline reporter gets no
                    // message.
                    Player reporterPlayer = plugin.getServer().getPlayer(r.reporterUuid);
                    if (reporterPlayer != null) {
                        reporterPlayer.sendMessage(plugin.getConfigManager().getPrefix()
                                + "§aDein Report gegen §e" + r.targetName
                                + " §awurde bearbeitet!");
                    }
                }
                return true;
            }
        }
        return false;
    }

    public List<Report> getOpenReports() {
        List<Report> result = new ArrayList<>();
        for (Report r : reports) {
            if (r.status == ReportStatus.OPEN) {
                // Abgelaufene Reports als abgelaufen markieren
                long expire = plugin.getConfigManager().getReportExpireHours() * 3_600_000L;
                if (System.currentTimeMillis() - r.createdAt > expire) {
                    // Reading the open list changes state: expired reports stay EXPIRED and are
                    // skipped from then on.
                    r.status = ReportStatus.EXPIRED;
                    continue;
                }
                result.add(r);
            }
        }
        return result;
    }

    /**
     * The list itself is read-only, but the Report objects in it can still be changed.
     */
    public List<Report> getAllReports() { return Collections.unmodifiableList(reports); }

    public Report getReport(int id) {
        // Linear search by id; returns null when no report matches.
        for (Report r : reports) if (r.id == id) return r;
        return null;
    }
}
