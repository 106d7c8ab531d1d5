/*
 * Decides whether a player teleport may happen and records the ones that do. It first skips
 * everything when monitoring is off, for exempt or bypassed players, and for portal, chorus fruit
 * and dismount causes. It then applies a per-player cooldown, a per-minute counter and an optional
 * cross-world block, and any of these cancels the event. Only a teleport that passes every check
 * stamps lastTeleport, is logged, is counted in stats and session, and is reported to watchers.
 * The timing state lives in the PlayerData returned by PlayerDataManager, the same objects
 * TimeWeatherListener uses for its own counters.
 */
package de.lantavio.listeners;

import de.lantavio.LantaVio;
import de.lantavio.managers.PlayerDataManager;
import de.lantavio.utils.AAAAction;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Teleport-Listener.
 */
public class TeleportListener implements Listener {

    /**
     * Gives access to every manager; each setting is read again on every event, so config changes
     * apply to the next teleport.
     */
    private final LantaVio plugin;

    public TeleportListener(LantaVio plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGH runs after lower-priority handlers, and ignoreCancelled skips events they already
     * cancelled, so cancelled teleports are neither checked nor counted.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        // With the monitor switched off, nothing below runs, including logging and stats.
        if (!plugin.getConfigManager().isTeleportMonitor()) return;

        Player player = event.getPlayer();
        // Exempt and bypassed players leave before any counter is touched, so their teleports are
        // neither limited nor logged here.
        if (player.hasPermission("aaa.exempt")) return;
        if (plugin.getBypassManager().hasBypass(player)) return;

        // Portal-, Chorus- und Absteige-Teleports ignorieren
        PlayerTeleportEvent.TeleportCause cause = event.getCause();
        // These causes return before the cooldown and counter code, so they never use up the
        // cooldown or the per-minute limit.
        if (cause == PlayerTeleportEvent.TeleportCause.NETHER_PORTAL
                || cause == PlayerTeleportEvent.TeleportCause.END_PORTAL
                || cause == PlayerTeleportEvent.TeleportCause.END_GATEWAY
                || cause == PlayerTeleportEvent.TeleportCause.CHORUS_FRUIT
                || cause == PlayerTeleportEvent.TeleportCause.DISMOUNT) {
            return;
        }

        Location from = event.getFrom();
        Location to = event.getTo();
        // With no destination there is nothing to check or record.
        if (to == null) return;

        PlayerDataManager.PlayerData data = plugin.getPlayerDataManager().getData(player);

        // --- Teleport-Cooldown ---
        int cooldownSec = plugin.getConfigManager().getTeleportCooldown();
        if (cooldownSec > 0) {
            long now = System.currentTimeMillis();
            // The cooldown is measured from the last teleport that got through, because cancelled
            // ones never update lastTeleport. Example: a cooldown of 5 with the last teleport 2300
            // ms ago gives 2300 < 5000, so the event is cancelled and remSec = 5 - 2300/1000 = 5 -
            // 2 = 3.
            if (now - data.lastTeleport < (long) cooldownSec * 1000) {
                long remSec = cooldownSec - (now - data.lastTeleport) / 1000;
                player.sendMessage(plugin.getConfigManager().getPrefix()
                    + "§cBitte warte noch §e" + remSec + " §cSekunden vor dem nächsten Teleport.");
                event.setCancelled(true);
                return;
            }
        }

        // --- Max Teleports pro Minute ---
        int maxPerMin = plugin.getConfigManager().getMaxTeleportPerMinute();
        if (maxPerMin > 0) {
            long now = System.currentTimeMillis();
            // The window is fixed rather than sliding: the count resets only once more than 60 000
            // ms have passed since the window started.
            if (now - data.teleportMinuteStart > 60_000) {
                data.teleportsThisMinute = 0;
                data.teleportMinuteStart = now;
            }
            // The counter rises before the test and also for attempts that are then refused. With
            // maxPerMin 3, the fourth teleport in a window makes the count 4 > 3, which cancels it
            // and records a violation, and every later attempt in that window is refused as well.
            data.teleportsThisMinute++;
            if (data.teleportsThisMinute > maxPerMin) {
                player.sendMessage(plugin.getConfigManager().getPrefix()
                    + "§cZu viele Teleportationen. Bitte warte.");
                event.setCancelled(true);
                plugin.getViolationManager().addViolation(player,
                    "Teleport-Limit überschritten: " + data.teleportsThisMinute + "/" + maxPerMin,
                    AAAAction.TELEPORT);
                return;
            }
        }

        // --- Welt-übergreifende Teleports ---
        if (plugin.getConfigManager().isTeleportMonitor()) {
            // The cross-world rule is read straight from the config key, defaults to false, and
            // compares world names. It fires only when both worlds are known and the player lacks
            // aaa.bypass.
            if (plugin.getConfig().getBoolean("teleport.restrict-cross-world", false)) {
                if (from.getWorld() != null && to.getWorld() != null
                        && !from.getWorld().getName().equals(to.getWorld().getName())
                        && !player.hasPermission("aaa.bypass")) {
                    player.sendMessage(plugin.getConfigManager().getPrefix()
                        + "§cWorld-übergreifende Teleportation ist nicht erlaubt.");
                    event.setCancelled(true);
                    return;
                }
            }
        }

        // --- Erfolgreicher Teleport ---
        data.lastTeleport = System.currentTimeMillis();

        // The destination is written to two logs, and "Unbekannt" stands in when the world is
        // null.
        if (plugin.getConfigManager().isTeleportLog()) {
            String destination = to.getWorld() != null
                ? to.getWorld().getName() + " " + to.getBlockX() + "/" + to.getBlockY() + "/" + to.getBlockZ()
                : "Unbekannt";
            plugin.getLogManager().log(player.getName(), AAAAction.TELEPORT,
                "Teleportiert nach " + destination + " [" + cause.name() + "]");
            String origin = from.getWorld() != null
                ? from.getWorld().getName() + " " + from.getBlockX() + "/" + from.getBlockY() + "/" + from.getBlockZ()
                : "Unbekannt";
            plugin.getExtendedLogManager().logTeleport(player, origin, destination);
        }

        // Stats and session counts are recorded whether or not teleport logging is on.
        plugin.getStatsManager().recordTeleport(player.getUniqueId());
        plugin.getSessionManager().recordTeleport(player.getUniqueId());

        // The watch alert reaches only admins registered as watchers of this player (see
        // AlertManager.sendWatchAlert).
        if (plugin.getWatchManager().isBeingWatched(player.getUniqueId())) {
            String dest = to.getWorld() != null
                ? to.getWorld().getName() + " " + to.getBlockX() + "/" + to.getBlockY() + "/" + to.getBlockZ()
                : "?";
            plugin.getAlertManager().sendWatchAlert(player, "Teleportiert → " + dest);
        }
    }
}
