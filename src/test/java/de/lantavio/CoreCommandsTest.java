/*
 * Exercises the admin commands (help, logs, stats, clear, bypass, alerts, checks and top lists)
 * through a scripted ServerHarness and checks the lines each recipient was sent. Three helpers
 * narrow the output: alice requires a set of Alice's lines, has matches line endings, and rows
 * keeps Alice's timestamped log rows so page sizes can be counted. onlySurvival starts a server
 * that allows only SURVIVAL. Several tests use it to produce violations on demand by switching a
 * player to CREATIVE.
 */
package de.lantavio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Issue 5: /aaa, /aaalog, /aaastats, /aaaclear, /aaabypass, /aaaalert, /aaachecks, /aaatop; issue 6 item 2. */
class CoreCommandsTest {

    /** Alice was sent every one of the lines. */
    private static void alice(List<String> out, String... lines) {
        // containsAll ignores order and extra lines, so the check holds however Alice's lines
        // interleave with others.
        assertTrue(out.containsAll(Stream.of(lines).map(l -> "[Alice] " + l).toList()), out.toString());
    }

    private static boolean has(List<String> out, String end) {
        // Matches only the end of a line, so callers pass the tail of a message and leave out the
        // prefix or timestamp before it.
        return out.stream().anyMatch(l -> l.endsWith(end));
    }

    /** Log rows shown to Alice: "[Alice] [dd.MM.yyyy HH:mm:ss] ...". */
    private static List<String> rows(List<String> out) {
        // The pattern requires a dd.MM.yyyy date right after Alice's prefix; header, footer and
        // hint lines lack one, so only log entries remain.
        return out.stream().filter(l -> l.matches("\\[Alice] \\[\\d\\d\\.\\d\\d\\.\\d{4} .*")).toList();
    }

    private static ServerHarness onlySurvival() {
        return new ServerHarness().config("gamemode.allowed-gamemodes", List.of("SURVIVAL")).start();
    }

    @Test
    void helpShowsCommandsAndStatus() {
        try (ServerHarness server = new ServerHarness().start()) {
            // This report is what makes the help status show 1 open report.
            server.run("join Alice op", "join Bob", "Alice: /aaareport Bob Cheating");
            alice(server.run("Alice: /aaa"), "/aaahistory <player> [page] - Gesamtgeschichte",
                    "[AAA] Dein Alert-Status: AN", "[AAA] Offene Reports: 1", "[AAA] Datenbank: Datei-Modus");
        }
    }

    @Test
    void logShowsRecentAndPlayerLogsNewestFirst() throws InterruptedException {
        // A date format without the time does not order the entries; the newest still come first.
        try (ServerHarness server = new ServerHarness().config("general.date-format", "dd.MM.yyyy").start()) {
            // Pausing 5 ms after each line spaces the entries apart in time, so newest-first order
            // is decided by when they happened, not by the shown date.
            for (String line : List.of("join Bob", "join Alice op", "tp Bob world 5 64 5")) {
                server.run(line);
                Thread.sleep(5);
            }
            List<String> rows = server.run("Alice: /aaalog").stream().filter(l -> l.startsWith("[Alice] [")).toList();
            // Index 1 holds Alice's own /aaalog, so the command is logged before its list is
            // built; Bob's teleport comes right after it.
            assertTrue(rows.get(1).endsWith("] Alice [COMMAND_EXECUTE] /aaalog") && rows.get(2).contains("] Bob [TELEPORT]"), rows.toString());
        }
        try (ServerHarness server = new ServerHarness().start()) {
            server.run("join Alice op", "join Bob", "gamemode Bob CREATIVE", "tp Bob world 5 64 5");
            List<String> out = server.run("Alice: /aaalog");
            // A gamemode change is shown as the old mode, an arrow and the new mode.
            assertTrue(has(out, "] Bob [GAMEMODE_CHANGE] SURVIVAL → CREATIVE"), out.toString());
            out = server.run("Alice: /aaalog Bob");
            alice(out, "[AAA] Logs für Bob (Seite 1/1)");
            List<String> rows = rows(out);
            // Bob has three entries, newest first: the teleport, the gamemode change and the join
            // at the end.
            assertTrue(rows.size() == 3 && rows.get(0).endsWith("] [TELEPORT] Teleportiert nach world 5/64/5 [COMMAND]")
                    && rows.get(2).contains("] [PLAYER_JOIN] Verbunden"), out.toString());
        }
    }

