package de.lantavio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Issue 5, job 21: tab completion of every command that offers one. */
class TabCompletionTest {

    @Test
    void everyCompleterOffersItsWordsAtEachPosition() {
        // Typed line after "tab Alice ", then the offered words.
        String[][] cases = {
            {"/aaa ", "help version status"},
            {"/aaalog B", "Bob"},                     {"/aaalog Bob ", "1 2 3 4 5 6 7 8 9 10"},
            {"/aaastats a", "Alice"},                 {"/aaaclear b", "Bob"},
            {"/aaabypass Bob ", "5 10 30 60 120 remove"},
            {"/aaawatch B", "Bob"},                   {"/aaaunwatch B", "Bob"},
            {"/aaafreeze Bob ", "Admin-Überprüfung Verdächtiges Verhalten Cheating-Verdacht"},
            {"/aaaunfreeze Bob ", ""},
            {"/aaahistory Bob ", "1 2 3"},
            {"/aaamute ", "list Alice Bob"},          {"/aaamute Bob ", "5 10 30 60 120 permanent"},
            {"/aaamute Bob 5 ", "Spam Chat-Missbrauch Beleidigung Admin-Missbrauch"},
            {"/aaaunmute Bob ", ""},
            {"/aaanote Bob ", "add list remove clear"},
            {"/aaanote Bob add ", "Verdächtiges Verhalten Admin-Missbrauch Grief-Verdacht Cheat-Verdacht"},
            {"/aaareport r", "resolve"},              {"/aaareport resolve ", "1"},
            {"/aaareport Bob ", "Cheating Admin-Missbrauch Griefing Chat-Missbrauch Item-Duplication"},
            {"/aaasession B", "Bob"},
            {"/aaarole ", "list Alice Bob"},          {"/aaarole Bob ", "set temp clear revoke info worlds"},
            {"/aaarole Bob set t", "trial_admin"},    {"/aaarole Bob temp owner ", "30 60 120 480 1440 0"},
            {"/aaarole Bob worlds world_", "world_nether world_the_end"},
            {"/aaarollback e", "enderchest ec economy eco"}, {"/aaarollback items B", "Bob"},
            {"/aaarollback items Bob ", "5 10 30 60 0"},     {"/aaarollback we Bob ", "1 2 3 5 10"},
            {"/aaarollback inv Bob ", "0 1 2 3 4"},
            {"/aaasearch c", "category categories"},  {"/aaasearch toggle g", "give gamemode godmode"},
            {"/aaasearch player A", "Alice"},         {"/aaasearch role m", "moderator"},
            {"/aaasearch last ", "5 10 30 60 120"},   {"/aaasearch recent ", "10 20 50"},
        };
        // Bob is online, so name completions can offer him; the report on Bob gives "/aaareport
        // resolve " the id 1 to offer.
        try (ServerHarness server = new ServerHarness().start()) {
            server.run("join Alice op", "join Bob", "Alice: /aaareport Bob Cheating");
            List<String> want = new ArrayList<>();
            List<String> lines = new ArrayList<>();
            // Each case becomes a "tab Alice ..." console line and an expected "[Alice tab] ..."
            // line. An empty expectation, as for "/aaaunfreeze Bob ", means the line "[Alice tab]
            // " with nothing after it.
            for (String[] c : cases) {
                lines.add("tab Alice " + c[0]);
                want.add("[Alice tab] " + c[1]);
            }
            // All lines go in one run, so their replies come back in case order.
            List<String> out = server.run(lines.toArray(String[]::new));
            // Compared as whole lists, so a missing, extra or reordered completion line fails. For
            // example, "/aaastats a" must offer only Alice.
            assertEquals(want, out.stream().filter(l -> l.startsWith("[Alice tab]")).toList());
        }
    }
}
