/*
 * Shows, to admins only, the session data kept by SessionManager: with no argument a one-line
 * summary per active session, with a player name the full record of that online player's session.
 * Both views read AdminSession fields directly (duration, command, teleport and gamemode counts,
 * violations, suspicious actions and the action log) and change nothing. Tab completion offers
 * online player names for the first argument.
 */
package de.lantavio.commands;

import de.lantavio.LantaVio;
import de.lantavio.managers.SessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * /aaasession [Spieler]  — Zeigt Admin-Session-Details (nur für Admins)
 */
public class AAASessionCommand implements TabExecutor {

    private final LantaVio plugin;

    public AAASessionCommand(LantaVio plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission check covers both the overview and the single-player view.
        if (!sender.hasPermission("aaa.admin")) {
            sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }

        String prefix = plugin.getConfigManager().getPrefix();

        if (args.length == 0) {
            // Alle aktiven Sessions anzeigen
            showAllSessions(sender, prefix);
        } else {
            // Session eines bestimmten Spielers
            Player target = plugin.getServer().getPlayer(args[0]);
            if (target == null) {
                sender.sendMessage(plugin.getConfigManager().getMessage("player-not-found", "{player}", args[0]));
                return true;
            }
            SessionManager.AdminSession session = plugin.getSessionManager().getSession(target.getUniqueId());
            // A null session means the player is online but has no tracked session; this is shown
            // as an info line, not an error.
            if (session == null) {
                sender.sendMessage(prefix + "§7Keine aktive Session für §e" + target.getName() + "§7.");
                return true;
            }
            showPlayerSession(sender, prefix, target.getName(), session);
        }

        return true;
    }

    private void showAllSessions(CommandSender sender, String prefix) {
        // Rows come out in the map's iteration order, and the header count is the map size.
        Map<UUID, SessionManager.AdminSession> sessions = plugin.getSessionManager().getAllSessions();
        sender.sendMessage("§8§m                                      ");
        sender.sendMessage(prefix + "§b§lAktive Admin-Sessions §7(" + sessions.size() + ")");
        sender.sendMessage("§8§m                                      ");
        if (sessions.isEmpty()) {
            sender.sendMessage("§7Keine aktiven Admin-Sessions.");
        } else {
            for (SessionManager.AdminSession s : sessions.values()) {
                // "Keine" when no suspicious actions are recorded, otherwise their count in red,
                // e.g. 2 gives "2 Warnung(en)".
                String sus = s.suspiciousActions.isEmpty() ? "§7Keine" : "§c" + s.suspiciousActions.size() + " Warnung(en)";
                sender.sendMessage("§e" + s.playerName
                        + " §7| Dauer: §f" + s.getDurationString()
                        + " §7| Befehle: §f" + s.commandCount
                        + " §7| Verdächtig: " + sus);
            }
            // The extra separator and the hint to the detail view appear only when at least one
            // session was listed.
            sender.sendMessage("§8§m                                      ");
            sender.sendMessage("§7Details: §e/aaasession <Spieler>");
        }
        sender.sendMessage("§8§m                                      ");
    }

    /**
     * Prints the counters of one session, then every suspicious action (if any), then at most the
     * ten newest action-log entries.
     */
    private void showPlayerSession(CommandSender sender, String prefix, String playerName,
                                   SessionManager.AdminSession s) {
        sender.sendMessage("§8§m                                            ");
        sender.sendMessage(prefix + "§b§lSession: §e" + playerName);
        sender.sendMessage("§8§m                                            ");
        sender.sendMessage("§7Dauer:           §f" + s.getDurationString());
        sender.sendMessage("§7Befehle:         §f" + s.commandCount);
        sender.sendMessage("§7Teleportationen: §f" + s.teleportCount);
        sender.sendMessage("§7GM-Wechsel:      §f" + s.gamemodeChanges);
        sender.sendMessage("§7Verstöße:        §c" + s.violations);

        if (!s.suspiciousActions.isEmpty()) {
            sender.sendMessage("§c⚠ Verdächtige Aktionen:");
            for (String sus : s.suspiciousActions) {
                sender.sendMessage("  §7• §f" + sus);
            }
        }

        // Letzten 10 Aktionen
        List<String> log = s.getActionLog();
        if (!log.isEmpty()) {
            // The header shows how many entries follow: a log of 4 entries says "letzte 4".
            sender.sendMessage("§7§lAktions-Log §7(letzte " + Math.min(log.size(), 10) + "):");
            // Prints only the tail of the log: with 25 entries start is 15 and indices 15 to 24
            // are shown; with 4 entries start is 0 and all four are shown.
            int start = Math.max(0, log.size() - 10);
            for (int i = start; i < log.size(); i++) {
                sender.sendMessage("  §7" + log.get(i));
            }
        }

        sender.sendMessage("§8§m                                            ");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) {
            // Names are matched case-insensitively against the typed prefix.
            String prefix = args[0].toLowerCase();
            return plugin.getServer().getOnlinePlayers().stream()
                    .map(Player::getName).filter(n -> n.toLowerCase().startsWith(prefix)).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }
}
