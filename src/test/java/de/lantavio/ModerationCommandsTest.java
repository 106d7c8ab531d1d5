/*
 * Checks the German chat replies of the report, history and mute commands by feeding a
 * ServerHarness scripted lines and comparing the tagged lines it returns. Each test opens a fresh
 * harness in try-with-resources. Its scripts first create players ("join Name" plus permissions),
 * then trigger events, then run commands as "Name: /command"; lines without a "Name:" prefix run
 * from the console. Output lines start with the recipient in brackets, and the static helpers to,
 * has and hasMatch filter or search them; ModerationNotesSessionsTest imports these helpers too.
 */
package de.lantavio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Issue 5, jobs 11, 13, 14: /aaareport, /aaahistory, /aaamute; issue 6, item 1 (notes in /aaahistory). */
class ModerationCommandsTest {

    /** The lines the named players (or CONSOLE) were sent, in order. */
    static List<String> to(List<String> out, String... names) {
        // Keeps a line when it begins with "[" + name + "] " for any of the names, in output
        // order; the trailing space stops "[Bob]" from matching "[Bobby]". Example: to(out, "Bob")
        // keeps "[Bob] [AAA] ..." and drops "[Alice] ...".
        return out.stream().filter(l -> List.of(names).stream().anyMatch(n -> l.startsWith("[" + n + "] "))).toList();
    }

    /**
     * Passes when each expected line appears somewhere in out, in any order; the failure message
     * prints the whole output.
     */
    static void has(List<String> out, String... lines) {
        assertTrue(out.containsAll(List.of(lines)), out.toString());
    }

    /**
     * String.matches must cover the entire line, so callers escape the leading bracket tag and use
     * .* for the clock-dependent part.
     */
    static void hasMatch(List<String> out, String regex) {
        assertTrue(out.stream().anyMatch(l -> l.matches(regex)), out.toString());
    }

    @Test
    void reportsReachAdminsAreListedAndResolvedUpToThreePerHour() {
        try (ServerHarness server = new ServerHarness().start()) {
            server.run("join Alice op", "join Bob aaa.use", "join Carol");
            // Bob's fourth report in the same hour hits the limit, so the list that follows counts
            // three open reports, not four.
            List<String> out = server.run("Bob: /aaareport Carol fliegt rum", "Bob: /aaareport Alice Admin-Missbrauch",
                    "Bob: /aaareport Carol nochmal", "Bob: /aaareport Carol vierter", "Alice: /aaareport list");
            has(out, "[Alice] [AAA] Bob hat Carol gemeldet: fliegt rum", "[Bob] [AAA] Dein Report wurde an die Admins gesendet.",
                    "[Bob] [AAA] Du hast dein Report-Limit für diese Stunde erreicht.", "[Alice] [AAA] Offene Reports (3)");
            // A report row reads "#id [time] reporter -> target : reason"; the time changes
            // between runs, so it is matched with .*.
            hasMatch(out, "\\[Alice] #1 \\[.*] Bob -> Carol : fliegt rum");

            // Resolving #1 tells the reporter which target his report was about, and the open
            // count drops from 3 to 2.
            out = server.run("Alice: /aaareport resolve 1", "Alice: /aaareport list");
            has(out, "[Bob] [AAA] Dein Report gegen Carol wurde bearbeitet!", "[Alice] [AAA] Report #1 wurde als gelöst markiert.",
                    "[Alice] [AAA] Offene Reports (2)");
        }
    }

    @Test
    void reportRefusalsUsageUnknownPlayersAndBadIds() {
        try (ServerHarness server = new ServerHarness().start()) {
            // Bob's negated aaa.use stops all three of his calls before any argument check, while
            // Dave, who has no permission listed, still reaches the argument checks.
            server.run("join Alice op", "join Bob -aaa.use", "join Dave");
            // Order matters: each command gives exactly one line to these recipients. Dave's calls
            // walk the argument checks in turn (no arguments, target only, himself, unknown Zed,
            // the one-letter reason "x"). The last two lines have no "Name:" prefix, so they run
            // from the console, which may neither resolve nor send reports.
            List<String> out = server.run("Bob: /aaareport Dave Spam", "Bob: /aaareport list", "Bob: /aaareport resolve 1",
                    "Dave: /aaareport", "Dave: /aaareport Bob", "Dave: /aaareport Dave Spam", "Dave: /aaareport Zed Spam",
                    "Dave: /aaareport Bob x", "Alice: /aaareport resolve", "Alice: /aaareport resolve abc",
                    "Alice: /aaareport resolve 9", "/aaareport resolve 1", "/aaareport Bob Spam");
            String no = "[Bob] [AAA] Dazu hast du keine Berechtigung.";
            // assertEquals on the filtered list fails on any extra line sent to these four
            // recipients.
            assertEquals(List.of(no, no, no,
                    "[Dave] [AAA] Verwendung: /aaareport <Spieler> <Grund> | /aaareport list | /aaareport resolve <ID>",
                    "[Dave] [AAA] Verwendung: /aaareport <Spieler> <Grund>",
                    "[Dave] [AAA] Du kannst dich nicht selbst melden.",
                    "[Dave] [AAA] Spieler Zed wurde nicht gefunden.",
                    "[Dave] [AAA] Bitte gib einen ausführlicheren Grund an.",
                    "[Alice] [AAA] Verwendung: /aaareport resolve <ID>",
                    "[Alice] [AAA] Ungültige ID: abc",
                    "[Alice] [AAA] Report #9 nicht gefunden oder bereits gelöst.",
                    "[CONSOLE] Nur Spieler können Reports lösen.",
                    "[CONSOLE] Nur Spieler können Reports senden."),
                to(out, "Bob", "Dave", "Alice", "CONSOLE"));
        }
    }

