/*
 * Lets a super-admin wipe one player's stored logs by name and, when a player of exactly that name
 * is online, their violations too, then writes a log entry recording who did it. The log manager
 * and violation manager are used in that order, and the success message is sent whether or not
 * anything matched. Tab completion offers the names of online players for the first argument.
 */
package de.lantavio.commands;

import de.lantavio.LantaVio;
import de.lantavio.utils.AAAAction;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * /aaaclear <player> - Logs und Verstöße löschen (Super-Admin)
 */
public class AAAClearCommand implements TabExecutor {

    private final LantaVio plugin;

    public AAAClearCommand(LantaVio plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Requires aaa.superadmin, a stricter node than the aaa.admin that the other commands
        // check.
        if (!sender.hasPermission("aaa.superadmin")) {
            sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(plugin.getConfigManager().getPrefix() + "§cVerwendung: /aaaclear <Spieler>");
            return true;
        }

        // Only the first argument is used; anything after it is ignored.
        String playerName = args[0];

        // Logs are cleared by the name as typed, with no check that such a player exists, so a
        // misspelled name still leads to the success message.
        plugin.getLogManager().clearPlayerLogs(playerName);

        // Auch Verstöße löschen
        Player online = plugin.getServer().getPlayerExact(playerName);
        // Violations are keyed by UUID, which is taken from the online player of exactly this
        // name; for an offline player only the logs are cleared.
        if (online != null) {
            plugin.getViolationManager().clearViolations(online.getUniqueId());
        }

        sender.sendMessage(plugin.getConfigManager().getMessage("log-cleared", "{player}", playerName));

        // Written after the clear and keyed by the sender's name. If admins clear their own logs,
        // this entry is created afterwards and survives the wipe.
        plugin.getLogManager().log(sender.getName(), AAAAction.VIOLATION_RESOLVED,
                sender.getName() + " hat Logs von " + playerName + " gelöscht.");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) {
            // Matching is case-insensitive by prefix, e.g. "st" matches "Steve"; an empty first
            // argument matches every online player.
            String partial = args[0].toLowerCase();
            return plugin.getServer().getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(n -> n.toLowerCase().startsWith(partial))
                    .collect(Collectors.toList());
        }
        // An empty list means no suggestions at all, which also suppresses Bukkit's default
        // player-name completion for later arguments.
        return new ArrayList<>();
    }
}
