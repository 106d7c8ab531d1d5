/*
 * Watches container blocks and ender chests that admins open, break or place, and passes each
 * match to the plugin's log, extended-log, alert, session, watch and violation managers, all
 * reached through the shared plugin instance. Every handler first reads a config switch. It then
 * skips players holding aaa.exempt or a bypass and, except for one placement check, continues only
 * for holders of aaa.admin. Ender chest opens get the fullest record. Other containers are matched
 * against a fixed material list, and placement checks cancel any block whose name is on the
 * forbidden-place list.
 */
package de.lantavio.listeners;

import de.lantavio.LantaVio;
import de.lantavio.utils.AAAAction;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;

public class EnderChestListener implements Listener {

    private final LantaVio plugin;

    // Alle Container die überwacht werden können
    private static final Material[] CONTAINERS = {
        Material.CHEST,
        Material.TRAPPED_CHEST,
        Material.BARREL,
        Material.HOPPER,
        Material.DROPPER,
        Material.DISPENSER,
        Material.FURNACE,
        Material.BLAST_FURNACE,
        Material.SMOKER,
        Material.SHULKER_BOX,
        Material.WHITE_SHULKER_BOX, Material.ORANGE_SHULKER_BOX, Material.MAGENTA_SHULKER_BOX,
        Material.LIGHT_BLUE_SHULKER_BOX, Material.YELLOW_SHULKER_BOX, Material.LIME_SHULKER_BOX,
        Material.PINK_SHULKER_BOX, Material.GRAY_SHULKER_BOX, Material.LIGHT_GRAY_SHULKER_BOX,
        Material.CYAN_SHULKER_BOX, Material.PURPLE_SHULKER_BOX, Material.BLUE_SHULKER_BOX,
        Material.BROWN_SHULKER_BOX, Material.GREEN_SHULKER_BOX, Material.RED_SHULKER_BOX,
        Material.BLACK_SHULKER_BOX
    };

    public EnderChestListener(LantaVio plugin) {
        this.plugin = plugin;
    }

    // ====================================================================
    // ENDER CHEST ÖFFNEN
    // ====================================================================

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // The master switch comes first, so when monitoring is off no permission or manager
        // lookups happen.
        if (!plugin.getConfigManager().isContainerMonitorEnabled()) return;

        // Clicks into air carry no block, and block.getType() below would throw a
        // NullPointerException on null.
        if (event.getClickedBlock() == null) return;

        Player player = event.getPlayer();
        if (player.hasPermission("aaa.exempt")) return;
        if (plugin.getBypassManager().hasBypass(player)) return;

        Block block  = event.getClickedBlock();
        Material mat = block.getType();

        // ── ENDER CHEST ──
        if (mat == Material.ENDER_CHEST) {
            // Non-admins return here, so ender chest clicks by them never reach the container
            // branch either.
            if (!player.hasPermission("aaa.admin")) return;

            // This location includes the world name, for example "world 10/64/-3", while the
            // container branches below record only coordinates.
            String loc = block.getWorld().getName() + " " +
                         block.getX() + "/" + block.getY() + "/" + block.getZ();

            plugin.getLogManager().log(player.getName(), AAAAction.ENDER_CHEST_OPEN,
                "Enderchest geöffnet bei " + loc);
            plugin.getExtendedLogManager().logChestAccess(player, mat.name() + " bei " + loc, null);

            plugin.getAlertManager().sendActionAlert(player,
                "Öffnet Enderchest bei " + loc);

            plugin.getSessionManager().recordAction(player.getUniqueId(),
                "Enderchest geöffnet");

            if (plugin.getWatchManager().isBeingWatched(player.getUniqueId())) {
                plugin.getAlertManager().sendWatchAlert(player,
                    "Öffnet Enderchest bei " + loc);
            }
            // Ends ender chest handling, so the monitor-all check and the container scan apply
            // only to other blocks.
            return;
        }

        // ── NORMALE CONTAINER ──
        if (!plugin.getConfig().getBoolean("containers.monitor-all", false)) return;
        if (!player.hasPermission("aaa.admin")) return;

        // The break after the first match ensures at most one log entry per click.
        for (Material containerType : CONTAINERS) {
            if (mat == containerType) {
                String loc = block.getX() + "/" + block.getY() + "/" + block.getZ();

                plugin.getLogManager().log(player.getName(), AAAAction.CONTAINER_OPEN,
                    mat.name() + " geöffnet bei " + loc);
                plugin.getExtendedLogManager().logChestAccess(player, mat.name() + " bei " + loc, null);

                if (plugin.getWatchManager().isBeingWatched(player.getUniqueId())) {
                    plugin.getAlertManager().sendWatchAlert(player,
                        mat.name() + " geöffnet bei " + loc);
                }
                break;
            }
        }
    }

    // ====================================================================
    // CONTAINER ABGEBAUT
    // ====================================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!plugin.getConfigManager().isContainerMonitorEnabled()) return;

        Player player = event.getPlayer();
        if (player.hasPermission("aaa.exempt")) return;
        if (plugin.getBypassManager().hasBypass(player)) return;
        // Only admins are tracked, and only after the exempt and bypass checks have already let
        // them through.
        if (!player.hasPermission("aaa.admin")) return;

        Block    block = event.getBlock();
        Material mat   = block.getType();

        // Uses the same identity scan as the interact handler. Non-container blocks fall through
        // without any effect.
        for (Material containerType : CONTAINERS) {
            if (mat == containerType) {
                String loc = block.getX() + "/" + block.getY() + "/" + block.getZ();

                plugin.getLogManager().log(player.getName(), AAAAction.CONTAINER_BREAK,
                    mat.name() + " abgebaut bei " + loc);

                // Goes to every admin as one line made of the configured prefix plus § colour
                // codes, for example "[Container] Name baut CHEST ab bei 10/64/-3".
                plugin.getAlertManager().broadcastToAdmins(
                    plugin.getConfigManager().getPrefix() +
                    "§c[Container] §e" + player.getName() +
                    " §7baut §f" + mat.name() + " §7ab bei §f" + loc
                );

                // Besides the log entry, the break is flagged as suspicious in the player's
                // session record.
                plugin.getSessionManager().addSuspicious(player.getUniqueId(),
                    "Container abgebaut: " + mat.name());
                break;
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        // Gated by its own key rather than the container-monitor switch, so the placement check
        // runs even when container monitoring is off.
        if (!plugin.getConfig().getBoolean("containers.monitor-place", false)) return;
        Player player = event.getPlayer();
        if (!player.hasPermission("aaa.admin")) return;
        if (player.hasPermission("aaa.exempt")) return;
        if (plugin.getBypassManager().hasBypass(player)) return;

        Material mat = event.getBlock().getType();
        // Matches on the enum name string, for example "TNT", so the configured entries must use
        // that form to match.
        if (plugin.getConfigManager().getForbiddenPlaceBlocks().contains(mat.name())) {
            event.setCancelled(true);
            player.sendMessage(plugin.getConfigManager().getPrefix()
                + "§cDu darfst §e" + mat.name() + " §cnicht platzieren.");
            plugin.getViolationManager().addViolation(
                player, "Versuchte Platzierung von " + mat.name(),
                AAAAction.BLOCK_PLACE_FORBIDDEN);
        }
    }
}
