/*
 * Classifies each player command by its first word and routes it to at most one of four handlers,
 * tried in this order: time, weather, broadcast, server. The first word is lowercased, with the
 * slash and any namespace prefix removed. Every handler logs the command and alerts admins; the
 * time, broadcast and server handlers may also cancel it. Only the time handler keeps state: a
 * per-player counter in PlayerData over a fixed one-minute window.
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
 * Überwacht Zeit-, Wetter-, Broadcast- und Serverbefehle.
 */
public class TimeWeatherListener implements Listener {

    /**
     * Matching against the lists below is exact on the stripped, lowercase command word.
     */
    private final LantaVio plugin;

    // Zeit-Befehle
    private static final List<String> TIME_COMMANDS = Arrays.asList(
        "time", "minecraft:time", "daylock", "alwaysday"
    );

    // Wetter-Befehle
    private static final List<String> WEATHER_COMMANDS = Arrays.asList(
        "weather", "minecraft:weather", "toggledownfall"
    );

    // Server-Befehle
    private static final List<String> SERVER_COMMANDS = Arrays.asList(
        "stop", "restart", "reload", "minecraft:reload",
        "timings", "tps", "whitelist", "blacklist"
    );

    // Broadcast-Befehle
    private static final List<String> BROADCAST_COMMANDS = Arrays.asList(
        "say", "broadcast", "bc", "announce", "minecraft:say"
    );

    public TimeWeatherListener(LantaVio plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        String rawMessage = event.getMessage();
        // Without a namespace, so /minecraft:stop counts as stop.
        String cmd = rawMessage.split(" ")[0].substring(1).toLowerCase().replaceFirst("^[^:]*:", "");

        // Exemption is checked after parsing, and exempt or bypassed players skip every category,
        // including logging.
        if (player.hasPermission("aaa.exempt")) return;
        if (plugin.getBypassManager().hasBypass(player)) return;

        // Zeit-Überwachung
        if (plugin.getConfigManager().isTimeWeatherMonitor() && TIME_COMMANDS.contains(cmd)) {
            handleTimeCommand(player, rawMessage, event);
            return;
        }

        // Wetter-Überwachung
        if (plugin.getConfigManager().isTimeWeatherMonitor() && WEATHER_COMMANDS.contains(cmd)) {
            handleWeatherCommand(player, rawMessage, event);
            return;
        }

        // Broadcast-Überwachung
        if (plugin.getConfigManager().isBroadcastMonitor() && BROADCAST_COMMANDS.contains(cmd)) {
            handleBroadcastCommand(player, rawMessage, event);
            return;
        }

        // Server-Befehle
        if (plugin.getConfigManager().isServerCommandMonitor() && SERVER_COMMANDS.contains(cmd)) {
            handleServerCommand(player, rawMessage, event);
        }
    }

    /**
     * Every time command is logged and recorded before the limit test, so commands that end up
     * cancelled still appear in the logs. The window logic matches the teleport limit: a reset
     * after more than 60 000 ms, then an increment.
     */
    private void handleTimeCommand(Player player, String detail, PlayerCommandPreprocessEvent event) {
        int maxChanges = plugin.getConfig().getInt("time-weather.max-time-changes-per-minute", 5);
        PlayerDataManager.PlayerData data = plugin.getPlayerDataManager().getData(player);
        long now = System.currentTimeMillis();

        // Rate-Limit Check
        if (now - data.timeCommandMinuteStart > 60_000) {
            data.timeCommandCount = 0;
            data.timeCommandMinuteStart = now;
        }
        data.timeCommandCount++;

        // Immer loggen
        plugin.getLogManager().log(player.getName(), AAAAction.TIME_CHANGE, detail);
        plugin.getSessionManager().recordAction(player.getUniqueId(), "Zeit geändert: " + detail);

        // With the default of 5, the sixth command in a window gives 6 > 5. If block-on-limit is
        // set, the command is cancelled and a violation is recorded; otherwise admins only get a
        // warning. Commands within the limit produce an ordinary action alert.
        if (data.timeCommandCount > maxChanges) {
            if (plugin.getConfig().getBoolean("time-weather.block-on-limit", false)) {
                event.setCancelled(true);
                player.sendMessage(plugin.getConfigManager().getPrefix()
                    + "§cDu änderst die Zeit zu oft. Bitte warte.");
                plugin.getViolationManager().addViolation(player,
                    "Zeit-Änderungs-Limit überschritten: " + data.timeCommandCount + "/" + maxChanges,
                    AAAAction.TIME_CHANGE);
            } else {
                plugin.getAlertManager().broadcastToAdmins(
                    plugin.getConfigManager().getPrefix()
                    + "§e" + player.getName() + " §7ändert Zeit sehr oft: §f" + detail
                );
            }
        } else {
            plugin.getAlertManager().sendActionAlert(player, "Zeit geändert: " + detail);
        }
    }

