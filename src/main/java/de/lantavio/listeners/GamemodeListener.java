/*
 * Gatekeeper for game mode changes with three checks in order: a per-player cooldown, a list of
 * allowed modes and a whitelist of worlds. Any of them can cancel the change and return. Only a
 * change that passes all three updates the player's stored cooldown timestamp and last mode. It is
 * then logged, counted in stats and session, sent as a watch alert and a live alert, and
 * optionally announced to the other online players.
 */
package de.lantavio.listeners;

import de.lantavio.LantaVio;
import de.lantavio.managers.PlayerDataManager;
import de.lantavio.utils.AAAAction;

import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerGameModeChangeEvent;

public class GamemodeListener implements Listener {

    private final LantaVio plugin;

    public GamemodeListener(LantaVio plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onGameModeChange(PlayerGameModeChangeEvent event) {
        if (!plugin.getConfigManager().isGamemodeMonitor()) return;

        Player player = event.getPlayer();
        if (player.hasPermission("aaa.exempt")) return;
        if (plugin.getBypassManager().hasBypass(player)) return;

        GameMode newMode = event.getNewGameMode();
        // Read from the player while the event is still pending, so this is the mode being left.
        GameMode oldMode = player.getGameMode();

        // Cooldown prüfen
        PlayerDataManager.PlayerData data = plugin.getPlayerDataManager().getData(player);
        int cooldown = plugin.getConfigManager().getGamemodeCooldown();
        // A cooldown of zero or less turns the check off.
        if (cooldown > 0) {
            long now = System.currentTimeMillis();
            // The cooldown is in seconds and is compared in milliseconds. For example, with a 10 s
            // cooldown and a last change 3500 ms ago, 3500 < 10000, so the change is blocked.
            if (now - data.lastGamemodeChange < cooldown * 1000L) {
                // Integer division truncates: in the same example, 10 - 3500/1000 = 10 - 3 = 7
                // seconds are shown.
                long remaining = (cooldown - (now - data.lastGamemodeChange) / 1000);
                player.sendMessage(plugin.getConfigManager().getPrefix() +
                        "§cBitte warte noch §e" + remaining + " §cSekunden vor dem nächsten Gamemode-Wechsel.");
                event.setCancelled(true);
                return;
            }
        }

        // Erlaubte Gamemodes prüfen (wenn konfiguriert)
        List<String> allowed = plugin.getConfigManager().getAllowedGamemodes();
        // An empty list allows every mode. The aaa.bypass permission skips only this check, not
        // the cooldown or the world check.
        if (!allowed.isEmpty() && !player.hasPermission("aaa.bypass")) {
            if (!allowed.contains(newMode.name())) {
                player.sendMessage(plugin.getConfigManager().getPrefix() +
                        "§cDer Gamemode §e" + newMode.name() + " §cist auf diesem Server nicht erlaubt.");
                // Of the three refusals, only this one records a violation; the cooldown and world
                // refusals just cancel.
                plugin.getViolationManager().addViolation(player,
                        "Versuchter Wechsel in gesperrten Gamemode: " + newMode.name(), AAAAction.GAMEMODE_CHANGE);
                event.setCancelled(true);
                return;
            }
        }

        // Gamemode-Einschränkung pro Welt
        if (plugin.getConfigManager().isGamemodeRestrictWorlds()) {
            String worldName = player.getWorld().getName();
            List<String> allowedWorlds = plugin.getConfigManager().getGamemodeAllowedWorlds();
            // The list is a whitelist: when restriction is on, the current world must appear in
            // it, so an empty list blocks changes everywhere.
            if (!allowedWorlds.contains(worldName)) {
                player.sendMessage(plugin.getConfigManager().getPrefix() +
                        "§cGamemode-Wechsel ist in der Welt §e" + worldName + " §cnicht erlaubt.");
                event.setCancelled(true);
                return;
            }
        }

        // Cooldown aktualisieren
        data.lastGamemodeChange = System.currentTimeMillis();
        data.lastGamemode = newMode.name();

        // Loggen
        if (plugin.getConfigManager().isGamemodeLog()) {
            String logMessage = newMode.name();
            // Defaults to true, giving entries such as "SURVIVAL → CREATIVE" instead of just
            // "CREATIVE".
            if (plugin.getConfig().getBoolean("gamemode.log-previous-gamemode", true)) {
                logMessage = oldMode.name() + " → " + newMode.name();
            }
            plugin.getLogManager().log(player.getName(), AAAAction.GAMEMODE_CHANGE, logMessage);
            plugin.getExtendedLogManager().logGamemode(player, player.getName(), oldMode.name(), newMode.name());
        }

        // Statistik
        plugin.getStatsManager().recordGamemodeChange(player.getUniqueId());

        // Session-Tracking
        plugin.getSessionManager().recordGamemodeChange(player.getUniqueId());
        plugin.getSessionManager().recordAction(player.getUniqueId(),
                "Gamemode: " + oldMode.name() + " -> " + newMode.name());

        // Watch-System
        if (plugin.getWatchManager().isBeingWatched(player.getUniqueId())) {
            plugin.getAlertManager().sendWatchAlert(player,
                    "Gamemode: " + oldMode.name() + " → " + newMode.name());
        }

        // Spieler benachrichtigen
        if (plugin.getConfigManager().isNotifyPlayersGamemode()) {
            // The placeholder and value arguments come in pairs, filling {player} and {gamemode}
            // in the configured message.
            String msg = plugin.getConfigManager().getMessage("gamemode-change",
                    "{player}", player.getName(), "{gamemode}", newMode.name());
            for (Player online : plugin.getServer().getOnlinePlayers()) {
                // The player who changed mode is left out of the announcement.
                if (!online.equals(player)) online.sendMessage(msg);
            }
        }

        // Live Alert
        plugin.getAlertManager().sendActionAlert(player,
                "Gamemode: " + oldMode.name() + " → " + newMode.name());
    }
}
