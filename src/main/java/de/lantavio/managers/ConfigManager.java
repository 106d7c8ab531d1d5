/*
 * Wraps the plugin's Bukkit configuration in typed getters, one per setting, grouped by feature
 * such as logging, gamemode, fly, inventory, teleport, chat and reports. Each getter reads its key
 * from the held FileConfiguration at call time and falls back to a hard-coded default, so nothing
 * is cached except the configuration object itself. reload() must be called after the file changes
 * so that this held reference points at the freshly loaded configuration. The prefix, the freeze
 * messages and the messages section pass through color(), which turns '&' codes into Minecraft
 * color codes; the message methods then add the prefix and fill in placeholders.
 */
package de.lantavio.managers;

import de.lantavio.LantaVio;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;

public class ConfigManager {

    private final LantaVio plugin;
    /**
     * Not final because reload() replaces it. Every getter dereferences this field, so it must be
     * set before any getter runs, which the constructor ensures.
     */
    private FileConfiguration config;

    public ConfigManager(LantaVio plugin) {
        this.plugin = plugin;
        // Captures the configuration once at construction; the getters then read from this object
        // rather than calling plugin.getConfig() each time.
        this.config = plugin.getConfig();
    }

    public void reload() {
        // reloadConfig() loads the file into a new configuration object, so the field is
        // reassigned on the next line. Without that step the getters would keep returning the
        // values read before the reload.
        plugin.reloadConfig();
        this.config = plugin.getConfig();
    }

    // ── Allgemein ────────────────────────────────────────────────
    public boolean isEnabled()       { return config.getBoolean("general.enabled", true); }
    /**
     * getBoolean with a default returns the default when the key is absent or holds a non-boolean
     * value; otherwise the stored value is used as is.
     */
    public boolean isDebug()         { return config.getBoolean("general.debug", false); }
    /**
     * The prefix is colored here, so callers receive it with '&' codes already translated; for
     * example '&8[' becomes the dark-gray code followed by '['.
     */
    public String getPrefix()        { return color(config.getString("general.prefix", "&8[&c&lAAA&8] ")); }
    /**
     * Returned uncolored because it is a date pattern rather than chat text; the default gives
     * day, month and four-digit year, followed by a 24-hour time.
     */
    public String getDateFormat()    { return config.getString("general.date-format", "dd.MM.yyyy HH:mm:ss"); }

    // ── Logging ──────────────────────────────────────────────────
    public boolean isLoggingEnabled()     { return config.getBoolean("logging.enabled", true); }
    /**
     * Path as written in the config; resolving it against a folder is left to the caller.
     */
    public String getLogFile()            { return config.getString("logging.file", "logs/aaa-log.txt"); }
    /**
     * Integer getters likewise fall back to the default when the key is missing or not numeric.
     * This value is in megabytes, with a default of 10.
     */
    public int getMaxLogFileSizeMb()      { return config.getInt("logging.max-file-size-mb", 10); }
    public boolean isConsoleOutput()      { return config.getBoolean("logging.console-output", true); }
    /**
     * getStringList yields an empty list rather than null when the key is absent, so callers can
     * iterate every list getter's result directly.
     */
    public List<String> getExcludedActions() { return config.getStringList("logging.excluded-actions"); }

    // ── Benachrichtigungen ───────────────────────────────────────
    public boolean isNotifyAdmins()       { return config.getBoolean("notifications.notify-admins", true); }
    public boolean isAlertSound()         { return config.getBoolean("notifications.alert-sound", true); }
    public String getAlertSoundType()     { return config.getString("notifications.alert-sound-type", "ENTITY_EXPERIENCE_ORB_PICKUP"); }
    public boolean isAlertInChat()        { return config.getBoolean("notifications.alert-in-chat", true); }
    public boolean isAlertInActionbar()   { return config.getBoolean("notifications.alert-in-actionbar", true); }
    public boolean isNotifyAllActions()   { return config.getBoolean("notifications.notify-all-actions", false); }
    public String getDiscordWebhook()     { return config.getString("notifications.discord-webhook", ""); }
    public int getWarnThreshold()         { return config.getInt("notifications.warn-threshold", 3); }

