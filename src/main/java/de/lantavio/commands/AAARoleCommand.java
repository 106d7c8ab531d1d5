/*
 * Handles the aaarole staff command for senders with the aaa.superadmin permission. "list" prints
 * every stored manual and temporary role. Every other form names an online target and a
 * subcommand, which is checked against the executor's role and then passed to the RoleManager. Set
 * and temp compare the executor with the role being granted, while clear, revoke and worlds
 * compare the executor with the target's current role. Tab completion offers suggestions based on
 * the argument position and the chosen subcommand.
 */
package de.lantavio.commands;

import de.lantavio.LantaVio;
import de.lantavio.managers.RoleManager;
import de.lantavio.utils.StaffRole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * /aaarole <spieler> set <rolle>
 * /aaarole <spieler> temp <rolle> <minuten>
 * /aaarole <spieler> clear
 * /aaarole <spieler> revoke   — temp-Rolle beenden
 * /aaarole <spieler> info     — aktuelle Rolle anzeigen
 * /aaarole list               — alle manuell gesetzten Rollen anzeigen
 * /aaarole <spieler> worlds <world1,world2|clear>
 */
public class AAARoleCommand implements TabExecutor {

    /**
     * Shared plugin instance, used to reach the config manager for the prefix and messages, the
     * role manager for all role state, and the server for player and world lookups.
     */
    private final LantaVio plugin;

