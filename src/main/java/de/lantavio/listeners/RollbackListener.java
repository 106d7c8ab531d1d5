/*
 * Listens for admin actions and player joins and hands the affected player's data to the plugin's
 * rollback manager, so that state can be restored later. Only senders holding "aaa.admin" trigger
 * the inventory, economy, WorldEdit and drop handlers. The join handler applies to every player
 * whenever the config option allows it. Two handlers watch the same command event at different
 * priorities: HIGH for economy commands and MONITOR for WorldEdit commands. The economy and join
 * snapshots run in scheduler tasks instead of inside the event call.
 */
package de.lantavio.listeners;

import de.lantavio.LantaVio;

import java.util.Arrays;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Holds no state of its own besides the plugin reference; every record goes through
 * plugin.getRollbackManager().
 */
public class RollbackListener implements Listener {

    private final LantaVio plugin;

    // Kommandos die als "Economy" gelten
    private static final List<String> ECONOMY_CMDS = Arrays.asList(
        "eco", "economy", "setbal", "setmoney", "givemoney",
        "addmoney", "removemoney", "essentials:eco", "pay"
    );

    public RollbackListener(LantaVio plugin) {
        this.plugin = plugin;
    }

    // ══════════════════════════════════════════════════════════
    //   INVENTAR & ENDERCHEST SNAPSHOT IM MONITOR (nach dem Öffnen)
    // ══════════════════════════════════════════════════════════

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        // Inventories can be opened by non-player human entities, and only players carry
        // permissions and names for the snapshot.
        if (!(event.getPlayer() instanceof Player)) return;
        Player opener = (Player) event.getPlayer();
        if (!opener.hasPermission("aaa.admin")) return;

        // Inventar-Snapshot wenn ein Admin ein fremdes Inventar öffnet (die Enderchest folgt unten)
        if (event.getInventory().getHolder() instanceof Player target
                && !event.getInventory().getType().name().equals("ENDER_CHEST")) {
            // An admin opening their own inventory or chest is not recorded; only another player's
            // contents are snapshotted, with the admin's name as the cause.
            if (!target.equals(opener)) {
                plugin.getRollbackManager().snapshotInventory(target, opener.getName());
            }
        }

        // EnderChest Snapshot wenn ein Admin eine Enderchest öffnet
        if (event.getInventory().getType().name().equals("ENDER_CHEST")) {
            if (event.getInventory().getHolder() instanceof Player target) {
                if (!target.equals(opener)) {
                    plugin.getRollbackManager().snapshotEnderChest(target, opener.getName());
                }
            }
        }
    }

    // ══════════════════════════════════════════════════════════
    //   ECONOMY SNAPSHOT
    // ══════════════════════════════════════════════════════════

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEcoCommand(PlayerCommandPreprocessEvent event) {
        Player executor = event.getPlayer();
        if (!executor.hasPermission("aaa.admin")) return;

        // Example: "/eco give Steve 100" becomes ["/eco", "give", "steve", "100"] and cmd "eco";
        // "/pay Alex 5" gives cmd "pay".
        String msg = event.getMessage().toLowerCase();
        String[] parts = msg.split("\\s+");
        String cmd = parts[0].substring(1);

        if (!ECONOMY_CMDS.contains(cmd)) return;
        // A bare command such as "/pay" has no target argument, so there is nothing to snapshot.
        if (parts.length < 2) return;

        // Zielspieler ermitteln (je nach Kommando-Struktur)
        String targetName = null;
        // For "eco"/"economy" the second word is a subcommand and the player is the third word;
        // "/eco give" alone leaves targetName null and returns. Every other listed command takes
        // the player as its first argument.
        if (cmd.equals("eco") || cmd.equals("economy")) {
            if (parts.length >= 3) targetName = parts[2];
        } else {
            targetName = parts[1];
        }
        if (targetName == null) return;

        final String finalTarget = targetName;
        // The lookup and snapshot run in a task on the main server thread after the event handler
        // returns; if no online player matches the name, nothing is recorded.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player target = plugin.getServer().getPlayer(finalTarget);
            if (target == null) return;

            plugin.getRollbackManager().snapshotEconomy(
                target.getUniqueId(), target.getName(), 0.0, executor.getName()
            );
        });
    }

    // ══════════════════════════════════════════════════════════
    //   WORLDEDIT SNAPSHOT
    // ══════════════════════════════════════════════════════════

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onWorldEditCommand(PlayerCommandPreprocessEvent event) {
        Player executor = event.getPlayer();
        if (!executor.hasPermission("aaa.admin")) return;

        String raw = event.getMessage();
        // Messages that begin with neither "//" nor "/worldedit" (case-insensitive for the latter)
        // are ignored before the prefix checks below.
        if (!raw.startsWith("//") && !raw.toLowerCase().startsWith("/worldedit")) return;

        String lowerRaw = raw.toLowerCase();
        // Matching is by prefix of the lowercased message, so "//SET stone" counts as "//set";
        // commands outside this list are not recorded.
        boolean isDestructive = lowerRaw.startsWith("//set")
            || lowerRaw.startsWith("//replace") || lowerRaw.startsWith("//fill")
            || lowerRaw.startsWith("//paste")   || lowerRaw.startsWith("//cut")
            || lowerRaw.startsWith("//copy")    || lowerRaw.startsWith("//sphere")
            || lowerRaw.startsWith("//cyl")     || lowerRaw.startsWith("//pyramid")
            || lowerRaw.startsWith("//stack")   || lowerRaw.startsWith("//move")
            || lowerRaw.startsWith("//smooth")  || lowerRaw.startsWith("//regen")
            || lowerRaw.startsWith("//walls")   || lowerRaw.startsWith("//outline")
            || lowerRaw.startsWith("//drain");

        if (!isDestructive) return;

        // Records the executor's own block position, e.g. "world 120/64/-35", not the edited
        // region.
        String loc = executor.getWorld().getName() + " "
            + executor.getLocation().getBlockX() + "/"
            + executor.getLocation().getBlockY() + "/"
            + executor.getLocation().getBlockZ();

        plugin.getRollbackManager().recordWorldEditOperation(executor, raw, loc, -1);
    }

    // ══════════════════════════════════════════════════════════
    //   ITEM DROP LOG
    // ══════════════════════════════════════════════════════════

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemDrop(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        if (!player.hasPermission("aaa.admin")) return;
        // Records the dropped stack for every admin drop. MONITOR with ignoreCancelled means that
        // only drops no other listener cancelled are logged.
        plugin.getRollbackManager().recordDroppedItem(
            player, event.getItemDrop().getItemStack(), "Admin-Drop"
        );
    }

    // ══════════════════════════════════════════════════════════
    //   SNAPSHOTS BEI SPIELERBEITRITT
    // ══════════════════════════════════════════════════════════

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (plugin.getConfig().getBoolean("rollback.snapshot-on-join", true)) {
            // The snapshot runs 20 ticks after join (one second at the normal 20 ticks per
            // second). The isOnline check skips players who left during that delay.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (player.isOnline()) {
                    plugin.getRollbackManager().snapshotInventory(player, "JOIN-SNAPSHOT");
                    plugin.getRollbackManager().snapshotEnderChest(player, "JOIN-SNAPSHOT");
                }
            }, 20L);
        }
    }
}
