package de.lantavio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Issue 5, job 20: /aaasearch over the extended logs of admin and console commands. */
class SearchCommandTest {

    /**
     * Expected result line for Alice's /give; her role shows as Full-Admin because she joins with
     * aaa.role.fulladmin.
     */
    private static final String GIVE = "Item-Give | Full-Admin | Alice → bob erhielt 5x diamond";
    private static final String EDIT = "WorldEdit | Full-Admin | Alice → //set stone | -1 Blöcke | bei world 0/64/0";
    /**
     * Expected result line for the /reload run from the console, which is recorded with the sender
     * "[Konsole]".
     */
    private static final String RELOAD = "Plugin-Reload | [Konsole] → Reload via Konsole: /reload";

    /** Alice's search titles and result lines, without prefix and time stamps. */
    private static List<String> results(List<String> out) {
        // Keeps Alice's lines that are search titles or begin with a bracket starting with a
        // digit, then strips the sender, the next bracket and any "Log-Suche: ". For example,
        // "[Alice] [AAA] Log-Suche: Kategorie: Mute (1 Ergebnisse)" becomes "Kategorie: Mute (1
        // Ergebnisse)".
        return out.stream().filter(l -> l.matches("\\[Alice\\] (\\[AAA\\] Log-Suche|\\[\\d).*"))
                .map(l -> l.replaceFirst("^\\[Alice\\] \\[[^]]+\\] (Log-Suche: )?", "")).toList();
    }

    /**
     * Checks that every given line appears somewhere in the output, in any order; on failure the
     * whole output is the message.
     */
    private static void shows(List<String> out, String... lines) {
        assertTrue(out.containsAll(List.of(lines)), out.toString());
    }

    @Test
    void searchesFindLoggedCommandsByPlayerCategoryRoleKeywordAndTime() throws InterruptedException {
        try (ServerHarness server = new ServerHarness().start()) {
            // Alice is an operator with the full-admin role, Bob an operator without a role, and
            // Carl has neither.
            server.run("join Alice op aaa.role.fulladmin", "join Bob op", "join Carl",
                    "Alice: /give Bob diamond 5", "Bob: /eco give Carl 50");
            // Results are sorted by their millisecond, so each entry to be ordered gets its own.
            Thread.sleep(2);
            server.run("Alice: //set stone");
            // Puts the edit and the later /reload in separate milliseconds, so the newest-first
            // order asserted below is fixed.
            Thread.sleep(2);
            // "recent 1" limits the newest entries to one, so only the /reload is returned.
            List<String> out = results(server.run("/reload", "Alice: /aaasearch player alice", "Alice: /aaasearch category give",
                    "Alice: /aaasearch role full_admin", "Alice: /aaasearch keyword DIAMOND", "Alice: /aaasearch last 5",
                    "Alice: /aaasearch recent 1"));
            // Only the first 11 lines are compared in order. The 4 entries of "last 5" follow, and
            // the give and eco entries may share a millisecond, so their order is not fixed.
            assertEquals(List.of("Spieler: alice (2 Ergebnisse)", EDIT, GIVE, "Kategorie: Item-Give (1 Ergebnisse)", GIVE,
                    "Rolle: Full-Admin (2 Ergebnisse)", EDIT, GIVE, "Keyword: \"DIAMOND\" (1 Ergebnisse)", GIVE,
                    "Letzte 5 Minuten (4 Ergebnisse)"), out.subList(0, 11));
            // Bob is recorded with the role "Spieler" even though he is an operator.
            shows(out, "Economy | Spieler | Bob → /eco give Carl 50");
            // The output ends with the "recent 1" title and its single result.
            assertEquals(List.of("Neueste Logs (1 Ergebnisse)", RELOAD), out.subList(out.size() - 2, out.size()));
        }
    }

