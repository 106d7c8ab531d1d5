/*
 * Records staff actions as categorized log entries and makes the recent ones searchable. Each log
 * call drops entries whose category is disabled. Entries that pass go into a concurrent queue, and
 * a repeating async task drains that queue every 40 ticks, writing each batch to the database and
 * appending it to a log file. The same entries are kept in a synchronized list capped at 1000,
 * which all searches read. Bans and OP grants also post a Discord embed on a separate async task.
 * The constructor loads the disabled categories before it starts the write timer.
 */
package de.lantavio.managers;

import de.lantavio.LantaVio;
import de.lantavio.utils.LogCategory;
import de.lantavio.utils.StaffRole;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;

/**
 * Erweitertes Logging-System:
 * - Alle Kategorien (Give, Gamemode, Teleport, Ban, Kick, Mute, etc.)
 * - Mit Rolle (aus StaffRole)
 * - Suche nach Name / Rollen / Datum/Zeit / Aktion
 * - Deaktivierbar pro Kategorie
 * - Discord Webhook Integration
 */
public class ExtendedLogManager {

    private final LantaVio plugin;
    /**
     * Filled by log on whatever thread calls it and drained only by flush; entries leave the queue
     * before they are written.
     */
    private final Queue<LogEntry> writeQueue = new ConcurrentLinkedQueue<>();
    private final Set<LogCategory> disabledCategories = ConcurrentHashMap.newKeySet();
    // Thread-safe, as the webhook task and the write task format at the same time.
    private final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss").withZone(ZoneId.systemDefault());

    // In-Memory Cache für schnelle Suche (letzte 1000 Einträge)
    private final List<LogEntry> recentEntries = Collections.synchronizedList(new ArrayList<>());
    /**
     * Cap of the in-memory list; once it is exceeded, the oldest entry is evicted, so searches
     * never see more than the last 1000 logged entries.
     */
    private static final int MAX_MEMORY = 1000;

    public ExtendedLogManager(LantaVio plugin) {
        this.plugin = plugin;
        loadDisabledCategories();
        startWriteTask();
    }

    // ═══════════════════════════════════════════════════════════
    //   LOGGING METHODEN
    // ═══════════════════════════════════════════════════════════

    public void logGive(Player admin, String target, String item, int amount) {
        log(admin.getName(), LogCategory.GIVE, StaffRole.fromPermission(admin),
            target + " erhielt " + amount + "x " + item);
    }

    public void logGamemode(Player admin, String target, String from, String to) {
        log(admin.getName(), LogCategory.GAMEMODE, StaffRole.fromPermission(admin),
            target + ": " + from + " → " + to);
    }

    public void logTeleport(Player admin, String from, String to) {
        log(admin.getName(), LogCategory.TELEPORT, StaffRole.fromPermission(admin),
            from + " → " + to);
    }

    public void logBan(Player admin, String target, String reason, String duration) {
        log(admin.getName(), LogCategory.BAN, StaffRole.fromPermission(admin),
            target + " gebannt für: " + reason + " | Dauer: " + duration);
        sendDiscordWebhook("🔨 Ban", admin.getName(), target,
            "Grund: " + reason, "#FF0000");
    }

    public void logKick(Player admin, String target, String reason) {
        log(admin.getName(), LogCategory.KICK, StaffRole.fromPermission(admin),
            target + " gekickt: " + reason);
    }

    public void logMute(Player admin, String target, String reason, String duration) {
        log(admin.getName(), LogCategory.MUTE, StaffRole.fromPermission(admin),
            target + " gemuted (" + duration + "): " + reason);
    }

    public void logInventoryChange(Player admin, String target, String change) {
        log(admin.getName(), LogCategory.INVENTORY_CHANGE, StaffRole.fromPermission(admin),
            "Inventar von " + target + ": " + change);
    }

    public void logItemSpawn(Player admin, String itemName, int amount, String location) {
        log(admin.getName(), LogCategory.ITEM_SPAWN, StaffRole.fromPermission(admin),
            amount + "x " + itemName + " gespawnt bei " + location);
    }

    public void logWorldEdit(Player admin, String command, int affected, String region) {
        log(admin.getName(), LogCategory.WORLDEDIT, StaffRole.fromPermission(admin),
            command + " | " + affected + " Blöcke | bei " + region);
    }

    public void logChestAccess(Player admin, String type, String owner) {
        // A null owner leaves out the "(Besitzer: …)" suffix, giving just the type.
        String detail = type + (owner != null ? " (Besitzer: " + owner + ")" : "");
        log(admin.getName(), LogCategory.CHEST_ACCESS, StaffRole.fromPermission(admin), detail);
    }

