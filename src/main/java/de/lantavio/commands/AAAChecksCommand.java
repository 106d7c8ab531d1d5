/*
 * Prints a read-only status report of the plugin's settings to a sender with aaa.admin, grouped
 * under headings for general state, protection checks, features and newer features. Every flag is
 * read fresh from the config manager when the command runs and turned into a coloured on/off word
 * by the private status helper, so a reload shows on the next call without any state held here.
 * Numeric limits are printed as raw numbers. The report ends with live counts from the session and
 * mute managers and the version from the plugin description.
 */
package de.lantavio.commands;

import de.lantavio.LantaVio;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * /aaachecks - Zeigt alle aktiven Checks übersichtlich
 */
public class AAAChecksCommand implements CommandExecutor {

    /**
     * Only state of the command; it is the source for the config, database, session and mute
     * managers and the plugin description.
     */
    private final LantaVio plugin;

    public AAAChecksCommand(LantaVio plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission check comes before any output. Returning true after the no-permission
        // message keeps Bukkit from also printing the command's usage text.
        if (!sender.hasPermission("aaa.admin")) {
            sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }

        // Fetched once, but used only on the title line; all other lines carry their own colour
        // codes instead of the prefix.
        String prefix = plugin.getConfigManager().getPrefix();

        // A run of spaces under §8§m shows as a gray struck-through line, which acts as a
        // horizontal divider between the blocks.
        sender.sendMessage("§8§m                                          ");
        sender.sendMessage(prefix + "§b§lAktive AAA-Checks");
        sender.sendMessage("§8§m                                          ");

        // Allgemein
        sender.sendMessage("§e⚙ Allgemein");
        // Labels are padded with spaces to a fixed character width so the status words start at
        // the same character column.
        sender.sendMessage("  §7Plugin aktiv:         " + status(plugin.getConfigManager().isEnabled()));
        sender.sendMessage("  §7Logging:              " + status(plugin.getConfigManager().isLoggingEnabled()));
        // This line reflects whether the database manager is connected at call time, not a
        // configured switch.
        sender.sendMessage("  §7Datenbank:            " + status(plugin.getDatabaseManager().isConnected()));
        sender.sendMessage("  §7Debug-Modus:          " + status(plugin.getConfigManager().isDebug()));
        sender.sendMessage("");

        // Checks
        sender.sendMessage("§e⚔ Schutz-Checks");
        sender.sendMessage("  §7Gamemode-Schutz:      " + status(plugin.getConfigManager().isGamemodeMonitor()));
        // Indented §8 lines are sub-options of the check above them. They are printed whatever the
        // parent's state, so a sub-option can read AN under a check that reads AUS.
        sender.sendMessage("    §8Welt-Beschränkung:  " + status(plugin.getConfigManager().isGamemodeRestrictWorlds()));
        // Cooldowns and limits are numbers, so they skip the status helper and are appended in
        // white (§f) as returned.
        sender.sendMessage("    §8Cooldown (Sek):     §f" + plugin.getConfigManager().getGamemodeCooldown());
        sender.sendMessage("  §7Fly-Schutz:           " + status(plugin.getConfigManager().isFlyMonitor()));
        sender.sendMessage("    §8Welt-Beschränkung:  " + status(plugin.getConfigManager().isFlyRestrictWorlds()));
        sender.sendMessage("    §8Speed-Überwachung:  " + status(plugin.getConfigManager().isFlyMonitorSpeed()));
        sender.sendMessage("  §7Inventar-Schutz:      " + status(plugin.getConfigManager().isInventoryMonitor()));
        sender.sendMessage("    §8Item-Spawn-Block:   " + status(plugin.getConfigManager().isBlockItemSpawn()));
        sender.sendMessage("    §8Log-Inv-Open:       " + status(plugin.getConfigManager().isLogOpenOtherInventory()));
        sender.sendMessage("  §7Teleport-Schutz:      " + status(plugin.getConfigManager().isTeleportMonitor()));
        sender.sendMessage("    §8Cooldown (Sek):     §f" + plugin.getConfigManager().getTeleportCooldown());
        sender.sendMessage("  §7Command-Schutz:       " + status(plugin.getConfigManager().isCommandMonitor()));
        sender.sendMessage("    §8Max/Minute:         §f" + plugin.getConfigManager().getMaxCommandsPerMinute());
        sender.sendMessage("  §7OP-Schutz:            " + status(plugin.getConfigManager().isOpMonitor()));
        sender.sendMessage("    §8Nur-Konsole:        " + status(plugin.getConfigManager().isOpConsoleOnly()));
        sender.sendMessage("  §7Kick/Ban-Schutz:      " + status(plugin.getConfigManager().isKickBanMonitor()));
        sender.sendMessage("    §8Grund erforderlich: " + status(plugin.getConfigManager().isKickBanRequireReason()));
        sender.sendMessage("    §8Admin-Schutz:       " + status(plugin.getConfigManager().isProtectAdmins()));
        sender.sendMessage("  §7Chat-Schutz:          " + status(plugin.getConfigManager().isChatMonitor()));
        sender.sendMessage("    §8Flood-Schutz:       " + status(plugin.getConfigManager().isChatMonitorFlood()));
        sender.sendMessage("    §8Caps-Schutz:        " + status(plugin.getConfigManager().isChatMonitorCaps()));
        sender.sendMessage("    §8Bad-Word-Filter:    " + status(plugin.getConfigManager().isChatMonitorBadWords()));
        sender.sendMessage("  §7Vanish-Überwachung:   " + status(plugin.getConfigManager().isVanishMonitor()));
        sender.sendMessage("  §7Anti-Spam:            " + status(plugin.getConfigManager().isAntiSpamEnabled()));
        sender.sendMessage("");

        // Funktionen
        sender.sendMessage("§e🔧 Funktionen");
        sender.sendMessage("  §7Freeze-System:        " + status(plugin.getConfigManager().isFreezeEnabled()));
        sender.sendMessage("  §7Report-System:        " + status(plugin.getConfigManager().isReportsEnabled()));
        sender.sendMessage("  §7Statistiken:          " + status(plugin.getConfigManager().isStatsEnabled()));
        sender.sendMessage("  §7Benachrichtigungen:   " + status(plugin.getConfigManager().isNotifyAdmins()));
        sender.sendMessage("    §8Sound:              " + status(plugin.getConfigManager().isAlertSound()));
        sender.sendMessage("    §8Actionbar:          " + status(plugin.getConfigManager().isAlertInActionbar()));
        // The only flag read straight from the Bukkit config rather than through the config
        // manager; getBoolean yields false when the key auto-actions.enabled is absent, so a
        // missing key shows AUS.
        sender.sendMessage("  §7Auto-Aktionen:        " + status(plugin.getConfig().getBoolean("auto-actions.enabled")));
        sender.sendMessage("");

        // Neue v2 Checks
        sender.sendMessage("§e🆕 Neue Features v2");
        sender.sendMessage("  §7Session-Tracking:   " + status(plugin.getConfigManager().isSessionTrackingEnabled()));
        sender.sendMessage("    §8Session-Summary:  " + status(plugin.getConfigManager().isSessionSummaryEnabled()));
        sender.sendMessage("  §7Speed-Überwachung:  " + status(plugin.getConfigManager().isSpeedMonitorEnabled()));
        sender.sendMessage("    §8Auto-Reset:       " + status(plugin.getConfigManager().isSpeedReset()));
        sender.sendMessage("  §7Godmode-Erkennung:  " + status(plugin.getConfigManager().isGodmodeMonitorEnabled()));
        sender.sendMessage("  §7Zeit/Wetter-Schutz: " + status(plugin.getConfigManager().isTimeWeatherMonitor()));
        sender.sendMessage("  §7Broadcast-Schutz:   " + status(plugin.getConfigManager().isBroadcastMonitor()));
        sender.sendMessage("  §7Server-CMD-Schutz:  " + status(plugin.getConfigManager().isServerCommandMonitor()));
        sender.sendMessage("  §7Container-Schutz:   " + status(plugin.getConfigManager().isContainerMonitorEnabled()));
        // These three lines are fixed text and always show AN; no setting is read for them.
        sender.sendMessage("  §7Mute-System:        §aAN");
        sender.sendMessage("  §7Notiz-System:       §aAN");
        sender.sendMessage("  §7Top-Ranking:        §aAN");
        sender.sendMessage("§8§m                                          ");
        // Both counts are sizes of the collections returned at call time, e.g. three open sessions
        // print as "§e3".
        sender.sendMessage("§7Aktive Sessions:    §e" + plugin.getSessionManager().getAllSessions().size());
        sender.sendMessage("§7Gemutete Spieler:   §e" + plugin.getMuteManager().getAllMutes().size());
        sender.sendMessage("§8§m                                          ");
        // The version comes from the plugin description.
        sender.sendMessage("§7Reload: §e/aaareload §7| Version: §f" + plugin.getDescription().getVersion());
        return true;
    }

    /**
     * Maps a flag to a coloured word: true gives "§a✔ AN" (green), false gives "§c✘ AUS" (red).
     */
    private String status(boolean b) {
        return b ? "§a✔ AN" : "§c✘ AUS";
    }
}
