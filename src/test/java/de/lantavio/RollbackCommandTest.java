/*
 * Drives /aaarollback against the snapshots the plugin records, reading inventories straight from
 * the running server to see what was restored. Index 0 is the newest snapshot, and a restore first
 * records the current state with a pre-rollback mark, so restoring index 0 again reverses it. The
 * tests cover inventory, ender chest, economy, WorldEdit and dropped items, a snapshot read back
 * after a restart, and refusals for permission, unknown or offline targets, switched-off features
 * and indexes out of range.
 */
package de.lantavio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

/** Issue 5, job 19: /aaarollback on the snapshots the RollbackListener takes. */
class RollbackCommandTest {

    /** What a player sees in his inventory or ender chest. */
    private static Inventory of(String name, boolean ender) {
        Player p = LantaVio.getInstance().getServer().getPlayer(name);
        return ender ? p.getEnderChest() : p.getInventory();
    }

    private static String items(String name, boolean ender) {
        // Empty slots are skipped and the rest are listed in slot order as amount and material,
        // giving for example 5 DIAMOND, 3 STONE, 1 TNT.
        return Arrays.stream(of(name, ender).getContents()).filter(i -> i != null)
                .map(i -> i.getAmount() + " " + i.getType()).collect(Collectors.joining(", "));
    }

    private static void shows(List<String> out, String... parts) {
        for (String part : parts) assertTrue(out.stream().anyMatch(l -> l.contains(part)), part + " in " + out);
    }

    @Test
    void inventorySnapshotIsRestoredAndIndexZeroIsTheNewest() {
        try (ServerHarness server = new ServerHarness().start()) {
            // The join snapshot (empty), then Alice opens Bob's inventory holding 5 diamonds.
            server.run("join Alice op", "join Bob", "wait 20", "item Bob DIAMOND 5", "open Alice Bob",
                    "item Bob STONE 3", "item Bob TNT 1");
            // Restoring #0 brings back the five diamonds Alice saw; history then has three
            // snapshots: the new pre-rollback one with three stacks, Alice's, and the empty join
            // snapshot.
            shows(server.run("Alice: /aaarollback inventory Bob 0", "Alice: /aaarollback history Bob"),
                "[Bob] [AAA] Dein Inventar wurde von Alice auf den Stand vom ", "[Alice] Inventar (3 Snapshots):",
                "[Alice]   #0 [", "] 3 Items | von Alice [pre-rollback]", "] 0 Items | von JOIN-SNAPSHOT");
            assertEquals("5 DIAMOND", items("Bob", false));
            // #0 is now the state before the rollback, so rolling back to it undoes the rollback.
            server.run("Alice: /aaarollback inventory Bob 0");
            assertEquals("5 DIAMOND, 3 STONE, 1 TNT", items("Bob", false));
        }
    }

    @Test
    void enderChestEconomyWorldEditAndDroppedItems() {
        try (ServerHarness server = new ServerHarness().start()) {
            server.run("join Alice op", "join Bob op", "wait 20", "item Bob DIAMOND 4 enderchest", "open Alice Bob enderchest",
                    "item Bob TNT 1 enderchest");
            // The restore uses the snapshot from Alice's opening, so the TNT added afterwards is
            // gone.
            shows(server.run("Alice: /aaarollback enderchest Bob"), "[Bob] [AAA] Dein Enderchest wurde zurückgesetzt.");
            assertEquals("4 DIAMOND", items("Bob", true));

            // The reply shows the snapshot's creator and an /eco set line with the 0.00 balance
            // recorded before the give.
            shows(server.run("Alice: /eco give Bob 100", "Alice: /aaarollback economy Bob"),
                "[Alice] [AAA] Economy-Snapshot #0 für Bob", "[Alice] Erstellt von: Alice", "[Alice] /eco set Bob 0.00");

            List<String> out = server.run("Alice: //set stone", "Bob: /aaarollback worldedit Alice 3");
            shows(out, "[Bob] [AAA] (3 //undo Schritte für Alice ausgeführt)");
            // Without WorldEdit the stand-in answers //set and each //undo sent as Alice as unknown.
            assertEquals(4, out.stream().filter(l -> l.startsWith("[Alice] Unknown command")).count(), out.toString());

            // The drop record gives back both diamonds as one entry.
            shows(server.run("drop Alice DIAMOND 2", "Bob: /aaarollback items Alice 5"), "[Bob] [AAA] 1 Items wiederhergestellt.");
            assertEquals("2 DIAMOND", items("Alice", false));
            // A restored drop is not given a second time.
            shows(server.run("Bob: /aaarollback items Alice 5"), "[Bob] [AAA] Keine Items zum Wiederherstellen gefunden.");
            assertEquals("2 DIAMOND", items("Alice", false));
        }
    }