    @Test
    void statsShowServerOverviewAndPlayerCounters() {
        try (ServerHarness server = new ServerHarness().start()) {
            server.run("join Alice op", "join Bob", "gamemode Bob CREATIVE", "tp Bob world 5 64 5",
                    "fly Bob on", "Alice: /aaafreeze Bob");
            // The two commands run in one call, so the server overview and Bob's counters are
            // checked against the same output.
            alice(server.run("Alice: /aaastats", "Alice: /aaastats Bob"), "Online Spieler: 2", "Eingefrorene Spieler: 1",
                    "[AAA] Statistiken für Bob", "Gamemode-Wechsel: 1", "Teleportationen: 1", "Fly-Toggles: 1",
                    "Eingefroren: JA", "Bypass: Inaktiv");
        }
    }

    @Test
    void clearWipesLogsAndViolationsAndLogsTheClear() {
        try (ServerHarness server = onlySurvival()) {
            // Under onlySurvival, Bob's switch to CREATIVE is a violation, which gives the count
            // of 1 checked next.
            server.run("join Alice op", "join Bob", "gamemode Bob CREATIVE");
            // Bo is not online, so Bob's violations stay.
            alice(server.run("Alice: /aaaclear Bo", "Alice: /aaastats Bob"), "[AAA] Logs und Verstöße von Bo gelöscht.",
                    "Verstöße (Session): 1");
            // Clearing Bob wipes his logs and session violations.
            List<String> out = server.run("Alice: /aaaclear Bob", "Alice: /aaalog Bob", "Alice: /aaastats Bob", "Alice: /aaalog Alice");
            alice(out, "[AAA] Logs und Verstöße von Bob gelöscht.", "Keine Logs gefunden für Bob.", "Verstöße (Session): 0");
            // The clear itself is logged under Alice as VIOLATION_RESOLVED.
            assertTrue(has(out, "] [VIOLATION_RESOLVED] Alice hat Logs von Bob gelöscht."), out.toString());
        }
    }

    @Test
    void bypassExemptsThePlayerFromChecks() {
        try (ServerHarness server = new ServerHarness().start()) {
            server.run("join Alice op", "join Bob");
            List<String> out = server.run("Alice: /aaabypass Bob 10", "gamemode Bob CREATIVE", "Alice: /aaalog Bob", "Alice: /aaastats Bob");
            alice(out, "[AAA] Alice hat Bypass für Bob für 10 Minuten aktiviert.", "[AAA] Bob hat einen Bypass für 10 Minuten.");
            assertTrue(out.contains("[Bob] [AAA] Du hast für 10 Minuten Bypass erhalten."), out.toString());
            // The bypass is set before the change, so Bob's switch to CREATIVE leaves no log
            // entry.
            assertFalse(has(out, "SURVIVAL → CREATIVE"), out.toString());
            // The remaining time is 600 s minus the time passed, so 59x seconds or exactly 600 are
            // both accepted.
            assertTrue(out.stream().anyMatch(l -> l.matches("\\[Alice] Bypass: Aktiv \\(noch (59\\d|600)s\\)")), out.toString());
        }
    }

    @Test
    void alertsOffKeepViolationAlertsAwayUntilOn() {
        try (ServerHarness server = onlySurvival()) {
            server.run("join Alice op", "join Bob");
            // With alerts off, Alice still gets replies to her own commands but no violation
            // lines.
            List<String> out = server.run("Alice: /aaaalert off", "gamemode Bob CREATIVE", "Alice: /aaa");
            alice(out, "[AAA] Alerts deaktiviert.", "[AAA] Dein Alert-Status: AUS");
            assertFalse(out.stream().anyMatch(l -> l.startsWith("[Alice") && l.contains("VERSTOSS")), out.toString());
            // The "#2" shows that the switch made while alerts were off was still counted.
            alice(server.run("Alice: /aaaalert on", "gamemode Bob CREATIVE"), "[AAA] Alerts aktiviert.",
                    "[AAA] [VERSTOSS] Bob (#2): Versuchter Wechsel in gesperrten Gamemode: CREATIVE");
        }
    }

