/*
 * Handles one command with three modes: a player files a report against another online player, and
 * holders of aaa.admin list the open reports or mark one resolved by its numeric ID. onCommand
 * checks the global report switch first, then branches on the first argument, so the words "list"
 * and "resolve" are taken as subcommands and never as player names to report. Storing reports,
 * rate limiting and resolving are all done by the plugin's ReportManager, while the config manager
 * supplies the prefix and message texts. Tab completion follows the same branching on the first
 * argument.
 */
package de.lantavio.commands;

import de.lantavio.LantaVio;
import de.lantavio.managers.ReportManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * /aaareport <Spieler> <Grund> — Report an Admins senden
 * /aaareport list              — Offene Reports anzeigen (Admins)
 * /aaareport resolve <ID>      — Report als gelöst markieren (Admins)
 */
public class AAAReportCommand implements TabExecutor {

    /**
     * Shared plugin instance; every handler reaches the managers and the server through it.
     */
    private final LantaVio plugin;

    public AAAReportCommand(LantaVio plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // This check comes before the subcommand branching, so while reports are disabled even
        // admins cannot list or resolve reports.
        if (!plugin.getConfigManager().isReportsEnabled()) {
            sender.sendMessage(plugin.getConfigManager().getPrefix() + "§cDas Report-System ist deaktiviert.");
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(plugin.getConfigManager().getPrefix() + "§cVerwendung: /aaareport <Spieler> <Grund> | /aaareport list | /aaareport resolve <ID>");
            return true;
        }

        // /aaareport list
        if (args[0].equalsIgnoreCase("list")) {
            if (!sender.hasPermission("aaa.admin")) {
                sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
                return true;
            }
            showReportList(sender);
            return true;
        }

        // /aaareport resolve <ID>
        if (args[0].equalsIgnoreCase("resolve")) {
            // Resolving needs aaa.admin, the same permission as listing.
            if (!sender.hasPermission("aaa.admin")) {
                sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
                return true;
            }
            if (args.length < 2) {
                sender.sendMessage(plugin.getConfigManager().getPrefix() + "§cVerwendung: /aaareport resolve <ID>");
                return true;
            }
            // Console senders stop here because resolveReport takes the resolving Player; the
            // pattern variable admin is passed on to it.
            if (!(sender instanceof Player admin)) {
                sender.sendMessage("§cNur Spieler können Reports lösen.");
                return true;
            }
            try {
                // A non-numeric ID such as "abc" throws NumberFormatException, which the catch
                // below turns into an "invalid ID" message; a false return from resolveReport is
                // shown as "not found or already resolved".
                int id = Integer.parseInt(args[1]);
                if (plugin.getReportManager().resolveReport(id, admin)) {
                    sender.sendMessage(plugin.getConfigManager().getPrefix() + "§aReport §f#" + id + " §awurde als gelöst markiert.");
                } else {
                    sender.sendMessage(plugin.getConfigManager().getPrefix() + "§cReport §f#" + id + " §cnicht gefunden oder bereits gelöst.");
                }
            } catch (NumberFormatException e) {
                sender.sendMessage(plugin.getConfigManager().getPrefix() + "§cUngültige ID: " + args[1]);
            }
            return true;
        }

        // /aaareport <Spieler> <Grund>
        if (!sender.hasPermission("aaa.use")) {
            sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage("§cNur Spieler können Reports senden.");
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage(plugin.getConfigManager().getPrefix() + "§cVerwendung: /aaareport <Spieler> <Grund>");
            return true;
        }

        // The target is looked up among online players only, so naming someone who is offline ends
        // in the player-not-found message.
        Player target = plugin.getServer().getPlayer(args[0]);
        if (target == null) {
            sender.sendMessage(plugin.getConfigManager().getMessage("player-not-found", "{player}", args[0]));
            return true;
        }

        if (target.equals(player)) {
            sender.sendMessage(plugin.getConfigManager().getPrefix() + "§cDu kannst dich nicht selbst melden.");
            return true;
        }

        // Rate-Limit prüfen
        if (!plugin.getReportManager().canReport(player)) {
            sender.sendMessage(plugin.getConfigManager().getPrefix() + "§cDu hast dein Report-Limit für diese Stunde erreicht.");
            return true;
        }

        // The reason joins every argument after the target with single spaces: "/aaareport Steve
        // fly hack" gives "fly hack". "xy" (2 chars) is rejected below, while "a b" (3 chars)
        // passes.
        String reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        if (reason.length() < 3) {
            sender.sendMessage(plugin.getConfigManager().getPrefix() + "§cBitte gib einen ausführlicheren Grund an.");
            return true;
        }

        // Both Player objects and the reason go to the ReportManager, and the confirmation text
        // comes from the report-sent message.
        plugin.getReportManager().createReport(player, target, reason);
        sender.sendMessage(plugin.getConfigManager().getMessage("report-sent"));
        return true;
    }

    /**
     * Prints the open reports between strikethrough lines, two lines per report: ID, creation
     * time, reporter, target and reason, then the ready-to-type resolve command.
     */
    private void showReportList(CommandSender sender) {
        List<ReportManager.Report> open = plugin.getReportManager().getOpenReports();
        String prefix = plugin.getConfigManager().getPrefix();

        // Day.month hour:minute with no year; createdAt is read as epoch milliseconds by new
        // Date(long).
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM HH:mm");
        sender.sendMessage("§8§m                                      ");
        sender.sendMessage(prefix + "§bOffene Reports §7(" + open.size() + ")");
        sender.sendMessage("§8§m                                      ");

        // An empty list still prints the header with count 0 and the closing line.
        if (open.isEmpty()) {
            sender.sendMessage("§7Keine offenen Reports. 🎉");
        } else {
            for (ReportManager.Report r : open) {
                String time = sdf.format(new Date(r.createdAt));
                sender.sendMessage("§e#" + r.id
                        + " §7[" + time + "] §f" + r.reporterName
                        + " §7-> §c" + r.targetName
                        + " §7: §f" + r.reason);
                sender.sendMessage("  §7Lösen: §e/aaareport resolve " + r.id);
            }
        }
        sender.sendMessage("§8§m                                      ");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) {
            // First argument: both keywords plus online player names, kept only if they start with
            // the typed text, ignoring case; typing "re" offers "resolve" and any player whose
            // name starts with "re".
            List<String> suggestions = new ArrayList<>(Arrays.asList("list", "resolve"));
            String prefix = args[0].toLowerCase();
            plugin.getServer().getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(n -> n.toLowerCase().startsWith(prefix))
                    .forEach(suggestions::add);
            return suggestions.stream()
                    .filter(s -> s.toLowerCase().startsWith(prefix))
                    .collect(Collectors.toList());
        }
        // After "resolve", the IDs of all open reports are offered without filtering on what has
        // been typed.
        if (args.length == 2 && args[0].equalsIgnoreCase("resolve")) {
            return plugin.getReportManager().getOpenReports().stream()
                    .map(r -> String.valueOf(r.id))
                    .collect(Collectors.toList());
        }
        // For a report, only the first word of the reason gets fixed suggestions; a third argument
        // or later falls through to the empty list.
        if (args.length == 2 && !args[0].equalsIgnoreCase("list") && !args[0].equalsIgnoreCase("resolve")) {
            return Arrays.asList("Cheating", "Admin-Missbrauch", "Griefing", "Chat-Missbrauch", "Item-Duplication");
        }
        return new ArrayList<>();
    }
}
