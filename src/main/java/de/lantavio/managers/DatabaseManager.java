/*
 * Opens an optional JDBC connection to SQLite or MySQL, creates the log, violation and report
 * tables, and inserts action log rows. initialize() must run before logToDatabase(). It reads the
 * settings, connects and creates the tables, and only then sets connected, so any failure leaves
 * connected false and later inserts are skipped. logToDatabase() runs its insert on a Bukkit async
 * task while the plugin is enabled, and inline otherwise; close() releases the connection.
 */
package de.lantavio.managers;

import de.lantavio.LantaVio;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;

public class DatabaseManager {

    private final LantaVio plugin;
    /**
     * Shared by all inserts; stays null when the database is disabled.
     */
    private Connection connection;
    /**
     * Set true only after connecting and creating the tables have both succeeded; logToDatabase
     * checks it before touching the connection.
     */
    private boolean connected = false;

    public DatabaseManager(LantaVio plugin) {
        this.plugin = plugin;
    }

    /**
     * Initialisiert die Datenbankverbindung
     */
    public void initialize() {
        // Database use is off by default. When the key is missing or false, nothing is opened and
        // connected stays false.
        boolean enabled = plugin.getConfig().getBoolean("logging.database-enabled", false);
        if (!enabled) {
            plugin.getLogger().info("[AAA] Datenbank deaktiviert - nutze Datei-Logging.");
            return;
        }

        // Upper-cased so that "mysql" and "MySQL" both match. Any other value, including a
        // misspelling, selects SQLite.
        String type = plugin.getConfig().getString("database.type", "SQLITE").toUpperCase();

        try {
            if (type.equals("MYSQL")) {
                connectMySQL();
            } else {
                connectSQLite();
            }
            createTables();
            connected = true;
            plugin.getLogger().info("[AAA] Datenbankverbindung hergestellt (" + type + ").");
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "[AAA] Datenbankverbindung fehlgeschlagen: " + e.getMessage());
            plugin.getLogger().warning("[AAA] Falle zurück auf Datei-Logging.");
            connected = false;
        }
    }

    private void connectSQLite() throws Exception {
        // Loads the SQLite JDBC driver by name; if the driver is not on the classpath,
        // ClassNotFoundException propagates to initialize().
        Class.forName("org.sqlite.JDBC");
        String filename = plugin.getConfig().getString("database.sqlite-file", "data/aaa-data.db");
        File dbFile = new File(plugin.getDataFolder(), filename);
        // Creates missing parent folders, because SQLite creates the database file but not the
        // directories above it.
        if (!dbFile.getParentFile().exists()) dbFile.getParentFile().mkdirs();
        String url = "jdbc:sqlite:" + dbFile.getAbsolutePath();
        connection = DriverManager.getConnection(url);
    }

    private void connectMySQL() throws Exception {
        String host = plugin.getConfig().getString("database.mysql.host", "localhost");
        int port = plugin.getConfig().getInt("database.mysql.port", 3306);
        String name = plugin.getConfig().getString("database.mysql.name", "lantavio");
        String user = plugin.getConfig().getString("database.mysql.user", "root");
        String pass = plugin.getConfig().getString("database.mysql.password", "");
        Class.forName("com.mysql.cj.jdbc.Driver");
        // Builds host:port/name from the config. The user and password are passed to getConnection
        // separately rather than placed in the URL.
        String url = "jdbc:mysql://" + host + ":" + port + "/" + name + "?useSSL=false&allowPublicKeyRetrieval=true";
        connection = DriverManager.getConnection(url, user, pass);
    }

    /**
     * Erstellt die benötigten Tabellen
     */
    private void createTables() throws SQLException {
        // The prefix is read from the MySQL section but is applied to SQLite tables too; the
        // default gives table names such as aaa_logs.
        String prefix = plugin.getConfig().getString("database.mysql.table-prefix", "aaa_");
        // MySQL und SQLite schreiben Auto-Increment unterschiedlich
        String type = plugin.getConfig().getString("database.type", "SQLITE").toUpperCase();
        // The type is read again with the same default and upper-casing as in initialize(), so
        // both places choose the same dialect.
        String idColumn = type.equals("MYSQL")
                ? "id INTEGER PRIMARY KEY AUTO_INCREMENT,"
                : "id INTEGER PRIMARY KEY AUTOINCREMENT,";

        // IF NOT EXISTS makes this step repeatable on every start; tables that already exist are
        // left unchanged, including their columns.
        try (Statement stmt = connection.createStatement()) {
            // Log-Tabelle
            stmt.execute("CREATE TABLE IF NOT EXISTS " + prefix + "logs (" +
                    idColumn +
                    "timestamp BIGINT NOT NULL," +
                    "player_uuid VARCHAR(36) NOT NULL," +
                    "player_name VARCHAR(64) NOT NULL," +
                    "action VARCHAR(64) NOT NULL," +
                    "details TEXT NOT NULL" +
                    ")");

            // Verstöße-Tabelle
            stmt.execute("CREATE TABLE IF NOT EXISTS " + prefix + "violations (" +
                    idColumn +
                    "timestamp BIGINT NOT NULL," +
                    "player_uuid VARCHAR(36) NOT NULL," +
                    "player_name VARCHAR(64) NOT NULL," +
                    "reason TEXT NOT NULL," +
                    "violation_count INTEGER NOT NULL" +
                    ")");

            // Reports-Tabelle
            stmt.execute("CREATE TABLE IF NOT EXISTS " + prefix + "reports (" +
                    idColumn +
                    "timestamp BIGINT NOT NULL," +
                    "reporter_uuid VARCHAR(36) NOT NULL," +
                    "reporter_name VARCHAR(64) NOT NULL," +
                    "target_uuid VARCHAR(36) NOT NULL," +
                    "target_name VARCHAR(64) NOT NULL," +
                    "reason TEXT NOT NULL," +
                    "status VARCHAR(16) DEFAULT 'OPEN'" +
                    ")");
        }
    }

    /**
     * Loggt einen Eintrag in die Datenbank (async, nach dem Deaktivieren direkt)
     */
    public void logToDatabase(String uuid, String name, String action, String details) {
        // Returns silently when initialize() did not succeed, so callers can log unconditionally.
        if (!connected || connection == null) return;

        // The prefix is read now, on the calling thread, and captured by the lambda.
        String prefix = plugin.getConfig().getString("database.mysql.table-prefix", "aaa_");
        Runnable insert = () -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "INSERT INTO " + prefix + "logs (timestamp, player_uuid, player_name, action, details) VALUES (?,?,?,?,?)")) {
                // The timestamp is taken when the insert runs, which on the async path can be
                // slightly later than the call.
                ps.setLong(1, System.currentTimeMillis());
                ps.setString(2, uuid);
                ps.setString(3, name);
                ps.setString(4, action);
                ps.setString(5, details);
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().warning("[AAA] DB Insert Fehler: " + e.getMessage());
            }
        };
        // A disabled plugin may schedule no task, so the last batch from onDisable is written here.
        if (plugin.isEnabled()) plugin.getServer().getScheduler().runTaskAsynchronously(plugin, insert);
        else insert.run();
    }

    public boolean isConnected() { return connected; }

    /**
     * connected is left true here, so a later logToDatabase still attempts an insert; its
     * SQLException is caught and logged as a warning.
     */
    public void close() {
        if (connection != null) {
            // Any error raised while closing is ignored.
            try { connection.close(); } catch (SQLException ignored) {}
        }
    }
}
