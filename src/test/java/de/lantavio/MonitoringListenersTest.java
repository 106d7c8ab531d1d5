/*
 * Checks the monitoring listeners for gamemode, flight, inventory, teleport, containers, join and
 * quit, time and weather, broadcasts and server commands through ServerHarness scripts. The first
 * tests cover one job each; the later ones change config keys to reach limits, cooldowns, world
 * rules, exemptions and switched-off sections. The helper start applies the key and value pairs
 * before the harness starts. Values changed while a harness is running only count after a
 * /aaareload line. Unlike ModerationCommandsTest, the local helpers match substrings, so log lines
 * and whole chat lines are searched alike.
 */
package de.lantavio;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Issue 5, jobs 22-28: the monitoring listeners, then the rules they rest on. */
class MonitoringListenersTest {

    /**
     * Any substring of any line counts, including log lines that carry no recipient tag.
     */
    private static boolean has(List<String> out, String part) {
        return out.stream().anyMatch(l -> l.contains(part));
    }

    private static void check(List<String> out, String... parts) {
        for (String part : parts) assertTrue(has(out, part), part + " in " + out);
    }

    private static void none(List<String> out, String... parts) {
        for (String part : parts) assertFalse(has(out, part), part + " in " + out);
    }

    /** A started server with these config keys and values. */
    private static ServerHarness start(Object... keyValues) {
        ServerHarness server = new ServerHarness();
        // Keys and values alternate, so an odd-length array throws at keyValues[i + 1], and a key
        // that is not a String fails the cast.
        for (int i = 0; i < keyValues.length; i += 2) server.config((String) keyValues[i], keyValues[i + 1]);
        return server.start();
    }

    // ─── One test per job ─────────────────────────────────────────────────────

    @Test
    void gamemodeChangeIsLoggedCountedAndNotified() {
        try (ServerHarness server = start("gamemode.notify-players", true)) {
            List<String> out = server.run("join Alice op", "join Bob", "gamemode Bob CREATIVE", "Alice: /aaastats Bob");
            check(out, "[GAMEMODE_CHANGE] Bob -> SURVIVAL → CREATIVE", "[Alice] [AAA] Bob hat den Gamemode zu CREATIVE gewechselt.",
                "[Alice] Gamemode-Wechsel: 1");
            // The player who changed his own gamemode is not sent the notice.
            none(out, "[Bob] [AAA] Bob hat");
        }
    }

    @Test
    void flightTogglesAreLoggedAndCounted() {
        try (ServerHarness server = start()) {
            List<String> out = server.run("join Alice op", "join Bob", "fly Bob on", "fly Bob off", "Alice: /aaastats Bob");
            // Turning flight on and then off counts as two toggles.
            check(out, "[FLY_ENABLE] Bob -> Fly aktiviert", "[FLY_DISABLE] Bob -> Fly deaktiviert", "[Alice] Fly-Toggles: 2");
        }
    }

    @Test
    void openingAnotherInventoryIsLoggedAndDropsAreLimited() {
        try (ServerHarness server = start("inventory.max-drops-per-minute", 1)) {
            List<String> out = server.run("join Alice op", "join Bob", "open Alice Bob", "open Bob Bob", "drop Bob STONE 1",
                "drop Bob STONE 1", "drop Bob STONE 1");
            // With a limit of 1, the second and third drops both exceed it, so the third is Bob's
            // violation #2 at 3/1.
            check(out, "[INVENTORY_OPEN_OTHER] Alice -> Öffnet Inventar von Bob", "Du droppst zu viele Items. Bitte warte einen Moment.",
                "Bob (#2): Item-Drop-Limit überschritten: 3/1 pro Minute");
            // Opening one's own inventory is not logged.
            none(out, "[INVENTORY_OPEN_OTHER] Bob");
            // A minute of wall time cannot pass on a console line, so the window start is moved back.
            LantaVio.getInstance().getPlayerDataManager()
                .getData(LantaVio.getInstance().getServer().getPlayer("Bob")).dropMinuteStart -= 61_000;
            // Pushing the window start back 61 seconds puts it past the 60-second minute, so the
            // next drop starts a fresh count.
            none(server.run("drop Bob STONE 1"), "zu viele Items");
        }
    }

