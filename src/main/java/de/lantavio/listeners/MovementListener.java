package de.lantavio.listeners;

import de.lantavio.LantaVio;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Passes every change of position to the SpeedManager's speed check.
 */
public class MovementListener implements Listener {

    private final LantaVio plugin;

    public MovementListener(LantaVio plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR with ignoreCancelled: moves cancelled earlier, e.g. of frozen players, never took
     * place and are not measured.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        // Turning the head alone changes only yaw and pitch and is not a movement.
        Location from = event.getFrom();
        Location to   = event.getTo();
        if (from.getX() == to.getX() && from.getY() == to.getY() && from.getZ() == to.getZ()) return;

        plugin.getSpeedManager().checkSpeed(event.getPlayer(), from, to);
    }
}