    /** Issue 10: a snapshot read back from disk fits the 27 slots of the ender chest. */
    @Test
    void enderChestSnapshotIsRestoredAfterARestart() {
        ServerHarness first = new ServerHarness().start();
        try (first) {
            // Bob is no operator here; the snapshot from the opening must be on disk for the
            // second harness to read it back.
            first.run("join Alice op", "join Bob", "item Bob DIAMOND 4 enderchest", "open Alice Bob enderchest");
        }
        try (ServerHarness server = new ServerHarness(first.dir()).start()) {
            shows(server.run("join Alice op", "join Bob", "Alice: /aaarollback enderchest Bob"),
                "[Bob] [AAA] Dein Enderchest wurde zurückgesetzt.");
            assertEquals("4 DIAMOND", items("Bob", true));
        }
    }

    @Test
    void refusalsUsageUnknownOrOfflineTargetsAndIndexBounds() {
        try (ServerHarness server = new ServerHarness().config("rollback.snapshot-on-join", false)
                .config("rollback.worldedit.enabled", false).start()) {
            // Carl quits so he is known but offline; with join snapshots off, Bob has no inventory
            // snapshot yet.
            server.run("join Alice op", "join Bob", "join Carl", "quit Carl");
            List<String> out = server.run("Bob: /aaarollback history Alice", "Alice: /aaarollback inventory Zed",
                    "Alice: /aaarollback inventory Carl", "/aaarollback inventory Bob", "Alice: /aaarollback inventory Bob",
                    "Alice: /aaarollback economy Carl", "Alice: /aaarollback worldedit Bob", "Alice: /aaarollback items Bob");
            // An offline target is refused for inventory, but for economy Carl only has no
            // snapshot.
            assertEquals(List.of(
                    "[Bob] [AAA] Dazu hast du keine Berechtigung.",
                    "[Alice] [AAA] Spieler Zed wurde nicht gefunden.",
                    "[Alice] [AAA] Der Spieler muss online sein für diesen Rollback.",
                    "[CONSOLE] Nur Spieler können diesen Befehl nutzen.",
                    "[Alice] [AAA] Kein Snapshot vorhanden.",
                    "[Alice] [AAA] Kein Economy-Snapshot vorhanden.",
                    "[Alice] [AAA] Dieses Rollback-Feature ist deaktiviert.",
                    "[Alice] [AAA] Keine Items zum Wiederherstellen gefunden."),
                out.stream().filter(l -> l.matches("\\[(Alice\\] \\[AAA|Bob|CONSOLE)\\].*")).toList());

            // One opening leaves a single snapshot, so index 1 is out of range; a bare
            // /aaarollback and the undo subcommand each print usage with the index legend, hence
            // two legend lines.
            out = server.run("open Alice Bob", "Alice: /aaarollback inventory Bob 1", "Alice: /aaarollback", "Alice: /aaarollback undo Bob");
            shows(out, "[Alice] [AAA] Index außerhalb des Bereichs.");
            assertEquals(2, out.stream().filter(l -> l.equals("[Alice] # = Snapshot-Index (0 = neuester)")).count(), out.toString());
        }
    }
}