    @Test
    void teleportIsLoggedAndCounted() {
        try (ServerHarness server = start()) {
            List<String> out = server.run("join Alice op", "join Bob", "tp Bob world_nether 5 64 5", "Alice: /aaastats Bob");
            // A teleport from a console line is logged with the cause COMMAND.
            check(out, "[TELEPORT] Bob -> Teleportiert nach world_nether 5/64/5 [COMMAND]", "[Alice] Teleportationen: 1");
        }
    }

    @Test
    void enderChestOpenContainerBreakAndForbiddenPlacement() {
        try (ServerHarness server = start("containers.monitor-place", true, "containers.forbidden-place-blocks", List.of("TNT"))) {
            // Alice is an op, so the container checks apply to her: the ender chest open is
            // logged, breaking the chest alerts, and TNT, the listed block, is refused as
            // violation #1.
            List<String> out = server.run("join Alice op", "interact Alice ENDER_CHEST 1 2 3", "interact Alice CHEST 1 2 3",
                "break Alice CHEST 4 5 6", "place Alice TNT 7 8 9");
            check(out, "[ENDER_CHEST_OPEN] Alice -> Enderchest geöffnet bei world 1/2/3",
                "[Alice] [AAA] [Container] Alice baut CHEST ab bei 4/5/6", "Du darfst TNT nicht platzieren.",
                "Alice (#1): Versuchte Platzierung von TNT");
            // containers.monitor-all is off by default, so a chest open is not logged.
            none(out, "[CONTAINER_OPEN]");
        }
    }

    @Test
    void joinAndQuitKeepDataSessionsLogsAndRemindOfReports() {
        try (ServerHarness server = start()) {
            // Dave joins after Bob's report, so he is reminded of the one open report. Alice's
            // quit sends Dave a summary with her one gamemode change. His /aaahistory shows
            // today's date in dd.MM.yy after two spaces.
            List<String> out = server.run("join Alice op", "join Bob aaa.use", "Bob: /aaareport Alice Griefing am Spawn",
                "join Dave op", "wait 40", "gamemode Alice ADVENTURE", "quit Alice", "Dave: /aaahistory Alice");
            check(out, "[SESSION_START] Alice -> Session gestartet",
                "[PLAYER_JOIN] Alice -> Verbunden | IP: 127.0.0.1 | GameMode: SURVIVAL | OP: true",
                "[Alice] [AAA] Admin Alice ist dem Server beigetreten.", "[Dave] [AAA] 1 offene Report(s). Nutze /aaareport list.",
                "[PLAYER_QUIT] Alice -> Verbindung getrennt | Eingefroren: false", "[Dave] [AAA] [Session-Ende] Alice",
                "GM-Wechsel: 1", "[Dave] Zuletzt gesehen:  " + new SimpleDateFormat("dd.MM.yy").format(new Date()));
        }
    }

    @Test
    void timeWeatherBroadcastAndServerCommandsAreLoggedAndAlerted() {
        try (ServerHarness server = start()) {
            // Bob is not an op, so /stop is refused with the SuperAdmin message while the other
            // commands are only logged or alerted.
            List<String> out = server.run("join Alice op", "join Bob", "Bob: /time set day", "Bob: /weather clear",
                "Bob: /say hallo", "Bob: /stop");
            check(out, "[TIME_CHANGE] Bob -> /time set day", "[WEATHER_CHANGE] Bob -> /weather clear",
                "[Alice] [AAA] [Broadcast] Bob: /say hallo", "[Alice] [AAA] [SERVER] Bob führt aus: /stop",
                "Nur SuperAdmins dürfen den Server stoppen!");
            out = server.run("Bob: /minecraft:stop");
            // The namespaced minecraft:stop is caught the same way and never reaches the
            // unknown-command reply.
            check(out, "Nur SuperAdmins dürfen den Server stoppen!");
            none(out, "[Bob] Unknown command");
        }
    }

