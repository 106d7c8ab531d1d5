/*
 * Records per-player histories of inventory and ender chest contents, economy balances, WorldEdit
 * commands and dropped items, and lets an admin put a player back to an earlier entry. Each
 * history is a map from player UUID to a deque that the record methods grow at the front and trim
 * at the back to a fixed cap. After each add, all but dropped items rewrite that player's whole
 * history to a YAML file in the plugin's rollback folder. Inventory and ender chest rollbacks copy
 * the deque to a list, pick an entry by index, save the current state as a new snapshot and then
 * restore the old contents; rollbacks log the change and alert admins. The constructor reloads the
 * saved files and saveAll writes the histories again, while dropped items live only in memory and
 * are gone after a restart.
 */
package de.lantavio.managers;

import de.lantavio.LantaVio;
import de.lantavio.utils.AAAAction;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.logging.Level;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps per-player histories for inventory, ender chest, economy, WorldEdit and dropped items.
 * The saved histories are ConcurrentLinkedDeques, since their async saves walk them while the
 * main thread adds to them.
 * Every deque holds the newest entry first, so index 0 in any getter or rollback call means the
 * latest entry.
 */
public class RollbackManager {

    /**
     * Source of the config, scheduler, server logger and the log, alert and config managers used
     * by every part of this class.
     */
    private final LantaVio plugin;

    // Inventar-Historie (begrenzt auf X Snapshots pro Spieler)
    private final Map<UUID, Deque<InventorySnapshot>> inventoryHistory = new ConcurrentHashMap<>();
    /**
     * Holds the same InventorySnapshot type as the inventory history, tagged ENDERCHEST, and is
     * saved to separate files starting with enderchest-.
     */
    private final Map<UUID, Deque<InventorySnapshot>> enderChestHistory = new ConcurrentHashMap<>();

    // Economy-Historie
    private final Map<UUID, Deque<EconomySnapshot>> economyHistory = new ConcurrentHashMap<>();

    // WorldEdit-Historie
    private final Map<UUID, Deque<WorldEditSnapshot>> worldEditHistory = new ConcurrentHashMap<>();

    // Geworfene Items (für Rückgängig-machen)
    private final Map<UUID, Deque<DroppedItemRecord>> droppedItems = new ConcurrentHashMap<>();

    /**
     * Cap for each player's inventory, ender chest, economy and WorldEdit deque: with 10 stored,
     * the 11th addFirst is followed by removeLast of the oldest, so the size is back to 10.
     */
    private static final int MAX_SNAPSHOTS_PER_PLAYER = 10;
    /**
     * Cap for each player's dropped-item deque; the 51st record pushes out the oldest one.
     */
    private static final int MAX_DROPPED_ITEMS        = 50;

    /**
     * Folder with one YAML file per player and history kind, named by a kind prefix, a dash, the
     * UUID and .yml; the loaders find files by these prefixes.
     */
    private File snapshotDir;
    /**
     * Formats snapshot times as day.month.year hours:minutes:seconds for the rollback log lines,
     * admin alerts and player messages.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    /**
     * Creates the rollback folder if it is missing and loads the saved histories on the
     * constructing thread, so the maps are filled before any record or rollback call on this
     * instance.
     */
    public RollbackManager(LantaVio plugin) {
        this.plugin = plugin;
        this.snapshotDir = new File(plugin.getDataFolder(), "rollback");
        snapshotDir.mkdirs();
        loadAll();
    }

    // ═══════════════════════════════════════════════════════════════
    //  INVENTAR-SNAPSHOTS
    // ═══════════════════════════════════════════════════════════════

    /** Erstellt einen Inventar-Snapshot */
    public void snapshotInventory(Player player, String reason) {
        // With the feature off, nothing is stored, logged or saved; a missing config key counts as
        // enabled.
        if (!plugin.getConfig().getBoolean("rollback.inventory.enabled", true)) return;

        // Each stack is cloned, so later changes to the live inventory cannot alter the stored
        // snapshot.
        ItemStack[] contents = cloneContents(player.getInventory().getContents());
        InventorySnapshot snap = new InventorySnapshot(
            player.getUniqueId(), player.getName(), reason,
            contents, System.currentTimeMillis(), SnapshotType.INVENTORY);

        Deque<InventorySnapshot> deque = inventoryHistory.computeIfAbsent(
            player.getUniqueId(), k -> new ConcurrentLinkedDeque<>());
        deque.addFirst(snap);
        // size() on a ConcurrentLinkedDeque walks its nodes, which stays cheap at a cap of 10.
        if (deque.size() > MAX_SNAPSHOTS_PER_PLAYER) deque.removeLast();

        plugin.getLogManager().log(reason,
            AAAAction.ROLLBACK_SNAPSHOT_CREATED,
            "Inventar-Snapshot für " + player.getName());

        // Asynchron persistieren
        saveInventoryAsync(player.getUniqueId());
    }