    @Test
    void checksShowEverySwitchAsConfigured() {
        try (ServerHarness server = new ServerHarness().config("general.debug", true).config("chat.monitor-caps", true).start()) {
            server.run("join Alice op");
            // Only debug and caps were switched on; the bad-word filter and auto actions show
            // their default of off.
            alice(server.run("Alice: /aaachecks"), "[AAA] Aktive AAA-Checks", "  Debug-Modus:          ✔ AN",
                    "    Caps-Schutz:        ✔ AN", "    Bad-Word-Filter:    ✘ AUS", "  Auto-Aktionen:        ✘ AUS",
                    "Aktive Sessions:    1");
        }
    }

    @Test
    void topRanksByTheChosenCategory() {
        try (ServerHarness server = new ServerHarness().start()) {
            server.run("join Alice op", "join Bob", "gamemode Alice CREATIVE", "tp Bob world 5 64 5");
            // The category "TELEPORTS" matches although given in upper case, and players with 0
            // are still ranked.
            alice(server.run("Alice: /aaatop gamemode", "Alice: /aaatop TELEPORTS"), "[AAA] Top 10 — GAMEMODE",
                    "#1 Alice → 1 GM-Wechsel", "#2 Bob → 0 GM-Wechsel", "[AAA] Top 10 — TELEPORTS",
                    "#1 Bob → 1 Teleports", "#2 Alice → 0 Teleports");
        }
    }

    /** Issue 6 item 2: the first recorded event of a fresh server keeps the name from the join. */
    @Test
    void topAndStatsNameThePlayersOfAFreshServer() {
        try (ServerHarness server = onlySurvival()) {
            // Two switches into the disallowed CREATIVE give Bob 2 violations; both lists are
            // expected to show his name.
            server.run("join Alice op", "join Bob", "gamemode Bob CREATIVE", "gamemode Bob CREATIVE");
            alice(server.run("Alice: /aaatop", "Alice: /aaastats"), "#1 Bob → 2 Verstöße", "  Bob -> 2 Verstoß(e)");
        }
    }

    @Test
    void refusalsUsageUnknownPlayersAndRepeatedSwitches() {
        try (ServerHarness server = new ServerHarness().start()) {
            // Before anyone joins, even an invalid category reports that no statistics exist, so
            // the empty check comes before the category check.
            assertTrue(server.run("/aaatop foo").contains("[CONSOLE] [AAA] Noch keine Statistiken vorhanden."));
            // Carol holds aaa.admin but not op, so she may run some admin commands and be refused
            // others.
            server.run("join Alice op", "join Bob", "join Carol aaa.admin");
            List<String> out = server.run("Bob: /aaa", "Bob: /aaalog", "Bob: /aaastats", "Bob: /aaaalert", "Bob: /aaachecks",
                    "Bob: /aaatop", "Carol: /aaaclear Bob", "Carol: /aaabypass Bob", "Alice: /aaaclear", "Alice: /aaabypass",
                    "Alice: /aaabypass Bob 0", "Alice: /aaabypass Bob 1441", "Alice: /aaabypass Bob abc",
                    "Alice: /aaaalert x", "Alice: /aaastats Zed", "Alice: /aaabypass Zed", "/aaabypass Bob", "/aaaalert",
                    "Alice: /aaaalert", "Alice: /aaaalert on", "Alice: /aaaalert off", "Alice: /aaaalert off", "Alice: /aaatop foo");
            // Bob is refused every admin command, and Carol is refused /aaaclear and /aaabypass.
            // Minutes of 0 and 1441 fall outside 1 to 1440. The console is refused /aaabypass and
            // /aaaalert as player-only commands.
            String no = "[AAA] Dazu hast du keine Berechtigung.", zed = "[Alice] [AAA] Spieler Zed wurde nicht gefunden.";
            String console = "[CONSOLE] Nur Spieler können diesen Befehl nutzen.", min = "[Alice] [AAA] Minuten müssen zwischen 1 und 1440 liegen.";
            // Lines starting with [INFO] are dropped before the exact comparison, so only the
            // replies remain, in order.
            assertEquals(List.of("[Bob] " + no, "[Bob] " + no, "[Bob] " + no, "[Bob] " + no, "[Bob] " + no, "[Bob] " + no,
                    "[Carol] " + no, "[Carol] " + no,
                    "[Alice] [AAA] Verwendung: /aaaclear <Spieler>",
                    "[Alice] [AAA] Verwendung: /aaabypass <Spieler> [Minuten] | /aaabypass <Spieler> remove",
                    min, min, "[Alice] [AAA] Ungültige Zahl: abc", "[Alice] [AAA] Verwendung: /aaaalert <on|off>", zed, zed, console, console,
                    "[Alice] [AAA] Alert-Status: AN | Nutze /aaaalert on oder /aaaalert off",
                    "[Alice] [AAA] Alerts sind bereits AN.", "[Alice] [AAA] Alerts deaktiviert.",
                    "[Alice] [AAA] Alerts sind bereits AUS.",
                    "[Alice] [AAA] Kategorie: violations | commands | teleports | kicks | bans | gamemode | fly"),
                out.stream().filter(l -> !l.startsWith("[INFO]")).toList());
            // A player who joined before is found offline too.
            server.run("quit Carol");
            // Carol has quit, yet her stats are still found.
            alice(server.run("Alice: /aaastats Carol"), "[AAA] Statistiken für Carol");
        }
    }

