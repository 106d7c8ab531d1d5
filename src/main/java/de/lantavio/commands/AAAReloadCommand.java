package de.lantavio.commands;

import de.lantavio.LantaVio;
import de.lantavio.utils.AAAAction;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * /aaareload – Konfiguration neu laden.
 */
public class AAAReloadCommand implements CommandExecutor {

    private final LantaVio plugin;

    public AAAReloadCommand(LantaVio plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("aaa.admin")) {
            sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }

        // Re-reads config.yml and clears violations, bypasses and mutes. The answer and the log
        // entry come after it, so both already follow the new file.
        plugin.reload();
        sender.sendMessage(plugin.getConfigManager().getMessage("config-reloaded"));
        plugin.getLogManager().log(sender.getName(), AAAAction.PLUGIN_RELOAD,
                sender.getName() + " hat die Konfiguration neu geladen.");
        return true;
    }
}