    // ── Gamemode ─────────────────────────────────────────────────
    public boolean isGamemodeMonitor()    { return config.getBoolean("gamemode.monitor", true); }
    public List<String> getAllowedGamemodes() { return config.getStringList("gamemode.allowed-gamemodes"); }
    public boolean isGamemodeRestrictWorlds() { return config.getBoolean("gamemode.restrict-to-worlds", false); }
    public List<String> getGamemodeAllowedWorlds() { return config.getStringList("gamemode.allowed-worlds"); }
    public int getGamemodeCooldown()      { return config.getInt("gamemode.cooldown-seconds", 0); }
    public boolean isGamemodeLog()        { return config.getBoolean("gamemode.log", true); }
    public boolean isNotifyPlayersGamemode() { return config.getBoolean("gamemode.notify-players", false); }

    // ── Fliegen ──────────────────────────────────────────────────
    public boolean isFlyMonitor()         { return config.getBoolean("fly.monitor", true); }
    public boolean isFlyDisableInCombat() { return config.getBoolean("fly.disable-in-combat", true); }
    public boolean isFlyRestrictWorlds()  { return config.getBoolean("fly.restrict-worlds", false); }
    public List<String> getFlyForbiddenWorlds() { return config.getStringList("fly.forbidden-worlds"); }
    public boolean isFlyMonitorSpeed()    { return config.getBoolean("fly.monitor-speed", true); }
    /**
     * getDouble also accepts whole numbers from YAML, so 2 and 2.0 both yield 2.0.
     */
    public double getMaxFlySpeed()        { return config.getDouble("fly.max-fly-speed", 1.0); }
    public boolean isFlyLog()             { return config.getBoolean("fly.log", true); }

    // ── Inventar ─────────────────────────────────────────────────
    public boolean isInventoryMonitor()       { return config.getBoolean("inventory.monitor", true); }
    public boolean isBlockItemSpawn()         { return config.getBoolean("inventory.block-item-spawn", false); }
    public boolean isLogOpenOtherInventory()  { return config.getBoolean("inventory.log-open-other-inventory", true); }
    public int getMaxDropsPerMinute()         { return config.getInt("inventory.max-drops-per-minute", 30); }
    public boolean isMonitorGive()            { return config.getBoolean("inventory.monitor-give", true); }
    public int getMaxGiveAmount()             { return config.getInt("inventory.max-give-amount", 0); }
    public List<String> getForbiddenGiveItems() { return config.getStringList("inventory.forbidden-give-items"); }

    // ── Teleport ─────────────────────────────────────────────────
    public boolean isTeleportMonitor()        { return config.getBoolean("teleport.monitor", true); }
    public int getTeleportCooldown()          { return config.getInt("teleport.cooldown-seconds", 5); }
    public boolean isTeleportLog()            { return config.getBoolean("teleport.log", true); }
    public int getMaxTeleportPerMinute()      { return config.getInt("teleport.max-per-minute", 20); }
    public boolean isTeleportWarnAfk()        { return config.getBoolean("teleport.warn-teleport-to-afk", true); }

    // ── OP-Schutz ────────────────────────────────────────────────
    public boolean isOpMonitor()          { return config.getBoolean("op-protection.monitor", true); }
    public boolean isOpConsoleOnly()      { return config.getBoolean("op-protection.console-only", false); }
    public boolean isOpLog()              { return config.getBoolean("op-protection.log", true); }
    public boolean isOpInstantNotify()    { return config.getBoolean("op-protection.instant-notify", true); }

    // ── Kick & Ban ───────────────────────────────────────────────
    public boolean isKickBanMonitor()     { return config.getBoolean("kick-ban.monitor", true); }
    public boolean isKickBanRequireReason() { return config.getBoolean("kick-ban.require-reason", true); }
    /**
     * Not colored, unlike the freeze messages, so any '&' codes in this reason reach the caller
     * untranslated.
     */
    public String getDefaultKickReason()  { return config.getString("kick-ban.default-reason", "Kein Grund angegeben"); }
    public int getMinReasonLength()       { return config.getInt("kick-ban.min-reason-length", 5); }
    public int getMaxKicksPerHour()       { return config.getInt("kick-ban.max-kicks-per-hour", 10); }
    public int getMaxBansPerDay()         { return config.getInt("kick-ban.max-bans-per-day", 5); }
    public boolean isProtectAdmins()      { return config.getBoolean("kick-ban.protect-admins", true); }