    public void logEconomy(Player admin, String action, String target, double amount) {
        log(admin.getName(), LogCategory.ECONOMY, StaffRole.fromPermission(admin),
            target + " | " + action + " | " + String.format("%.2f", amount));

        // Große Beträge als Alert hervorheben
        if (Math.abs(amount) > plugin.getConfig().getDouble("economy.alert-threshold", 10000)) {
            plugin.getAlertManager().broadcastToAdmins(plugin.getConfigManager().getPrefix() +
                "§a[Economy] §e" + admin.getName() + " §7hat §f" + String.format("%.2f", amount) +
                " §7für §e" + action + " §7(" + target + ")");
        }
    }

    public void logOpGrant(Player admin, String target) {
        log(admin.getName(), LogCategory.OP, StaffRole.fromPermission(admin),
            "OP vergeben an " + target);
        sendDiscordWebhook("⚠️ OP vergeben", admin.getName(), target,
            "OP-Rechte wurden vergeben!", "#FF4400");
    }

    public void logPluginReload(Player admin, String command) {
        log(admin.getName(), LogCategory.PLUGIN_RELOAD, StaffRole.fromPermission(admin),
            "Plugin neu geladen: " + command);
        plugin.getAlertManager().broadcastToAdmins(
            plugin.getConfigManager().getPrefix() +
            "§c[Plugin-Reload] §e" + admin.getName() + " §7hat §f" + command + " §7neu geladen!"
        );
    }

    public void logConfigChange(Player admin, String file, String key, String oldVal, String newVal) {
        log(admin.getName(), LogCategory.CONFIG_CHANGE, StaffRole.fromPermission(admin),
            file + " | " + key + ": " + oldVal + " → " + newVal);
    }

    public void logVanish(Player admin, boolean enabled) {
        log(admin.getName(), LogCategory.VANISH, StaffRole.fromPermission(admin),
            enabled ? "Vanish aktiviert" : "Vanish deaktiviert");
    }

    // ═══════════════════════════════════════════════════════════
    //   INTERNE LOG-METHODE
    // ═══════════════════════════════════════════════════════════

    public void log(String executor, LogCategory category, StaffRole role, String detail) {
        // A disabled category is dropped before queuing, so it reaches neither the file, the
        // database nor search results.
        if (disabledCategories.contains(category)) return;

        LogEntry entry = new LogEntry(System.currentTimeMillis(), executor, category, role, detail);
        writeQueue.offer(entry);

        // In Memory-Cache
        synchronized (recentEntries) {
            recentEntries.add(entry);
            if (recentEntries.size() > MAX_MEMORY) recentEntries.remove(0);
        }
    }

    // ═══════════════════════════════════════════════════════════
    //   SUCHE
    // ═══════════════════════════════════════════════════════════

    /**
     * Suche Logs nach allen möglichen Kriterien.
     */
    public List<LogEntry> search(SearchQuery query) {
        // Streaming a synchronized list is not locked by the wrapper itself, so the whole pipeline
        // holds the list's monitor while log keeps adding.
        synchronized (recentEntries) {
            // Each null or non-positive criterion is skipped. The keyword is a case-insensitive
            // substring test. Results are sorted newest first by negating the timestamp and capped
            // at limit, with 50 used when limit is 0 or negative. Example:
            // player("Steve").keyword("diamond").lastHours(1) returns up to 50 of Steve's entries
            // from the last hour whose detail contains "Diamond" in any case.
            return recentEntries.stream()
                .filter(e -> query.executorName == null || e.executorName.equalsIgnoreCase(query.executorName))
                .filter(e -> query.category == null || e.category == query.category)
                .filter(e -> query.role == null || e.role == query.role)
                .filter(e -> query.keyword == null || e.detail.toLowerCase().contains(query.keyword.toLowerCase()))
                .filter(e -> query.fromTime <= 0 || e.timestamp >= query.fromTime)
                .filter(e -> query.toTime <= 0 || e.timestamp <= query.toTime)
                .sorted(Comparator.comparingLong(e -> -e.timestamp))
                .limit(query.limit > 0 ? query.limit : 50)
                .collect(Collectors.toList());
        }
    }

    /**
     * Einfache Suche nach Spielername.
     */
    public List<LogEntry> searchByPlayer(String name, int limit) {
        return search(new SearchQuery().player(name).limit(limit));
    }

    /**
     * Suche nach Kategorie.
     */
    public List<LogEntry> searchByCategory(LogCategory category, int limit) {
        return search(new SearchQuery().category(category).limit(limit));
    }

    /**
     * Suche nach Rolle.
     */
    public List<LogEntry> searchByRole(StaffRole role, int limit) {
        return search(new SearchQuery().role(role).limit(limit));
    }

