/*
 * Exercises extended logging, role checks, rollback records and violation alerts through scripted
 * sessions, asserting on chat output and on the log file. Each test configures a fresh harness and
 * joins an operator, who receives the admin alerts, and usually a player with aaa.admin, whose
 * actions are the ones recorded. The log file is read only after a forty-tick wait so queued
 * entries have been written, and rollback history is compared with its times stripped so the text
 * stays stable from run to run.
 */
package de.lantavio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Issue 5, jobs 29, 30, 31, 37: extended logging, roles, rollback records, violations. */
class RecordsAndViolationsTest {

    /**
     * Prefix of each plugin line the operator receives; the expected alerts are built on it.
     */
    private static final String A = "[Alice] [AAA] ";

    /** The output of the lines as one text. */
    static String run(ServerHarness server, String... lines) {
        return String.join("\n", server.run(lines));
    }

    /** Each part is (or is not) in the text. */
    static void in(String text, boolean expected, String... parts) {
        // Each part is asserted on its own, so a failure names the single missing or unexpected
        // part and shows the whole text.
        for (String part : parts) assertEquals(expected, text.contains(part), part + "\n" + text);
    }

    /** The log file after its next write (every 40 ticks). */
    static String logFile(ServerHarness server) throws IOException {
        // Waiting forty ticks lets the periodic write run, so entries queued by earlier lines are
        // in the file when it is read.
        server.run("wait 40");
        return Files.readString(server.dir().resolve("plugins/LantaVio/logs/aaa-log.txt"));
    }

    /** Alice's /aaarollback history of a player, times cut out. */
    static String history(ServerHarness server, String name) {
        // The pattern removes two-digit day, month and year joined by dots, then eight characters
        // of digits and colons, with optional surrounding brackets and the following space.
        return run(server, "Alice: /aaarollback history " + name).replaceAll("\\[?\\d\\d\\.\\d\\d\\.\\d\\d [\\d:]{8}]? ", "");
    }

    @Test
    void giveEconomyReloadWorldEditConfigAndConsoleReloadAndOpAreLogged() throws IOException {
        try (ServerHarness server = new ServerHarness().start()) {
            server.run("join Alice op", "join Bob aaa.admin", "join Carol");
            // Only Bob holds aaa.admin, so his give, economy, reload, WorldEdit and config
            // commands are recorded while Carol's give is not. The console reload and op show up
            // both as operator alerts and as log entries with a question mark where a player role
            // would stand.
            in(run(server, "Bob: /give Bob diamond 64", "Bob: /eco give Alice 100", "Bob: /rl", "Bob: //undo", "Bob: /config set x",
                    "Carol: /give Carol diamond", "/reload confirm", "/op Bob"), true,
                A + "[Economy] Bob manipuliert Economy: /eco give Alice 100",
                A + "[RELOAD] Server-Reload via Konsole: /reload confirm", A + "[OP] Konsole hat bob OP gegeben!");
            String log = logFile(server);
            // The expected texts fix the exact format of each category, including the block count
            // and position of a WorldEdit entry and the arrow form of a config change.
            in(log, true, "[GIVE] [Spieler] Bob -> bob erhielt 64x diamond", "[ECONOMY] [Spieler] Bob -> /eco give Alice 100",
                "[PLUGIN_RELOAD] [Spieler] Bob -> Plugin neu geladen: /rl", "[WORLDEDIT] [Spieler] Bob -> //undo | -1 Blöcke | bei world 0/64/0",
                "[CONFIG_CHANGE] [Spieler] Bob -> ingame | /config set x: ? → ?",
                "[PLUGIN_RELOAD] [?] [Konsole] -> Reload via Konsole: /reload confirm", "[OP] [?] [Konsole] -> OP vergeben via Konsole an: bob");
            // Carol holds no admin permission, so her give must leave no log entry.
            in(log, false, "[GIVE] [Spieler] Carol");
        }
    }

