/*
 * Gives admins two views: with no argument, server-wide counts (online players, open reports,
 * frozen players, active bypasses) plus the top five players by session violation count; with a
 * name, one player's StatsManager counters combined with state from the violation, freeze, bypass
 * and watch managers. The single-player view first turns the name into a UUID, preferring an
 * online player and falling back to an offline one who has played before, and every later lookup
 * uses that UUID. Nothing is changed.
 */
package de.lantavio.commands;

import de.lantavio.LantaVio;
import de.lantavio.managers.StatsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * /aaastats [Spieler]  — Zeigt Admin-Statistiken
 * Ohne Argument: Server-Übersicht mit den Top-Verstößen
 * Mit Argument: Detailstatistiken für einen Spieler
 */
public class AAAStatsCommand implements TabExecutor {

    private final LantaVio plugin;

    public AAAStatsCommand(LantaVio plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission check guards both views.
        if (!sender.hasPermission("aaa.admin")) {
            sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }

        String prefix = plugin.getConfigManager().getPrefix();

        if (args.length == 0) {
            showServerStats(sender, prefix);
            return true;
        }

        // Spezifischer Spieler
        String targetName = args[0];
        UUID targetUUID = null;

        // Online players are checked first, so their UUID is used without the offline lookup.
        Player online = plugin.getServer().getPlayer(targetName);
        if (online != null) {
            targetUUID = online.getUniqueId();
        } else {
            OfflinePlayer offline = plugin.getServer().getOfflinePlayer(targetName);
            // Bukkit's getOfflinePlayer(String) returns an object even for names that never
            // joined, so hasPlayedBefore is what decides whether the name counts as known.
            if (offline != null && offline.hasPlayedBefore()) {
                targetUUID = offline.getUniqueId();
            }
        }

        if (targetUUID == null) {
            sender.sendMessage(plugin.getConfigManager().getMessage("player-not-found", "{player}", targetName));
            return true;
        }

        StatsManager.PlayerStats stats = plugin.getStatsManager().getStats(targetUUID);
        // This is the current violation count ("Session"); the history size printed further down
        // comes from a separate list and can differ from it.
        int violations = plugin.getViolationManager().getViolationCount(targetUUID);

        sender.sendMessage("§8§m                                    ");
        sender.sendMessage(prefix + "§bStatistiken für §e" + targetName);
        sender.sendMessage("§8§m                                    ");
        sender.sendMessage("§7Verstöße (Session): §c" + violations);
        sender.sendMessage("§7Gamemode-Wechsel: §e" + stats.gamemodeChanges);
        sender.sendMessage("§7Teleportationen: §e" + stats.teleports);
        sender.sendMessage("§7Befehle ausgeführt: §e" + stats.commandsExecuted);
        sender.sendMessage("§7Fly-Toggles: §e" + stats.flyToggles);
        sender.sendMessage("§7Kicks gegeben: §e" + stats.kicks);
        sender.sendMessage("§7Bans gegeben: §e" + stats.bans);
        sender.sendMessage("§7Eingefroren: " + (plugin.getFreezeManager().isFrozen(targetUUID) ? "§cJA" : "§7Nein"));
        // The remaining bypass seconds are requested only when hasBypass is true.
        if (plugin.getBypassManager().hasBypass(targetUUID)) {
            sender.sendMessage("§7Bypass: §aAktiv §7(noch §f" + plugin.getBypassManager().getBypassRemainingSeconds(targetUUID) + "s§7)");
        } else {
            sender.sendMessage("§7Bypass: §cInaktiv");
        }
        sender.sendMessage("§7Überwacht: " + (plugin.getWatchManager().isBeingWatched(targetUUID) ? "§aJA" : "§7Nein"));
        sender.sendMessage("§7Verstoß-Geschichte: §e" + plugin.getViolationManager().getViolationHistory(targetUUID).size() + " §7Einträge");
        sender.sendMessage("§8§m                                    ");

        return true;
    }

    /**
     * Server overview; the top-violations block is printed only when at least one player has a
     * violation entry.
     */
    private void showServerStats(CommandSender sender, String prefix) {
        Map<UUID, Integer> violations = plugin.getViolationManager().getAllViolations();
        sender.sendMessage("§8§m                                    ");
        sender.sendMessage(prefix + "§bServer-Statistiken");
        sender.sendMessage("§8§m                                    ");
        sender.sendMessage("§7Online Spieler: §e" + plugin.getServer().getOnlinePlayers().size());
        sender.sendMessage("§7Offene Reports: §e" + plugin.getReportManager().getOpenReports().size());
        sender.sendMessage("§7Eingefrorene Spieler: §e" + plugin.getFreezeManager().getFrozenPlayers().size());
        sender.sendMessage("§7Aktive Bypasses: §e" + plugin.getBypassManager().getAllBypasses().size());
        if (!violations.isEmpty()) {
            sender.sendMessage("§7§lTop Verstöße (Session):");
            // Sorts the entries by count, highest first, and keeps five: counts {A:3, B:7, C:1}
            // print B, A, C. Names are taken from the StatsManager record's lastKnownName for each
            // UUID.
            violations.entrySet().stream()
                    .sorted(Map.Entry.<UUID, Integer>comparingByValue().reversed())
                    .limit(5)
                    .forEach(entry -> {
                        StatsManager.PlayerStats s = plugin.getStatsManager().getStats(entry.getKey());
                        sender.sendMessage("  §c" + s.lastKnownName + " §7-> §e" + entry.getValue() + " §7Verstoß(e)");
                    });
        }
        sender.sendMessage("§8§m                                    ");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) {
            // Only online names are suggested, even though the command also accepts offline
            // players who have played before.
            String prefix = args[0].toLowerCase();
            return plugin.getServer().getOnlinePlayers().stream()
                    .map(Player::getName).filter(n -> n.toLowerCase().startsWith(prefix)).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }
}
