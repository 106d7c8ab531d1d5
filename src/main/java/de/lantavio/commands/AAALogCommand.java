/*
 * Shows action logs from the log manager to admins. With no arguments it lists the newest PER_PAGE
 * entries across all players. With a name it shows one page of that player's entries and a hint
 * for the next page. Page counting and slicing are done by LogManager; this class only parses and
 * clamps the page and formats lines. The name is passed on as typed, with no UUID lookup.
 */
package de.lantavio.commands;

import de.lantavio.LantaVio;
import de.lantavio.managers.LogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;

/**
 * Commands:
 *   /aaalog                               – Globale letzte Logs
 *   /aaalog <Spieler> [Seite]             – Logs für einen Spieler
 */
public class AAALogCommand implements TabExecutor {

    private final LantaVio plugin;
    /**
     * Ten entries, used both as the size of the global recent list and as the page size for
     * per-player logs.
     */
    private static final int PER_PAGE = 10;

    public AAALogCommand(LantaVio plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("aaa.admin")) {
            sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }

        String prefix = plugin.getConfigManager().getPrefix();

        // The bare command returns early. Each line includes the player name because entries from
        // many players are mixed here.
        if (args.length == 0) {
            List<LogManager.LogEntry> recent = plugin.getLogManager().getAllRecentLogs(PER_PAGE);
            sender.sendMessage("§8§m                              ");
            sender.sendMessage(prefix + "§bAktuelle Logs §7(neueste " + PER_PAGE + ")");
            sender.sendMessage("§8§m                              ");
            if (recent.isEmpty()) {
                sender.sendMessage("§7Keine Logs vorhanden.");
            } else {
                for (LogManager.LogEntry log : recent) {
                    sender.sendMessage("§7[" + log.timestamp + "] §e" + log.playerName
                        + " §8[§c" + log.action.name() + "§8] §f" + log.details);
                }
            }
            sender.sendMessage("§8§m                              ");
            sender.sendMessage("§7Nutze §e/aaalog <Spieler> §7für Spieler-spezifische Logs.");
            return true;
        }

        String playerName = args[0];
        int page = 1;
        if (args.length >= 2) {
            try {
                // A page below one is clamped to 1; non-numeric input is refused with a message.
                page = Integer.parseInt(args[1]);
                if (page < 1) page = 1;
            } catch (NumberFormatException e) {
                sender.sendMessage(prefix + "§cUngültige Seite: " + args[1]);
                return true;
            }
        }

        // The total is fetched separately from the page's entries, and 0 here means the player has
        // no logs at all.
        int totalPages = plugin.getLogManager().getTotalLogPages(playerName, PER_PAGE);
        List<LogManager.LogEntry> logs = plugin.getLogManager().getPlayerLogs(playerName, page, PER_PAGE);

        sender.sendMessage("§8§m                                        ");
        sender.sendMessage(prefix + "§bLogs für §e" + playerName
            + " §7(Seite §f" + page + "§7/§f" + Math.max(1, totalPages) + "§7)");
        sender.sendMessage("§8§m                                        ");

        // An empty page has two cases. A total of 0 means no logs exist; otherwise the requested
        // page lies past the last one.
        if (logs.isEmpty()) {
            sender.sendMessage("§7Keine Logs gefunden für §e" + playerName
                + (totalPages == 0 ? "§7." : " §7auf Seite §e" + page + "§7."));
        } else {
            // The player name is left out of each line because the header already names them.
            for (LogManager.LogEntry log : logs) {
                sender.sendMessage("§7[" + log.timestamp + "] §8[§c" + log.action.name()
                    + "§8] §f" + log.details);
            }
        }

        sender.sendMessage("§8§m                                        ");
        // The hint appears only when more pages follow, so it never shows for a player with zero
        // logs.
        if (page < totalPages) {
            sender.sendMessage("§7Weiter: §e/aaalog " + playerName + " " + (page + 1));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            return plugin.getServer().getOnlinePlayers().stream()
                .map(p -> p.getName())
                .filter(n -> n.toLowerCase().startsWith(partial))
                .collect(Collectors.toList());
        }
        // The second argument offers fixed numbers 1 to 10, independent of the player's actual
        // page count.
        if (args.length == 2) {
            List<String> opts = new ArrayList<>();
            for (int i = 1; i <= 10; i++) opts.add(String.valueOf(i));
            return opts;
        }
        return new ArrayList<>();
    }
}
