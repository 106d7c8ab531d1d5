/*
 * Tracks two inventory activities: a player opening another player's inventory, and how fast a
 * player drops items. Opening another inventory is logged and alerted. Drops are counted per
 * player in a one-minute window stored on PlayerData, and each drop past the configured limit is
 * cancelled and counted as a violation. Both handlers share the inventory-monitor switch and the
 * exempt and bypass checks.
 */
package de.lantavio.listeners;

import de.lantavio.LantaVio;
import de.lantavio.managers.PlayerDataManager;
import de.lantavio.utils.AAAAction;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerDropItemEvent;

public class InventoryListener implements Listener {

    private final LantaVio plugin;

    public InventoryListener(LantaVio plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!plugin.getConfigManager().isInventoryMonitor()) return;
        // The opener is a HumanEntity, so anything that is not a Player is ignored.
        if (!(event.getPlayer() instanceof Player)) return;

        Player player = (Player) event.getPlayer();
        if (player.hasPermission("aaa.exempt")) return;
        if (plugin.getBypassManager().hasBypass(player)) return;

        // Fremdes Inventar öffnen?
        if (event.getInventory().getHolder() instanceof Player owner) {
            if (!owner.equals(player)) {
                // The log, watch and live alerts all sit under this switch, so turning it off
                // silences all three.
                if (plugin.getConfigManager().isLogOpenOtherInventory()) {
                    plugin.getLogManager().log(player.getName(), AAAAction.INVENTORY_OPEN_OTHER,
                            "Öffnet Inventar von " + owner.getName());

                    if (plugin.getWatchManager().isBeingWatched(player.getUniqueId())) {
                        plugin.getAlertManager().sendWatchAlert(player,
                                "Öffnet Inventar von " + owner.getName());
                    }

                    // Live Alert
                    plugin.getAlertManager().sendActionAlert(player,
                        "Öffnet Inventar von " + owner.getName());
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemDrop(PlayerDropItemEvent event) {
        if (!plugin.getConfigManager().isInventoryMonitor()) return;

        Player player = event.getPlayer();
        if (player.hasPermission("aaa.exempt")) return;
        if (plugin.getBypassManager().hasBypass(player)) return;

        // Item-Drop-Limit prüfen
        int maxDrops = plugin.getConfigManager().getMaxDropsPerMinute();
        // A limit of zero or less disables drop limiting entirely.
        if (maxDrops <= 0) return;

        PlayerDataManager.PlayerData data = plugin.getPlayerDataManager().getData(player);
        long now = System.currentTimeMillis();

        // A fixed window rather than a sliding one: the count resets on the first drop more than
        // 60 s after the window began. For example, with a limit of 5, the sixth drop within that
        // minute is refused.
        if (now - data.dropMinuteStart > 60000) {
            data.dropsThisMinute = 0;
            data.dropMinuteStart = now;
        }

        // Refused drops are counted too, so every further drop stays blocked until the window
        // expires.
        data.dropsThisMinute++;

        if (data.dropsThisMinute > maxDrops) {
            event.setCancelled(true);
            player.sendMessage(plugin.getConfigManager().getPrefix()
                    + "§cDu droppst zu viele Items. Bitte warte einen Moment.");
            plugin.getViolationManager().addViolation(player,
                "Item-Drop-Limit überschritten: " + data.dropsThisMinute + "/" + maxDrops + " pro Minute",
                AAAAction.ITEM_DROP);
        }
    }
}