    @Test
    void reportLimitZeroIsUnlimitedReportsExpireAndTheSystemCanBeSwitchedOff() throws InterruptedException {
        try (ServerHarness server = new ServerHarness()
                .config("reports.max-reports-per-hour", 0).config("reports.expire-hours", 0).start()) {
            List<String> out = server.run("join Alice op", "join Bob aaa.use", "join Carol", "Bob: /aaareport Carol a b",
                    "Bob: /aaareport Carol c d", "Bob: /aaareport Carol e f", "Bob: /aaareport Carol g h");
            // All four reports are accepted, where the default limit refused the fourth.
            assertEquals(4, out.stream().filter(l -> l.equals("[Bob] [AAA] Dein Report wurde an die Admins gesendet.")).count());
            // With 0 hours every report is past its expiry a moment later and no longer open.
            Thread.sleep(5);
            has(server.run("Alice: /aaareport list", "Alice: /aaareport resolve 1"), "[Alice] [AAA] Offene Reports (0)",
                    "[Alice] [AAA] Report #1 nicht gefunden oder bereits gelöst.");

            // The changed value only takes effect after the /aaareload that Alice runs first on
            // the next line; afterwards both listing and sending report that the system is off.
            server.config("reports.enabled", false);
            has(server.run("Alice: /aaareload", "Alice: /aaareport list", "Bob: /aaareport Carol Spam"),
                    "[Alice] [AAA] Das Report-System ist deaktiviert.", "[Bob] [AAA] Das Report-System ist deaktiviert.");
        }
    }

    @Test
    void historyShowsDataStatsAndViolationsEightPerPage() {
        try (ServerHarness server = new ServerHarness()
                .config("gamemode.allowed-gamemodes", List.of("SURVIVAL", "ADVENTURE")).start()) {
            server.run("join Alice op", "join Bob", "gamemode Bob ADVENTURE");
            for (int i = 0; i < 9; i++) server.run("gamemode Bob CREATIVE");
            List<String> out = server.run("Alice: /aaahistory Bob");
            // Nine violations at eight per page give two pages, so page 1 links to page 2.
            has(out, "[Alice] [AAA] Geschichte: Bob (Seite 1/2)", "[Alice] Letzter Gamemode: ADVENTURE",
                    "[Alice]   GM-Wechsel: 1 | Teleports: 0 | Commands: 0", "[Alice] Verstöße (9 gesamt):",
                    "[Alice] Nächste Seite: /aaahistory Bob 2");
            // The page's entries run newest first: #8 down to #1.
            List<String> rows = out.stream().filter(l -> l.startsWith("[Alice]   #")).toList();
            assertEquals(8, rows.size());
            // Only the first and last rows are checked: #8 on top with its violation type and
            // text, #1 at the bottom.
            assertTrue(rows.get(0).matches("\\[Alice]   #8 \\[.*] GAMEMODE_CHANGE - Versuchter Wechsel in gesperrten Gamemode: CREATIVE")
                    && rows.get(7).startsWith("[Alice]   #1 "), rows.toString());

            out = server.run("Alice: /aaahistory Bob 2");
            // "[Alice]" is 7 characters and three spaces follow, so index 10 is "#" and
            // substring(10, 12) yields "#9"; page 2 holds that one row only.
            assertEquals(List.of("#9"), out.stream().filter(l -> l.startsWith("[Alice]   #")).map(l -> l.substring(10, 12)).toList());
            // The last page prints no next-page link.
            assertFalse(out.stream().anyMatch(l -> l.contains("Nächste Seite")), out.toString());
        }
    }

    @Test
    void historyRefusalUsageUnknownPlayerPagesAndOfflinePlayers() {
        try (ServerHarness server = new ServerHarness().start()) {
            List<String> out = server.run("join Alice op", "join Bob", "Bob: /aaahistory Alice", "Alice: /aaahistory",
                    "Alice: /aaahistory Zed", "Alice: /aaahistory Bob x");
            // subList(1, 5) skips the first line sent to Alice or Bob, which comes from the joins,
            // and keeps the four answers.
            assertEquals(List.of("[Bob] [AAA] Dazu hast du keine Berechtigung.",
                    "[Alice] [AAA] Verwendung: /aaahistory <Spieler> [Seite]",
                    "[Alice] [AAA] Spieler Zed wurde nicht gefunden.",
                    "[Alice] [AAA] Ungültige Seite: x"), to(out, "Bob", "Alice").subList(1, 5));
            // Page 0 becomes page 1; a page past the end shows the header and no entries; a player
            // who has played before is found offline, under his own spelling.
            has(server.run("Alice: /aaahistory Bob 0", "Alice: /aaahistory Bob 3", "quit Bob", "Alice: /aaahistory bob"),
                    "[Alice] [AAA] Geschichte: Bob (Seite 1/1)", "[Alice] [AAA] Geschichte: Bob (Seite 3/1)");
        }
    }