    /** Inventar auf einen Snapshot zurücksetzen */
    public RollbackResult rollbackInventory(Player target, int snapshotIndex,
                                             Player admin) {
        Deque<InventorySnapshot> deque = inventoryHistory.get(target.getUniqueId());
        // No enabled check happens here: with rollback.inventory.enabled off, stored snapshots can
        // still be restored, and snapshotInventory then skips the pre-rollback copy.
        if (deque == null || deque.isEmpty()) return RollbackResult.NO_SNAPSHOT;

        List<InventorySnapshot> list = new ArrayList<>(deque);
        // With 10 snapshots, indexes 0 to 9 are valid; 10 returns INDEX_OUT_OF_RANGE before
        // anything changes. The list is copied before the pre-rollback snapshot, so the index
        // refers to the history as it was when this call began.
        if (snapshotIndex >= list.size()) return RollbackResult.INDEX_OUT_OF_RANGE;

        // The chosen snapshot is held before the pre-rollback snapshot is added; with 10 stored,
        // that add evicts the oldest, yet a rollback to index 9 still restores from this
        // reference. Afterwards the chosen entry sits at index plus one, the previous state at 0,
        // and restoring a clone keeps the stored snapshot reusable.
        InventorySnapshot snap = list.get(snapshotIndex);

        // Aktuellen Zustand vorher als Snapshot sichern
        snapshotInventory(target, admin.getName() + " [pre-rollback]");

        // Inventar wiederherstellen
        target.getInventory().setContents(cloneContents(snap.contents));

        // The pre-rollback snapshot has already been logged by snapshotInventory with the admin's
        // name and [pre-rollback] as its reason; this entry adds the restored snapshot's time and
        // who created it.
        plugin.getLogManager().log(admin.getName(),
            AAAAction.ROLLBACK_INVENTORY,
            "Inventar-Rollback für " + target.getName() + " auf Snapshot vom "
            + sdf.format(new Date(snap.timestamp)) + " (erstellt von " + snap.triggeredBy + ")");

        plugin.getAlertManager().broadcastToAdmins(plugin.getConfigManager().getPrefix()
            + "§a[Rollback] §e" + admin.getName() + " §7hat Inventar von §e"
            + target.getName() + " §7auf §f" + sdf.format(new Date(snap.timestamp))
            + " §7zurückgesetzt.");

        // notifyTarget sends only if the target is online; the color codes inside switch between
        // highlight and gray.
        notifyTarget(target, "Dein Inventar wurde von §e" + admin.getName()
            + " §7auf den Stand vom §f" + sdf.format(new Date(snap.timestamp))
            + " §7zurückgesetzt.");

        return RollbackResult.SUCCESS;
    }

    /**
     * Returns a new list, newest first, so changing it does not touch the stored deque; an unknown
     * UUID gives an empty list.
     */
    public List<InventorySnapshot> getInventoryHistory(UUID uuid) {
        Deque<InventorySnapshot> d = inventoryHistory.get(uuid);
        return d == null ? Collections.emptyList() : new ArrayList<>(d);
    }

    // ═══════════════════════════════════════════════════════════════
    //  ENDERCHEST-SNAPSHOTS
    // ═══════════════════════════════════════════════════════════════

    public void snapshotEnderChest(Player player, String reason) {
        // Works like snapshotInventory for the ender chest: same enabled-by-default check,
        // cloning, cap and async save, but into enderChestHistory.
        if (!plugin.getConfig().getBoolean("rollback.enderchest.enabled", true)) return;

        ItemStack[] contents = cloneContents(player.getEnderChest().getContents());
        InventorySnapshot snap = new InventorySnapshot(
            player.getUniqueId(), player.getName(), reason,
            contents, System.currentTimeMillis(), SnapshotType.ENDERCHEST);

        Deque<InventorySnapshot> deque = enderChestHistory.computeIfAbsent(
            player.getUniqueId(), k -> new ConcurrentLinkedDeque<>());
        deque.addFirst(snap);
        if (deque.size() > MAX_SNAPSHOTS_PER_PLAYER) deque.removeLast();

        plugin.getLogManager().log(reason, AAAAction.ROLLBACK_SNAPSHOT_CREATED,
            "Enderchest-Snapshot für " + player.getName());

        saveEnderChestAsync(player.getUniqueId());
    }

