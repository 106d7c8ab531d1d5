/*
 * Watches commands before they run. Each command is counted and may be logged, then refused if it
 * is console-only, blocked for admins or over the per-minute limit. It is then checked for
 * repetition and finally handed by name to the op, kick/ban or vanish handler. Per-player
 * counters, time windows and the vanish start time live in the PlayerData fetched once per command
 * and shared by all steps. Each refusal returns at once, so later checks never see a command an
 * earlier one cancelled.
 */
package de.lantavio.listeners;

import de.lantavio.LantaVio;
import de.lantavio.managers.PlayerDataManager;
import de.lantavio.utils.AAAAction;

import java.util.Arrays;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * Befehls-Überwachung: Zählung, Logging, Konsolen- und Admin-Sperren, Rate-Limit, Anti-Spam,
 * OP-Schutz, Kick/Ban-Schutz und Vanish.
 */
public class CommandListener implements Listener {

    private final LantaVio plugin;

    public CommandListener(LantaVio plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGH runs before MONITOR listeners such as AntiGodmodeListener, which skip cancelled events,
     * so a command refused here is not reported as god mode.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (!plugin.getConfigManager().isCommandMonitor()) return;

        Player player = event.getPlayer();
        if (player.hasPermission("aaa.exempt")) return;
        if (plugin.getBypassManager().hasBypass(player)) return;

        String rawMessage = event.getMessage();
        // Splitting on runs of whitespace, "/kick Bob  too slow" yields /kick, Bob, too and slow.
        String[] args = rawMessage.split("\\s+");
        // First token, lowercased, without its slash; list entries in the config are bare names.
        String cmd = args[0].substring(1).toLowerCase();
        PlayerDataManager.PlayerData data = plugin.getPlayerDataManager().getData(player);
        long now = System.currentTimeMillis();

        // Zählen: jeder Befehl, auch ein später abgelehnter
        plugin.getStatsManager().recordCommand(player.getUniqueId());
        plugin.getSessionManager().recordCommand(player.getUniqueId());
        plugin.getSessionManager().recordAction(player.getUniqueId(), "Befehl: " + rawMessage);

        // Loggen
        if (plugin.getConfigManager().isCommandLog()
                && (player.hasPermission("aaa.admin") || containsIgnoreCase(plugin.getConfigManager().getAlwaysLogCommands(), cmd))) {
            // The entry is the whole message with its arguments, written before any refusal below,
            // so refused commands are logged as well.
            plugin.getLogManager().log(player.getName(), AAAAction.COMMAND_EXECUTE, rawMessage);
        }

        // Nur-Konsole-Befehle
        if (containsIgnoreCase(plugin.getConfigManager().getConsoleOnlyCommands(), cmd)) {
            // Console-only is checked first and applies to admins too; unlike the admin block
            // below, it refuses without a violation.
            event.setCancelled(true);
            player.sendMessage(plugin.getConfigManager().getPrefix()
                + "§cDer Befehl §e/" + cmd + " §cist nur über die Konsole erlaubt.");
            return;
        }

        // Für Admins gesperrte Befehle
        if (player.hasPermission("aaa.admin")
                && containsIgnoreCase(plugin.getConfigManager().getBlockedForAdmins(), cmd)) {
            event.setCancelled(true);
            player.sendMessage(plugin.getConfigManager().getPrefix()
                + "§cDer Befehl §e/" + cmd + " §cist für Admins gesperrt.");
            plugin.getViolationManager().addViolation(player,
                "Für Admins gesperrter Befehl: /" + cmd, AAAAction.COMMAND_BLOCKED);
            return;
        }

        // --- Max Befehle pro Minute ---
        int maxPerMin = plugin.getConfigManager().getMaxCommandsPerMinute();
        // A limit of zero or less turns the check off. The window is fixed, not sliding: it starts
        // with the first command after more than 60 s since the last start. With a limit of 10,
        // the 11th command in that minute is cancelled with a violation. Refused commands still
        // raise the count, so every further one until the window ends is refused too.
        if (maxPerMin > 0) {
            if (now - data.commandMinuteStart > 60_000) {
                data.commandsThisMinute = 0;
                data.commandMinuteStart = now;
            }
            data.commandsThisMinute++;
            if (data.commandsThisMinute > maxPerMin) {
                event.setCancelled(true);
                player.sendMessage(plugin.getConfigManager().getPrefix()
                    + "§cZu viele Befehle. Bitte warte.");
                plugin.getViolationManager().addViolation(player,
                    "Befehls-Limit überschritten: " + data.commandsThisMinute + "/" + maxPerMin,
                    AAAAction.COMMAND_SPAM);
                return;
            }
        }

        // --- Anti-Spam: wiederholte Befehle ---
        if (plugin.getConfigManager().isAntiSpamEnabled() && plugin.getConfigManager().isDetectRepeatedCommands()) {
            // The window is configured in seconds and runs from the first message of a run of
            // equal ones, not from the latest.
            long windowMs = plugin.getConfigManager().getRepeatedCommandWindow() * 1000L;
            // The whole message counts as the same command, ignoring case. A different command or
            // an elapsed window starts a new count.
            if (rawMessage.equalsIgnoreCase(data.lastCommand) && now - data.repeatedCommandWindowStart <= windowMs) {
                data.repeatedCommandCount++;
            } else {
                data.lastCommand                = rawMessage;
                data.repeatedCommandCount       = 1;
                data.repeatedCommandWindowStart = now;
            }
            int threshold = plugin.getConfigManager().getRepeatedCommandThreshold();
            // The command is not cancelled; only a violation is added, and once the count reaches
            // the threshold each further repeat adds another. With a threshold of 3, the 3rd and
            // the 4th identical message in the window each give one.
            if (data.repeatedCommandCount >= threshold) {
                plugin.getViolationManager().addViolation(player,
                    "Befehl " + data.repeatedCommandCount + "x wiederholt: " + rawMessage,
                    AAAAction.COMMAND_SPAM);
            }
        }

        // OP-Schutz
        if (plugin.getConfigManager().isOpMonitor() && cmd.equals("op")) {
            handleOpCommand(player, args, event);
            return;
        }

        // Kick- und Ban-Schutz
        if (plugin.getConfigManager().isKickBanMonitor()
                && (cmd.equals("kick") || cmd.equals("ban"))) {
            handleKickBanCommand(player, args, cmd.equals("ban"), data, now, event);
            return;
        }

        // Vanish-Überwachung
        if (plugin.getConfigManager().isVanishMonitor() && (cmd.equals("vanish") || cmd.equals("v"))) {
            handleVanishCommand(player, data, now);
        }
    }

