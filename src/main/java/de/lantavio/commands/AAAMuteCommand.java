/*
 * Runs both muting and unmuting from one executor, chosen by the command's registered name, plus a
 * "list" subcommand showing every entry from the mute manager. Targets must be online. A numeric
 * second argument is taken as the duration in minutes and the rest as the reason; otherwise
 * everything after the name is the reason. Zero or negative durations become permanent mutes.
 * Muting an admin requires a superadmin sender, and mutes issued by players also go to the
 * extended log.
 */
package de.lantavio.commands;

import de.lantavio.LantaVio;
import de.lantavio.managers.MuteManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * /aaamute <Spieler> [Minuten] [Grund]
 * /aaaunmute <Spieler>
 * /aaamute list – listet alle gemuteten Spieler
 *
 * Unterstützt dauerhafte (0 Minuten) und befristete Mutes.
 */
public class AAAMuteCommand implements TabExecutor {

    private final LantaVio plugin;

    public AAAMuteCommand(LantaVio plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("aaa.admin")) {
            sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }
        String prefix = plugin.getConfigManager().getPrefix();
        // One executor serves both commands. The command's own name decides, so lantavio:aaaunmute
        // unmutes as well.
        boolean isUnmute = cmd.getName().equalsIgnoreCase("aaaunmute");

        // ─── Liste anzeigen ───────────────────────────────────────────────────
        if (args.length > 0 && args[0].equalsIgnoreCase("list")) {
            // This check runs before any target lookup, so the word list always opens the list,
            // under the unmute command too.
            showMuteList(sender, prefix);
            return true;
        }

        if (args.length < 1) {
            // The usage line echoes the label actually typed, so an alias shows as typed, and it
            // drops the duration and reason parts for unmute.
            sender.sendMessage(prefix + "§cVerwendung: /" + label
                + (isUnmute ? " <Spieler>" : " <Spieler> [Minuten] [Grund]")
                + " | /aaamute list");
            return true;
        }

        // Only online players can be targeted; an offline name gets player-not-found.
        Player target = plugin.getServer().getPlayer(args[0]);
        if (target == null) {
            sender.sendMessage(plugin.getConfigManager().getMessage("player-not-found", "{player}", args[0]));
            return true;
        }

        if (isUnmute) {
            // The manager reports false when the target was not muted, which selects the "ist
            // nicht gemuted" reply.
            if (!plugin.getMuteManager().unmute(target, sender.getName())) {
                sender.sendMessage(prefix + "§e" + target.getName() + " §cist nicht gemuted.");
            } else {
                sender.sendMessage(prefix + "§a" + target.getName() + " §7wurde entmutet.");
            }
            return true;
        }

        // ─── Mute ─────────────────────────────────────────────────────────────
        if (target.hasPermission("aaa.admin") && !sender.hasPermission("aaa.superadmin")) {
            sender.sendMessage(prefix + "§cDu kannst keine anderen Admins muten.");
            return true;
        }

        // The defaults mean that a plain "/aaamute Name" is a permanent mute with the placeholder
        // reason.
        long durationMinutes = 0;
        boolean durationParsed = false;
        String reason = "Kein Grund angegeben";
        if (args.length >= 2) {
            try {
                // Examples: "Bob 30 Spam Links" gives 30 minutes with reason "Spam Links". "Bob
                // Spam" fails to parse, so the mute is permanent with reason "Spam". "Bob -5" is
                // clamped to 0, a permanent mute with the default reason.
                durationMinutes = Long.parseLong(args[1]);
                durationParsed = true;
                if (durationMinutes < 0) durationMinutes = 0;
            } catch (NumberFormatException e) {
                // args[1] ist der Grund, nicht die Dauer
                reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            }
        }
        // The durationParsed guard stops a reason already built from args[1] onward from being
        // overwritten by the shorter args[2] onward.
        if (args.length >= 3 && durationParsed) {
            reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        }

        plugin.getMuteManager().mute(target, reason, sender.getName(), durationMinutes);
        // Any duration of zero or less is shown as permanent, matching the clamping above.
        String durationStr = durationMinutes <= 0 ? "permanent" : durationMinutes + " Minuten";
        // Only player senders are written to the extended log; console mutes skip it.
        if (sender instanceof Player admin)
            plugin.getExtendedLogManager().logMute(admin, target.getName(), reason, durationStr);
        sender.sendMessage(prefix + "§e" + target.getName()
            + " §7wurde für §f" + durationStr + " §7gemuted. Grund: §f" + reason);
        return true;
    }

    /**
     * Prints every mute the manager holds, one line each with reason, duration text and issuer.
     */
    private void showMuteList(CommandSender sender, String prefix) {
        Map<UUID, MuteManager.MuteEntry> mutes = plugin.getMuteManager().getAllMutes();
        sender.sendMessage("§8§m                                  ");
        sender.sendMessage(prefix + "§bGemutete Spieler §7(" + mutes.size() + ")");
        sender.sendMessage("§8§m                                  ");
        if (mutes.isEmpty()) {
            sender.sendMessage("§7Keine gemuteten Spieler.");
        } else {
            for (Map.Entry<UUID, MuteManager.MuteEntry> e : mutes.entrySet()) {
                Player p = plugin.getServer().getPlayer(e.getKey());
                // Players who are not online cannot be named here, so the first eight characters
                // of the UUID string (its first hyphen-free group) are shown instead.
                String name = p != null ? p.getName() : e.getKey().toString().substring(0, 8);
                sender.sendMessage("§e" + name + " §7- §f" + e.getValue().reason
                    + " §8| §7" + e.getValue().getDurationString()
                    + " §8| §7von §f" + e.getValue().mutedBy);
            }
        }
        sender.sendMessage("§8§m                                  ");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        if (args.length == 1) {
            // "list" is always offered first, even when it does not match what was typed; player
            // names are prefix-filtered.
            List<String> opts = new ArrayList<>(Collections.singletonList("list"));
            String partial = args[0].toLowerCase();
            plugin.getServer().getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(n -> n.toLowerCase().startsWith(partial))
                .forEach(opts::add);
            return opts;
        }
        // Duration and reason suggestions apply only to the mute command, since unmute takes no
        // further arguments.
        if (args.length == 2 && !cmd.getName().equalsIgnoreCase("aaaunmute")) {
            return Arrays.asList("5", "10", "30", "60", "120", "permanent");
        }
        if (args.length == 3 && !cmd.getName().equalsIgnoreCase("aaaunmute")) {
            return Arrays.asList("Spam", "Chat-Missbrauch", "Beleidigung", "Admin-Missbrauch");
        }
        return new ArrayList<>();
    }
}