    // ─── Rules and branches ───────────────────────────────────────────────────

    @Test
    void gamemodeAndTeleportCooldownsRunOut() throws InterruptedException {
        try (ServerHarness server = start("gamemode.cooldown-seconds", 1, "teleport.cooldown-seconds", 1)) {
            // With 1-second cooldowns, the second gamemode change and the second teleport are
            // refused and not logged.
            List<String> out = server.run("join Bob", "gamemode Bob CREATIVE", "gamemode Bob ADVENTURE",
                "tp Bob world 1 64 1", "tp Bob world 2 64 2");
            check(out, "Bitte warte noch 1 Sekunden vor dem nächsten Gamemode-Wechsel.",
                "Bitte warte noch 1 Sekunden vor dem nächsten Teleport.");
            none(out, "CREATIVE → ADVENTURE", "world 2/64/2");
            // 1100 ms is past the 1000 ms cooldown, so both repeated actions now go through.
            Thread.sleep(1100);
            check(server.run("gamemode Bob ADVENTURE", "tp Bob world 2 64 2"),
                "[GAMEMODE_CHANGE] Bob -> CREATIVE → ADVENTURE", "Teleportiert nach world 2/64/2");
        }
    }

    @Test
    void gamemodeAllowedModesAndWorlds() {
        try (ServerHarness server = start("gamemode.allowed-gamemodes", List.of("SURVIVAL", "ADVENTURE"),
                "gamemode.restrict-to-worlds", true, "gamemode.allowed-worlds", List.of("world"))) {
            // SPECTATOR is not on the allowed list. Once Bob is in world_nether, even the allowed
            // ADVENTURE is refused because only "world" allows changes, so no change of his is
            // logged.
            List<String> out = server.run("join Alice op", "join Bob", "gamemode Bob SPECTATOR", "tp Bob world_nether 0 64 0",
                "gamemode Bob ADVENTURE");
            check(out, "Der Gamemode SPECTATOR ist auf diesem Server nicht erlaubt.",
                "Bob (#1): Versuchter Wechsel in gesperrten Gamemode: SPECTATOR",
                "Gamemode-Wechsel ist in der Welt world_nether nicht erlaubt.");
            none(out, "[GAMEMODE_CHANGE] Bob");
        }
    }

    @Test
    void flightForbiddenWorldOnlyBlocksEnablingAndSpeedIsCapped() {
        try (ServerHarness server = start("fly.restrict-worlds", true, "fly.forbidden-worlds", List.of("world_nether"),
                "fly.max-fly-speed", 0.5)) {
            // Enabling flight in the forbidden world is refused, but disabling it still goes
            // through and is logged.
            List<String> out = server.run("join Alice op", "join Bob", "tp Bob world_nether 0 64 0", "fly Bob on", "fly Bob off");
            check(out, "Fliegen ist in der Welt world_nether nicht erlaubt.",
                "Bob (#1): Versuchtes Fliegen in verbotener Welt: world_nether", "[FLY_DISABLE] Bob -> Fly deaktiviert");
            none(out, "[FLY_ENABLE] Bob");

            // Carol's 0.9 is above the 0.5 cap, so turning flight on resets her speed and records
            // a violation.
            out = server.run("join Carol", "flyspeed Carol 0.9", "fly Carol on");
            check(out, "Deine Fluggeschwindigkeit wurde auf das Maximum zurückgesetzt.",
                "[FLY_SPEED_CHANGE] Carol -> Geschwindigkeit auf 0.5 begrenzt.", "Carol (#1): Zu hohe Fluggeschwindigkeit: 0.9");
            // The speed is now at the cap, so the next toggle passes.
            none(server.run("fly Carol off", "fly Carol on"), "Fluggeschwindigkeit");
        }
    }