    private void handleOpCommand(Player player, String[] args, PlayerCommandPreprocessEvent event) {
        // When op is console-only, the command is only refused: no log, webhook or broadcast
        // follows.
        if (plugin.getConfigManager().isOpConsoleOnly()) {
            event.setCancelled(true);
            player.sendMessage(plugin.getConfigManager().getPrefix()
                + "§cOP darf nur über die Konsole vergeben werden.");
            return;
        }

        String targetName = args.length > 1 ? args[1] : "?";
        if (plugin.getConfigManager().isOpLog()) {
            plugin.getLogManager().log(player.getName(), AAAAction.OP_GRANT, "OP vergeben an " + targetName);
            // Also posts the Discord webhook when one is configured.
            plugin.getExtendedLogManager().logOpGrant(player, targetName);
        }

        if (plugin.getConfigManager().isOpInstantNotify()) {
            plugin.getAlertManager().broadcastToAdmins(plugin.getConfigManager().getPrefix()
                + "§c§l[OP] §e" + player.getName() + " §7gibt §e" + targetName + " §7OP!");
        }
    }

    /**
     * Reads /kick <target> [reason] and /ban <target> [reason]. Without a target the command only
     * shows its usage, so nothing is checked.
     */
    private void handleKickBanCommand(Player player, String[] args, boolean isBan,
                                      PlayerDataManager.PlayerData data, long now,
                                      PlayerCommandPreprocessEvent event) {
        if (args.length < 2) return;
        String targetName = args[1];
        // Arguments after the target are joined with single spaces, so "/ban Bob griefing  spawn"
        // gives the reason "griefing spawn", and no further words give an empty reason.
        String reason     = String.join(" ", Arrays.copyOfRange(args, 2, args.length));

        // Grund prüfen
        if (plugin.getConfigManager().isKickBanRequireReason()) {
            int minLength = plugin.getConfigManager().getMinReasonLength();
            // The length is counted on the joined reason, e.g. "afk" has 3 characters and fails a
            // minimum of 5. This refusal adds no violation.
            if (reason.length() < minLength) {
                event.setCancelled(true);
                player.sendMessage(plugin.getConfigManager().getPrefix()
                    + "§cBitte gib einen Grund mit mindestens §e" + minLength + " §cZeichen an.");
                return;
            }
        } else if (reason.isEmpty()) {
            // Der Standardgrund steht im Befehl und im Log für den fehlenden Grund
            reason = plugin.getConfigManager().getDefaultKickReason();
            event.setMessage(event.getMessage() + " " + reason);
        }

        // Admins schützen
        Player target = plugin.getServer().getPlayer(targetName);
        // Only an online player is resolved here, so the protection covers admins who are online;
        // a holder of aaa.superadmin may kick or ban admins.
        if (plugin.getConfigManager().isProtectAdmins() && target != null
                && target.hasPermission("aaa.admin") && !player.hasPermission("aaa.superadmin")) {
            event.setCancelled(true);
            player.sendMessage(plugin.getConfigManager().getPrefix()
                + "§cDu kannst den Admin §e" + target.getName() + " §cnicht " + (isBan ? "bannen" : "kicken") + ".");
            return;
        }

        // --- Limits: Kicks pro Stunde, Bans pro Tag ---
        if (isBan) {
            int maxBans = plugin.getConfigManager().getMaxBansPerDay();
            if (maxBans > 0) {
                // 86_400_000 ms is 24 hours. As with the minute limit, the window is fixed, and
                // each attempt is counted before the check, refused ones included. Commands
                // refused above for their reason or their target are not counted.
                if (now - data.banDayStart > 86_400_000) {
                    data.bansThisDay = 0;
                    data.banDayStart = now;
                }
                data.bansThisDay++;
                if (data.bansThisDay > maxBans) {
                    refuseLimit(player, event, "Ban-Limit überschritten: " + data.bansThisDay + "/" + maxBans + " pro Tag",
                        AAAAction.BAN);
                    return;
                }
            }
        } else {
            int maxKicks = plugin.getConfigManager().getMaxKicksPerHour();
            if (maxKicks > 0) {
                // 3_600_000 ms is one hour; with a limit of 5, the 6th kick in that hour is
                // refused.
                if (now - data.kickHourStart > 3_600_000) {
                    data.kicksThisHour = 0;
                    data.kickHourStart = now;
                }
                data.kicksThisHour++;
                if (data.kicksThisHour > maxKicks) {
                    refuseLimit(player, event, "Kick-Limit überschritten: " + data.kicksThisHour + "/" + maxKicks + " pro Stunde",
                        AAAAction.KICK);
                    return;
                }
            }
        }

        // --- Erfolgreicher Kick/Ban ---
        if (isBan) {
            // Statistics and the extended log are reached only when every check passed, and every
            // ban recorded here counts as permanent.
            plugin.getStatsManager().recordBan(player.getUniqueId());
            // Also posts the Discord webhook when one is configured.
            plugin.getExtendedLogManager().logBan(player, targetName, reason, "permanent");
        } else {
            plugin.getStatsManager().recordKick(player.getUniqueId());
            plugin.getExtendedLogManager().logKick(player, targetName, reason);
        }
    }