    @Test
    void forbiddenGivesGiveRateOffCategoriesAndOtherFormsAreNotPlainLogs() throws IOException {
        // Three settings meet here: TNT is a forbidden give item, one give per minute is the
        // limit, and config_change is a disabled log category.
        try (ServerHarness server = new ServerHarness().config("inventory.forbidden-give-items", List.of("TNT"))
                .config("extended-logging.max-gives-per-minute", 1)
                .config("logging.disabled-categories", List.of("config_change")).start()) {
            server.run("join Alice op", "join Bob aaa.admin");
            // Trace: tnt_minecart counts as forbidden under the TNT entry and is violation #1; the
            // two stone gives are counted and the second exceeds the limit of one, giving
            // violation #2 reported as 2/1/min, so the forbidden attempt did not count toward the
            // rate.
            String out = run(server, "Bob: /give Bob tnt_minecart", "Bob: /give Bob stone 1", "Bob: /give Bob stone 2", "Bob: /bal",
                "Bob: /lp user x info", "Bob: /plugman reload X", "Bob: /config set x", "/op");
            in(out, true, "[Bob] [AAA] Du darfst tnt_minecart nicht giveen.",
                A + "[VERSTOSS] Bob (#1): Verbotenes Item give versucht: tnt_minecart",
                A + "[VERSTOSS] Bob (#2): Give-Rate-Limit: 2/1/min", A + "[Give-Spam] Bob hat 2 mal gegeben!",
                A + "[RELOAD] Bob führt /plugman reload X aus!");
            // /bal raises no economy alert, the disabled category silences the config alert, a
            // bare console /op raises no op alert, and /lp raises none, although /bal still
            // reaches the log.
            in(out, false, "manipuliert", "[Config]", "[OP]", "führt /lp");
            // A forbidden give is cancelled; /i gives the item first to the player himself.
            List<String> lines = server.run("Bob: /give Bob tnt 1", "Bob: /i tnt 2", "Bob: /i stone 3");
            // Both TNT lines are refused by the plugin; only /i stone 3 reaches the server, which
            // has no /i command, yet the plugin has still recorded it.
            assertEquals(List.of("[Bob] [AAA] Du darfst tnt nicht giveen.", "[Bob] [AAA] Du darfst tnt nicht giveen.",
                    "[Bob] Unknown command. Type \"/help\" for help."),
                lines.stream().filter(l -> l.startsWith("[Bob]")).toList());
            String log = logFile(server);
            // The /give entry shows the target lower-cased, while the /i entry names the player
            // himself as target with his name unchanged.
            in(log, true, "[ECONOMY] [Spieler] Bob -> /bal", "bob erhielt 2x stone", "Bob -> Bob erhielt 3x stone");
            // A refused give is never logged as received, and the disabled config_change category
            // writes nothing at all.
            in(log, false, "tnt_minecart erhielt", "[CONFIG_CHANGE]");
        }
    }

    @Test
    void rolesRestrictWorldsCommandsAndCreativeShowAtJoinAndLogOutButSpareNonAdminsAndHighEnoughRoles() {
        // give is admin-only and /tp needs at least Trial-Admin; Alice is owner, Bob a moderator
        // limited to world_nether, Carol has no permissions.
        try (ServerHarness server = new ServerHarness().config("roles.admin-only-commands", List.of("give"))
                .config("roles.command-restrictions.tp", "TRIAL_ADMIN").start()) {
            server.run("join Alice op aaa.role.owner", "join Bob aaa.admin,aaa.role.moderator", "join Carol",
                "Alice: /aaarole Bob worlds world_nether");
            // Trace: Bob's give and creative switch in world are refused since his role is not
            // active there; after his worlds are cleared, /tp is refused because Moderator ranks
            // below Trial-Admin and counts as violation #1, and creative is refused by rank. Carol
            // is no admin, so her /tp reaches the server unchecked and her quit writes no logout
            // entry.
            String out = run(server, "Bob: /give Bob stone", "gamemode Bob CREATIVE", "Alice: /aaarole Bob worlds clear",
                "Bob: /tp Alice", "gamemode Bob CREATIVE", "Carol: /tp Alice", "quit Carol");
            in(out, true, "[Bob] [AAA] Deine Rolle Moderator ist in der Welt world nicht aktiv.",
                "[Bob] [AAA] Du darfst in der Welt world deinen Gamemode nicht ändern.",
                "[Bob] [AAA] Für /tp benötigst du mindestens die Rolle Trial-Admin (du: Moderator).",
                A + "[VERSTOSS] Bob (#1): Befehl ohne ausreichende Rolle: /tp",
                "[Bob] [AAA] Du brauchst mindestens die Rolle Trial-Admin um Kreativ zu nutzen.", "[Carol] Unknown command");
            // While refused, Bob's commands never reach the server's unknown-command reply.
            in(out, false, "[Bob] Unknown command", "Logout |");
            // A namespaced command is checked by its plain name, so the minecraft: prefix still
            // meets the /tp rule.
            in(run(server, "Bob: /minecraft:tp Alice"), true, "[Bob] [AAA] Für /tp benötigst du mindestens die Rolle Trial-Admin");
            // With aaa.role.trialadmin Bob meets the /tp minimum, so the command passes on to the
            // server and creative is allowed.
            out = run(server, "perm Bob +aaa.role.trialadmin", "Bob: /tp Alice", "gamemode Bob CREATIVE");
            in(out, true, "[Bob] Unknown command");
            in(out, false, "Kreativ", "benötigst");
            // A temp role comes before the permission role.
            in(run(server, "Alice: /aaarole Bob temp builder 5", "Alice: /aaarole Bob worlds world_nether", "quit Bob",
                    "join Bob aaa.admin,aaa.role.trialadmin", "wait 20", "Bob: /tp Alice"), true,
                "[PLAYER_QUIT] Bob -> Logout | Rolle: Builder", "[Bob] [AAA] [Temp-Rolle] Du hast die temporäre Rolle Builder (noch ",
                "[Bob] [AAA] [Welt-Rolle] Deine Rolle ist nur in world_nether aktiv.", "[Bob] [AAA] Deine Rolle: Builder",
                "[Bob] [AAA] Für /tp benötigst du mindestens die Rolle Trial-Admin (du: Builder).");
        }
    }

