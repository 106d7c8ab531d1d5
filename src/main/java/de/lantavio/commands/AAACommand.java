/*
 * Shows an admin the plugin's help page: a header with the version, one line per command, then a
 * short live status. The status part reads the alert manager for a player sender, the report
 * manager for the number of open reports and the database manager for the connection state.
 * Arguments are not read; the help text is the same for every call. Tab completion returns three
 * fixed words at every position.
 */
package de.lantavio.commands;

import de.lantavio.LantaVio;

import java.util.Arrays;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * /aaa - Haupt-Befehl des AAA-Plugins
 */
public class AAACommand implements TabExecutor {

    private final LantaVio plugin;

    public AAACommand(LantaVio plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Without aaa.admin, only the no-permission message is sent; returning true stops Bukkit
        // from adding its usage text.
        if (!sender.hasPermission("aaa.admin")) {
            sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }

        String prefix = plugin.getConfigManager().getPrefix();

        sender.sendMessage("§8§m                                              ");
        // The version is read from the plugin description at call time.
        sender.sendMessage(prefix + "§b§lAAA Plugin §7v" + plugin.getDescription().getVersion());
        sender.sendMessage(prefix + "§7Anti Admin Abuse System");
        sender.sendMessage("§8§m                                              ");
        // The command list is fixed text, so a new command or a changed syntax has to be added
        // here by hand to show up.
        sender.sendMessage("§e/aaareload §7- Konfiguration neu laden");
        sender.sendMessage("§e/aaalog §7[player] [page] - Log anzeigen");
        sender.sendMessage("§e/aaawatch §7<player> - Spieler überwachen");
        sender.sendMessage("§e/aaaunwatch §7<player> - Überwachung stoppen");
        sender.sendMessage("§e/aaastats §7[player] - Statistiken anzeigen");
        sender.sendMessage("§e/aaaclear §7<player> - Logs löschen §c[SuperAdmin]");
        sender.sendMessage("§e/aaabypass §7<player> <minuten> - Bypass setzen §c[SuperAdmin]");
        sender.sendMessage("§e/aaaalert §7<on|off> - Alerts an/aus");
        sender.sendMessage("§e/aaafreeze §7<player> - Spieler einfrieren");
        sender.sendMessage("§e/aaaunfreeze §7<player> - Spieler auftauen");
        sender.sendMessage("§e/aaareport §7<player> <grund> - Report erstellen");
        sender.sendMessage("§e/aaachecks §7- Alle aktiven Checks anzeigen");
        sender.sendMessage("§e/aaamute §7<player> [min] [grund] - Chat-Mute");
        sender.sendMessage("§e/aaaunmute §7<player> - Mute aufheben");
        sender.sendMessage("§e/aaanote §7<player> <add|list|remove> - Notizen");
        sender.sendMessage("§e/aaasession §7[player] - Admin-Sessions anzeigen");
        sender.sendMessage("§e/aaatop §7[kategorie] - Top-Ranking");
        sender.sendMessage("§e/aaahistory §7<player> [page] - Gesamtgeschichte");
        sender.sendMessage("§8§m                                              ");

        // The pattern variable binds the sender as a Player. Console senders get no alert line,
        // since alert state is looked up by player UUID.
        if (sender instanceof Player player) {
            // The manager reports whether alerts are disabled, so true prints AUS and false prints
            // AN.
            boolean disabled = plugin.getAlertManager().hasAlertsDisabled(player.getUniqueId());
            sender.sendMessage(prefix + "§7Dein Alert-Status: " + (disabled ? "§cAUS" : "§aAN"));
        }

        // The count is the size of the open-report collection at call time.
        sender.sendMessage(prefix + "§7Offene Reports: §e" + plugin.getReportManager().getOpenReports().size());
        // A missing connection is shown as "Datei-Modus" rather than as an error.
        sender.sendMessage(prefix + "§7Datenbank: " + (plugin.getDatabaseManager().isConnected() ? "§aVerbunden" : "§7Datei-Modus"));

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // The same three words are returned for every argument position and are not filtered by
        // what has been typed so far.
        return Arrays.asList("help", "version", "status");
    }
}
