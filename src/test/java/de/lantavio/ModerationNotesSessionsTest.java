/*
 * Checks /aaanote and /aaasession through the ServerHarness script lines and the helpers imported
 * from ModerationCommandsTest. The note test runs three harnesses in a row on one directory: the
 * first writes notes, the second reads, lists and clears them, and the third confirms the clear
 * was stored. The order of these runs is the point of the test. The session tests follow an op's
 * command and teleport counts from the live session list to the summary other admins receive when
 * he quits.
 */
package de.lantavio;

import static de.lantavio.ModerationCommandsTest.has;
import static de.lantavio.ModerationCommandsTest.hasMatch;
import static de.lantavio.ModerationCommandsTest.to;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Issue 5, jobs 15 and 16: /aaanote (kept in data/notes.yml across restarts), /aaasession. */
class ModerationNotesSessionsTest {

    @Test
    void notesAreAddedListedRemovedAndKeptInNotesYmlAcrossRestarts() throws Exception {
        // Declared outside the try so the first harness's directory can be reused after it is
        // closed.
        Path dir;
        try (ServerHarness server = new ServerHarness().start()) {
            dir = server.dir();
            // Removing #2 renumbers the rest, so later "dritte" is listed as #2.
            has(server.run("join Alice op", "join Bob", "Alice: /aaanote Bob add Verdacht auf X-Ray", "Alice: /aaanote Bob add zweite",
                    "Alice: /aaanote Bob add dritte", "Alice: /aaanote Bob remove 2"),
                    "[Alice] [AAA] Notiz #3 zu Bob hinzugefügt.", "[Alice] [AAA] Notiz #2 von Bob gelöscht.");
        }
        // Read after the first harness is closed, so the note must be in notes.yml by then.
        assertTrue(Files.readString(dir.resolve("plugins/LantaVio/data/notes.yml")).contains("text: Verdacht auf X-Ray"));

        // Bob never joins this run, so his notes can only come from the file.
        try (ServerHarness server = new ServerHarness(dir).start()) {
            List<String> out = server.run("join Alice op", "Alice: /aaanote Bob list", "Alice: /aaanote Bob clear");
            has(out, "[Alice] [AAA] Notizen für Bob (2)", "[Alice] [AAA] Alle 2 Notizen von Bob gelöscht.");
            hasMatch(out, "\\[Alice] #1 \\[.*] Alice: Verdacht auf X-Ray");
            hasMatch(out, "\\[Alice] #2 \\[.*] Alice: dritte");
        }
        // The third run shows that the clear was also written to the file.
        try (ServerHarness server = new ServerHarness(dir).start()) {
            has(server.run("join Alice op", "Alice: /aaanote Bob list"), "[Alice] Keine Notizen vorhanden.");
        }
    }

    @Test
    void noteRefusalsUsageUnknownPlayerBadNumbersAndLengthLimit() {
        try (ServerHarness server = new ServerHarness().start()) {
            server.run("join Alice op", "join Bob", "join Carol aaa.admin", "Alice: /aaanote Bob add eins");
            // aaa.admin alone (Carol) does not grant /aaanote; only the op Alice gets past the
            // permission check. With one note, numbering starts at 1, so both 0 and 2 are not
            // found; 201 characters is one over the 200 limit.
            List<String> out = server.run("Bob: /aaanote Bob list", "Carol: /aaanote Bob clear", "Alice: /aaanote Bob",
                    "Alice: /aaanote Zed list", "Alice: /aaanote Bob foo", "Alice: /aaanote Bob add", "Alice: /aaanote Bob remove",
                    "Alice: /aaanote Bob remove eins", "Alice: /aaanote Bob remove 0", "Alice: /aaanote Bob remove 2",
                    "Alice: /aaanote Bob add " + "a".repeat(201), "Alice: /aaanote Bob list");
            assertEquals(List.of(
                    "[Bob] [AAA] Dazu hast du keine Berechtigung.",
                    "[Carol] [AAA] Dazu hast du keine Berechtigung.",
                    "[Alice] [AAA] Verwendung: /aaanote <Spieler> <add|list|remove|clear> [Text/Index]",
                    "[Alice] [AAA] Spieler Zed wurde nicht gefunden.",
                    "[Alice] [AAA] Unbekannte Aktion: foo (add | list | remove | clear)",
                    "[Alice] [AAA] Verwendung: /aaanote Bob add <Text>",
                    "[Alice] [AAA] Verwendung: /aaanote Bob remove <Nummer>",
                    "[Alice] [AAA] Ungültige Nummer: eins",
                    "[Alice] [AAA] Notiz #0 nicht gefunden.",
                    "[Alice] [AAA] Notiz #2 nicht gefunden.",
                    "[Alice] [AAA] Notiz zu lang (max. 200 Zeichen)."),
                to(out, "Bob", "Carol", "Alice").subList(0, 11));
            // None of the refused calls changed the stored notes, so the count is still 1.
            has(out, "[Alice] [AAA] Notizen für Bob (1)");
        }
    }

    @Test
    void sessionsAreShownAndSummedUpToAdminsAtLogout() {
        try (ServerHarness server = new ServerHarness().start()) {
            // Carol's /aaa counts as one command and the console teleport as one teleport in her
            // session.
            List<String> out = server.run("join Alice op", "join Carol op", "tp Carol world 5 64 5", "Carol: /aaa",
                    "Alice: /aaasession", "Alice: /aaasession Carol");
            has(out, "[Alice] [AAA] Aktive Admin-Sessions (2)", "[Alice] [AAA] Session: Carol", "[Alice] Teleportationen: 1");
            // The run is short, so the duration is matched as 0 minutes and any single-digit
            // seconds.
            hasMatch(out, "\\[Alice] Carol \\| Dauer: 0m \\ds \\| Befehle: 1 \\| Verdächtig: Keine");

            out = server.run("quit Carol", "Alice: /aaasession");
            // Quitting sends Alice the summary and removes Carol from the active list, leaving
            // only Alice.
            has(out, "[Alice] [AAA] [Session-Ende] Carol", "[Alice] [AAA] Aktive Admin-Sessions (1)");
            hasMatch(out, "\\[Alice] \\[AAA] Dauer: 0m \\ds \\| Befehle: 1 \\| Teleports: 1 \\| GM-Wechsel: 0 \\| Verstöße: 0");
        }
    }

    @Test
    void sessionRefusalUnknownPlayerNoSessionAndNoSummaryWithoutActionsOrWhenOff() {
        try (ServerHarness server = new ServerHarness().start()) {
            server.run("join Alice op", "join Bob", "join Dave op");
            // The assertEquals shows that quitting Dave sends no line to Alice, because he did
            // nothing during his session. Bob, who is not an op, has no session.
            List<String> out = server.run("Bob: /aaasession", "Alice: /aaasession Zed", "Alice: /aaasession Bob", "quit Dave");
            assertEquals(List.of(
                    "[Bob] [AAA] Dazu hast du keine Berechtigung.",
                    "[Alice] [AAA] Spieler Zed wurde nicht gefunden.",
                    "[Alice] [AAA] Keine aktive Session für Bob."), to(out, "Bob", "Alice"));

            // With summaries switched off and reloaded, even a session that ran a command ends
            // without a summary.
            server.config("session.summary-on-logout", false);
            out = server.run("Alice: /aaareload", "join Dave op", "Dave: /aaa", "quit Dave");
            assertFalse(out.stream().anyMatch(l -> l.contains("[Session-Ende]")), out.toString());
        }
    }
}
