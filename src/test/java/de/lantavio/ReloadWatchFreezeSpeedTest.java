/*
 * Checks reload, watch, freeze and speed handling through scripted sessions, reading player
 * positions directly from the running server through the plugin instance. Reload must reread
 * config values changed after start and clear mutes, watch alerts go to the watcher only until
 * unwatch, a frozen player is held to his block, and a speed violation needs fast sprinting
 * movement over three measured intervals of wall time.
 */
package de.lantavio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

/** Issue 3: /aaareload, /aaawatch and /aaaunwatch, FreezeListener, MovementListener. */
class ReloadWatchFreezeSpeedTest {

    /** Bob's position on the stand-in server (the plugin class is shared with the test). */
    private static String where(String name) {
        // The plugin instance and its server come from the harness started in the calling test, so
        // this is only called inside a running harness.
        Location l = LantaVio.getInstance().getServer().getPlayer(name).getLocation();
        return l.getX() + " " + l.getY() + " " + l.getZ();
    }

    @Test
    void reloadRereadsConfigAndClearsMutes() {
        try (ServerHarness server = new ServerHarness().start()) {
            server.run("join Alice op", "join Bob", "Alice: /aaamute Bob 10 Spam");
            // The prefix changes after start, so only a reread config shows it in the reply; the
            // same reload lifts the mute set before, so Bob's chat reaches Alice.
            server.config("general.prefix", "&8[&cNEU&8] ");
            List<String> out = server.run("Alice: /aaareload", "Bob: wieder da");
            assertTrue(out.contains("[Alice] [NEU] Konfiguration neu geladen."), out.toString());
            assertTrue(out.stream().anyMatch(l -> l.endsWith("[PLUGIN_RELOAD] Alice -> Alice hat die Konfiguration neu geladen.")), out.toString());
            assertTrue(out.contains("[Alice] <Bob> wieder da"), out.toString());
        }
    }

    @Test
    void watcherGetsWatchAlertsUntilUnwatch() {
        try (ServerHarness server = new ServerHarness().start()) {
            server.run("join Alice op", "join Bob");
            // Each watched change reaches the watcher with the old and new gamemode or the
            // destination world and coordinates.
            List<String> out = server.run("Alice: /aaawatch Bob", "gamemode Bob CREATIVE", "tp Bob world 100 64 100");
            assertTrue(out.contains("[Alice] [AAA] Du überwachst jetzt Bob."), out.toString());
            assertTrue(out.contains("[Alice] [AAA] [Watch] Bob -> Gamemode: SURVIVAL → CREATIVE"), out.toString());
            assertTrue(out.contains("[Alice] [AAA] [Watch] Bob -> Teleportiert → world 100/64/100"), out.toString());

            out = server.run("Alice: /aaaunwatch Bob", "gamemode Bob SURVIVAL");
            assertTrue(out.contains("[Alice] [AAA] Du überwachst Bob nicht mehr."), out.toString());
            // After unwatch no Watch line of any kind remains; the namespaced command then behaves
            // like the plain one.
            assertFalse(String.join("\n", out).contains("[Watch]"), out.toString());
            assertTrue(server.run("Alice: /lantavio:aaawatch Bob").contains("[Alice] [AAA] Du überwachst jetzt Bob."));
        }
    }

    @Test
    void frozenPlayerCannotMoveUntilUnfrozen() {
        try (ServerHarness server = new ServerHarness().start()) {
            // A frozen move into another block is undone, leaving Bob at the origin; after
            // unfreeze the same move holds, and the namespaced freeze keeps him at 10/64/10.
            server.run("join Alice op", "join Bob", "Alice: /aaafreeze Bob", "move Bob 10 64 10");
            assertEquals("0.0 64.0 0.0", where("Bob"));
            server.run("Alice: /aaaunfreeze Bob", "move Bob 10 64 10");
            assertEquals("10.0 64.0 10.0", where("Bob"));
            server.run("Alice: /lantavio:aaafreeze Bob", "move Bob 20 64 20");
            assertEquals("10.0 64.0 10.0", where("Bob"));
        }
    }

    @Test
    void fastMovementOverThreeChecksIsASpeedViolation() throws InterruptedException {
        try (ServerHarness server = new ServerHarness().start()) {
            // Sprinting is on, and a first short move gives the check its starting point.
            server.run("join Alice op", "join Bob", "sprint Bob on", "move Bob 1 64 0");
            // The speed check measures wall time over at least 500 ms, not server ticks.
            for (int x = 100; x <= 300; x += 100) {
                Thread.sleep(550);
                List<String> out = server.run("move Bob " + x + " 64 0");
                // Each 100-block jump after 550 ms is far beyond normal speed, yet only the third
                // reports violation #1, so the check needs three fast samples in a row.
                boolean third = x == 300;
                assertEquals(third, out.stream().anyMatch(l -> l.startsWith(
                        "[Alice] [AAA] [VERSTOSS] Bob (#1): Überhöhte Geschwindigkeit:")), out.toString());
            }
        }
    }

    @Test
    void watchAndReloadRefusalsUsageAndUnknownPlayers() {
        try (ServerHarness server = new ServerHarness().start()) {
            server.run("join Alice op", "join Bob");
            // The replies come in command order: two refusals for a non-admin, the console refused
            // for a player-only command, usage for both commands without a name, unknown Zed,
            // unwatch of a player not watched, and tab completion of B offering Bob.
            List<String> out = server.run("Bob: /aaareload", "Bob: /aaawatch Alice", "/aaawatch Bob",
                    "Alice: /aaawatch", "Alice: /aaaunwatch", "Alice: /aaawatch Zed", "Alice: /aaaunwatch Bob",
                    "tab Alice /aaawatch B");
            assertEquals(List.of(
                    "[Bob] [AAA] Dazu hast du keine Berechtigung.",
                    "[Bob] [AAA] Dazu hast du keine Berechtigung.",
                    "[CONSOLE] Nur Spieler können diesen Befehl nutzen.",
                    "[Alice] [AAA] Verwendung: /aaawatch <Spieler>",
                    "[Alice] [AAA] Verwendung: /aaaunwatch <Spieler>",
                    "[Alice] [AAA] Spieler Zed wurde nicht gefunden.",
                    "[Alice] [AAA] Bob wird von dir nicht überwacht.",
                    "[Alice tab] Bob"),
                out.stream().filter(l -> l.startsWith("[Bob]") || l.startsWith("[Alice") || l.startsWith("[CONSOLE]")).toList());
            // The console holds every permission, so its reload passes.
            assertTrue(server.run("/aaareload").contains("[CONSOLE] [AAA] Konfiguration neu geladen."));
        }
    }

    @Test
    void frozenPlayerMayStillMoveWithinHisBlock() {
        try (ServerHarness server = new ServerHarness().start()) {
            // 0.7/0.4 lies in the same block as the origin, so the frozen player may move there; y
            // 65 or x -0.2 leaves that block and is undone, keeping 0.7/64/0.4.
            server.run("join Alice op", "join Bob", "Alice: /aaafreeze Bob", "move Bob 0.7 64 0.4");
            assertEquals("0.7 64.0 0.4", where("Bob"));
            server.run("move Bob 0.7 65 0.4", "move Bob -0.2 64 0.4");
            assertEquals("0.7 64.0 0.4", where("Bob"));
        }
    }
}
