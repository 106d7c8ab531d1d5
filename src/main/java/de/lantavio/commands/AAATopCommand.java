/*
 * Admin-only leaderboard: takes a category from the first argument (default "violations"), sorts
 * every player known to StatsManager by that category's value, highest first, and prints up to ten
 * ranked rows. Only players with a StatsManager record can appear; the violations category ranks
 * them by ViolationManager's count instead of a StatsManager field. The category is matched twice,
 * first to choose the sort order and then to format each row, so both switches must list the same
 * names.
 */
package de.lantavio.commands;

import de.lantavio.LantaVio;
import de.lantavio.managers.StatsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * /aaatop [violations|commands|teleports|kicks|bans|gamemode|fly]
 * Zeigt Top-10-Rankings der verdächtigsten Spieler.
 */
public class AAATopCommand implements CommandExecutor {

    private final LantaVio plugin;

    public AAATopCommand(LantaVio plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("aaa.admin")) {
            sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }

        String prefix = plugin.getConfigManager().getPrefix();
        // Lower-cased, so "Kicks" and "kicks" both work; with no argument the ranking is by
        // violations.
        String category = args.length > 0 ? args[0].toLowerCase() : "violations";

        Map<UUID, StatsManager.PlayerStats> allStats = plugin.getStatsManager().getAllStats();
        // Checked before the category is validated, so with no statistics even an unknown category
        // gets this message instead of the category list.
        if (allStats.isEmpty()) {
            sender.sendMessage(prefix + "§7Noch keine Statistiken vorhanden.");
            return true;
        }

        // Nach Kategorie absteigend sortieren
        List<Map.Entry<UUID, StatsManager.PlayerStats>> sorted = new ArrayList<>(allStats.entrySet());

        // Each comparator compares b to a to sort highest first: kicks 2, 5, 0 sort to 5, 2, 0.
        // List.sort is stable, so ties keep the map's iteration order.
        switch (category) {
            case "violations" -> sorted.sort((a, b) -> Integer.compare(
                    plugin.getViolationManager().getViolationCount(b.getKey()),
                    plugin.getViolationManager().getViolationCount(a.getKey())));
            case "commands" -> sorted.sort((a, b) -> Integer.compare(
                    b.getValue().commandsExecuted, a.getValue().commandsExecuted));
            case "teleports" -> sorted.sort((a, b) -> Integer.compare(
                    b.getValue().teleports, a.getValue().teleports));
            case "kicks" -> sorted.sort((a, b) -> Integer.compare(
                    b.getValue().kicks, a.getValue().kicks));
            case "bans" -> sorted.sort((a, b) -> Integer.compare(
                    b.getValue().bans, a.getValue().bans));
            case "gamemode" -> sorted.sort((a, b) -> Integer.compare(
                    b.getValue().gamemodeChanges, a.getValue().gamemodeChanges));
            case "fly" -> sorted.sort((a, b) -> Integer.compare(
                    b.getValue().flyToggles, a.getValue().flyToggles));
            // An unknown category prints the valid names and returns before any header is sent.
            default -> {
                sender.sendMessage(prefix + "§cKategorie: §eviolations §7| §ecommands §7| §eteleports §7| §ekicks §7| §ebans §7| §egamemode §7| §efly");
                return true;
            }
        }

        // Header
        sender.sendMessage("§8§m                                        ");
        sender.sendMessage(prefix + "§b§lTop 10 — §e" + category.toUpperCase());
        sender.sendMessage("§8§m                                        ");

        // Ten labels, one per rank; index i is rank i+1, and limit never exceeds 10, so the index
        // stays in range.
        String[] medals = {"§6#1 ", "§7#2 ", "§c#3 ", "§f#4 ", "§f#5 ", "§f#6 ", "§f#7 ", "§f#8 ", "§f#9 ", "§f#10"};

        // With fewer than ten players, e.g. three, only three rows are printed.
        int limit = Math.min(10, sorted.size());
        for (int i = 0; i < limit; i++) {
            Map.Entry<UUID, StatsManager.PlayerStats> entry = sorted.get(i);
            StatsManager.PlayerStats stats = entry.getValue();
            String name = stats.lastKnownName;

            String value = switch (category) {
                case "violations" -> "§c" + plugin.getViolationManager().getViolationCount(entry.getKey()) + " Verstöße";
                case "commands" -> "§e" + stats.commandsExecuted + " Befehle";
                case "teleports" -> "§e" + stats.teleports + " Teleports";
                case "kicks" -> "§e" + stats.kicks + " Kicks";
                case "bans" -> "§c" + stats.bans + " Bans";
                case "gamemode" -> "§e" + stats.gamemodeChanges + " GM-Wechsel";
                case "fly" -> "§e" + stats.flyToggles + " Fly-Toggles";
                // No row can reach this branch, because unknown categories have already returned
                // above.
                default -> "§7?";
            };

            sender.sendMessage(medals[i] + "§f" + name + " §7→ " + value);
        }

        sender.sendMessage("§8§m                                        ");
        sender.sendMessage("§7Kategorien: §eviolations§7, §ecommands§7, §eteleports§7, §ekicks§7, §ebans§7, §egamemode§7, §efly");
        return true;
    }
}
