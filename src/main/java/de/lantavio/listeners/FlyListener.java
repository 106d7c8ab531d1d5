/*
 * Reacts to each flight toggle. Enabling flight in a forbidden world is cancelled and counted as a
 * violation. Otherwise the toggle is logged, counted in stats, sent as a watch alert and a live
 * alert, and an excessive fly speed is capped. The world check returns early, so a refused toggle
 * never reaches logging, stats or alerts.
 */
package de.lantavio.listeners;

import de.lantavio.LantaVio;
import de.lantavio.utils.AAAAction;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerToggleFlightEvent;

public class FlyListener implements Listener {

    private final LantaVio plugin;

    public FlyListener(LantaVio plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onToggleFlight(PlayerToggleFlightEvent event) {
        if (!plugin.getConfigManager().isFlyMonitor()) return;

        Player player = event.getPlayer();
        if (player.hasPermission("aaa.exempt")) return;
        if (plugin.getBypassManager().hasBypass(player)) return;

        // True when the player is switching flight on, false when switching it off.
        boolean isFlying = event.isFlying();

        // Welt prüfen
        if (isFlying && plugin.getConfigManager().isFlyRestrictWorlds()) {
            String worldName = player.getWorld().getName();
            if (plugin.getConfigManager().getFlyForbiddenWorlds().contains(worldName)) {
                player.sendMessage(plugin.getConfigManager().getPrefix()
                    + "§cFliegen ist in der Welt §e" + worldName + " §cnicht erlaubt.");
                event.setCancelled(true);
                plugin.getViolationManager().addViolation(player,
                    "Versuchtes Fliegen in verbotener Welt: " + worldName, AAAAction.FLY_ENABLE);
                // Returning here keeps a refused attempt out of the toggle log, the stats and the
                // alerts below.
                return;
            }
        }

        // Loggen
        if (plugin.getConfigManager().isFlyLog()) {
            // One flag picks both the log action and the German wording, so the two always agree.
            AAAAction action = isFlying ? AAAAction.FLY_ENABLE : AAAAction.FLY_DISABLE;
            String reason    = isFlying ? "aktiviert" : "deaktiviert";
            plugin.getLogManager().log(player.getName(), action, "Fly " + reason);
        }

        // Stats
        plugin.getStatsManager().recordFlyToggle(player.getUniqueId());

        // Watch-System
        if (plugin.getWatchManager().isBeingWatched(player.getUniqueId())) {
            plugin.getAlertManager().sendWatchAlert(player,
                "Fly " + (isFlying ? "aktiviert" : "deaktiviert"));
        }

        // Live Alert
        plugin.getAlertManager().sendActionAlert(player,
            "Fly " + (isFlying ? "AN" : "AUS"));

        // Fly-Speed prüfen
        if (isFlying && plugin.getConfigManager().isFlyMonitorSpeed()) {
            double maxSpeed = plugin.getConfigManager().getMaxFlySpeed();
            if (player.getFlySpeed() > maxSpeed) {
                // The cap is applied in a task on the next server tick rather than inside the
                // event. The speed is read again inside the task, so the violation shows the value
                // at that moment. For example, with a maximum of 0.2 and a speed of 0.5, the speed
                // is set to 0.2 and 0.5 is reported.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    float previousSpeed = player.getFlySpeed();
                    player.setFlySpeed((float) maxSpeed);
                    player.sendMessage(plugin.getConfigManager().getPrefix()
                        + "§cDeine Fluggeschwindigkeit wurde auf das Maximum zurückgesetzt.");
                    plugin.getLogManager().log(player.getName(), AAAAction.FLY_SPEED_CHANGE,
                        "Geschwindigkeit auf " + maxSpeed + " begrenzt.");
                    plugin.getViolationManager().addViolation(player,
                        "Zu hohe Fluggeschwindigkeit: " + previousSpeed,
                        AAAAction.FLY_SPEED_CHANGE);
                });
            }
        }
    }
}