    // ── Befehle ──────────────────────────────────────────────────
    public boolean isCommandMonitor()         { return config.getBoolean("commands.monitor", true); }
    public List<String> getAlwaysLogCommands() { return config.getStringList("commands.always-log"); }
    public List<String> getBlockedForAdmins()  { return config.getStringList("commands.blocked-for-admins"); }
    public List<String> getConsoleOnlyCommands() { return config.getStringList("commands.console-only"); }
    public int getMaxCommandsPerMinute()      { return config.getInt("commands.max-per-minute", 60); }
    public boolean isCommandLog()             { return config.getBoolean("commands.log", true); }

    // ── Freeze ───────────────────────────────────────────────────
    public boolean isFreezeEnabled()          { return config.getBoolean("freeze.enabled", true); }
    /**
     * Both freeze messages are colored before they are returned, so they can be sent to a player
     * directly.
     */
    public String getFreezeMessage()          { return color(config.getString("freeze.freeze-message", "&cDu wurdest eingefroren!")); }
    public String getUnfreezeMessage()        { return color(config.getString("freeze.unfreeze-message", "&aDu wurdest freigegeben.")); }
    public int getAutoFreezeViolations()      { return config.getInt("freeze.auto-freeze-violations", 0); }

    // ── Vanish ───────────────────────────────────────────────────
    public boolean isVanishMonitor()          { return config.getBoolean("vanish.monitor", true); }
    public boolean isVanishLog()              { return config.getBoolean("vanish.log", true); }
    public int getMaxVanishTime()             { return config.getInt("vanish.max-vanish-time", 0); }
    public boolean isVanishNotifyAdmins()     { return config.getBoolean("vanish.notify-admins", true); }

    // ── Anti-Spam ────────────────────────────────────────────────
    public boolean isAntiSpamEnabled()            { return config.getBoolean("anti-spam.enabled", true); }
    public boolean isDetectRepeatedCommands()     { return config.getBoolean("anti-spam.detect-repeated-commands", true); }
    public int getRepeatedCommandThreshold()      { return config.getInt("anti-spam.repeated-command-threshold", 5); }
    public int getRepeatedCommandWindow()         { return config.getInt("anti-spam.repeated-command-window", 10); }

    // ── Chat ─────────────────────────────────────────────────────
    public boolean isChatMonitor()            { return config.getBoolean("chat.monitor", true); }
    public boolean isChatMonitorCaps()        { return config.getBoolean("chat.monitor-caps", false); }
    public int getCapsPercentage()            { return config.getInt("chat.caps-percentage", 70); }
    public boolean isChatMonitorFlood()       { return config.getBoolean("chat.monitor-flood", true); }
    /**
     * Read as a long because it is a count of milliseconds; the default of 1000 is one second.
     */
    public long getFloodCooldownMs()          { return config.getLong("chat.flood-cooldown-ms", 1000); }
    public boolean isChatMonitorBadWords()    { return config.getBoolean("chat.monitor-bad-words", false); }
    public List<String> getBadWords()         { return config.getStringList("chat.bad-words"); }
    public boolean isPrivateAdminChat()       { return config.getBoolean("chat.private-admin-chat", false); }
    /**
     * Returned uncolored, with a default of "!"; matching chat lines against it is left to
     * callers.
     */
    public String getPrivateAdminChatPrefix() { return config.getString("chat.private-admin-chat-prefix", "!"); }

    // ── Reports ──────────────────────────────────────────────────
    public boolean isReportsEnabled()         { return config.getBoolean("reports.enabled", true); }
    public int getMaxReportsPerHour()         { return config.getInt("reports.max-reports-per-hour", 3); }
    public boolean isNotifyOnResolve()        { return config.getBoolean("reports.notify-on-resolve", true); }
    public int getReportExpireHours()         { return config.getInt("reports.expire-hours", 48); }

