/*
 * Tests /aaarole and the role store in data/roles.yml, including what survives a restart. Restart
 * tests start a harness, close it, then start a second on the same directory, so the second sees
 * only what the first saved. The rank rules checked here: nobody changes his own role, grants a
 * role at or above his own, or touches a higher role's temp role or world limit, operators
 * included.
 */
package de.lantavio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Issue 5, job 18: /aaarole, roles kept in data/roles.yml, temp roles expire. */
class RoleCommandTest {

    private static void shows(List<String> out, String... lines) {
        // containsAll checks that the lines are present, not their order or adjacency.
        assertTrue(out.containsAll(List.of(lines)), out.toString());
    }

    @Test
    void roleAndWorldsSetByAnOwnerSurviveARestart() {
        ServerHarness first = new ServerHarness().start();
        // The harness is held in a variable so its directory can be given to the second harness
        // after this block closes it.
        try (first) {
            shows(first.run("join Alice op aaa.role.owner", "join Bob op", "Alice: /aaarole Bob set moderator",
                    "Alice: /aaarole Bob worlds world_nether"),
                "[Alice] [AAA] Bob hat jetzt die Rolle: Moderator", "[Bob] [AAA] Deine Rolle wurde zu Moderator geändert.");
        }
        try (ServerHarness server = new ServerHarness(first.dir()).start()) {
            // Twenty ticks after join Bob is told his world limit and role, both read back from
            // disk, and info and list show the same values.
            shows(server.run("join Alice op aaa.role.owner", "join Bob op", "wait 20", "Alice: /aaarole Bob info",
                    "Alice: /aaarole list"),
                "[Bob] [AAA] [Welt-Rolle] Deine Rolle ist nur in world_nether aktiv.", "[Bob] [AAA] Deine Rolle: Moderator",
                "[Alice] Aktuelle Rolle:    Moderator", "[Alice] Welt-Beschränkung: world_nether", "[Alice]   Bob → Moderator");
            // clear drops the manual role, so info falls back to Spieler.
            shows(server.run("Alice: /aaarole Bob clear", "Alice: /aaarole Bob info"),
                "[Alice] [AAA] Manuelle Rolle von Bob entfernt.", "[Alice] Aktuelle Rolle:    Spieler");
        }
    }

    @Test
    void tempRoleIsKeptAcrossARestartAndExpires() throws Exception {
        ServerHarness first = new ServerHarness().start();
        try (first) {
            shows(first.run("join Alice op aaa.role.owner", "join Carl", "Alice: /aaarole Carl temp builder 1"),
                "[Alice] [AAA] Carl hat temporär die Rolle Builder für 1 Minuten");
        }
        // A minute is too long for a test: the stored end moves to 300 ms from now.
        File file = first.dir().resolve("plugins/LantaVio/data/roles.yml").toFile();
        YamlConfiguration roles = YamlConfiguration.loadConfiguration(file);
        // The key is temp.<uuid>.expiresAt in epoch milliseconds, matching
        // System.currentTimeMillis.
        roles.set("temp." + Player.uuidOf("Carl") + ".expiresAt", System.currentTimeMillis() + 300);
        roles.save(file);
        try (ServerHarness server = new ServerHarness(first.dir()).start()) {
            List<String> out = server.run("join Alice op aaa.role.owner", "join Carl", "Alice: /aaarole list");
            // Right after restart the temp role is still listed, with more text in parentheses
            // after it.
            assertTrue(out.stream().anyMatch(l -> l.startsWith("[Alice]   Carl → Builder (")), out.toString());
            // Sleeping 400 ms passes the 300 ms end; the 600-tick wait then lets the plugin handle
            // the expiry, telling admins and the player and emptying the list.
            Thread.sleep(400);
            shows(server.run("wait 600", "Alice: /aaarole list"), "[Alice] [AAA] [Temp-Rolle] Abgelaufen: Carl (Builder)",
                "[Carl] [AAA] Deine temporäre Rolle Builder ist abgelaufen.", "[Alice] Keine manuell gesetzten Rollen.");
        }
    }

    @Test
    void refusalsUsageUnknownNamesAndRankRules() {
        try (ServerHarness server = new ServerHarness().start()) {
            server.run("join Alice op aaa.role.owner", "join Bob", "join Carl", "join Dave op");
            // Trace of the rank and input rules: player is not among the available roles, owner
            // equals Alice's rank, x is not a number, -5 minutes gives a permanent temp role, and
            // the first revoke succeeds while the second finds none.
            List<String> out = server.run("Carl: /aaarole list", "Alice: /aaarole Zed info", "/aaarole Bob info",
                    "Alice: /aaarole Alice set builder", "Alice: /aaarole Bob set player", "Alice: /aaarole Bob set owner",
                    "Alice: /aaarole Bob temp builder x", "Alice: /aaarole Bob temp builder -5", "Alice: /aaarole Bob revoke",
                    "Alice: /aaarole Bob revoke", "Dave: /aaarole Bob clear", "Alice: /aaarole Bob worlds");
            assertEquals(List.of(
                    "[Carl] [AAA] Dazu hast du keine Berechtigung.",
                    "[Alice] [AAA] Spieler Zed wurde nicht gefunden.",
                    "[CONSOLE] Nur Spieler können diesen Befehl nutzen.",
                    "[Alice] [AAA] Du kannst deine eigene Rolle nicht ändern.",
                    "[Alice] [AAA] Unbekannte Rolle. Verfügbar: Moderator, Builder, Event-Team, Trial-Admin, Full-Admin, Owner",
                    "[Alice] [AAA] Du kannst keine Rolle vergeben, die höher oder gleich deiner eigenen ist.",
                    "[Alice] [AAA] Ungültige Minuten: x",
                    "[Alice] [AAA] Bob hat temporär die Rolle Builder für permanent",
                    "[Alice] [AAA] Temp-Rolle von Bob widerrufen.",
                    "[Alice] [AAA] Bob hat keine aktive Temp-Rolle.",
                    // Dave holds aaa.superadmin as an operator, but his role (Spieler) is not above Bob's.
                    "[Dave] [AAA] Du kannst keine höhere Rolle entfernen.",
                    "[Alice] [AAA] Verwendung: /aaarole Bob worlds <welt1,welt2,...|clear>"),
                out.stream().filter(l -> !l.matches("\\[(INFO|Bob)\\].*|.*\\[Temp-Rolle\\].*")).toList());
            // Nor can he revoke Bob's temp role or set or clear his worlds.
            out = server.run("Alice: /aaarole Bob temp builder 5", "Dave: /aaarole Bob revoke",
                    "Dave: /aaarole Bob worlds world_nether", "Dave: /aaarole Bob worlds clear", "Alice: /aaarole Bob info");
            assertEquals(List.of("[Dave] [AAA] Du kannst keine höhere Rolle widerrufen.",
                    "[Dave] [AAA] Du kannst die Welt-Beschränkung einer höheren Rolle nicht ändern.",
                    "[Dave] [AAA] Du kannst die Welt-Beschränkung einer höheren Rolle nicht ändern."),
                out.stream().filter(l -> l.startsWith("[Dave] [AAA] Du")).toList());
            // info proves the refusals changed nothing: Builder remains and there is no world
            // limit.
            shows(out, "[Alice] Aktuelle Rolle:    Builder", "[Alice] Welt-Beschränkung: Keine (alle Welten)");
            // A bare /aaarole prints a usage header and then one line per subcommand.
            shows(server.run("Alice: /aaarole"), "[Alice] [AAA] Verwendung:", "[Alice] /aaarole list                           - Alle Rollen");
        }
    }
}
