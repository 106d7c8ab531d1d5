package de.lantavio.listeners;

import de.lantavio.LantaVio;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Keeps players frozen by the FreezeManager in their block.
 */
public class FreezeListener implements Listener {

    private final LantaVio plugin;

    public FreezeListener(LantaVio plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!plugin.getFreezeManager().isFrozen(event.getPlayer())) return;

        // Only a change of block position is cancelled, so a frozen player can still look around
        // and moves within the same block pass.
        Location from = event.getFrom();
        Location to   = event.getTo();
        if (from.getBlockX() == to.getBlockX() && from.getBlockY() == to.getBlockY()
                && from.getBlockZ() == to.getBlockZ()) return;
        event.setCancelled(true);
    }
}
