/*
 * Checks that log entries reach a database table and that bans and OP grants post JSON to a
 * webhook. commandsBecomeRows holds the flow shared by SQLite and MySQL. It enables database
 * logging on an unstarted harness, runs a WorldEdit command and a give, stops the server and reads
 * the table back over JDBC. The webhook test runs a local HttpServer that queues each request as
 * one line of method, content type and body, then polls that queue.
 */
package de.lantavio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * Issue 7, jobs 39 and 40: extended-log entries in the database (SQLite, MySQL on the local
 * MariaDB of .ci/run) and the Discord webhook on ban and OP grant.
 */
class DatabaseAndWebhookTest {

    /**
     * Used both to drop the old tables before the MySQL run and to read its rows after stop.
     */
    private static final String MYSQL_URL = "jdbc:mysql://localhost:3306/lantavio_test?useSSL=false&allowPublicKeyRetrieval=true";

    /**
     * An admin's //set, flushed by the 40-tick write task, and a /give still queued at stop (with
     * WorldEdit history to save), read back from <prefix>logs after stop.
     */
    private static void commandsBecomeRows(ServerHarness server, String type, String prefix, String url, String user)
            throws SQLException {
        // The harness arrives unstarted so callers can add database settings first; "wait 45"
        // outlasts the first periodic write, while the /give follows it and stays queued.
        List<String> out = server.config("logging.database-enabled", true).start()
            .run("join Alice op", "Alice: //set stone", "wait 45", "Alice: /give Bob diamond 3");
        assertTrue(out.contains("[INFO] [LantaVio] [AAA] Datenbankverbindung hergestellt (" + type + ")."), out.toString());
        // stop returns the shutdown output, and any SEVERE line there fails the check.
        assertFalse(String.join("\n", server.stop()).contains("[SEVERE]"));
        try (Connection db = DriverManager.getConnection(url, user, user); Statement st = db.createStatement();
             ResultSet rs = st.executeQuery("SELECT player_name, action, details FROM " + prefix + "logs ORDER BY id")) {
            assertTrue(rs.next(), "no row in " + prefix + "logs");
            assertEquals("Alice WORLDEDIT", rs.getString(1) + " " + rs.getString(2));
            assertTrue(rs.next(), "no row of the /give queued at stop");
            assertEquals("Alice GIVE", rs.getString(1) + " " + rs.getString(2));
            // Only the tail of the details is compared, since they begin with a bracketed part.
            assertTrue(rs.getString(3).endsWith("] bob erhielt 3x diamond"), rs.getString(3));
            // Exactly two rows: the join is not written to this table.
            assertFalse(rs.next(), "two rows expected");
        }
    }

    @Test
    void sqliteByDefaultGetsTheRow() throws SQLException {
        try (ServerHarness server = new ServerHarness()) {
            // The SQLite file path under the server directory is known before the server starts.
            String file = server.dir().resolve("plugins/LantaVio/data/aaa-data.db").toString();
            // SQLite needs no credentials, so null is passed as both user and password.
            commandsBecomeRows(server, "SQLITE", "aaa_", "jdbc:sqlite:" + file, null);
        }
    }

    @Test
    void mysqlOnTheLocalMariaDbGetsTheRow() throws SQLException {
        try (Connection db = DriverManager.getConnection(MYSQL_URL, "lantavio", "lantavio");
             Statement st = db.createStatement()) {
            // Dropping the prefixed tables first makes each run start empty, so the two-row count
            // holds.
            for (String table : List.of("logs", "violations", "reports")) st.execute("DROP TABLE IF EXISTS dbtest_" + table);
        } catch (SQLException e) {
            // .ci/run sets LANTAVIO_MYSQL=1 after starting MariaDB; then the database must be there.
            Assumptions.assumeFalse(System.getenv("LANTAVIO_MYSQL") == null, "no MariaDB: " + e.getMessage());
            throw e;
        }
        try (ServerHarness server = new ServerHarness()
                .config("database.type", "MYSQL")
                .config("database.mysql.name", "lantavio_test")
                .config("database.mysql.user", "lantavio")
                .config("database.mysql.password", "lantavio")
                .config("database.mysql.table-prefix", "dbtest_")) {
            commandsBecomeRows(server, "MYSQL", "dbtest_", MYSQL_URL, "lantavio");
        }
    }

    @Test
    void banAndOpGrantPostJsonToTheWebhook() throws IOException, InterruptedException {
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is read back to build the URL.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/hook", ex -> {
            posts.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Content-Type") + " "
                + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Status 204 with length -1 sends no response body.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        receiver.start();
        String url = "http://127.0.0.1:" + receiver.getAddress().getPort() + "/hook";
        try (ServerHarness server = new ServerHarness().config("discord.webhook-url", url).start()) {
            server.run("join Alice op", "join Bob", "Alice: /ban Bob Griefing am Spawn");
            // The post may arrive after run returns, so the queue is polled for up to 5 seconds.
            String ban = posts.poll(5, TimeUnit.SECONDS);
            assertNotNull(ban, "no webhook post for the ban");
            assertTrue(ban.startsWith("POST application/json {\"embeds\":[{\"title\":\"🔨 Ban\""), ban);
            assertTrue(ban.contains("{\"name\":\"Admin\",\"value\":\"Alice\",\"inline\":true},"
                + "{\"name\":\"Ziel\",\"value\":\"Bob\",\"inline\":true},"
                + "{\"name\":\"Detail\",\"value\":\"Grund: Griefing am Spawn\""), ban);

            server.run("Alice: /op Bob");
            String op = posts.poll(5, TimeUnit.SECONDS);
            assertNotNull(op, "no webhook post for the OP grant");
            assertTrue(op.contains("\"title\":\"⚠️ OP vergeben\"") && op.contains("\"value\":\"Alice\"")
                && op.contains("\"name\":\"Ziel\",\"value\":\"Bob\""), op);
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            receiver.stop(0);
        }
    }
}