    public AAARoleCommand(LantaVio plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // The permission check runs before anything else, including list, so the console can also
        // run list if it holds the permission.
        if (!sender.hasPermission("aaa.superadmin")) {
            sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }

        String prefix = plugin.getConfigManager().getPrefix();

        // /aaarole list
        if (args.length == 1 && args[0].equalsIgnoreCase("list")) {
            showRoleList(sender, prefix);
            return true;
        }

        // With no arguments, or a single argument other than list, there is no subcommand to
        // dispatch, so only the usage text is sent.
        if (args.length < 2) { sendUsage(sender, prefix); return true; }

        // The name lookup only finds online players, so offline targets get the not-found message.
        Player target = plugin.getServer().getPlayer(args[0]);
        if (target == null) {
            sender.sendMessage(plugin.getConfigManager().getMessage("player-not-found", "{player}", args[0]));
            return true;
        }

        // The target lookup happens before this check, so the console sees "player not found" for
        // an unknown name and the players-only message otherwise.
        if (!(sender instanceof Player executor)) {
            sender.sendMessage("§cNur Spieler können diesen Befehl nutzen."); return true;
        }

        // Executors can never act on themselves, so no one can raise, clear or restrict their own
        // role here.
        if (target.equals(executor)) {
            sender.sendMessage(prefix + "§cDu kannst deine eigene Rolle nicht ändern.");
            return true;
        }

        // Both roles are read once before the switch; targetCurrentRole is the effective role that
        // the clear, revoke and worlds branches compare against.
        StaffRole executorRole = plugin.getRoleManager().getRole(executor);
        StaffRole targetCurrentRole = plugin.getRoleManager().getRole(target);

        // Subcommands match case-insensitively, so "SET" and "set" take the same branch.
        switch (args[1].toLowerCase()) {

            case "set" -> {
                if (args.length < 3) { sendUsage(sender, prefix); return true; }
                StaffRole newRole = StaffRole.fromName(args[2]);
                // A null result means the name was not recognised; PLAYER is refused as well, so
                // set can only grant staff roles.
                if (newRole == null || newRole == StaffRole.PLAYER) {
                    sender.sendMessage(prefix + "§cUnbekannte Rolle. Verfügbar: " + getRoleList());
                    return true;
                }
                // The grant goes ahead only when isHigherThan returns true; by the message, a role
                // equal to the executor's own is refused too.
                if (!executorRole.isHigherThan(newRole)) {
                    sender.sendMessage(prefix + "§cDu kannst keine Rolle vergeben, die höher oder gleich deiner eigenen ist.");
                    return true;
                }
                plugin.getRoleManager().setRole(target, newRole, executor);
                sender.sendMessage(prefix + "§a" + target.getName() + " §7hat jetzt die Rolle: §f" + newRole.getFormatted());
            }

            case "temp" -> {
                if (args.length < 4) { sendUsage(sender, prefix); return true; }
                StaffRole tempRole = StaffRole.fromName(args[2]);
                if (tempRole == null || tempRole == StaffRole.PLAYER) {
                    sender.sendMessage(prefix + "§cUnbekannte Rolle. Verfügbar: " + getRoleList());
                    return true;
                }
                if (!executorRole.isHigherThan(tempRole)) {
                    sender.sendMessage(prefix + "§cDu kannst keine höhere Rolle vergeben.");
                    return true;
                }
                long minutes;
                // Negative input is clamped to 0, so "-5" is treated as 0 and reported as
                // permanent. Non-numbers and values outside the long range make parseLong throw,
                // which sends the error message instead.
                try { minutes = Long.parseLong(args[3]); if (minutes < 0) minutes = 0; }
                catch (NumberFormatException e) {
                    sender.sendMessage(prefix + "§cUngültige Minuten: " + args[3]);
                    return true;
                }
                plugin.getRoleManager().setTempRole(target, tempRole, minutes, executor);
                // This only affects the confirmation text: 0 gives "permanent" and 30 gives "30
                // Minuten".
                String dur = minutes <= 0 ? "permanent" : minutes + " Minuten";
                sender.sendMessage(prefix + "§a" + target.getName() + " §7hat temporär die Rolle §f" + tempRole.getFormatted() + " §7für §f" + dur);
            }

            case "clear" -> {
                // The comparison uses the target's effective role, so an executor cannot clear
                // anyone of equal or higher rank.
                if (!executorRole.isHigherThan(targetCurrentRole)) {
                    sender.sendMessage(prefix + "§cDu kannst keine höhere Rolle entfernen.");
                    return true;
                }
                plugin.getRoleManager().clearRole(target, executor);
                sender.sendMessage(prefix + "§aManuelle Rolle von §e" + target.getName() + " §aentfernt.");
            }

            case "revoke" -> {
                // Like clear, only a target ranked strictly below the executor.
                if (!executorRole.isHigherThan(targetCurrentRole)) {
                    sender.sendMessage(prefix + "§cDu kannst keine höhere Rolle widerrufen.");
                    return true;
                }
                // revokeTempRole reports whether a temp entry existed, and that choice picks
                // between the success and the "no active temp role" message.
                boolean found = plugin.getRoleManager().revokeTempRole(target, executor);
                if (found) sender.sendMessage(prefix + "§aTemp-Rolle von §e" + target.getName() + " §awiderrufen.");
                else sender.sendMessage(prefix + "§e" + target.getName() + " §chat keine aktive Temp-Rolle.");
            }

            // Info changes nothing, so it skips the rank comparison that the other target
            // subcommands apply.
            case "info" -> showPlayerInfo(sender, prefix, target);

            case "worlds" -> {
                if (args.length < 3) {
                    sender.sendMessage(prefix + "§cVerwendung: /aaarole " + target.getName() + " worlds <welt1,welt2,...|clear>");
                    return true;
                }
                if (!executorRole.isHigherThan(targetCurrentRole)) {
                    sender.sendMessage(prefix + "§cDu kannst die Welt-Beschränkung einer höheren Rolle nicht ändern.");
                    return true;
                }
                // "clear" is a reserved word in any letter case, so a world with that exact name
                // cannot be set as the only allowed world.
                if (args[2].equalsIgnoreCase("clear")) {
                    plugin.getRoleManager().clearWorldRestriction(target.getUniqueId(), executor);
                    sender.sendMessage(prefix + "§aWelt-Beschränkung für §e" + target.getName() + " §aentfernt.");
                } else {
                    // The list is split on commas with no trimming, and duplicates collapse in the
                    // set: "world,nether,world" becomes {world, nether}. The confirmation echoes
                    // the raw argument, not the deduplicated set.
                    Set<String> worlds = new HashSet<>(Arrays.asList(args[2].split(",")));
                    plugin.getRoleManager().setWorldRestriction(target.getUniqueId(), worlds, executor);
                    sender.sendMessage(prefix + "§aWelt-Beschränkung für §e" + target.getName() + " §aauf §f[" + args[2] + "] §agesetzt.");
                }
            }

            // An unknown subcommand after a valid target falls through to the usage text.
            default -> sendUsage(sender, prefix);
        }
        // Returning true in every path stops Bukkit from also printing the command's registered
        // usage string.
        return true;
    }

