/*
 * Runs a superadmin-only rollback command that first resolves the target name to a UUID and then
 * hands off to RollbackManager according to the first argument. The optional third argument is
 * read leniently as an int and defaults to 0. It means a snapshot index for inventory, enderchest
 * and economy, an undo count for worldedit, and minutes for items. Inventory, enderchest,
 * worldedit and items need the target online and a player as sender, because the manager takes
 * both as Player objects. Economy and history work from the UUID alone, so they also cover offline
 * players.
 */
package de.lantavio.commands;

import de.lantavio.LantaVio;
import de.lantavio.managers.RollbackManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * /aaarollback <inventory|enderchest|economy|worldedit|items|history> <Spieler> [#]
 *
 * Rollback-Typen:
 *  inventory   - Inventar auf Snapshot-Index # zurücksetzen
 *  enderchest  - Enderchest auf Snapshot-Index # zurücksetzen
 *  economy     - Economy-Stand anzeigen / Hinweis zum manuellen Setzen
 *  worldedit   - WorldEdit-Operation via //undo rückgängig machen
 *  items       - Vor kurzem gedropte Items wiederherstellen
 *  history     - Alle Snapshots des Spielers auflisten
 */
public class AAARollbackCommand implements TabExecutor {

    private final LantaVio plugin;
    /**
     * One formatter instance is shared by onCommand and showHistory; it turns epoch-millisecond
     * timestamps, wrapped in Date, into day.month.two-digit-year time strings.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy HH:mm:ss");

    /**
     * Used only for tab completion; onCommand has its own case labels, so a new subtype or alias
     * must be added in both places to be both suggested and accepted.
     */
    private static final List<String> SUBTYPES = Arrays.asList(
            "inventory", "inv",
            "enderchest", "ec",
            "economy", "eco",
            "worldedit", "we",
            "items",
            "history", "info"
    );

    public AAARollbackCommand(LantaVio plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // The permission check comes before argument checks, so senders without aaa.superadmin
        // never see the usage text.
        if (!sender.hasPermission("aaa.superadmin")) {
            sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }

        String prefix = plugin.getConfigManager().getPrefix();

        // Even history needs a player name, so fewer than two arguments always shows usage.
        if (args.length < 2) {
            sendUsage(sender, prefix);
            return true;
        }

        String sub        = args[0].toLowerCase();
        String targetName = args[1];
        // Non-numeric input falls back to 0, the same as omitting it, so "abc" selects snapshot 0;
        // negative numbers pass through unchanged and are clamped only in the worldedit branch.
        int    snapshotIdx = args.length >= 3 ? parseIntSafe(args[2], 0) : 0;

        // Ziel-UUID ermitteln
        Player targetOnline = plugin.getServer().getPlayer(targetName);
        UUID   targetUUID;
        String displayName = targetName;

        // The online lookup is tried first because it gives the live Player object that the
        // inventory-type branches need; the offline path only supplies a UUID and name.
        if (targetOnline != null) {
            targetUUID  = targetOnline.getUniqueId();
            displayName = targetOnline.getName();
        } else {
            // Offline-Spieler: UUID aus OfflinePlayer holen
            @SuppressWarnings("deprecation")
            OfflinePlayer offlineP = plugin.getServer().getOfflinePlayer(targetName);
            // An unknown name or one that has never joined is rejected before any subcommand runs,
            // so an unknown subcommand with a bad name reports player-not-found rather than usage.
            if (offlineP == null || !offlineP.hasPlayedBefore()) {
                sender.sendMessage(plugin.getConfigManager().getMessage("player-not-found", "{player}", targetName));
                return true;
            }
            targetUUID  = offlineP.getUniqueId();
            // If the server has no stored name for the offline player, the name as typed stays the
            // display name.
            if (offlineP.getName() != null) displayName = offlineP.getName();
        }

        RollbackManager rm = plugin.getRollbackManager();

        switch (sub) {

            case "inventory", "inv" -> {
                // The target must be online because rollbackInventory takes a Player; the sender
                // must be a player because the manager also receives the admin as a Player.
                if (targetOnline == null) {
                    sender.sendMessage(prefix + "§cDer Spieler muss online sein für diesen Rollback.");
                    return true;
                }
                if (!(sender instanceof Player admin)) {
                    sender.sendMessage("§cNur Spieler können diesen Befehl nutzen.");
                    return true;
                }
                RollbackManager.RollbackResult result = rm.rollbackInventory(targetOnline, snapshotIdx, admin);
                sender.sendMessage(prefix + result.getMessage());
            }

            case "enderchest", "ec" -> {
                if (targetOnline == null) {
                    sender.sendMessage(prefix + "§cDer Spieler muss online sein.");
                    return true;
                }
                if (!(sender instanceof Player admin)) {
                    sender.sendMessage("§cNur Spieler.");
                    return true;
                }
                RollbackManager.RollbackResult result = rm.rollbackEnderChest(targetOnline, snapshotIdx, admin);
                sender.sendMessage(prefix + result.getMessage());
            }

            case "economy", "eco" -> {
                // Looked up by UUID, so this works for offline targets too; no balance is changed
                // here, the snapshot is only shown with a ready-made /eco set line.
                RollbackManager.EconomySnapshot snap = rm.getEconomySnapshot(targetUUID, snapshotIdx);
                if (snap == null) {
                    sender.sendMessage(prefix + "§cKein Economy-Snapshot vorhanden.");
                    return true;
                }
                sender.sendMessage(prefix + "§bEconomy-Snapshot #" + snapshotIdx + " für §e" + displayName);
                sender.sendMessage("§7Stand: §f" + String.format("%.2f", snap.balance)
                    + " §7(§f" + sdf.format(new Date(snap.timestamp)) + "§7)");
                sender.sendMessage("§7Erstellt von: §f" + snap.triggeredBy);
                sender.sendMessage("§7Um den Stand wiederherzustellen, nutze dein Economy-Plugin:");
                sender.sendMessage("§e/eco set " + displayName + " " + String.format("%.2f", snap.balance));
                if (sender instanceof Player admin) {
                    // The rollback is recorded only when a player runs the command, with 0.0 and
                    // the snapshot balance as the amounts; a console sender sees the output but
                    // nothing is recorded.
                    rm.recordEconomyRollback(targetUUID, displayName, 0.0, snap.balance, admin);
                }
            }

            case "worldedit", "we" -> {
                if (targetOnline == null) {
                    sender.sendMessage(prefix + "§cDer Spieler muss online sein.");
                    return true;
                }
                if (!(sender instanceof Player admin)) {
                    sender.sendMessage("§cNur Spieler.");
                    return true;
                }
                // The index is reused as an undo count and clamped to 1..20; for example 0 or -2
                // becomes 1, 7 stays 7, and 50 becomes 20.
                int undoCount = snapshotIdx <= 0 ? 1 : snapshotIdx;
                undoCount     = Math.max(1, Math.min(undoCount, 20));
                RollbackManager.RollbackResult result = rm.rollbackWorldEdit(targetOnline, undoCount, admin);
                sender.sendMessage(prefix + result.getMessage());
                // The extra confirmation line appears only when the result is exactly the SUCCESS
                // constant; other results print just their own message.
                if (result == RollbackManager.RollbackResult.SUCCESS) {
                    sender.sendMessage(prefix + "§7§o(" + undoCount + " //undo Schritte für " + displayName + " ausgeführt)");
                }
            }

            case "items" -> {
                if (targetOnline == null) {
                    sender.sendMessage(prefix + "§cDer Spieler muss online sein.");
                    return true;
                }
                if (!(sender instanceof Player admin)) {
                    sender.sendMessage("§cNur Spieler.");
                    return true;
                }
                // The third argument is reused here as a time window in minutes, with 0 meaning
                // all recorded drops, as the usage text states.
                int minutes = snapshotIdx; // 0 = alle
                int restored = rm.restoreDroppedItems(targetOnline, minutes, admin);
                if (restored == 0)
                    sender.sendMessage(prefix + "§7Keine Items zum Wiederherstellen gefunden.");
                else
                    sender.sendMessage(prefix + "§a" + restored + " §7Items wiederhergestellt.");
            }

            case "history", "info" -> {
                showHistory(sender, prefix, targetUUID, displayName, sub);
            }

            default -> sendUsage(sender, prefix);
        }

        // Always returning true keeps Bukkit from printing the command's plugin.yml usage, because
        // this class sends its own messages.
        return true;
    }

    // ---- History / Info -------------------------------------------------------

    private void showHistory(CommandSender sender, String prefix, UUID uuid, String displayName, String sub) {
        // Shows at most 5 inventory, 3 enderchest, 3 economy, 5 WorldEdit and 5 drop entries; the
        // #i printed is the entry's position in the list the manager returns.
        sender.sendMessage("§8§m                                          ");
        sender.sendMessage(prefix + "§b§lRollback-Geschichte: §e" + displayName);
        sender.sendMessage("§8§m                                          ");

        // Inventar-Snapshots
        List<RollbackManager.InventorySnapshot> invHistory = plugin.getRollbackManager().getInventoryHistory(uuid);
        sender.sendMessage("§e§lInventar §7(" + invHistory.size() + " Snapshots):");
        for (int i = 0; i < Math.min(invHistory.size(), 5); i++) {
            RollbackManager.InventorySnapshot s = invHistory.get(i);
            sender.sendMessage("  §7#" + i + " §8[" + sdf.format(new Date(s.timestamp)) + "] §f" + s.countItems() + " Items §8| §7von §f" + s.triggeredBy);
        }
        // Only the inventory section counts the entries left out; for example, 8 snapshots print
        // #0 to #4 followed by "... und 3 weitere."
        if (invHistory.size() > 5) sender.sendMessage("  §7... und " + (invHistory.size() - 5) + " weitere.");

        // Enderchest-Snapshots
        List<RollbackManager.InventorySnapshot> ecHistory = plugin.getRollbackManager().getEnderChestHistory(uuid);
        sender.sendMessage("§e§lEnderchest §7(" + ecHistory.size() + " Snapshots):");
        for (int i = 0; i < Math.min(ecHistory.size(), 3); i++) {
            RollbackManager.InventorySnapshot s = ecHistory.get(i);
            sender.sendMessage("  §7#" + i + " §8[" + sdf.format(new Date(s.timestamp)) + "] §f" + s.countItems() + " Items §8| §7von §f" + s.triggeredBy);
        }

        // Economy-Snapshots
        List<RollbackManager.EconomySnapshot> ecoHistory = plugin.getRollbackManager().getEconomyHistory(uuid);
        sender.sendMessage("§e§lEconomy §7(" + ecoHistory.size() + " Snapshots):");
        for (int i = 0; i < Math.min(ecoHistory.size(), 3); i++) {
            RollbackManager.EconomySnapshot s = ecoHistory.get(i);
            sender.sendMessage("  §7#" + i + " §8[" + sdf.format(new Date(s.timestamp)) + "] §f"
                + String.format("%.2f", s.balance) + " §8| §7von §f" + s.triggeredBy);
        }

        // WorldEdit-Snapshots
        List<RollbackManager.WorldEditSnapshot> weHistory = plugin.getRollbackManager().getWorldEditHistory(uuid);
        sender.sendMessage("§e§lWorldEdit §7(" + weHistory.size() + " Snapshots):");
        for (int i = 0; i < Math.min(weHistory.size(), 5); i++) {
            RollbackManager.WorldEditSnapshot s = weHistory.get(i);
            // Long commands are cut to 40 characters plus "..."; for example, a 55-character
            // command shows its first 40 characters.
            String cmdShort = s.command.length() > 40 ? s.command.substring(0, 40) + "..." : s.command;
            sender.sendMessage("  §7#" + i + " §8[" + sdf.format(new Date(s.timestamp)) + "] §f" + cmdShort + " §8| §7" + s.location);
        }

        // Drop-Records
        List<RollbackManager.DroppedItemRecord> dropped = plugin.getRollbackManager().getDroppedItems(uuid);
        sender.sendMessage("§e§lGedropte Items §7(" + dropped.size() + " Einträge):");
        for (int i = 0; i < Math.min(dropped.size(), 5); i++) {
            RollbackManager.DroppedItemRecord r = dropped.get(i);
            // Drop records are printed without an index because the items subcommand selects them
            // by minutes, not by position.
            sender.sendMessage("  §7" + sdf.format(new Date(r.timestamp)) + " §f" + r.item.getAmount() + "x " + r.item.getType().name() + " §8| §7" + r.cause);
        }

        sender.sendMessage("§8§m                                          ");
        sender.sendMessage("§7Rollback: §e/aaarollback <inv|ec|eco|we|items> " + displayName + " <#>");
    }

    // ---- Hilfs-Methoden -------------------------------------------------------

    private void sendUsage(CommandSender sender, String prefix) {
        sender.sendMessage("§8§m                                          ");
        sender.sendMessage(prefix + "§b§lRollback-System");
        sender.sendMessage("§8§m                                          ");
        sender.sendMessage("§e/aaarollback inventory §f<player> §7[#]  §8- Inventar zurücksetzen");
        sender.sendMessage("§e/aaarollback enderchest §f<player> §7[#] §8- Enderchest zurücksetzen");
        sender.sendMessage("§e/aaarollback economy §f<player> §7[#]    §8- Economy-Stand anzeigen");
        sender.sendMessage("§e/aaarollback worldedit §f<player> §7[#]  §8- WorldEdit //undo ausführen");
        sender.sendMessage("§e/aaarollback items §f<player> §7[min]    §8- Gedropte Items restore");
        sender.sendMessage("§e/aaarollback history §f<player>          §8- Alle Snapshots anzeigen");
        sender.sendMessage("§8§m                                          ");
        sender.sendMessage("§7§o# = Snapshot-Index (0 = neuester)");
        sender.sendMessage("§7§omin = Zeitraum in Minuten (0 = alle)");
    }

    /**
     * Any NumberFormatException, including from empty or overflowing input, returns the given
     * default instead of failing.
     */
    private int parseIntSafe(String s, int def) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return def; }
    }

    /**
     * Suggests subtypes for the first argument, online player names for the second and sample
     * numbers for the third; the command itself also accepts offline names.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd,
                                       String alias, String[] args) {
        // Prefix match on the lowercased input, so "e" offers enderchest, ec, economy and eco.
        if (args.length == 1) {
            return SUBTYPES.stream()
                .filter(s -> s.startsWith(args[0].toLowerCase()))
                .collect(Collectors.toList());
        }
        if (args.length == 2) {
            String partial = args[1].toLowerCase();
            return plugin.getServer().getOnlinePlayers().stream()
                .map(CommandSender::getName)
                .filter(n -> n.toLowerCase().startsWith(partial))
                .collect(Collectors.toList());
        }
        // Only the full subtype name for items and the worldedit/we pair get their own
        // suggestions; every other subtype, including inv, ec and eco, gets the index suggestions
        // 0 to 4.
        if (args.length == 3) {
            String sub = args[0].toLowerCase();
            if (sub.equals("items"))
                return Arrays.asList("5", "10", "30", "60", "0");
            if (sub.equals("worldedit") || sub.equals("we"))
                return Arrays.asList("1", "2", "3", "5", "10");
            return Arrays.asList("0", "1", "2", "3", "4");
        }
        // A fresh mutable empty list means no suggestions beyond the third argument.
        return new ArrayList<>();
    }
}