    /**
     * Follows rollbackInventory: index 0 is the latest entry, the current ender chest is saved as
     * a pre-rollback snapshot first, and the stored contents are restored as clones.
     */
    public RollbackResult rollbackEnderChest(Player target, int index, Player admin) {
        Deque<InventorySnapshot> deque = enderChestHistory.get(target.getUniqueId());
        if (deque == null || deque.isEmpty()) return RollbackResult.NO_SNAPSHOT;

        List<InventorySnapshot> list = new ArrayList<>(deque);
        if (index >= list.size()) return RollbackResult.INDEX_OUT_OF_RANGE;

        InventorySnapshot snap = list.get(index);
        snapshotEnderChest(target, admin.getName() + " [pre-rollback]");
        target.getEnderChest().setContents(cloneContents(snap.contents));

        plugin.getLogManager().log(admin.getName(), AAAAction.ROLLBACK_ENDERCHEST,
            "Enderchest-Rollback für " + target.getName() + " auf "
            + sdf.format(new Date(snap.timestamp)));

        plugin.getAlertManager().broadcastToAdmins(plugin.getConfigManager().getPrefix()
            + "§a[Rollback] §e" + admin.getName() + " §7hat Enderchest von §e"
            + target.getName() + " §7zurückgesetzt auf §f"
            + sdf.format(new Date(snap.timestamp)));

        // Unlike the inventory message, this one names neither the admin nor the snapshot time.
        notifyTarget(target, "Dein Enderchest wurde zurückgesetzt.");
        return RollbackResult.SUCCESS;
    }

    /**
     * Copy of the ender chest history, newest first; empty list for an unknown UUID.
     */
    public List<InventorySnapshot> getEnderChestHistory(UUID uuid) {
        Deque<InventorySnapshot> d = enderChestHistory.get(uuid);
        return d == null ? Collections.emptyList() : new ArrayList<>(d);
    }

    // ═══════════════════════════════════════════════════════════════
    //  ECONOMY-SNAPSHOTS
    // ═══════════════════════════════════════════════════════════════

    public void snapshotEconomy(UUID uuid, String playerName, double balance, String reason) {
        // Takes UUID, name and balance as plain values, so no Player object is needed; the balance
        // is whatever the caller passes, as no economy is read here.
        if (!plugin.getConfig().getBoolean("rollback.economy.enabled", true)) return;

        EconomySnapshot snap = new EconomySnapshot(uuid, playerName, balance, reason,
            System.currentTimeMillis());
        Deque<EconomySnapshot> deque = economyHistory.computeIfAbsent(uuid, k -> new ConcurrentLinkedDeque<>());
        deque.addFirst(snap);
        if (deque.size() > MAX_SNAPSHOTS_PER_PLAYER) deque.removeLast();

        plugin.getLogManager().log(reason, AAAAction.ROLLBACK_SNAPSHOT_CREATED,
            "Economy-Snapshot für " + playerName + ": " + balance);

        // Scheduled as an async task while the plugin is enabled and written directly otherwise;
        // see saveEconomyAsync.
        saveEconomyAsync(uuid);
    }

    /**
     * Gibt den angegebenen Economy-Snapshot zurück, oder null, wenn keiner existiert.
     */
    public EconomySnapshot getEconomySnapshot(UUID uuid, int index) {
        // Index 0 is the newest balance; a missing player, an empty history or an index at or past
        // the size all give null rather than a RollbackResult.
        Deque<EconomySnapshot> deque = economyHistory.get(uuid);
        if (deque == null || deque.isEmpty()) return null;
        List<EconomySnapshot> list = new ArrayList<>(deque);
        if (index >= list.size()) return null;
        return list.get(index);
    }

    /**
     * Only logs and alerts admins about a balance change made by the caller; it sets no balance,
     * takes no pre-rollback snapshot and sends the player no message.
     */
    public void recordEconomyRollback(UUID uuid, String playerName, double newBalance,
                                       double oldBalance, Player admin) {
        plugin.getLogManager().log(admin.getName(), AAAAction.ROLLBACK_ECONOMY,
            "Economy-Rollback für " + playerName + ": " + oldBalance + " → " + newBalance);

        plugin.getAlertManager().broadcastToAdmins(plugin.getConfigManager().getPrefix()
            + "§a[Rollback] §e" + admin.getName() + " §7hat Economy von §e"
            + playerName + " §7zurückgesetzt: §f" + oldBalance + " §7→ §f" + newBalance);
    }

    /**
     * Copy of the economy history, newest first; empty list for an unknown UUID.
     */
    public List<EconomySnapshot> getEconomyHistory(UUID uuid) {
        Deque<EconomySnapshot> d = economyHistory.get(uuid);
        return d == null ? Collections.emptyList() : new ArrayList<>(d);
    }

    // ═══════════════════════════════════════════════════════════════
    //  WORLDEDIT-SNAPSHOTS
    // ═══════════════════════════════════════════════════════════════