    /**
     * The effective role, the temp entry, the world restriction and the permission-derived role
     * are shown side by side, so a manual or temp override that differs from the permission role
     * is visible. getWorldRestriction must not return null, because isEmpty is called on its
     * result.
     */
    private void showPlayerInfo(CommandSender sender, String prefix, Player target) {
        StaffRole role = plugin.getRoleManager().getRole(target);
        RoleManager.TempRoleEntry temp = plugin.getRoleManager().getTempRole(target.getUniqueId());
        Set<String> worlds = plugin.getRoleManager().getWorldRestriction(target.getUniqueId());

        sender.sendMessage("§8§m                                      ");
        sender.sendMessage(prefix + "§bRollen-Info: §e" + target.getName());
        sender.sendMessage("§8§m                                      ");
        sender.sendMessage("§7Aktuelle Rolle:    §f" + role.getFormatted());
        sender.sendMessage("§7Rang-Level:        §f" + role.level);
        // An expired temp entry may still be stored, but it is hidden here.
        if (temp != null && !temp.isExpired()) {
            sender.sendMessage("§7Temp-Rolle:        §f" + temp.role.getFormatted() + " §7(noch §f" + temp.getRemainingString() + "§7)");
            sender.sendMessage("§7Vergeben von:      §f" + temp.grantedBy);
        }
        if (!worlds.isEmpty()) {
            sender.sendMessage("§7Welt-Beschränkung: §f" + String.join(", ", worlds));
        } else {
            sender.sendMessage("§7Welt-Beschränkung: §7Keine (alle Welten)");
        }
        sender.sendMessage("§7Permission-Rolle:  §f" + StaffRole.fromPermission(target).getFormatted());
        sender.sendMessage("§8§m                                      ");
    }

    /**
     * Prints the manual map, then the temp map, then the list of roles. Unlike info, temp entries
     * are listed without an expiry check.
     */
    private void showRoleList(CommandSender sender, String prefix) {
        sender.sendMessage("§8§m                                        ");
        sender.sendMessage(prefix + "§b§lAlle gesetzten Rollen");
        sender.sendMessage("§8§m                                        ");

        Map<UUID, StaffRole> manual = plugin.getRoleManager().getAllManualRoles();
        if (!manual.isEmpty()) {
            sender.sendMessage("§e§lManuelle Rollen:");
            for (var e : manual.entrySet()) {
                Player p = plugin.getServer().getPlayer(e.getKey());
                // An offline player has no name to show, so the first 8 characters of the UUID are
                // used; "123e4567-e89b-..." becomes "123e4567".
                String name = p != null ? p.getName() : e.getKey().toString().substring(0, 8);
                sender.sendMessage("  §7" + name + " §8→ §f" + e.getValue().getFormatted());
            }
        }

        Map<UUID, RoleManager.TempRoleEntry> temps = plugin.getRoleManager().getAllTempRoles();
        if (!temps.isEmpty()) {
            sender.sendMessage("§e§lTemp-Rollen:");
            for (var e : temps.entrySet()) {
                Player p = plugin.getServer().getPlayer(e.getKey());
                String name = p != null ? p.getName() : e.getKey().toString().substring(0, 8);
                sender.sendMessage("  §7" + name + " §8→ §f" + e.getValue().role.getFormatted() + " §8(§7" + e.getValue().getRemainingString() + "§8)");
            }
        }

        // The "no roles" line appears only when both maps are empty, so it never shows next to
        // either section.
        if (manual.isEmpty() && temps.isEmpty()) {
            sender.sendMessage("§7Keine manuell gesetzten Rollen.");
        }
        sender.sendMessage("§8§m                                        ");
        sender.sendMessage("§7Rollen: " + getRoleList());
    }