    @Test
    void historyShowsTheFirstThreeNotesWrittenByAaanote() {
        try (ServerHarness server = new ServerHarness().start()) {
            server.run("join Alice op", "join Bob", "Alice: /aaanote Bob add erste Notiz", "Alice: /aaanote Bob add zweite",
                    "Alice: /aaanote Bob add dritte", "Alice: /aaanote Bob add vierte");
            // Four notes exist, but history should list only the first three.
            List<String> out = to(server.run("Alice: /aaahistory Bob"), "Alice");
            int at = out.indexOf("[Alice] Notizen:");
            // A header comes before the notes block, so its index must be above 0.
            assertTrue(at > 0, out.toString());
            // Three bullets and then the empty "[Alice] " line; a fourth bullet in that slot would
            // fail the check.
            assertEquals(List.of("[Alice]   • erste Notiz", "[Alice]   • zweite", "[Alice]   • dritte", "[Alice] "),
                    out.subList(at + 1, at + 5));
        }
    }

    @Test
    void muteListAndUnmuteAndAMutedPlayerCannotChat() {
        try (ServerHarness server = new ServerHarness().start()) {
            // Bob's mute has no minutes, so the whole rest is the reason and the mute is
            // permanent; Carol's "10" is read as minutes.
            List<String> out = server.run("join Alice op", "join Bob", "join Carol", "Alice: /aaamute Bob Spam im Chat",
                    "Alice: /aaamute Carol 10 Werbung", "Alice: /aaamute list", "Bob: hallo");
            has(out, "[Bob] [AAA] Du wurdest für permanent gemuted. Grund: Spam im Chat",
                    "[Alice] [AAA] Carol wurde für 10 Minuten gemuted. Grund: Werbung", "[Alice] [AAA] Gemutete Spieler (2)",
                    "[Alice] Bob - Spam im Chat | permanent | von Alice", "[Bob] [AAA] Du bist gemuted (permanent).");
            // A second may pass between muting and listing, so the remaining time can show as "10m
            // 0s" or "9m 5Xs".
            hasMatch(out, "\\[Alice] Carol - Werbung \\| (10m 0s|9m 5\\ds) verbleibend \\| von Alice");
            // Bob's muted chat line must not reach Alice, and he is told instead that he is muted.
            assertFalse(out.contains("[Alice] <Bob> hallo"), out.toString());

            has(server.run("Alice: /aaaunmute Bob", "Alice: /aaamute list"), "[Bob] [AAA] Du wurdest von Alice entmutet.",
                    "[Alice] [AAA] Bob wurde entmutet.", "[Alice] [AAA] Gemutete Spieler (1)");
            // The namespaced form "lantavio:aaaunmute" must work like the plain command.
            has(server.run("Alice: /lantavio:aaaunmute Carol"), "[Alice] [AAA] Carol wurde entmutet.");
        }
    }

    @Test
    void muteRefusalsUsageUnknownPlayersAdminsAndNegativeMinutes() {
        try (ServerHarness server = new ServerHarness().start()) {
            server.run("join Alice op", "join Bob", "join Carol aaa.admin");
            // Bob lacks permission for mute and list. Carol holds aaa.admin, so she may mute, but
            // her target Alice is an admin. Bob was never muted, so unmuting him is refused.
            List<String> out = server.run("Bob: /aaamute Carol", "Bob: /aaamute list", "Alice: /aaamute",
                    "Alice: /aaaunmute", "Alice: /aaamute Zed", "Alice: /aaaunmute Bob", "Carol: /aaamute Alice",
                    "Alice: /aaamute Bob -5");
            assertEquals(List.of(
                    "[Bob] [AAA] Dazu hast du keine Berechtigung.",
                    "[Bob] [AAA] Dazu hast du keine Berechtigung.",
                    "[Alice] [AAA] Verwendung: /aaamute <Spieler> [Minuten] [Grund] | /aaamute list",
                    "[Alice] [AAA] Verwendung: /aaaunmute <Spieler> | /aaamute list",
                    "[Alice] [AAA] Spieler Zed wurde nicht gefunden.",
                    "[Alice] [AAA] Bob ist nicht gemuted.",
                    "[Carol] [AAA] Du kannst keine anderen Admins muten.",
                    // A negative duration mutes for good.
                    "[Bob] [AAA] Du wurdest für permanent gemuted. Grund: Kein Grund angegeben"),
                to(out, "Bob", "Alice", "Carol").subList(0, 8));
        }
    }
}
