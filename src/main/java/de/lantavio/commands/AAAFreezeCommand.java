/*
 * Freezes or unfreezes one online player on an admin's command, with the command's name choosing
 * the direction. After the permission, argument and target checks, the work goes to the freeze
 * manager. Its boolean result decides between the success message and an "already frozen" or "not
 * frozen" notice. A player sender is passed to the manager as the acting admin, while the console
 * uses overloads without one. Tab completion suggests online names for the first argument and, for
 * freezing only, three stock reasons for the second.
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
 * Befehle: /aaafreeze, /aaaunfreeze
 */
public class AAAFreezeCommand implements TabExecutor {

    private final LantaVio plugin;

    public AAAFreezeCommand(LantaVio plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("aaa.admin")) {
            sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }

        // One executor serves both /aaafreeze and /aaaunfreeze. The command's own name decides, so
        // lantavio:aaafreeze freezes as well.
        boolean freeze = command.getName().equalsIgnoreCase("aaafreeze");
        if (args.length < 1) {
            // The usage line echoes the label the sender actually typed, so an alias appears as
            // entered; the optional reason is shown only for freezing.
            sender.sendMessage(plugin.getConfigManager().getPrefix() + "§cVerwendung: /" + label + " <Spieler>" + (freeze ? " [Grund]" : ""));
            return true;
        }

        // Unlike getPlayerExact, Bukkit's getPlayer also matches a name prefix, so "Ste" can
        // select "Steve". Only online players are found.
        Player target = plugin.getServer().getPlayer(args[0]);
        if (target == null) {
            sender.sendMessage(plugin.getConfigManager().getMessage("player-not-found", "{player}", args[0]));
            return true;
        }

        // Freezing or unfreezing someone with aaa.admin needs aaa.superadmin. Because the sender
        // holds aaa.admin, an ordinary admin can't freeze themselves either.
        if (target.hasPermission("aaa.admin") && !sender.hasPermission("aaa.superadmin")) {
            sender.sendMessage(plugin.getConfigManager().getPrefix() + "§cDu kannst keine anderen Admins einfrieren.");
            return true;
        }

        if (freeze) {
            // All words after the name are joined with single spaces, e.g. "/aaafreeze Steve fly
            // hack" gives "fly hack". With no words, the default "Admin-Überprüfung" is used.
            String reason = args.length >= 2
                    ? String.join(" ", Arrays.copyOfRange(args, 1, args.length))
                    : "Admin-Überprüfung";

            // A player sender goes to the overload that also takes the acting admin; the else
            // branch handles the console and any other sender without one.
            if (sender instanceof Player admin) {
                // By the messages chosen, false from freeze means the target was already frozen,
                // and nothing is changed.
                if (plugin.getFreezeManager().freeze(target, reason, admin)) {
                    sender.sendMessage(plugin.getConfigManager().getMessage("player-frozen", "{player}", target.getName()));
                } else {
                    sender.sendMessage(plugin.getConfigManager().getPrefix() + "§e" + target.getName() + " §cist bereits eingefroren.");
                }
            } else {
                if (plugin.getFreezeManager().freeze(target, reason)) {
                    sender.sendMessage(plugin.getConfigManager().getMessage("player-frozen", "{player}", target.getName()));
                } else {
                    sender.sendMessage(plugin.getConfigManager().getPrefix() + "§e" + target.getName() + " §cist bereits eingefroren.");
                }
            }
        } else {
            // Unfreeze
            if (sender instanceof Player admin) {
                // False from unfreeze leads to the "ist nicht eingefroren" notice, i.e. the target
                // was not frozen.
                if (plugin.getFreezeManager().unfreeze(target, admin)) {
                    sender.sendMessage(plugin.getConfigManager().getMessage("player-unfrozen", "{player}", target.getName()));
                } else {
                    sender.sendMessage(plugin.getConfigManager().getPrefix() + "§e" + target.getName() + " §cist nicht eingefroren.");
                }
            } else {
                if (plugin.getFreezeManager().unfreeze(target)) {
                    sender.sendMessage(plugin.getConfigManager().getMessage("player-unfrozen", "{player}", target.getName()));
                } else {
                    sender.sendMessage(plugin.getConfigManager().getPrefix() + "§e" + target.getName() + " §cist nicht eingefroren.");
                }
            }
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            return plugin.getServer().getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(n -> n.toLowerCase().startsWith(partial))
                    .collect(Collectors.toList());
        }
        // Reason suggestions are tied to the command's name, not the label, so they also appear
        // when an alias is typed; /aaaunfreeze gets none.
        if (command.getName().equalsIgnoreCase("aaafreeze") && args.length == 2) {
            return List.of("Admin-Überprüfung", "Verdächtiges Verhalten", "Cheating-Verdacht");
        }
        // Any other position returns an empty list, which suppresses Bukkit's default player-name
        // suggestions.
        return new ArrayList<>();
    }
}
