/*
 * Grants or revokes a timed bypass for an online player through BypassManager, passing along the
 * issuing player with each change, and suggests names and durations while the command is typed.
 * Arguments are read in a fixed order: the target first, then either the word remove or a minute
 * count.
 */
package de.lantavio.commands;

import de.lantavio.LantaVio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * /aaabypass <Spieler> [Minuten] | /aaabypass <Spieler> remove
 * Gewährt einem Spieler temporären Bypass oder entfernt ihn.
 */
public class AAABypassCommand implements TabExecutor {

    private final LantaVio plugin;

    public AAABypassCommand(LantaVio plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Requires aaa.superadmin, a different node from the aaa.admin the alert command checks.
        if (!sender.hasPermission("aaa.superadmin")) {
            sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }
        if (!(sender instanceof Player issuer)) {
            sender.sendMessage("§cNur Spieler können diesen Befehl nutzen.");
            return true;
        }
        if (args.length < 1) {
            sender.sendMessage(plugin.getConfigManager().getPrefix() +
                    "§cVerwendung: /aaabypass <Spieler> [Minuten] | /aaabypass <Spieler> remove");
            return true;
        }

        // Only online players resolve here; an offline name ends with the player-not-found
        // message.
        Player target = plugin.getServer().getPlayer(args[0]);
        if (target == null) {
            sender.sendMessage(plugin.getConfigManager().getMessage("player-not-found",
                    "{player}", args[0]));
            return true;
        }

        // Bypass entfernen?
        if (args.length >= 2 && args[1].equalsIgnoreCase("remove")) {
            // remove is matched case-insensitively and checked before any number parsing, so it is
            // never reported as an invalid number; both messages are sent whether or not the
            // target held a bypass.
            plugin.getBypassManager().revokeBypass(target, issuer);
            sender.sendMessage(plugin.getConfigManager().getMessage("bypass-disabled",
                    "{player}", target.getName()));
            target.sendMessage(plugin.getConfigManager().getPrefix() +
                    "§cDein Bypass wurde entfernt.");
            return true;
        }

        // Without a second argument the grant lasts 30 minutes; arguments after the second are
        // ignored.
        int minutes = 30; // Standard: 30 Minuten
        if (args.length >= 2) {
            try {
                minutes = Integer.parseInt(args[1]);
                // Accepts 1 to 1440 minutes, at most one day: 0 or 1441 is rejected while 1440
                // passes.
                if (minutes <= 0 || minutes > 1440) {
                    sender.sendMessage(plugin.getConfigManager().getPrefix() +
                            "§cMinuten müssen zwischen 1 und 1440 liegen.");
                    return true;
                }
            } catch (NumberFormatException e) {
                sender.sendMessage(plugin.getConfigManager().getPrefix() +
                        "§cUngültige Zahl: " + args[1]);
                return true;
            }
        }

        plugin.getBypassManager().grantBypass(target, minutes, issuer);
        sender.sendMessage(plugin.getConfigManager().getMessage("bypass-enabled",
                "{player}", target.getName(),
                "{minutes}", String.valueOf(minutes)));
        target.sendMessage(plugin.getConfigManager().getPrefix() +
                "§aDu hast für §e" + minutes + " §aMinuten Bypass erhalten.");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd,
                                       String label, String[] args) {
        // The first argument completes to online names whose lowercase form starts with the
        // lowercased input, so "st" matches a player named Steve.
        if (args.length == 1) {
            String p = args[0].toLowerCase();
            return plugin.getServer().getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(n -> n.toLowerCase().startsWith(p))
                    .collect(Collectors.toList());
        }
        // The second argument gets fixed duration presets plus remove, not filtered by what has
        // been typed; any later argument gets an empty list, which shows no suggestions.
        if (args.length == 2)
            return Arrays.asList("5", "10", "30", "60", "120", "remove");
        return new ArrayList<>();
    }
}
