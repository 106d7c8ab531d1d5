/*
 * Checks the plugin's on-disk output: the text log file, its rotation and filters, and the data
 * restored after a restart. Assertions go through the shared helpers in and run, which test the
 * output or a file's text for the given fragments. The restart tests close one harness, keep its
 * directory and open a new ServerHarness on it, so the second server reads what the first wrote.
 */
package de.lantavio;

import static de.lantavio.RecordsAndViolationsTest.in;
import static de.lantavio.RecordsAndViolationsTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Issue 5, jobs 38 and 41: the log file and what survives a restart. */
class LogFileAndPersistenceTest {

    private static String read(ServerHarness server, String file) throws IOException {
        // Paths are resolved inside the plugin's folder within the server directory.
        return Files.readString(server.dir().resolve("plugins/LantaVio/" + file));
    }

    @Test
    void logLinesReachTheFileEvery40TicksAndAtStopAndShowOnTheConsole() throws IOException {
        try (ServerHarness server = new ServerHarness().start()) {
            // The log line appears on the console at once.
            in(run(server, "join Alice op"), true, "[INFO] [LantaVio] [LOG] [",
                "] [PLAYER_JOIN] Alice -> Verbunden | IP: 127.0.0.1 | GameMode: SURVIVAL | OP: true");
            // Before 40 ticks have passed the file does not exist yet, since lines are held until
            // the periodic write.
            assertFalse(Files.exists(server.dir().resolve("plugins/LantaVio/logs/aaa-log.txt")));
            server.run("wait 40");
            in(read(server, "logs/aaa-log.txt"), true, "[PLAYER_JOIN] Alice -> Verbunden");
            server.run("Alice: /aaa", "Alice: /give Alice stone 1");
            // Lines logged after a write wait for the next one, so /aaa is not in the file yet.
            in(read(server, "logs/aaa-log.txt"), false, "[COMMAND_EXECUTE] Alice -> /aaa");
            server.stop();
            // Stopping the server writes the lines still held.
            in(read(server, "logs/aaa-log.txt"), true, "[COMMAND_EXECUTE] Alice -> /aaa", "[GIVE] [Spieler] Alice -> alice erhielt 1x stone");
        }
    }

    @Test
    void theFileRotatesPastItsSizeAndExcludedActionsAndConsoleOutputCanBeOff() throws IOException {
        // A size limit of 0 MB is exceeded by any content, so the file rotates at the next write.
        try (ServerHarness server = new ServerHarness().config("logging.max-file-size-mb", 0)
                .config("logging.console-output", false).config("logging.excluded-actions", List.of("PLAYER_JOIN")).start()) {
            // With console output off, no [LOG] line appears.
            in(run(server, "join Alice op", "wait 40", "Alice: /aaa", "wait 40"), false, "[LOG]");
            File[] rotated = server.dir().resolve("plugins/LantaVio/logs").toFile().listFiles((d, n) -> n.matches("aaa-log_\\d+\\.txt"));
            // Exactly one rotated file with a numeric suffix exists.
            assertEquals(1, rotated.length);
            String old = Files.readString(rotated[0].toPath()), current = read(server, "logs/aaa-log.txt");
            in(old, true, "[PLUGIN_ENABLE] System -> AAA Plugin v1.0.0 aktiviert");
            in(current, true, "[COMMAND_EXECUTE] Alice -> /aaa");
            // PLAYER_JOIN is excluded, so neither file contains it.
            in(old + current, false, "PLAYER_JOIN");
            in(current, false, "PLUGIN_ENABLE");
        }
    }

    @Test
    void playerDataStatsNotesRolesAndSnapshotsSurviveARestart() {
        Path dir;
        try (ServerHarness server = new ServerHarness().start()) {
            server.run("join Alice op aaa.role.owner", "join Bob aaa.admin", "item Bob DIAMOND 5", "Alice: /pay Bob 5",
                "Bob: //set stone", "gamemode Alice CREATIVE", "tp Bob world 5 64 5", "Alice: /aaanote Bob add Verdächtig beim Bauen",
                "Alice: /aaarole Bob set moderator", "open Alice Bob");
            // The directory is kept after close so the next server can start on it.
            dir = server.dir();
        }
        try (ServerHarness server = new ServerHarness(dir).start()) {
            in(run(server, "join Alice op aaa.role.owner", "Alice: /aaahistory Alice", "Alice: /aaastats Bob", "Alice: /aaanote Bob list",
                    "Alice: /aaarole list", "Alice: /aaarollback history Bob"), true,
                "[Alice] Letzter Gamemode: CREATIVE", "[Alice] Teleportationen: 1", "] Alice: Verdächtig beim Bauen",
                "[Alice]   " + Player.uuidOf("Bob").toString().substring(0, 8) + " → Moderator",
                "[Alice] Economy (1 Snapshots):", "[Alice] WorldEdit (1 Snapshots):");
            // The restored diamonds show in the snapshot of the next opening.
            in(run(server, "join Bob aaa.admin", "Alice: /aaarollback inventory Bob 0", "open Alice Bob", "Alice: /aaarollback history Bob")
                    .replaceAll("\\[[\\d. :]{17}] ", ""), true, "[Alice] [AAA] Rollback erfolgreich!",
                "#0 1 Items | von Alice\n[Alice]   #1 0 Items | von Alice [pre-rollback]\n[Alice]   #2 1 Items | von Alice\n");
        }
    }

    @Test
    void autoSaveWritesStatsPlayerDataAndNotesEveryInterval() throws IOException {
        try (ServerHarness server = new ServerHarness().config("stats.save-interval-minutes", 1).start()) {
            // After 1000 ticks no save has happened yet.
            server.run("join Alice op", "join Bob", "tp Bob world 5 64 5", "Alice: /aaanote Bob add Beobachten", "wait 1000");
            assertFalse(Files.exists(server.dir().resolve("plugins/LantaVio/stats/player-stats.yml")));
            server.run("wait 200"); // 1 minute is 1200 ticks after the start
            // The saved stats, player data and notes each hold what the script produced.
            in(read(server, "stats/player-stats.yml"), true, "teleports: 1");
            in(read(server, "data/player-data.yml"), true, "name: Bob");
            in(read(server, "data/notes.yml"), true, "Beobachten");
        }
    }

    @Test
    void statsSwitchedOffAreNotKeptWhileTheLogFileGrowsOnAfterARestart() throws IOException {
        Path dir;
        try (ServerHarness server = new ServerHarness().config("stats.enabled", false).start()) {
            server.run("join Alice op", "tp Alice world 5 64 5");
            dir = server.dir();
        }
        try (ServerHarness server = new ServerHarness(dir).start()) {
            // With stats off in the first run, the teleport was not kept, so the count reads 0.
            in(run(server, "join Alice op", "Alice: /aaastats Alice", "wait 40"), true, "[Alice] Teleportationen: 0");
            // Splitting on the marker gives 3 parts for two PLUGIN_ENABLE entries, one from each
            // start, so the second start appended to the file.
            assertEquals(3, read(server, "logs/aaa-log.txt").split("\\[PLUGIN_ENABLE]").length);
        }
    }
}