    private void sendUsage(CommandSender sender, String prefix) {
        sender.sendMessage(prefix + "§cVerwendung:");
        sender.sendMessage("§e/aaarole <Spieler> set <Rolle>          §7- Rolle setzen");
        sender.sendMessage("§e/aaarole <Spieler> temp <Rolle> <Min>   §7- Temporäre Rolle");
        sender.sendMessage("§e/aaarole <Spieler> clear                §7- Rolle entfernen");
        sender.sendMessage("§e/aaarole <Spieler> revoke               §7- Temp-Rolle widerrufen");
        sender.sendMessage("§e/aaarole <Spieler> info                 §7- Rolleninfo");
        sender.sendMessage("§e/aaarole <Spieler> worlds <w1,w2|clear> §7- Welt-Beschränkung");
        sender.sendMessage("§e/aaarole list                           §7- Alle Rollen");
        sender.sendMessage("§7Verfügbare Rollen: " + getRoleList());
    }

    /**
     * Lists role names in enum declaration order without PLAYER. Each name keeps its own colour
     * code, and the "§7, " separator sets grey between names.
     */
    private String getRoleList() {
        return Arrays.stream(StaffRole.values())
                .filter(r -> r != StaffRole.PLAYER)
                .map(r -> r.color + r.displayName)
                .collect(Collectors.joining("§7, "));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        // "list" is always offered first, whatever has been typed. Online player names are
        // filtered by a case-insensitive prefix.
        if (args.length == 1) {
            List<String> names = new ArrayList<>(Collections.singletonList("list"));
            String prefix = args[0].toLowerCase();
            plugin.getServer().getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(n -> n.toLowerCase().startsWith(prefix))
                    .forEach(names::add);
            return names;
        }
        // The subcommand names are returned unfiltered; the client narrows them down.
        if (args.length == 2) return Arrays.asList("set", "temp", "clear", "revoke", "info", "worlds");
        if (args.length == 3 && (args[1].equalsIgnoreCase("set") || args[1].equalsIgnoreCase("temp"))) {
            // Offers lowercased enum constant names, minus PLAYER, that start with the typed text.
            // The role argument sits at index 2 for both set and temp.
            return Arrays.stream(StaffRole.values())
                    .filter(r -> r != StaffRole.PLAYER)
                    .map(r -> r.name().toLowerCase())
                    .filter(r -> r.startsWith(args[2].toLowerCase()))
                    .collect(Collectors.toList());
        }
        if (args.length == 4 && args[1].equalsIgnoreCase("temp")) {
            // Suggested durations in minutes; by the confirmation logic, "0" is shown as
            // permanent.
            return Arrays.asList("30", "60", "120", "480", "1440", "0");
        }
        // Suggests loaded world names that start with the text typed so far.
        if (args.length == 3 && args[1].equalsIgnoreCase("worlds")) {
            return plugin.getServer().getWorlds().stream()
                    .map(World::getName)
                    .filter(w -> w.toLowerCase().startsWith(args[2].toLowerCase()))
                    .collect(Collectors.toList());
        }
        // Positions with no suggestions get a new empty list instead of null.
        return new ArrayList<>();
    }
}