    @Test
    void logPagesAndTheirBounds() {
        try (ServerHarness server = new ServerHarness().start()) {
            server.run("join Alice op", "join Bob");
            // Eleven alternating switches plus the join give Bob 12 entries: page 1 holds 10 and
            // page 2 the last 2, ending with the join.
            for (int i = 0; i < 11; i++) server.run("gamemode Bob " + (i % 2 == 0 ? "CREATIVE" : "SURVIVAL"));
            List<String> out = server.run("Alice: /aaalog Bob");
            alice(out, "[AAA] Logs für Bob (Seite 1/2)", "Weiter: /aaalog Bob 2");
            assertEquals(10, rows(out).size());
            out = server.run("Alice: /aaalog Bob 2");
            assertEquals(2, rows(out).size());
            assertTrue(rows(out).get(1).contains("] [PLAYER_JOIN] Verbunden") && !has(out, "Weiter: /aaalog Bob 3"), out.toString());
            alice(server.run("Alice: /aaalog Bob 3"), "Keine Logs gefunden für Bob auf Seite 3.");
            // Page 0 is treated as page 1.
            alice(server.run("Alice: /aaalog Bob 0"), "[AAA] Logs für Bob (Seite 1/2)");
            alice(server.run("Alice: /aaalog Bob x"), "[AAA] Ungültige Seite: x");
            // An unknown name gives an empty page 1/1 rather than a not-found reply.
            alice(server.run("Alice: /aaalog Zed"), "[AAA] Logs für Zed (Seite 1/1)", "Keine Logs gefunden für Zed.");
            out = server.run("Alice: /aaalog");
            // The recent view is capped at the newest 10 entries.
            alice(out, "[AAA] Aktuelle Logs (neueste 10)");
            assertEquals(10, rows(out).size());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void bypassDefaultRemoveAndExpiry() throws Exception {
        try (ServerHarness server = new ServerHarness().start()) {
            server.run("join Alice op", "join Bob");
            // Without a minute count the bypass lasts 30 minutes.
            alice(server.run("Alice: /aaabypass Bob"), "[AAA] Bob hat einen Bypass für 30 Minuten.");
            List<String> out = server.run("Alice: /aaabypass Bob remove", "gamemode Bob CREATIVE");
            alice(out, "[AAA] Bypass von Bob entfernt.");
            // Once the bypass is removed, Bob's gamemode change is logged again.
            assertTrue(out.contains("[Bob] [AAA] Dein Bypass wurde entfernt.") && has(out, "[GAMEMODE_CHANGE] Bob -> SURVIVAL → CREATIVE"), out.toString());

            // A bypass of a minute cannot run out within a test: its end is moved into the past.
            server.run("Alice: /aaabypass Bob 1");
            // The private bypasses map holds each player's end time in milliseconds; reflection
            // reaches it directly.
            Field f = LantaVio.getInstance().getBypassManager().getClass().getDeclaredField("bypasses");
            f.setAccessible(true);
            ((Map<UUID, Long>) f.get(LantaVio.getInstance().getBypassManager())).replaceAll((k, v) -> v - 60_001L);
            out = server.run("gamemode Bob SURVIVAL", "Alice: /aaastats Bob");
            // The expired bypass no longer exempts Bob, so the change is logged and the stats show
            // it as inactive.
            assertTrue(has(out, "[GAMEMODE_CHANGE] Bob -> CREATIVE → SURVIVAL") && out.contains("[Alice] Bypass: Inaktiv"), out.toString());
        }
    }
}
