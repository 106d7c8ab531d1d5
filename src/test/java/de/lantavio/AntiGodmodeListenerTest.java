/*
 * Runs a scripted server and checks that a god-mode command is reported everywhere. It also checks
 * that near misses, exempt players, cancelled commands and a disabled monitor produce no report.
 */
package de.lantavio;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Issue 4, AntiGodmodeListener: god-mode commands of monitored players are logged and alerted. */
class AntiGodmodeListenerTest {

    private static boolean has(List<String> out, String part) {
        return out.stream().anyMatch(l -> l.contains(part));
    }

    @Test
    void godModeCommandIsLoggedAlertedSuspiciousAndWatched() {
        try (ServerHarness server = new ServerHarness().start()) {
            // Dave holds aaa.admin but not aaa.exempt, so his command is still reported; Alice
            // watches him so that she receives the watch alert.
            List<String> out = server.run("join Alice op", "join Dave aaa.admin", "Alice: /aaawatch Dave",
                "Dave: /essentials:god on", "Alice: /aaasearch category godmode", "Alice: /aaasession Dave");
            assertTrue(has(out, "[GODMODE] Dave -> /essentials:god on"), out.toString());
            assertTrue(out.contains("[Alice] [AAA] [Godmode] Dave nutzt: /essentials:god on"), out.toString());
            assertTrue(out.contains("[Alice] [AAA] [Watch] Dave -> Godmode: /essentials:god on"), out.toString());
            assertTrue(has(out, "Godmode | Spieler | Dave → /essentials:god on"), out.toString());
            assertTrue(out.contains("[Alice]   • Godmode: /essentials:god on"), out.toString());
        }
    }

    @Test
    void otherCommandsExemptPlayersCancelledCommandsAndMonitorOffPass() {
        try (ServerHarness server = new ServerHarness()
                .config("commands.console-only", List.of("tgm"))
                .start()) {
            // /gods is not an exact match and Eve is exempt. /tgm is made console-only, so
            // CommandListener cancels it at HIGH, before the MONITOR listener, which skips
            // cancelled commands.
            List<String> out = server.run("join Alice op", "join Eve aaa.exempt", "Alice: /gods",
                "Eve: /god", "Alice: /tgm");
            assertFalse(has(out, "GODMODE") || has(out, "[Godmode]"), out.toString());
            // The name is matched lowercased, while the log shows the command as typed.
            assertTrue(has(server.run("Alice: /GodMode"), "[GODMODE] Alice -> /GodMode"));
        }
        try (ServerHarness server = new ServerHarness().config("godmode.monitor", false).start()) {
            assertFalse(has(server.run("join Alice op", "Alice: /god"), "GODMODE"));
        }
    }
}