    @Test
    void rollbackRecordsSnapshotsEconomyWorldEditAdminDropsAndJoins() {
        try (ServerHarness server = new ServerHarness().start()) {
            // Bob gets five diamonds before the twenty-tick wait, so the join snapshot already
            // holds them; then Alice opens his inventory and ender chest and pays him, and Bob
            // runs //set and //pos1 and drops two stone.
            server.run("join Alice op", "join Bob aaa.admin", "item Bob DIAMOND 5", "wait 20", "open Alice Bob",
                "open Alice Bob enderchest", "Alice: /pay Bob 5", "Bob: //set stone", "Bob: //pos1", "drop Bob STONE 2");
            // Bob's ender chest has Bob as holder; opening it snapshots the ender chest alone.
            in(history(server, "Bob"), true, "Inventar (2 Snapshots):\n[Alice]   #0 1 Items | von Alice",
                "#1 1 Items | von JOIN-SNAPSHOT\n[Alice] Enderchest (2 Snapshots):\n[Alice]   #0 0 Items | von Alice",
                "Economy (1 Snapshots):\n[Alice]   #0 0.00 | von Alice",
                "WorldEdit (1 Snapshots):\n[Alice]   #0 //set stone | world 0/64/0\n[Alice] Gedropte Items (1 Einträge):\n"
                + "[Alice]   2x STONE | Admin-Drop");
        }
    }

    @Test
    void nonAdminsOwnInventoriesUnknownTargetsAndSwitchedOffRecordsLeaveNoRecord() {
        try (ServerHarness server = new ServerHarness().config("rollback.snapshot-on-join", false)
                .config("rollback.enderchest.enabled", false).start()) {
            // None of these lines leaves a record: Carol is no admin, Alice opening her own
            // inventory is skipped, ender chest and join snapshots are switched off, Zed is
            // unknown, and a bare /eco names no target.
            server.run("join Alice op", "join Bob aaa.admin", "join Carol", "wait 20", "open Carol Bob", "drop Carol STONE 1",
                "Carol: /pay Bob 5", "open Alice Alice", "open Alice Bob enderchest", "Alice: /eco give Zed 5", "Alice: /eco");
            // Eleven openings leave ten snapshots, so the inventory history is capped at ten.
            for (int i = 0; i < 11; i++) server.run("open Alice Bob");
            in(history(server, "Bob"), true, "Inventar (10 Snapshots):", "Enderchest (0 Snapshots):", "Economy (0 Snapshots):");
            in(history(server, "Alice"), true, "Inventar (0 Snapshots):");
            in(history(server, "Carol"), true, "Inventar (0 Snapshots):", "Gedropte Items (0 Einträge):");
        }
    }

