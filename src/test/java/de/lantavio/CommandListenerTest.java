/*
 * Drives a scripted server through the command listener's checks and asserts on the output lines
 * it collects. Each test configures a ServerHarness, starts it, and runs script lines such as
 * joins and "Name: /command" in order. It then searches the returned lines, either exactly or by
 * substring through has. State left by earlier run calls persists within one harness, so counters,
 * bypasses and time windows carry over, and the order of runs inside a test matters.
 */
package de.lantavio;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * Issue 4, CommandListener: counting, logging, console-only and admin-blocked commands, rate
 * limit, repeated commands, OP protection, kick and ban protection, vanish.
 */
class CommandListenerTest {

    /**
     * True when any line contains the fragment anywhere, so a line's recipient prefix or timestamp
     * need not be matched.
     */
    private static boolean has(List<String> out, String part) {
        return out.stream().anyMatch(l -> l.contains(part));
    }

    @Test
    void everyCommandCountsAndAdminCommandsAreLogged() {
        // Only "spawn" is listed for always-log, so Bob's /spawn must be logged and his /home must
        // not be; the asserts also expect Alice's /list to be logged, and she joined as op.
        try (ServerHarness server = new ServerHarness().config("commands.always-log", List.of("spawn")).start()) {
            List<String> out = server.run("join Alice op", "join Bob", "Alice: /list", "Alice: /help", "Bob: /spawn",
                "Bob: /home", "Alice: /aaatop commands", "Alice: /aaasession");
            // The ranking counts the /aaatop call itself: Alice's /list, /help and /aaatop make 3,
            // while Bob's /spawn and /home make 2.
            assertTrue(out.contains("[Alice] #1 Alice → 3 Befehle") && out.contains("[Alice] #2 Bob → 2 Befehle"), out.toString());
            // /aaasession runs after /aaatop, so Alice's total reaches 4; the 0m 0s duration holds
            // because the script ends within the first second.
            assertTrue(has(out, "Alice | Dauer: 0m 0s | Befehle: 4 |"), out.toString());
            assertTrue(has(out, "[COMMAND_EXECUTE] Alice -> /list") && has(out, "[COMMAND_EXECUTE] Bob -> /spawn"), out.toString());
            assertFalse(has(out, "[COMMAND_EXECUTE] Bob -> /home"), out.toString());
        }
    }

    @Test
    void consoleOnlyAndAdminBlockedCommandsAreRefused() {
        try (ServerHarness server = new ServerHarness()
                .config("commands.console-only", List.of("stop"))
                .config("commands.blocked-for-admins", List.of("DEOP"))
                .start()) {
            // Eve holds aaa.exempt and Tom holds nothing, so the two exemption routes, a
            // permission and a later bypass, are checked separately.
            server.run("join Alice op", "join Bob", "join Eve aaa.exempt", "join Tom");
            List<String> out = server.run("Bob: /stop now");
            assertTrue(out.contains("[Bob] [AAA] Der Befehl /stop ist nur über die Konsole erlaubt."), out.toString());
            // A console-only command gets the refusal alone: the server never calls it unknown and
            // no violation is raised.
            assertFalse(has(out, "Unknown command") || has(out, "VERSTOSS"), out.toString());

            out = server.run("Alice: /deop Bob");
            // The blocked list holds "DEOP" yet /deop matches it, so the names are compared
            // without regard to case.
            assertTrue(out.contains("[Alice] [AAA] Der Befehl /deop ist für Admins gesperrt."), out.toString());
            // Alice, the op, receives both the refusal and the violation alert about her own
            // attempt.
            assertTrue(out.contains("[Alice] [AAA] [VERSTOSS] Alice (#1): Für Admins gesperrter Befehl: /deop"), out.toString());
            // Not an admin, so only the server answers.
            assertTrue(server.run("Bob: /deop Bob").contains("[Bob] Unknown command. Type \"/help\" for help."));

            // aaa.exempt holders and players with a bypass pass unchecked.
            assertTrue(server.run("Eve: /stop").contains("[Eve] Unknown command. Type \"/help\" for help."));
            // The bypass is granted in the same run just before Tom's command and takes effect at
            // once.
            assertTrue(server.run("Alice: /aaabypass Tom 5", "Tom: /stop").contains("[Tom] Unknown command. Type \"/help\" for help."));
        }
    }

