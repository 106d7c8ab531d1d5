package de.lantavio.commands;

import de.lantavio.LantaVio;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * Befehle: /aaawatch, /aaaunwatch
 */
public class AAAWatchCommand implements TabExecutor {

    private final LantaVio plugin;

    public AAAWatchCommand(LantaVio plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("aaa.admin")) {
            sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }
        // Watches are keyed by the watcher's UUID, so the console cannot watch anyone.
        if (!(sender instanceof Player admin)) {
            sender.sendMessage("§cNur Spieler können diesen Befehl nutzen.");
            return true;
        }

        // One executor serves both /aaawatch and /aaaunwatch. The command's own name decides, so
        // lantavio:aaawatch watches as well.
        boolean watch = command.getName().equalsIgnoreCase("aaawatch");
        if (args.length < 1) {
            sender.sendMessage(plugin.getConfigManager().getPrefix() + "§cVerwendung: /" + label + " <Spieler>");
            return true;
        }

        // getPlayer only finds online players, so offline targets end up as "not found".
        Player target = plugin.getServer().getPlayer(args[0]);
        if (target == null) {
            sender.sendMessage(plugin.getConfigManager().getMessage("player-not-found", "{player}", args[0]));
            return true;
        }

        if (watch) {
            // addWatch always succeeds; watching the same player again only logs once more.
            plugin.getWatchManager().addWatch(admin.getUniqueId(), target.getUniqueId(),
                    admin.getName(), target.getName());
            sender.sendMessage(plugin.getConfigManager().getMessage("watch-started", "{player}", target.getName()));
        } else if (plugin.getWatchManager().removeWatch(admin.getUniqueId(), target.getUniqueId(),
                admin.getName(), target.getName())) {
            sender.sendMessage(plugin.getConfigManager().getMessage("watch-stopped", "{player}", target.getName()));
        } else {
            // A false result means this admin was not watching the target.
            sender.sendMessage(plugin.getConfigManager().getPrefix() + "§e" + target.getName() + " §cwird von dir nicht überwacht.");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // The first argument completes to online player names that start with the typed prefix,
        // ignoring case.
        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            return plugin.getServer().getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(n -> n.toLowerCase().startsWith(partial))
                    .collect(Collectors.toList());
        }
        return new ArrayList<>();
    }
}