    /**
     * Weather commands have no limit and are never cancelled; they are only logged, recorded and
     * announced.
     */
    private void handleWeatherCommand(Player player, String detail, PlayerCommandPreprocessEvent event) {
        plugin.getLogManager().log(player.getName(), AAAAction.WEATHER_CHANGE, detail);
        plugin.getSessionManager().recordAction(player.getUniqueId(), "Wetter geändert: " + detail);
        plugin.getAlertManager().sendActionAlert(player, "Wetter geändert: " + detail);

        if (plugin.getWatchManager().isBeingWatched(player.getUniqueId())) {
            plugin.getAlertManager().sendWatchAlert(player, "Wetter: " + detail);
        }
    }

    /**
     * The admin report goes out before the permission check, so blocked broadcasts are reported
     * too. The text shown is cut to 60 characters plus "...": for example, a 75-character command
     * shows its first 60 characters.
     */
    private void handleBroadcastCommand(Player player, String detail, PlayerCommandPreprocessEvent event) {
        plugin.getLogManager().log(player.getName(), AAAAction.BROADCAST, detail);
        plugin.getSessionManager().recordAction(player.getUniqueId(), "Broadcast: " + detail);

        // Broadcasts immer an alle Admins melden
        plugin.getAlertManager().broadcastToAdmins(
            plugin.getConfigManager().getPrefix()
            + "§6[Broadcast] §e" + player.getName()
            + "§7: §f" + (detail.length() > 60 ? detail.substring(0, 60) + "..." : detail)
        );

        // Optional: Broadcasts ohne Berechtigung blockieren
        if (plugin.getConfig().getBoolean("broadcast.require-permission", false)
                && !player.hasPermission("aaa.broadcast")) {
            // Broadcasts are refused only when require-permission is on and the player lacks
            // aaa.broadcast.
            event.setCancelled(true);
            player.sendMessage(plugin.getConfigManager().getPrefix()
                + "§cDu hast keine Berechtigung für Broadcasts.");
            plugin.getViolationManager().addViolation(
                player, "Broadcast ohne Berechtigung versucht", AAAAction.BROADCAST);
        }
    }

    /**
     * Every server command is logged, announced to admins and marked suspicious in the session,
     * whether or not it is then cancelled.
     */
    private void handleServerCommand(Player player, String detail, PlayerCommandPreprocessEvent event) {
        plugin.getLogManager().log(player.getName(), AAAAction.SERVER_COMMAND, detail);

        // Sofortiger Admin-Alert für Server-Befehle
        plugin.getAlertManager().broadcastToAdmins(
            plugin.getConfigManager().getPrefix()
            + "§c§l[SERVER] §e" + player.getName() + " §7führt aus: §f" + detail
        );

        plugin.getSessionManager().addSuspicious(player.getUniqueId(), "Server-Befehl: " + detail);

        // /stop nur für SuperAdmins
        String cmd = detail.split(" ")[0].substring(1).replaceFirst("^[^:]*:", "");
        if (cmd.equalsIgnoreCase("stop") && !player.hasPermission("aaa.superadmin")) {
            event.setCancelled(true);
            player.sendMessage(plugin.getConfigManager().getPrefix()
                + "§cNur SuperAdmins dürfen den Server stoppen!");
            plugin.getViolationManager().addViolation(
                player, "Versuchte Server-Stop ohne SuperAdmin", AAAAction.SERVER_COMMAND);
        }
    }
}