    @Test
    void rateLimitAndRepeatedCommandsWithinTheirWindows() throws InterruptedException {
        try (ServerHarness server = new ServerHarness()
                .config("commands.max-per-minute", 3)
                .config("anti-spam.repeated-command-threshold", 3)
                .config("anti-spam.repeated-command-window", 1)
                .start()) {
            // Each check gets its own player so counters do not mix: Bob for the rate limit, Carol
            // for repeats and Dave for the window reset.
            server.run("join Alice op", "join Bob", "join Carol", "join Dave");
            List<String> out = server.run("Bob: /a", "Bob: /b", "Bob: /c");
            // Three commands reach but do not pass the limit of 3, so no violation appears.
            assertFalse(has(out, "VERSTOSS"), out.toString());
            out = server.run("Bob: /d");
            assertTrue(out.contains("[Bob] [AAA] Zu viele Befehle. Bitte warte."), out.toString());
            // The fourth command gives 4/3: the player is refused and the admins are alerted.
            assertTrue(out.contains("[Alice] [AAA] [VERSTOSS] Bob (#1): Befehls-Limit überschritten: 4/3"), out.toString());
            // The refused command never reaches the server, so no "Unknown command" reply follows.
            assertFalse(has(out, "Unknown command"), out.toString());

            // The third same command within the window is a violation; the command still runs.
            out = server.run("Carol: /list", "Carol: /LIST");
            assertFalse(has(out, "VERSTOSS"), out.toString());
            out = server.run("Carol: /list");
            assertTrue(out.contains("[Alice] [AAA] [VERSTOSS] Carol (#1): Befehl 3x wiederholt: /list"), out.toString());
            // Unlike the rate limit, a repeat only raises an alert; the server still answers the
            // command.
            assertTrue(has(out, "[Carol] Unknown command"), out.toString());

            // After the window a new count starts.
            server.run("Dave: /list", "Dave: /list");
            // Sleeping 1.1 s outlasts the 1-second repeat window, so Dave's third /list starts a
            // fresh count instead of reaching 3.
            Thread.sleep(1100);
            assertFalse(has(server.run("Dave: /list"), "VERSTOSS"));
        }
    }

    @Test
    void opGrantIsLoggedRecordedAndToldOrRefusedWhenConsoleOnly() {
        try (ServerHarness server = new ServerHarness().start()) {
            List<String> out = server.run("join Alice op", "join Carol op", "join Bob", "Alice: /op Bob",
                "Alice: /aaasearch category op");
            assertTrue(has(out, "[OP_GRANT] Alice -> OP vergeben an Bob"), out.toString());
            // Carol, the other op, is told of the grant.
            assertTrue(out.contains("[Carol] [AAA] [OP] Alice gibt Bob OP!"), out.toString());
            // The grant is also stored as a searchable record under the op category.
            assertTrue(has(out, "OP-Vergabe | Spieler | Alice → OP vergeben an Bob"), out.toString());
        }
        // With console-only set, the /op is stopped before the server sees it, so no grant is
        // logged.
        try (ServerHarness server = new ServerHarness().config("op-protection.console-only", true).start()) {
            List<String> out = server.run("join Alice op", "join Bob", "Alice: /op Bob");
            assertTrue(out.contains("[Alice] [AAA] OP darf nur über die Konsole vergeben werden."), out.toString());
            assertFalse(has(out, "OP_GRANT") || has(out, "Unknown command"), out.toString());
        }
    }