    @Test
    void teleportLimitIgnoredCausesAndCrossWorldRule() {
        try (ServerHarness server = start("teleport.cooldown-seconds", 0, "teleport.max-per-minute", 2,
                "teleport.restrict-cross-world", true)) {
            // The limit is 2 per minute with no cooldown: the first teleport counts 1, the portal
            // teleport counts nothing, and the refused cross-world attempt counts 2.
            List<String> out = server.run("join Alice op", "join Bob", "tp Bob world 1 64 1",
                "tp Bob world 2 64 2 NETHER_PORTAL", "tp Bob world_nether 3 64 3");
            check(out, "Teleportiert nach world 1/64/1 [COMMAND]", "World-übergreifende Teleportation ist nicht erlaubt.");
            none(out, "[NETHER_PORTAL]");
            // The portal did not count; the refused cross-world attempt did.
            check(server.run("tp Bob world 5 64 5"), "Zu viele Teleportationen. Bitte warte.",
                "Bob (#1): Teleport-Limit überschritten: 3/2");
        }
    }

    @Test
    void containerChecksCoverAdminsAndListedBlocksOnly() {
        try (ServerHarness server = start("containers.monitor-all", true, "containers.monitor-place", true,
                "containers.forbidden-place-blocks", List.of("TNT"))) {
            // Bob is not an admin, so none of his container actions are logged or refused, not
            // even TNT. Alice's actions on STONE are ignored because STONE is not a container.
            List<String> out = server.run("join Alice op", "join Bob", "interact Bob ENDER_CHEST 1 1 1", "break Bob CHEST 1 1 1",
                "place Bob TNT 1 1 1", "interact Alice STONE 1 1 1", "break Alice STONE 1 1 1", "place Alice STONE 1 1 1");
            none(out, "[ENDER_CHEST_OPEN]", "[Container]", "platzieren", "[CONTAINER_OPEN]", "VERSTOSS");
            // BARREL and a colored shulker box count as containers for opening and breaking.
            check(server.run("interact Alice BARREL 1 2 3", "interact Alice RED_SHULKER_BOX 4 5 6", "break Alice RED_SHULKER_BOX 4 5 6"),
                "[CONTAINER_OPEN] Alice -> BARREL geöffnet bei 1/2/3", "[CONTAINER_OPEN] Alice -> RED_SHULKER_BOX geöffnet bei 4/5/6",
                "[Alice] [AAA] [Container] Alice baut RED_SHULKER_BOX ab bei 4/5/6");
        }
    }

    @Test
    void joinAndQuitBranchesForPlayersWatchAndQuietSessions() {
        try (ServerHarness server = start()) {
            // Bob reports Alice after she has already joined, and Bob rejoins without aaa.use, so
            // no one gets a report reminder. Bob is not an admin, so he has no session or admin
            // notice. Alice's watch on Bob makes his quit send her an alert.
            List<String> out = server.run("join Alice op", "wait 40", "join Bob aaa.use", "Bob: /aaareport Alice Griefing am Spawn",
                "quit Bob", "join Bob", "wait 40", "Alice: /aaawatch Bob", "quit Bob", "join Carol op", "quit Carol");
            // Carol's session ends in the log, but she did nothing, so no summary is sent.
            check(out, "[Alice] [AAA] [Watch] Bob hat den Server verlassen!", "[SESSION_END] Carol -> Session-Ende");
            none(out, "offene Report", "[SESSION_START] Bob", "Admin Bob", "[Session-Ende] Carol");
        }
    }

    @Test
    void timeLimitAlertsThenBlocksAndBroadcastNeedsPermission() {
        try (ServerHarness server = start("time-weather.max-time-changes-per-minute", 1, "notifications.notify-all-actions", true)) {
            List<String> out = server.run("join Alice op", "join Bob", "Bob: /time set day", "Bob: /time set night");
            // With a limit of 1, the second change is only alerted as too frequent, not blocked,
            // so the command goes on and the harness answers with its unknown-command reply.
            check(out, "[Alice] [AAA] Bob -> Zeit geändert: /time set day",
                "[Alice] [AAA] Bob ändert Zeit sehr oft: /time set night", "[Bob] Unknown command");
            server.config("time-weather.block-on-limit", true).config("broadcast.require-permission", true);
            // After the reload, Bob's third change is blocked as 3/1. He may no longer broadcast,
            // but the op Alice may broadcast and may run /stop, which only alerts.
            out = server.run("/aaareload", "Bob: /time set noon", "Bob: /say hallo", "Alice: /say hallo", "Alice: /stop");
            check(out, "Du änderst die Zeit zu oft. Bitte warte.", "Bob (#1): Zeit-Änderungs-Limit überschritten: 3/1",
                "Du hast keine Berechtigung für Broadcasts.", "[Alice] [AAA] [SERVER] Alice führt aus: /stop");
            none(out, "[Bob] Unknown", "[Alice] [AAA] Du hast keine", "Nur SuperAdmins");
        }
    }

