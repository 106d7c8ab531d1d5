/*
 * Starts a ServerHarness with the plugin, feeds it scripted player and console lines, and checks
 * the returned output and the files the plugin writes under its data folder. The first test ties
 * the expected listener count to the compiled listener classes, so adding or removing a listener
 * class needs no change here. The second deletes two rollback files after they were written and
 * expects the stop call alone to write them back.
 */
package de.lantavio;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * Issue 2, item 7: the plugin enables on the stand-in server and /aaa answers an operator.
 * Issue 10: stop saves and flushes everything although the disabled plugin may schedule nothing.
 */
class PluginEnableTest {

    @Test
    void enablesWithEveryListenerAndCommandAndAnswersAnOperator() {
        // Counts top-level class files in the compiled listeners folder; the filter drops nested
        // and anonymous classes, whose file names carry a dollar sign, so the count is one per
        // top-level listener class. File.list returns null when the folder is absent, so compiled
        // classes under target are a precondition.
        String[] listeners = new File("target/classes/de/lantavio/listeners").list((d, n) -> !n.contains("$"));
        try (ServerHarness server = new ServerHarness().config("general.debug", true).start()) {
            List<String> out = server.run("join Alice op", "Alice: /aaa");
            String all = String.join("\n", out);
            assertTrue(out.contains("[INFO] [LantaVio] [AAA] Alle " + listeners.length + " Listener registriert."), all);
            // Any severe line fails the test, as does a command missing from plugin.yml.
            assertFalse(all.contains("Befehl nicht in plugin.yml") || all.contains("[SEVERE]"), all);
            assertTrue(out.contains("[Alice] [AAA] AAA Plugin v1.0.0"), all);
        }
    }

    @Test
    void stopWithEconomyAndWorldEditHistoryAndQueuedEntriesSavesAndFlushes() throws IOException {
        try (ServerHarness server = new ServerHarness().start()) {
            // Each action leaves a record: an economy file for the target, a WorldEdit file for
            // the actor, and a give entry in the log.
            server.run("join Alice op", "join Bob", "Alice: /eco give Bob 100", "Alice: //set stone", "Alice: /give Bob diamond 3");
            // The save after each record has run; without its files, only stop can write them again.
            Path data = server.dir().resolve("plugins/LantaVio");
            Files.delete(data.resolve("rollback/economy-" + Player.uuidOf("Bob") + ".yml"));
            Files.delete(data.resolve("rollback/worldedit-" + Player.uuidOf("Alice") + ".yml"));
            String out = String.join("\n", server.stop());
            assertFalse(out.contains("[SEVERE]"), out);
            assertTrue(out.endsWith("[INFO] [LantaVio] [AAA] Deaktiviert. Alle Daten gespeichert."), out);
            // The give entry names the target lower-cased; no wait precedes stop, so only the
            // flush on stop can have written it.
            assertTrue(Files.readString(data.resolve("logs/aaa-log.txt")).contains("[GIVE] [Spieler] Alice -> bob erhielt 3x diamond"));
            assertTrue(Files.readString(data.resolve("rollback/economy-" + Player.uuidOf("Bob") + ".yml")).contains("triggeredBy: Alice"));
            assertTrue(Files.readString(data.resolve("rollback/worldedit-" + Player.uuidOf("Alice") + ".yml")).contains("command: //set stone"));
        }
    }
}
