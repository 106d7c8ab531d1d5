/*
 * Records player joins and quits. On join, the stored first-seen and last-seen times and the known
 * name are updated, a session starts for admins, and a log entry with IP, game mode and OP status
 * is written. Admins get a broadcast, and an admin who joins is later told how many reports are
 * open. On quit, last-seen is updated, the freeze state is logged, the admin session ends, speed
 * data is removed and a quitting watched player is announced.
 */
package de.lantavio.listeners;

import de.lantavio.LantaVio;
import de.lantavio.managers.PlayerDataManager;
import de.lantavio.utils.AAAAction;

import java.net.InetSocketAddress;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerListener implements Listener {

    private final LantaVio plugin;

    public PlayerListener(LantaVio plugin) {
        this.plugin = plugin;
    }

    /**
     * Beim Joinen:
     * 1. Spielerdaten aktualisieren
     * 2. Session starten
     * 3. Logging (IP, GameMode, OP)
     * 4. Admin-Benachrichtigung
     * 5. Offene Reports anzeigen
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        PlayerDataManager.PlayerData data = plugin.getPlayerDataManager().getData(player);
        data.lastKnownName = player.getName();
        // Zero marks a player never seen before, so the first join time is written once and kept.
        if (data.firstSeen == 0) data.firstSeen = System.currentTimeMillis();
        data.lastSeen = System.currentTimeMillis();

        // Statistik: Name aktualisieren
        plugin.getStatsManager().getStats(player.getUniqueId()).lastKnownName = player.getName();

        // Session starten wenn Admin
        if (player.hasPermission("aaa.admin")) {
            // Sessions exist only for holders of aaa.admin, and the quit handler ends them under
            // the same permission check.
            plugin.getSessionManager().startSession(player);
        }

        // IP loggen
        String ip = "unbekannt";
        try {
            InetSocketAddress addr = player.getAddress();
            if (addr != null && addr.getAddress() != null) {
                ip = addr.getAddress().getHostAddress();
            }
        } catch (Exception ignored) {}

        // OP-Status loggen
        boolean isOp = player.isOp();

        // Vollständiger Join-Log mit allen Details
        plugin.getLogManager().log(
            player.getName(),
            AAAAction.PLAYER_JOIN,
            "Verbunden | IP: " + ip +
            " | GameMode: " + player.getGameMode().name() +
            " | OP: " + isOp
        );

        // Admin benachrichtigen wenn ein Admin joint
        if (player.hasPermission("aaa.admin")) {
            plugin.getAlertManager().broadcastToAdmins(
                plugin.getConfigManager().getPrefix() +
                "§bAdmin §e" + player.getName() + " §bist dem Server beigetreten."
            );
        }

        // Offene Reports anzeigen wenn Admin joint (nach 2 Sekunden)
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline() && player.hasPermission("aaa.admin")) {
                int openReports = plugin.getReportManager().getOpenReports().size();
                if (openReports > 0) {
                    player.sendMessage(plugin.getConfigManager().getPrefix() +
                        "§e" + openReports + " §7offene Report(s). Nutze §f/aaareport list§7.");
                }
            }
        }, 40L); // 2 Sekunden = 40 Ticks
    }

    /**
     * Beim Verlassen:
     * 1. Spielerdaten updaten
     * 2. Logging
     * 3. Session beenden (für Admins)
     * 4. Speed-Daten aufräumen
     * 5. Admins benachrichtigen, wenn der Spieler beobachtet wird
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();

        PlayerDataManager.PlayerData data = plugin.getPlayerDataManager().getData(player);
        // Only last-seen changes on quit; first-seen stays as set on the first join.
        data.lastSeen = System.currentTimeMillis();

        // Records whether the player was frozen when they disconnected.
        plugin.getLogManager().log(player.getName(), AAAAction.PLAYER_QUIT,
                "Verbindung getrennt | Eingefroren: " + plugin.getFreezeManager().isFrozen(player));

        // Session beenden für Admins
        if (player.hasPermission("aaa.admin")) {
            plugin.getSessionManager().endSession(player);
        }

        // Speed-Daten aufräumen
        plugin.getSpeedManager().removePlayer(player.getUniqueId());

        // Watch-System: Spieler hat Server verlassen
        if (plugin.getWatchManager().isBeingWatched(player.getUniqueId())) {
            plugin.getAlertManager().broadcastToAdmins(
                plugin.getConfigManager().getPrefix() +
                "§c[Watch] §e" + player.getName() + " §7hat den Server verlassen!"
            );
        }
    }
}