    @Test
    void exemptAndBypassPlayersAreSkipped() {
        try (ServerHarness server = start("inventory.max-drops-per-minute", 1)) {
            // Eve holds aaa.exempt and Tom gets a bypass, so neither should trigger any check.
            server.run("join Alice op", "join Eve op aaa.exempt", "join Tom", "Alice: /aaabypass Tom 5");
            // Each template line has its "P" replaced by the player's name, once for Eve and once
            // for Tom. The two drops would go over the limit of 1 for a player who is monitored.
            List<String> out = server.run(List.of("Eve", "Tom").stream().flatMap(p -> List.of("gamemode P ADVENTURE", "fly P on",
                "tp P world 1 64 1", "open P Alice", "drop P STONE 1", "drop P STONE 1", "interact P ENDER_CHEST 1 1 1",
                "break P CHEST 1 1 1", "P: /weather clear", "P: /say hallo", "P: /stop").stream().map(l -> l.replace("P", p)))
                .toArray(String[]::new));
            // Only the rollback records (another listener) remain.
            none(out.stream().filter(l -> !l.contains("[ROLLBACK_")).toList(), "] Eve -> ", "] Tom -> ", "[Broadcast]",
                "[SERVER]", "[Container]", "VERSTOSS", "zu viele Items");
        }
    }

    @Test
    void logSwitchesOffKeepStatsAndMonitorSwitchesOffSkipEverything() {
        // Log switches are off, and a drop limit of 0 sets no limit.
        try (ServerHarness server = start("gamemode.log", false, "fly.log", false, "teleport.log", false,
                "inventory.log-open-other-inventory", false, "inventory.max-drops-per-minute", 0)) {
            List<String> out = server.run("join Alice op", "join Bob", "gamemode Bob CREATIVE", "fly Bob on", "tp Bob world 1 64 1",
                "open Alice Bob", "drop Bob STONE 1", "drop Bob STONE 1", "Alice: /aaastats Bob");
            // Stats still count each action even though none are logged.
            check(out, "[Alice] Gamemode-Wechsel: 1", "[Alice] Fly-Toggles: 1", "[Alice] Teleportationen: 1");
            none(out, "[GAMEMODE_CHANGE]", "[FLY_ENABLE]", "[TELEPORT]", "[INVENTORY_OPEN_OTHER]", "zu viele Items");

            // Turns off the monitor switch of all eight sections, then sets a drop limit that
            // would fire if inventory were still monitored.
            for (String key : List.of("gamemode", "fly", "teleport", "inventory", "containers", "time-weather", "broadcast", "server-commands"))
                server.config(key + ".monitor", false);
            server.config("inventory.max-drops-per-minute", 1);
            out = server.run("/aaareload", "gamemode Bob SURVIVAL", "fly Bob off", "tp Bob world 2 64 2", "drop Bob STONE 1",
                "drop Bob STONE 1", "break Alice CHEST 1 1 1", "Bob: /time set day", "Bob: /say hallo", "Bob: /stop", "Alice: /aaastats Bob");
            // The stats stay at 1, so none of the actions run after the reload were counted.
            check(out, "[Alice] Gamemode-Wechsel: 1", "[Alice] Fly-Toggles: 1", "[Alice] Teleportationen: 1");
            none(out, "zu viele Items", "Bitte warte", "[Container]", "[TIME_CHANGE]", "[Broadcast]", "[SERVER]", "Nur SuperAdmins");
        }
    }
}