    @Test
    void kickAndBanNeedReasonSpareAdminsAndStopAtTheirLimits() {
        try (ServerHarness server = new ServerHarness()
                .config("kick-ban.max-kicks-per-hour", 1)
                .config("kick-ban.max-bans-per-day", 1)
                .start()) {
            // Dave is an admin through permissions only, while Alice is an op.
            server.run("join Alice op", "join Dave aaa.admin,aaa.notify", "join Bob");
            // "kurz" has 4 characters, one short of the 5-character minimum.
            List<String> out = server.run("Dave: /kick Bob kurz");
            assertTrue(out.contains("[Dave] [AAA] Bitte gib einen Grund mit mindestens 5 Zeichen an."), out.toString());
            out = server.run("Dave: /kick Alice Fehlverhalten");
            assertTrue(out.contains("[Dave] [AAA] Du kannst den Admin Alice nicht kicken."), out.toString());
            // A superadmin may kick an admin.
            assertTrue(has(server.run("Alice: /kick Dave Fehlverhalten"), "[Alice] Unknown command"));

            // The first kick and the first ban stay within the limits of 1.
            out = server.run("Dave: /kick Bob Fehlverhalten", "Dave: /ban Bob Griefing");
            assertFalse(has(out, "VERSTOSS"), out.toString());
            // The second kick and the second ban each give 2/1.
            out = server.run("Dave: /kick Bob nochmal", "Dave: /ban Bob nochmal");
            assertTrue(out.contains("[Dave] [AAA] Kick-Limit überschritten: 2/1 pro Stunde. Bitte warte."), out.toString());
            // The "#2" shows Dave already had one violation before the ban excess.
            assertTrue(out.contains("[Alice] [AAA] [VERSTOSS] Dave (#2): Ban-Limit überschritten: 2/1 pro Tag"), out.toString());
            // Both commands over the limit are stopped before the server handles them.
            assertFalse(has(out, "Unknown command"), out.toString());

            out = server.run("Alice: /aaatop bans", "Alice: /aaasearch player Dave");
            // Only the ban that stayed within the limit is counted, so Dave has 1 ban, not 2.
            assertTrue(out.contains("[Alice] #1 Dave → 1 Bans"), out.toString());
            assertTrue(has(out, "Kick | Spieler | Dave → Bob gekickt: Fehlverhalten"), out.toString());
            assertTrue(has(out, "Ban | Spieler | Dave → Bob gebannt für: Griefing | Dauer: permanent"), out.toString());
        }
        // With require-reason off, a bare /kick passes and its record gets a default reason.
        try (ServerHarness server = new ServerHarness().config("kick-ban.require-reason", false).start()) {
            List<String> out = server.run("join Alice op", "join Bob", "Alice: /kick Bob", "Alice: /aaasearch category kick");
            assertTrue(has(out, "Kick | Spieler | Alice → Bob gekickt: Kein Grund angegeben"), out.toString());
        }
    }

    @Test
    void vanishStartAndEndAreLoggedAndTooLongIsAViolation() {
        try (ServerHarness server = new ServerHarness().config("vanish.max-vanish-time", 1).start()) {
            server.run("join Alice op", "join Carol op");
            // /v toggles the same state as /vanish, so it ends the vanish the first command began.
            List<String> out = server.run("Alice: /vanish", "Alice: /v", "Alice: /aaasearch category vanish");
            assertTrue(has(out, "[VANISH_START] Alice -> Vanish aktiviert"), out.toString());
            assertTrue(out.contains("[Carol] [AAA] [Vanish] Alice → Vanish deaktiviert nach 0m 0s"), out.toString());
            assertTrue(has(out, "Vanish | Spieler | Alice → Vanish deaktiviert"), out.toString());
            assertFalse(has(out, "VERSTOSS"), out.toString());

            server.run("Alice: /vanish");
            // Moving the stored start 61 seconds back lets the next toggle measure just over the
            // 1-minute limit without waiting; the message therefore reads "1m" plus a few seconds.
            LantaVio.getInstance().getPlayerDataManager().getData(Player.uuidOf("Alice")).vanishStartTime -= 61_000;
            out = server.run("Alice: /vanish");
            assertTrue(has(out, "[Carol] [AAA] [VERSTOSS] Alice (#1): Vanish länger als 1 Minuten: Vanish deaktiviert nach 1m "), out.toString());
        }
    }
}