    @Test
    void violationsAlertInChatActionBarAndSoundAndRunAutoActions() {
        // Four auto-action entries at one to four violations: warn, notify, freeze and kick.
        try (ServerHarness server = new ServerHarness().config("auto-actions.enabled", true)
                .config("auto-actions.actions", List.of(Map.of("violations", 1, "action", "WARN", "message", "Letzte Warnung!"),
                    Map.of("violations", 2, "action", "notify"), Map.of("violations", 3, "action", "FREEZE"),
                    Map.of("violations", 4, "action", "KICK", "message", "Zu viele Verstöße"))).start()) {
            server.run("join Alice op", "join Bob aaa.admin");
            // Violation #1 reaches the operator in chat, action bar and the default sound, and the
            // WARN entry sends its message to Bob, who never sees the alert line itself.
            String out = run(server, "gamemode Bob CREATIVE");
            in(out, true, A + "[VERSTOSS] Bob (#1): Kreativ ohne ausreichende Rolle versucht (Rolle: Spieler)\n"
                + "[Alice actionbar] [AAA] Bob - Verstoß #1\n[Alice sound] ENTITY_EXPERIENCE_ORB_PICKUP\n[Bob] [AAA] Letzte Warnung!");
            in(out, false, "[Bob] [AAA] [VERSTOSS]");
            // Violation #2 runs the notify entry, shown to admins as an auto-action line, and the
            // warning is not sent again.
            out = run(server, "gamemode Bob CREATIVE");
            in(out, true, A + "Auto-Aktion für Bob: notify");
            in(out, false, "Letzte Warnung!"); // each entry only at its own count
            // Violation #3 freezes Bob with the automatic reason; violation #4 kicks him with the
            // configured message.
            in(run(server, "gamemode Bob CREATIVE"), true, "[Bob] Du wurdest eingefroren!",
                A + "Bob wurde eingefroren. Grund: Automatisch durch AAA");
            in(run(server, "gamemode Bob CREATIVE"), true, "[Bob kicked] Zu viele Verstöße");
        }
    }

    @Test
    void alertSwitchesSoundFallbackAutoFreezeThresholdAndAutoActionsOff() {
        // Chat alerts are off, the sound name is one the plugin does not use, auto-freeze starts
        // at two violations, and auto-actions are configured but not enabled.
        try (ServerHarness server = new ServerHarness().config("notifications.alert-in-chat", false)
                .config("notifications.alert-sound-type", "KEIN_SOUND").config("freeze.auto-freeze-violations", 2)
                .config("auto-actions.actions", List.of(Map.of("violations", 1, "action", "WARN", "message", "Warnung"))).start()) {
            String out = run(server, "join Alice op", "join Bob aaa.admin", "gamemode Bob CREATIVE");
            // Without chat the action bar remains, and the unused sound name falls back to the orb
            // pickup sound; the WARN entry never runs because auto-actions stay off.
            in(out, true, "[Alice actionbar] [AAA] Bob - Verstoß #1\n[Alice sound] ENTITY_EXPERIENCE_ORB_PICKUP");
            in(out, false, "[VERSTOSS]", "Warnung");
            // Trace: violation #2 reaches the threshold of two and freezes Bob; after the
            // unfreeze, violation #3 is still at or above two and freezes him again, so the line
            // appears twice.
            assertEquals(2, server.run("gamemode Bob CREATIVE", "Alice: /aaaunfreeze Bob", "gamemode Bob CREATIVE").stream().filter(l -> l.equals(
                A + "Bob wurde eingefroren. Grund: Automatisch durch AAA (Verstoß-Limit erreicht)")).count());
        }
        // With the action bar off the chat alert remains, and a listed sound name is played as
        // given.
        try (ServerHarness server = new ServerHarness().config("notifications.alert-in-actionbar", false)
                .config("notifications.alert-sound-type", "BLOCK_NOTE_BLOCK_PLING").start()) {
            String out = run(server, "join Alice op", "join Bob aaa.admin", "gamemode Bob CREATIVE");
            in(out, true, A + "[VERSTOSS] Bob (#1)", "[Alice sound] BLOCK_NOTE_BLOCK_PLING");
            in(out, false, "actionbar");
        }
        // With notify-admins off the operator gets no alert in any channel.
        try (ServerHarness server = new ServerHarness().config("notifications.notify-admins", false).start()) {
            in(run(server, "join Alice op", "join Bob aaa.admin", "gamemode Bob CREATIVE"), false, "[VERSTOSS]", "[Alice ");
        }
    }
}