    /** Issue 11: the listeners and /aaamute feed their own categories. */
    @Test
    void gamemodeTeleportChestAccessAndMuteAreFoundByCategory() {
        // config() must come before start(), because it writes the config.yml the plugin reads
        // when it loads. The BARREL access below is expected with this setting enabled.
        try (ServerHarness server = new ServerHarness().config("containers.monitor-all", true).start()) {
            server.run("join Alice op", "join Bob", "gamemode Bob CREATIVE", "tp Bob world_nether 5 64 5",
                    "interact Alice ENDER_CHEST 1 2 3", "interact Alice BARREL 4 5 6", "Alice: /aaamute Bob 5 Spam");
            List<String> out = results(server.run("Alice: /aaasearch category gamemode", "Alice: /aaasearch category teleport",
                    "Alice: /aaasearch category chest_access", "Alice: /aaasearch category mute"));
            // The teleport entry starts at the spawn, world 0/64/0, where the player joined.
            assertEquals(List.of("Kategorie: Gamemode (1 Ergebnisse)", "Gamemode | Spieler | Bob → Bob: SURVIVAL → CREATIVE",
                    "Kategorie: Teleport (1 Ergebnisse)", "Teleport | Spieler | Bob → world 0/64/0 → world_nether 5/64/5",
                    "Kategorie: Chest-Zugriff (2 Ergebnisse)"), out.subList(0, 5));
            // Both chest entries are checked by containment, because they may share a millisecond
            // and so have no fixed order.
            shows(out, "Chest-Zugriff | Spieler | Alice → ENDER_CHEST bei world 1/2/3", "Chest-Zugriff | Spieler | Alice → BARREL bei 4/5/6",
                    "Kategorie: Mute (1 Ergebnisse)", "Mute | Spieler | Alice → Bob gemuted (5 Minuten): Spam");
        }
    }

    @Test
    void toggledOffCategoryIsNotLoggedAndStaysOffAfterRestart() {
        // Kept in its own variable so its work folder can be reused after it is closed.
        ServerHarness first = new ServerHarness().start();
        // Closing stops the server before the second harness starts on the same folder.
        try (first) {
            // Chat is a category that is off from the start.
            shows(first.run("join Alice op", "Alice: /aaasearch toggle give", "Alice: /give Alice diamond 1",
                    "Alice: hallo", "Alice: /aaasearch recent"),
                "[Alice] [AAA] Kategorie give deaktiviert.", "[Alice] [AAA] Log-Suche: Neueste Logs (0 Ergebnisse)");
        }
        try (ServerHarness server = new ServerHarness(first.dir()).start()) {
            // give stays off after the restart, chat is off by default, and gamemode is on.
            shows(server.run("join Alice op", "Alice: /aaasearch categories"),
                "[Alice]   give → Item-Give ✘", "[Alice]   chat → Chat ✘", "[Alice]   gamemode → Gamemode ✔");
            // Finds exactly 1 entry, because the give made while the category was off was never
            // stored.
            shows(server.run("Alice: /aaasearch toggle give", "Alice: /give Alice diamond 1", "Alice: /aaasearch category give"),
                "[Alice] [AAA] Kategorie give aktiviert.", "[Alice] [AAA] Log-Suche: Kategorie: Item-Give (1 Ergebnisse)");
        }
    }

    @Test
    void refusalsUsageUnknownRoleOrCategoryAndKeywordLimit() {
        try (ServerHarness server = new ServerHarness().start()) {
            // Bob has aaa.admin, but that is not enough to toggle categories.
            server.run("join Alice op", "join Bob aaa.admin", "join Carl");
            List<String> out = server.run("Carl: /aaasearch recent", "Bob: /aaasearch toggle give", "Alice: /aaasearch player",
                    "Alice: /aaasearch role boss", "Alice: /aaasearch category nichts", "Alice: /aaasearch toggle");
            // Only lines tagged [AAA] are compared, in the order the commands ran.
            assertEquals(List.of(
                    "[Carl] [AAA] Dazu hast du keine Berechtigung.",
                    "[Bob] [AAA] Dazu hast du keine Berechtigung.",
                    "[Alice] [AAA] Verwendung: /aaasearch player <Name> [Limit]",
                    "[Alice] [AAA] Unbekannte Rolle: boss",
                    // An unknown id falls back to the category "Sonstiges".
                    "[Alice] [AAA] Log-Suche: Kategorie: Sonstiges (0 Ergebnisse)",
                    "[Alice] [AAA] Verwendung: /aaasearch toggle <kategorie>"),
                out.stream().filter(l -> l.contains("[AAA]")).toList());
            // A last word that is a number is the limit, not part of the keyword.
            shows(server.run("Alice: /give Bob stone 1", "Alice: /give Carl stone 2", "Alice: /aaasearch keyword stone 1",
                    "Alice: /aaasearch"),
                "[Alice] [AAA] Log-Suche: Keyword: \"stone\" (1 Ergebnisse)", "[Alice] [AAA] /aaasearch — Log-Suche");
        }
    }
}