    // ── Statistiken ──────────────────────────────────────────────
    public boolean isStatsEnabled()           { return config.getBoolean("stats.enabled", true); }
    /**
     * Interval in minutes, read as a long, with a default of 5.
     */
    public long getStatsSaveIntervalMinutes() { return config.getLong("stats.save-interval-minutes", 5); }

    /**
     * Holt eine Nachricht aus der Config mit Prefix und Farben
     */
    public String getMessage(String key) {
        // Looks the key up under "messages.". A missing key yields a red notice naming the key
        // instead of null; for example, key "no-perm" gives "&cNachricht nicht gefunden: no-perm".
        String msg = config.getString("messages." + key, "&cNachricht nicht gefunden: " + key);
        // The already colored prefix is prepended and the whole line is colored again, so '&'
        // codes in the message text itself are translated as well.
        return color(getPrefix() + msg);
    }

    /**
     * Holt eine Nachricht ohne Prefix
     */
    public String getMessageRaw(String key) {
        // Uses the same lookup and fallback as getMessage(key), but adds no prefix, so the text
        // can be embedded in other lines.
        return color(config.getString("messages." + key, "&cNachricht nicht gefunden: " + key));
    }

    /**
     * Holt eine Nachricht mit Platzhalter-Ersetzung
     */
    public String getMessage(String key, String... placeholders) {
        // Starts from the prefixed, colored message, so the placeholders are matched against the
        // translated text.
        String msg = getMessage(key);
        // Placeholders are read as key/value pairs. The bound length - 1 drops an unpaired last
        // element: ("%p%", "Max", "%x%") replaces only %p% with Max, because the loop stops after
        // i = 0. An empty array leaves the message unchanged.
        for (int i = 0; i < placeholders.length - 1; i += 2) {
            // String.replace substitutes every occurrence, and pairs are applied in order, so a
            // value inserted by one pair can itself be replaced by a later pair.
            msg = msg.replace(placeholders[i], placeholders[i + 1]);
        }
        return msg;
    }

    // Sessions
    public boolean isSessionTrackingEnabled() { return config.getBoolean("session.tracking-enabled", true); }
    public boolean isSessionSummaryEnabled()  { return config.getBoolean("session.summary-on-logout", true); }

    // Speed
    public boolean isSpeedMonitorEnabled()    { return config.getBoolean("speed.monitor", true); }
    public boolean isSpeedReset()             { return config.getBoolean("speed.auto-reset", true); }
    /**
     * Multiplier limits read as doubles, with defaults of 1.5 for flying and 2.0 for walking; how
     * they are applied is up to callers.
     */
    public double getMaxFlySpeedMultiplier()  { return config.getDouble("speed.max-fly-multiplier", 1.5); }
    public double getMaxWalkSpeedMultiplier() { return config.getDouble("speed.max-walk-multiplier", 2.0); }

    // Schutz-Module
    public boolean isGodmodeMonitorEnabled()  { return config.getBoolean("godmode.monitor", true); }
    public boolean isTimeWeatherMonitor()     { return config.getBoolean("time-weather.monitor", true); }
    public boolean isBroadcastMonitor()       { return config.getBoolean("broadcast.monitor", true); }
    public boolean isServerCommandMonitor()   { return config.getBoolean("server-commands.monitor", true); }
    public boolean isContainerMonitorEnabled(){ return config.getBoolean("containers.monitor", true); }
    /**
     * Block names as plain strings; an absent key gives an empty list.
     */
    public List<String> getForbiddenPlaceBlocks() { return config.getStringList("containers.forbidden-place-blocks"); }

    // ── Farb-Hilfsmethode ────────────────────────────────────────
    private String color(String s) {
        // Guards against null input by returning an empty string instead.
        if (s == null) return "";
        // Only '&' followed by a valid color or format code is translated to the section sign;
        // other '&' characters stay as they are.
        return ChatColor.translateAlternateColorCodes('&', s);
    }

    /**
     * Returns the currently held object. A reference kept by a caller is not updated by a later
     * reload().
     */
    public FileConfiguration getRaw() {
        return config;
    }
}