    public void recordWorldEditOperation(Player player, String command,
                                          String location, int estimatedBlocks) {
        // Stores only the command text, a caller-supplied location string and block estimate; no
        // block data is kept, so rollbackWorldEdit works through WorldEdit's own undo.
        if (!plugin.getConfig().getBoolean("rollback.worldedit.enabled", true)) return;

        WorldEditSnapshot snap = new WorldEditSnapshot(player.getUniqueId(),
            player.getName(), command, location, estimatedBlocks, System.currentTimeMillis());

        Deque<WorldEditSnapshot> deque = worldEditHistory.computeIfAbsent(
            player.getUniqueId(), k -> new ConcurrentLinkedDeque<>());
        deque.addFirst(snap);
        if (deque.size() > MAX_SNAPSHOTS_PER_PLAYER) deque.removeLast();

        plugin.getLogManager().log(player.getName(), AAAAction.ROLLBACK_SNAPSHOT_CREATED,
            "WorldEdit-Snapshot: " + command + " bei " + location + " (~" + estimatedBlocks + " Blöcke)");

        saveWorldEditAsync(player.getUniqueId());
    }

    /**
     * WorldEdit-Rollback: Führt //undo N-mal für den Spieler aus.
     */
    public RollbackResult rollbackWorldEdit(Player target, int steps, Player admin) {
        // Of the rollback paths here, only this one checks its feature flag; with it off, DISABLED
        // comes back before the history is read.
        if (!plugin.getConfig().getBoolean("rollback.worldedit.enabled", true)) {
            return RollbackResult.DISABLED;
        }

        Deque<WorldEditSnapshot> deque = worldEditHistory.get(target.getUniqueId());
        // The history serves only as a presence check: steps is not compared with its size and no
        // entry is removed, so 20 steps with 3 recorded still dispatches 20 undos.
        if (deque == null || deque.isEmpty()) return RollbackResult.NO_SNAPSHOT;

        // Führe //undo in Spielerkontext aus
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // runTask runs this loop on the main thread in a later tick, so the log and alert
            // below are written before any undo happens; steps of 0 or less runs no undo, yet
            // SUCCESS is still returned and logged.
            for (int i = 0; i < steps; i++) {
                // dispatchCommand takes the command line without its leading slash, so this is
                // what a player types as //undo; it runs as the target, undoing the target's edits
                // rather than the admin's.
                plugin.getServer().dispatchCommand(target, "/undo");
            }
        });

        plugin.getLogManager().log(admin.getName(), AAAAction.ROLLBACK_WORLDEDIT,
            "WorldEdit-Rollback für " + target.getName() + " (" + steps + " Schritte)");

        plugin.getAlertManager().broadcastToAdmins(plugin.getConfigManager().getPrefix()
            + "§a[Rollback] §e" + admin.getName() + " §7hat WorldEdit von §e"
            + target.getName() + " §7um §f" + steps + " §7Schritt(e) zurückgesetzt.");

        return RollbackResult.SUCCESS;
    }

    /**
     * Copy of the WorldEdit history, newest first; empty list for an unknown UUID.
     */
    public List<WorldEditSnapshot> getWorldEditHistory(UUID uuid) {
        Deque<WorldEditSnapshot> d = worldEditHistory.get(uuid);
        return d == null ? Collections.emptyList() : new ArrayList<>(d);
    }

    // ═══════════════════════════════════════════════════════════════
    //  DROPPED ITEMS TRACKING
    // ═══════════════════════════════════════════════════════════════

    public void recordDroppedItem(Player player, ItemStack item, String reason) {
        // A missing key counts as enabled; null stacks and stacks whose material name is AIR are
        // not recorded.
        if (!plugin.getConfig().getBoolean("rollback.dropped-items.enabled", true)) return;
        if (item == null || item.getType().name().equals("AIR")) return;

        // The stack is cloned so later changes to the caller's stack cannot alter the record;
        // location is the world name plus block coordinates, such as world 10/64/-5.
        DroppedItemRecord record = new DroppedItemRecord(
            player.getUniqueId(), player.getName(), item.clone(),
            reason, player.getWorld().getName() + " "
                + player.getLocation().getBlockX() + "/"
                + player.getLocation().getBlockY() + "/"
                + player.getLocation().getBlockZ(),
            System.currentTimeMillis());

        // A plain ArrayDeque, unlike the saved histories; nothing in this class writes dropped
        // items to disk.
        Deque<DroppedItemRecord> deque = droppedItems.computeIfAbsent(
            player.getUniqueId(), k -> new ArrayDeque<>());
        deque.addFirst(record);
        // Keeps at most 50 records, dropping the oldest.
        if (deque.size() > MAX_DROPPED_ITEMS) deque.removeLast();
    }

    /**
     * Gibt dem Spieler die geworfenen Items der letzten X Minuten zurück
     * (X <= 0: alle gespeicherten Items)
     */
    public int restoreDroppedItems(Player target, int minutesBefore, Player admin) {
        Deque<DroppedItemRecord> deque = droppedItems.get(target.getUniqueId());
        if (deque == null || deque.isEmpty()) return 0;

        // With minutesBefore 5 and the clock at 1,000,000 ms, cutoff is 700,000 and records from
        // that time on qualify; 0 or less gives cutoff 0, so every record qualifies. The 60000L
        // literal keeps the product in long.
        long cutoff = minutesBefore <= 0 ? 0 : System.currentTimeMillis() - (minutesBefore * 60000L);
        int restored = 0;

        // Walks from newest to oldest. Each match gets a fresh clone, so the stored record never
        // shares its stack with the player's inventory. A record given back is removed, so a
        // second restore does not give it again; what does not fit stays recorded and uncounted.
        for (Iterator<DroppedItemRecord> it = deque.iterator(); it.hasNext(); ) {
            DroppedItemRecord rec = it.next();
            // Records are newest first, so once one is older than the cutoff the rest are too, but
            // the loop still visits them all.
            if (rec.timestamp >= cutoff) {
                // addItem returns the stacks that did not fit, keyed by argument position, so key
                // 0 is the leftover of this single stack, or null if it fit completely.
                ItemStack left = target.getInventory().addItem(rec.item.clone()).get(0);
                // A partial fit shrinks the stored record to the leftover: 64 stone with room for
                // 40 leaves 24 recorded, so a later restore gives only those 24. The item field is
                // final, but the stack it points to is changed.
                if (left != null) { rec.item.setAmount(left.getAmount()); continue; }
                it.remove();
                // Counts records given back in full, not item amounts: three full stacks of 64
                // count as 3.
                restored++;
            }
        }

        // Nothing is logged or announced when no record was restored, and 0 is returned, the same
        // as for a missing history.
        if (restored > 0) {
            plugin.getLogManager().log(admin.getName(), AAAAction.ROLLBACK_ITEMS_RESTORED,
                restored + " Items für " + target.getName() + " wiederhergestellt"
                + (minutesBefore > 0 ? " (letzte " + minutesBefore + " min)" : ""));

            plugin.getAlertManager().broadcastToAdmins(plugin.getConfigManager().getPrefix()
                + "§a[Rollback] §e" + admin.getName() + " §7hat §f" + restored
                + " §7Items für §e" + target.getName() + " §7wiederhergestellt.");

            notifyTarget(target, "§f" + restored + " §7Items wurden wiederhergestellt.");
        }

        return restored;
    }

    /**
     * Copy of the dropped-item records, newest first; empty list for an unknown UUID.
     */
    public List<DroppedItemRecord> getDroppedItems(UUID uuid) {
        Deque<DroppedItemRecord> d = droppedItems.get(uuid);
        return d == null ? Collections.emptyList() : new ArrayList<>(d);
    }

    // ═══════════════════════════════════════════════════════════════
    //  PERSISTIERUNG
    // ═══════════════════════════════════════════════════════════════

    private void saveInventoryAsync(UUID uuid) {
        // Iterates the live deque off the main thread, writing whatever entries are present when
        // the task runs rather than when it was scheduled.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin,
            () -> saveInventorySnapshotsFor(uuid, inventoryHistory, "inventory"));
    }

    private void saveEnderChestAsync(UUID uuid) {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin,
            () -> saveInventorySnapshotsFor(uuid, enderChestHistory, "enderchest"));
    }

    /**
     * Each call rebuilds the whole economy file from the current deque under keys 0, 1, 2 in deque
     * order, so key 0 is the newest balance.
     */
    private void saveEconomyAsync(UUID uuid) {
        Runnable save = () -> {
            try {
                File file = new File(snapshotDir, "economy-" + uuid + ".yml");
                YamlConfiguration cfg = new YamlConfiguration();
                Deque<EconomySnapshot> deque = economyHistory.get(uuid);
                // A player without an economy deque is skipped, leaving any existing file
                // untouched.
                if (deque == null) return;
                int i = 0;
                for (EconomySnapshot snap : deque) {
                    cfg.set(i + ".player",    snap.playerName);
                    cfg.set(i + ".balance",   snap.balance);
                    cfg.set(i + ".triggeredBy", snap.triggeredBy);
                    cfg.set(i + ".timestamp", snap.timestamp);
                    i++;
                }
                cfg.save(file);
            } catch (Exception e) {
                // Failures log a warning with only the exception message; the in-memory history is
                // unaffected.
                plugin.getLogger().log(Level.WARNING, "[AAA] Economy-Snapshot-Fehler: " + e.getMessage());
            }
        };
        // A disabled plugin may schedule no task, so saveAll from onDisable saves directly.
        if (plugin.isEnabled()) plugin.getServer().getScheduler().runTaskAsynchronously(plugin, save);
        else save.run();
    }

    /**
     * Writes the WorldEdit history the way saveEconomyAsync writes balances: one numbered key per
     * entry, the newest as 0.
     */
    private void saveWorldEditAsync(UUID uuid) {
        Runnable save = () -> {
            try {
                File file = new File(snapshotDir, "worldedit-" + uuid + ".yml");
                YamlConfiguration cfg = new YamlConfiguration();
                Deque<WorldEditSnapshot> deque = worldEditHistory.get(uuid);
                if (deque == null) return;
                int i = 0;
                for (WorldEditSnapshot snap : deque) {
                    cfg.set(i + ".player",   snap.playerName);
                    cfg.set(i + ".command",  snap.command);
                    cfg.set(i + ".location", snap.location);
                    cfg.set(i + ".blocks",   snap.estimatedBlocks);
                    cfg.set(i + ".timestamp", snap.timestamp);
                    i++;
                }
                cfg.save(file);
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "[AAA] WorldEdit-Snapshot-Fehler: " + e.getMessage());
            }
        };
        // A disabled plugin may schedule no task, so saveAll from onDisable saves directly.
        if (plugin.isEnabled()) plugin.getServer().getScheduler().runTaskAsynchronously(plugin, save);
        else save.run();
    }

    /**
     * Shared by the inventory and ender chest saves; prefix picks the file name, and the file is
     * rebuilt from the whole deque on each call.
     */
    private void saveInventorySnapshotsFor(UUID uuid,
            Map<UUID, Deque<InventorySnapshot>> historyMap, String prefix) {
        try {
            File file = new File(snapshotDir, prefix + "-" + uuid + ".yml");
            YamlConfiguration cfg = new YamlConfiguration();
            Deque<InventorySnapshot> deque = historyMap.get(uuid);
            if (deque == null) return;
            int i = 0;
            for (InventorySnapshot snap : deque) {
                cfg.set(i + ".player",    snap.playerName);
                cfg.set(i + ".triggeredBy", snap.triggeredBy);
                cfg.set(i + ".timestamp", snap.timestamp);
                // The type name is stored so loading can size the contents array for an inventory
                // or an ender chest.
                cfg.set(i + ".type",      snap.type.name());
                // Gegenstände nur als Typ und Anzahl speichern
                for (int slot = 0; slot < snap.contents.length; slot++) {
                    // Empty slots are skipped, so a slot missing from the file loads as null. Only
                    // material and amount are written; names, enchantments and other item data are
                    // not, so a loaded snapshot restores plain stacks.
                    if (snap.contents[slot] != null) {
                        cfg.set(i + ".items." + slot + ".type",
                                snap.contents[slot].getType().name());
                        cfg.set(i + ".items." + slot + ".amount",
                                snap.contents[slot].getAmount());
                    }
                }
                i++;
            }
            cfg.save(file);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "[AAA] Snapshot-Speicher-Fehler (" + prefix + "): " + e.getMessage());
        }
    }

    /**
     * Public and run by the constructor. Each file replaces that player's deque in the map, while
     * players without a file keep what they have; files are read on the calling thread.
     */
    public void loadAll() {
        // Economy laden
        File[] econFiles = snapshotDir.listFiles((d, n) -> n.startsWith("economy-") && n.endsWith(".yml"));
        // listFiles returns null if the folder cannot be listed, and then this kind is skipped.
        if (econFiles != null) {
            for (File f : econFiles) {
                try {
                    // The UUID comes from the file name; a name that is not a valid UUID throws,
                    // and the catch skips that file without a message.
                    UUID uuid = UUID.fromString(f.getName().replace("economy-", "").replace(".yml", ""));
                    YamlConfiguration cfg = YamlConfiguration.loadConfiguration(f);
                    Deque<EconomySnapshot> deque = new ConcurrentLinkedDeque<>();
                    // Entries are appended in the order getKeys returns them; with saved keys 0,
                    // 1, 2 in that order, key 0 ends up at the front again as the newest.
                    for (String key : cfg.getKeys(false)) {
                        String player    = cfg.getString(key + ".player", "?");
                        double balance   = cfg.getDouble(key + ".balance", 0);
                        String by        = cfg.getString(key + ".triggeredBy", "?");
                        long ts         = cfg.getLong(key + ".timestamp", 0);
                        deque.addLast(new EconomySnapshot(uuid, player, balance, by, ts));
                    }
                    // A file without entries adds nothing, so it never creates an empty history.
                    if (!deque.isEmpty()) economyHistory.put(uuid, deque);
                } catch (Exception ignored) {}
            }
        }

        // WorldEdit laden
        File[] wefiles = snapshotDir.listFiles((d, n) -> n.startsWith("worldedit-") && n.endsWith(".yml"));
        if (wefiles != null) {
            for (File f : wefiles) {
                try {
                    UUID uuid = UUID.fromString(f.getName().replace("worldedit-", "").replace(".yml", ""));
                    YamlConfiguration cfg = YamlConfiguration.loadConfiguration(f);
                    Deque<WorldEditSnapshot> deque = new ConcurrentLinkedDeque<>();
                    for (String key : cfg.getKeys(false)) {
                        deque.addLast(new WorldEditSnapshot(uuid,
                            cfg.getString(key + ".player", "?"),
                            cfg.getString(key + ".command", "?"),
                            cfg.getString(key + ".location", "?"),
                            cfg.getInt(key + ".blocks", 0),
                            cfg.getLong(key + ".timestamp", 0)));
                    }
                    if (!deque.isEmpty()) worldEditHistory.put(uuid, deque);
                } catch (Exception ignored) {}
            }
        }

        // Inventory + Enderchest laden
        loadInventorySnapshots("inventory", inventoryHistory);
        loadInventorySnapshots("enderchest", enderChestHistory);

        plugin.getLogger().info("[AAA] Rollback-Snapshots geladen.");
    }

    /**
     * Uses the same file-name-to-UUID parsing as loadAll; prefix selects inventory or enderchest
     * files, and map is where their deques go.
     */
    private void loadInventorySnapshots(String prefix, Map<UUID, Deque<InventorySnapshot>> map) {
        File[] files = snapshotDir.listFiles((d, n) -> n.startsWith(prefix + "-") && n.endsWith(".yml"));
        if (files == null) return;
        for (File f : files) {
            try {
                UUID uuid = UUID.fromString(f.getName().replace(prefix + "-", "").replace(".yml", ""));
                YamlConfiguration cfg = YamlConfiguration.loadConfiguration(f);
                Deque<InventorySnapshot> deque = new ConcurrentLinkedDeque<>();
                for (String key : cfg.getKeys(false)) {
                    String player    = cfg.getString(key + ".player", "?");
                    String by        = cfg.getString(key + ".triggeredBy", "?");
                    long ts         = cfg.getLong(key + ".timestamp", 0);
                    // An unknown type name throws out of the key loop into the outer catch and
                    // drops the whole file, since the deque is only put into the map at the end.
                    SnapshotType type = SnapshotType.valueOf(cfg.getString(key + ".type", "INVENTORY"));
                    // Loaded snapshots have the slots of their type: 27 for an ender chest, 41 for
                    // an inventory. A slot key beyond them throws and is skipped by the inner catch.
                    ItemStack[] contents = new ItemStack[type == SnapshotType.ENDERCHEST ? 27 : 41];
                    if (cfg.isSet(key + ".items")) {
                        for (String sk : cfg.getConfigurationSection(key + ".items").getKeys(false)) {
                            try {
                                // A non-numeric slot key or an unknown material name also loses
                                // only that slot; a missing amount defaults to 1 and a missing
                                // type to AIR.
                                int slot = Integer.parseInt(sk);
                                String mat = cfg.getString(key + ".items." + sk + ".type", "AIR");
                                int amt    = cfg.getInt(key + ".items." + sk + ".amount", 1);
                                Material m = Material.valueOf(mat);
                                contents[slot] = new ItemStack(m, amt);
                            } catch (Exception ignored) {}
                        }
                    }
                    deque.addLast(new InventorySnapshot(uuid, player, by, contents, ts, type));
                }
                if (!deque.isEmpty()) map.put(uuid, deque);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Inventory and ender chest histories are written on the calling thread before this returns.
     * Economy and WorldEdit are scheduled as async tasks while the plugin is enabled, and written
     * directly once it is disabled (onDisable).
     */
    public void saveAll() {
        // Saves the keys present while walking the ConcurrentHashMap key view, which is weakly
        // consistent: a player added during the walk may or may not be included. Dropped items are
        // not saved here.
        inventoryHistory.keySet().forEach(u -> saveInventorySnapshotsFor(u, inventoryHistory, "inventory"));
        enderChestHistory.keySet().forEach(u -> saveInventorySnapshotsFor(u, enderChestHistory, "enderchest"));
        economyHistory.keySet().forEach(this::saveEconomyAsync);
        worldEditHistory.keySet().forEach(this::saveWorldEditAsync);
    }

    // ─── Hilfsmethoden ────────────────────────────────────────────────

    private ItemStack[] cloneContents(ItemStack[] contents) {
        // A null array becomes an empty one instead of failing; null slots stay null in the copy.
        if (contents == null) return new ItemStack[0];
        ItemStack[] cloned = new ItemStack[contents.length];
        for (int i = 0; i < contents.length; i++) {
            cloned[i] = contents[i] != null ? contents[i].clone() : null;
        }
        return cloned;
    }

    /**
     * The target may be a Player object for someone who has left; isOnline then skips the send.
     * The prefix plus §7 makes the text gray by default.
     */
    private void notifyTarget(Player target, String message) {
        if (target.isOnline()) {
            target.sendMessage(plugin.getConfigManager().getPrefix() + "§7" + message);
        }
    }

    // ─── Datenklassen ─────────────────────────────────────────────────

    public enum SnapshotType { INVENTORY, ENDERCHEST }

    /**
     * getMessage gives one chat line per result, green for SUCCESS and red for the rest. The
     * default branch is never reached by these four constants, but it gives the method a return on
     * every path, which Java needs after a switch statement.
     */
    public enum RollbackResult {
        SUCCESS, NO_SNAPSHOT, INDEX_OUT_OF_RANGE, DISABLED;
        public String getMessage() {
            switch (this) {
                case SUCCESS:            return "§aRollback erfolgreich!";
                case NO_SNAPSHOT:        return "§cKein Snapshot vorhanden.";
                case INDEX_OUT_OF_RANGE: return "§cIndex außerhalb des Bereichs.";
                case DISABLED:           return "§cDieses Rollback-Feature ist deaktiviert.";
                default:                 return "§cUnbekannter Fehler.";
            }
        }
    }

    /**
     * One stored inventory or ender chest state; the constructor keeps the given array by
     * reference, and the snapshot methods pass a freshly cloned one.
     */
    public static class InventorySnapshot {
        public final UUID   playerUuid;
        public final String playerName;
        public final String triggeredBy;
        public final ItemStack[] contents;
        public final long   timestamp;
        public final SnapshotType type;

        public InventorySnapshot(UUID playerUuid, String playerName, String triggeredBy,
                                 ItemStack[] contents, long timestamp, SnapshotType type) {
            this.playerUuid  = playerUuid;
            this.playerName  = playerName;
            this.triggeredBy = triggeredBy;
            this.contents    = contents;
            this.timestamp   = timestamp;
            this.type        = type;
        }

        /** Gibt Anzahl der nicht-leeren Slots zurück */
        public int countItems() {
            // Counts occupied slots, not items: two stacks of 64 give 2.
            int count = 0;
            for (ItemStack item : contents)
                if (item != null && !item.getType().name().equals("AIR")) count++;
            return count;
        }
    }

    /**
     * One recorded balance with the name and reason given at snapshot time; it holds no server
     * objects, so loading it from YAML needs none.
     */
    public static class EconomySnapshot {
        public final UUID   playerUuid;
        public final String playerName;
        public final double balance;
        public final String triggeredBy;
        public final long   timestamp;

        public EconomySnapshot(UUID playerUuid, String playerName, double balance,
                               String triggeredBy, long timestamp) {
            this.playerUuid  = playerUuid;
            this.playerName  = playerName;
            this.balance     = balance;
            this.triggeredBy = triggeredBy;
            this.timestamp   = timestamp;
        }
    }

    /**
     * One WorldEdit command as reported by the caller; estimatedBlocks is only stored, saved and
     * shown in the log, never used to undo.
     */
    public static class WorldEditSnapshot {
        public final UUID   playerUuid;
        public final String playerName;
        public final String command;
        public final String location;
        public final int    estimatedBlocks;
        public final long   timestamp;

        public WorldEditSnapshot(UUID playerUuid, String playerName, String command,
                                  String location, int estimatedBlocks, long timestamp) {
            this.playerUuid       = playerUuid;
            this.playerName       = playerName;
            this.command          = command;
            this.location         = location;
            this.estimatedBlocks  = estimatedBlocks;
            this.timestamp        = timestamp;
        }
    }

    /**
     * One dropped stack; cause holds the reason passed to recordDroppedItem, and
     * restoreDroppedItems lowers the stack's amount after a partial restore.
     */
    public static class DroppedItemRecord {
        public final UUID        playerUuid;
        public final String      playerName;
        public final ItemStack   item;
        public final String      cause;
        public final String      location;
        public final long        timestamp;

        public DroppedItemRecord(UUID playerUuid, String playerName, ItemStack item,
                                  String cause, String location, long timestamp) {
            this.playerUuid = playerUuid;
            this.playerName = playerName;
            this.item       = item;
            this.cause      = cause;
            this.location   = location;
            this.timestamp  = timestamp;
        }
    }
}