    /**
     * Shared refusal for the kick and ban limits: the player sees the reason, and the violation
     * carries the KICK or BAN action.
     */
    private void refuseLimit(Player player, PlayerCommandPreprocessEvent event, String reason, AAAAction action) {
        event.setCancelled(true);
        player.sendMessage(plugin.getConfigManager().getPrefix() + "§c" + reason + ". Bitte warte.");
        plugin.getViolationManager().addViolation(player, reason, action);
    }

    /**
     * vanishStartTime 0 means not vanished, so each /vanish toggles between start and end.
     */
    private void handleVanishCommand(Player player, PlayerDataManager.PlayerData data, long now) {
        boolean starting = data.vanishStartTime == 0;
        // Example: vanished at 0 and ended at 125000 ms gives 125000 / 60000 = 2 minutes and
        // 125000 % 60000 / 1000 = 5 seconds, i.e. "2m 5s".
        long durationMs  = starting ? 0 : now - data.vanishStartTime;
        data.vanishStartTime = starting ? now : 0;
        String detail = starting ? "Vanish aktiviert"
            : "Vanish deaktiviert nach " + (durationMs / 60000) + "m " + (durationMs % 60000 / 1000) + "s";

        // The action log and the extended log both depend on the vanish-log setting; the admin
        // broadcast below does not.
        if (plugin.getConfigManager().isVanishLog()) {
            plugin.getLogManager().log(player.getName(),
                starting ? AAAAction.VANISH_START : AAAAction.VANISH_END, detail);
            plugin.getExtendedLogManager().logVanish(player, starting);
        }

        if (plugin.getConfigManager().isVanishNotifyAdmins()) {
            plugin.getAlertManager().broadcastToAdmins(plugin.getConfigManager().getPrefix()
                + "§8[Vanish] §e" + player.getName() + " §7→ §f" + detail);
        }

        // Max-Vanish-Zeit in Minuten, 0 = kein Limit
        int maxMinutes = plugin.getConfigManager().getMaxVanishTime();
        // Checked only when vanish ends, so a player who stays vanished gets no violation yet.
        // With a limit of 30 minutes, ending after 31 gives one. The long multiplication keeps
        // large minute values from overflowing int.
        if (!starting && maxMinutes > 0 && durationMs > maxMinutes * 60_000L) {
            plugin.getViolationManager().addViolation(player,
                "Vanish länger als " + maxMinutes + " Minuten: " + detail, AAAAction.VANISH_END);
        }
    }

    /**
     * Entries match the whole command name, ignoring case, so a namespaced form matches only an
     * entry written that way.
     */
    private boolean containsIgnoreCase(List<String> list, String cmd) {
        return list.stream().anyMatch(c -> c.equalsIgnoreCase(cmd));
    }
}
