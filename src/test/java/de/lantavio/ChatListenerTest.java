/*
 * Drives a scripted server through chat messages and checks what players receive and what the chat
 * log holds. It covers mutes, the flood cooldown, caps lowering, forbidden words, the private
 * admin prefix, exemption, the chat log category across a restart and the monitor switch.
 */
package de.lantavio;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Issue 4, ChatListener: mute, flood, caps, bad words, private admin chat, chat log category. */
class ChatListenerTest {

    /** A mute holds even for a holder of aaa.bypass (issue 11). */
    @Test
    void mutedPlayerCannotChatUntilUnmuted() {
        try (ServerHarness server = new ServerHarness().start()) {
            server.run("join Alice op", "join Bob aaa.bypass", "Alice: /aaamute Bob 5 Spam");
            List<String> out = server.run("Bob: hallo");
            // The remaining time may drop below five minutes before Bob chats, so the pattern also
            // accepts 4m 50s to 4m 59s.
            assertTrue(out.stream().anyMatch(l -> l.matches("\\[Bob] \\[AAA] Du bist gemuted \\((5m 0s|4m 5\\ds) verbleibend\\)\\.")), out.toString());
            assertFalse(out.contains("[Alice] <Bob> hallo"), out.toString());

            out = server.run("Alice: /aaaunmute Bob", "Bob: wieder da");
            assertTrue(out.contains("[Alice] <Bob> wieder da"), out.toString());
        }
    }

    @Test
    void floodCapsBadWordsAndPrivateAdminChat() throws InterruptedException {
        // The 300 ms cooldown is why the test sleeps 350 ms before each message that must pass.
        try (ServerHarness server = new ServerHarness()
                .config("chat.flood-cooldown-ms", 300)
                .config("chat.monitor-caps", true)
                .config("chat.monitor-bad-words", true)
                .config("chat.bad-words", List.of("Mist"))
                .config("chat.private-admin-chat", true)
                .start()) {
            server.run("join Alice op", "join Bob", "join Carol", "join Eve aaa.exempt");

            // Flood: the second message within the cooldown is dropped, one after it passes.
            List<String> out = server.run("Bob: eins", "Bob: zwei");
            assertTrue(out.contains("[Alice] <Bob> eins") && !out.contains("[Alice] <Bob> zwei"), out.toString());
            assertTrue(out.contains("[Bob] [AAA] Bitte schreibe nicht so schnell."), out.toString());
            Thread.sleep(350);
            assertTrue(server.run("Bob: drei").contains("[Alice] <Bob> drei"));

            // Caps: more than 70 % capitals are lowered; 70 % exactly passes.
            out = server.run("Carol: HALLO WELT");
            assertTrue(out.contains("[Alice] <Carol> hallo welt"), out.toString());
            assertTrue(out.contains("[Carol] [AAA] Bitte nicht so viele Großbuchstaben."), out.toString());
            Thread.sleep(350);
            // HALLOWEnde has 7 capitals among 10 letters: 7 * 100 / 10 = 70, which is not above
            // 70.
            assertTrue(server.run("Carol: HALLOWEnde").contains("[Alice] <Carol> HALLOWEnde"));

            // Bad words, ignoring case and inside words: dropped and a violation on the next tick.
            Thread.sleep(350);
            // "mistiger" contains "mist", and wait 1 lets the violation scheduled for the next
            // tick run before the output is read.
            out = server.run("Carol: so ein mistiger Tag", "wait 1");
            assertFalse(out.stream().anyMatch(l -> l.contains("<Carol>")), out.toString());
            assertTrue(out.contains("[Carol] [AAA] Deine Nachricht enthält ein verbotenes Wort."), out.toString());
            // The violation names the word as configured, "Mist", not as typed.
            assertTrue(out.contains("[Alice] [AAA] [VERSTOSS] Carol (#1): Verbotenes Wort im Chat: Mist"), out.toString());

            // Private admin chat: an admin's message with the prefix reaches admins only; the
            // prefix of a non-admin is plain text.
            out = server.run("Alice: !nur Admins");
            // Alice, an admin, gets the message with the prefix stripped, and Bob does not get it
            // at all.
            assertTrue(out.contains("[Alice] <Alice> nur Admins"), out.toString());
            assertFalse(out.stream().anyMatch(l -> l.startsWith("[Bob] <Alice>")), out.toString());
            Thread.sleep(350);
            // Bob lacks aaa.admin, so his prefix stays part of the message, which everyone sees.
            assertTrue(server.run("Bob: !alle").contains("[Carol] <Bob> !alle"));

            // aaa.exempt holders are not checked.
            out = server.run("Eve: MIST", "Eve: MIST");
            // Both fast messages with the forbidden word arrive, so neither the flood check nor
            // the bad-word check ran.
            assertTrue(out.stream().filter(l -> l.equals("[Alice] <Eve> MIST")).count() == 2, out.toString());
        }
    }

    @Test
    void chatLogCategoryIsOffUntilToggledAndStaysOnAfterARestart() {
        // first is opened outside the try header so that its data directory can still be reused
        // after it closes.
        ServerHarness first = new ServerHarness().start();
        try (first) {
            List<String> out = first.run("join Alice op", "join Bob", "join Carol", "Bob: vorher",
                "Alice: /aaasearch toggle chat", "Carol: nachher", "Alice: /aaasearch category chat");
            assertTrue(out.stream().anyMatch(l -> l.endsWith("Chat | Spieler | Carol → nachher")), out.toString());
            // Bob's message came before the toggle, while the chat category was still off.
            assertFalse(out.stream().anyMatch(l -> l.endsWith("Chat | Spieler | Bob → vorher")), out.toString());
        }
        // The second server starts on the same directory, and the chat category is still on
        // without a new toggle.
        try (ServerHarness server = new ServerHarness(first.dir()).start()) {
            List<String> out = server.run("join Alice op", "join Bob", "Bob: wieder da", "Alice: /aaasearch category chat");
            assertTrue(out.stream().anyMatch(l -> l.endsWith("Chat | Spieler | Bob → wieder da")), out.toString());
        }
    }

    @Test
    void monitorOffFiltersAndLogsNothingButMuteStillHolds() {
        try (ServerHarness server = new ServerHarness()
                .config("chat.monitor", false)
                .config("chat.monitor-bad-words", true)
                .config("chat.bad-words", List.of("mist"))
                .start()) {
            List<String> out = server.run("join Alice op", "join Bob", "Alice: /aaasearch toggle chat",
                "Bob: mist", "Bob: mist", "Alice: /aaasearch category chat");
            // With the monitor off, the forbidden word passes both times and nothing reaches the
            // chat log, although the category is on.
            assertTrue(out.stream().filter(l -> l.equals("[Alice] <Bob> mist")).count() == 2, out.toString());
            assertFalse(out.stream().anyMatch(l -> l.contains("Chat | Spieler | Bob")), out.toString());

            // The mute check comes before the monitor switch, so the mute still holds.
            out = server.run("Alice: /aaamute Bob", "Bob: still");
            assertFalse(out.contains("[Alice] <Bob> still"), out.toString());
        }
    }
}