    /**
     * Letzte X Einträge.
     */
    public List<LogEntry> getRecent(int count) {
        // No filters are set, so this returns the newest count entries, or 50 if count is not
        // positive.
        return search(new SearchQuery().limit(count));
    }

    // ═══════════════════════════════════════════════════════════
    //   DISCORD WEBHOOK
    // ═══════════════════════════════════════════════════════════

    private void sendDiscordWebhook(String title, String admin, String target, String detail, String colorHex) {
        String webhookUrl = plugin.getConfig().getString("discord.webhook-url", "");
        // An empty or unset URL turns webhooks off entirely.
        if (webhookUrl.isEmpty()) return;

        // The HTTP request runs off the main thread, so a slow or unreachable webhook does not
        // stall the server. Any failure is caught and is reported only in debug mode.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                String time = dateFormatter.format(Instant.now());
                // The JSON is built by hand, so every free-text value passes through escapeJson
                // before it is embedded in a string literal.
                String json = "{\"embeds\":[{"
                    + "\"title\":\"" + escapeJson(title) + "\","
                    + "\"color\":" + hexToDecimal(colorHex) + ","
                    + "\"fields\":["
                    + "{\"name\":\"Admin\",\"value\":\"" + escapeJson(admin) + "\",\"inline\":true},"
                    + "{\"name\":\"Ziel\",\"value\":\"" + escapeJson(target) + "\",\"inline\":true},"
                    + "{\"name\":\"Detail\",\"value\":\"" + escapeJson(detail) + "\",\"inline\":false}"
                    + "],"
                    + "\"footer\":{\"text\":\"AAA Plugin | " + time + "\"}"
                    + "}]}";

                HttpURLConnection conn = (HttpURLConnection) new URL(webhookUrl).openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                conn.getOutputStream().write(json.getBytes("UTF-8"));
                conn.getOutputStream().close();
                // Reading the response code is what completes the request; it is logged only in
                // debug mode.
                int resp = conn.getResponseCode();
                if (plugin.getConfigManager().isDebug())
                    plugin.getLogger().info("[AAA] Discord Webhook: HTTP " + resp);
                conn.disconnect();
            } catch (Exception e) {
                if (plugin.getConfigManager().isDebug())
                    plugin.getLogger().warning("[AAA] Discord Webhook Fehler: " + e.getMessage());
            }
        });
    }

    private String escapeJson(String s) {
        // Backslashes are doubled first, so the backslashes added before quotes are not doubled
        // again: a"b\c becomes a\"b\\c. A null value becomes an empty string.
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private int hexToDecimal(String hex) {
        // Discord expects the color as a decimal integer: "#FF0000" becomes 16711680 and "#FF4400"
        // becomes 16729088. Unparsable input falls back to 0.
        try { return Integer.parseInt(hex.replace("#", ""), 16); }
        catch (Exception e) { return 0; }
    }

    // ═══════════════════════════════════════════════════════════
    //   KATEGORIEN VERWALTEN
    // ═══════════════════════════════════════════════════════════

    public void disableCategory(LogCategory category) {
        disabledCategories.add(category);
        // Each toggle is persisted immediately by rewriting the full list into the config and
        // saving it.
        saveDisabledCategories();
    }

    public void enableCategory(LogCategory category) {
        disabledCategories.remove(category);
        saveDisabledCategories();
    }

    public boolean isCategoryEnabled(LogCategory category) {
        return !disabledCategories.contains(category);
    }

    public Set<LogCategory> getDisabledCategories() {
        // A read-only view of the live set, so later toggles show through it.
        return Collections.unmodifiableSet(disabledCategories);
    }

    private void loadDisabledCategories() {
        List<String> disabled = plugin.getConfig().getStringList("logging.disabled-categories");
        for (String s : disabled) {
            LogCategory cat = LogCategory.fromId(s);
            // Ids for which fromId returns null are skipped instead of failing the load.
            if (cat != null) disabledCategories.add(cat);
        }
        // Kategorien die standardmäßig deaktiviert sind
        for (LogCategory cat : LogCategory.values()) {
            // Categories with defaultEnabled false are added only while no list is saved. A saved
            // list holds every disabled category, so an enable saved earlier stays.
            if (!cat.defaultEnabled && !plugin.getConfig().isSet("logging.disabled-categories")) disabledCategories.add(cat);
        }
    }

    private void saveDisabledCategories() {
        // Stores each category's id, which is the form loadDisabledCategories passes to
        // LogCategory.fromId when reading the list back.
        List<String> ids = disabledCategories.stream()
            .map(c -> c.id).collect(Collectors.toList());
        plugin.getConfig().set("logging.disabled-categories", ids);
        plugin.saveConfig();
    }

    // ═══════════════════════════════════════════════════════════
    //   SCHREIBARBEIT
    // ═══════════════════════════════════════════════════════════

    private void startWriteTask() {
        // Runs off the main thread with a 40-tick initial delay and a 40-tick period, so entries
        // reach storage roughly two seconds after they are logged.
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, this::flush, 40L, 40L);
    }

    /** Leert die Warteschlange (alle 40 Ticks und beim Deaktivieren). */
    public void flush() {
        List<LogEntry> batch = new ArrayList<>();
        LogEntry e;
        while ((e = writeQueue.poll()) != null) batch.add(e);
        if (!batch.isEmpty()) {
            writeToDB(batch);
            writeToFile(batch);
        }
    }

    private void writeToDB(List<LogEntry> entries) {
        // Without a database connection the batch is written only to the file; it is not re-queued
        // for the database.
        if (!plugin.getDatabaseManager().isConnected()) return;
        for (LogEntry e : entries) {
            plugin.getDatabaseManager().logToDatabase(
                e.executorName, e.executorName, e.category.name(),
                "[" + (e.role != null ? e.role.displayName : "?") + "] " + e.detail);
        }
    }

    private void writeToFile(List<LogEntry> entries) {
        File file = new File(plugin.getDataFolder(), plugin.getConfigManager().getLogFile());
        file.getParentFile().mkdirs();
        // Opened in append mode for each batch. On an IOException the batch is already out of the
        // queue, so those lines are lost from the file and only a warning is logged.
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file, true))) {
            for (LogEntry e : entries) {
                // Each line has the form "[dd.MM.yyyy HH:mm:ss] [CATEGORY-ID] [role] executor ->
                // detail", with "?" when no role is set.
                String line = "[" + dateFormatter.format(Instant.ofEpochMilli(e.timestamp)) + "] "
                    + "[" + e.category.id.toUpperCase() + "] "
                    + "[" + (e.role != null ? e.role.displayName : "?") + "] "
                    + e.executorName + " -> " + e.detail;
                bw.write(line);
                bw.newLine();
            }
        } catch (IOException ex) {
            plugin.getLogger().warning("[AAA] Log-Schreibfehler: " + ex.getMessage());
        }
    }

    // ═══════════════════════════════════════════════════════════
    //   DATENMODELLE
    // ═══════════════════════════════════════════════════════════

    public static class LogEntry {
        public final long          timestamp;
        public final String        executorName;
        public final LogCategory   category;
        public final StaffRole     role;
        public final String        detail;

        public LogEntry(long ts, String exec, LogCategory cat, StaffRole role, String detail) {
            this.timestamp    = ts;
            this.executorName = exec;
            this.category     = cat;
            this.role         = role;
            this.detail       = detail;
        }

        /**
         * Builds a chat line with § color codes from the caller's date format, leaving out the
         * category or role segment when it is null.
         */
        public String format(SimpleDateFormat sdf) {
            return "§8[" + sdf.format(new Date(timestamp)) + "] "
                + (category != null ? category.displayName + " §8| " : "")
                + (role != null ? role.getFormatted() + " §8| " : "")
                + "§e" + executorName + " §7→ §f" + detail;
        }
    }

    /**
     * Suchanfrage mit Fluentem Builder.
     */
    public static class SearchQuery {
        /**
         * Public mutable fields read directly by search. Null or non-positive values mean "no
         * filter", and limit defaults to 50.
         */
        public String      executorName;
        public LogCategory category;
        public StaffRole   role;
        public String      keyword;
        public long        fromTime;
        public long        toTime;
        public int         limit = 50;

        public SearchQuery player(String name)       { this.executorName = name; return this; }
        public SearchQuery category(LogCategory cat)  { this.category = cat; return this; }
        public SearchQuery role(StaffRole role)       { this.role = role; return this; }
        public SearchQuery keyword(String kw)         { this.keyword = kw; return this; }
        public SearchQuery from(long ts)              { this.fromTime = ts; return this; }
        public SearchQuery to(long ts)                { this.toTime = ts; return this; }
        public SearchQuery limit(int n)               { this.limit = n; return this; }

        /** Letzte X Stunden. */
        public SearchQuery lastHours(int h) {
            // The L suffix makes the multiplication run in long, so large hour counts do not
            // overflow int. lastHours(2) sets fromTime to now minus 7,200,000 ms.
            fromTime = System.currentTimeMillis() - (h * 3600_000L);
            return this;
        }

        /** Letzte X Minuten. */
        public SearchQuery lastMinutes(int m) {
            // lastMinutes(30) sets fromTime to now minus 1,800,000 ms. Like lastHours, this sets
            // only the lower bound and leaves toTime unchanged.
            fromTime = System.currentTimeMillis() - (m * 60_000L);
            return this;
        }
    }
}
