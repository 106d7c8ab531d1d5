/*
 * Lets an admin who is a player view or change whether alerts are sent to them, based on
 * AlertManager's per-UUID disabled flag. With no argument it reports the current state, and on or
 * off change it only when it differs from the request.
 */
package de.lantavio.commands;

import de.lantavio.LantaVio;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /aaaalert <on|off> – Eigene Alert-Benachrichtigungen ein-/ausschalten.
 */
public class AAAAlertCommand implements CommandExecutor {

    private final LantaVio plugin;

    public AAAAlertCommand(LantaVio plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Permission is checked before the sender type, so a console without aaa.admin gets the
        // no-permission message rather than the player-only one.
        if (!sender.hasPermission("aaa.admin")) {
            sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }
        if (!(sender instanceof Player admin)) {
            sender.sendMessage("§cNur Spieler können diesen Befehl nutzen.");
            return true;
        }

        if (args.length < 1) {
            boolean disabled = plugin.getAlertManager().hasAlertsDisabled(admin.getUniqueId());
            admin.sendMessage(plugin.getConfigManager().getPrefix() + "§7Alert-Status: " +
                    (disabled ? "§cAUS" : "§aAN") + "§7 | Nutze §e/aaaalert on§7 oder §e/aaaalert off");
            return true;
        }

        // Lowercasing makes ON, On and on equivalent.
        switch (args[0].toLowerCase()) {
            case "on" -> {
                // toggleAlerts flips the flag instead of setting it, so this guard keeps "on" from
                // switching alerts off when they are already enabled; the off branch mirrors it.
                if (!plugin.getAlertManager().hasAlertsDisabled(admin.getUniqueId())) {
                    admin.sendMessage(plugin.getConfigManager().getPrefix() + "§7Alerts sind bereits §aAN§7.");
                    return true;
                }
                plugin.getAlertManager().toggleAlerts(admin.getUniqueId());
                admin.sendMessage(plugin.getConfigManager().getMessage("alert-enabled"));
            }
            case "off" -> {
                if (plugin.getAlertManager().hasAlertsDisabled(admin.getUniqueId())) {
                    admin.sendMessage(plugin.getConfigManager().getPrefix() + "§7Alerts sind bereits §cAUS§7.");
                    return true;
                }
                plugin.getAlertManager().toggleAlerts(admin.getUniqueId());
                admin.sendMessage(plugin.getConfigManager().getMessage("alert-disabled"));
            }
            default -> admin.sendMessage(plugin.getConfigManager().getPrefix() +
                    "§cVerwendung: /aaaalert <on|off>");
        }
        return true;
    }
}
