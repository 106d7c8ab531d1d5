/*
 * Lists the kinds of log entries and violations, grouped by area. Renaming a constant changes the
 * text of new entries and stops config entries that name the old constant from matching.
 */
package de.lantavio.utils;

/**
 * Aktions-Enum für Log-Einträge. Geschrieben wird name(), den auch
 * logging.excluded-actions abgleicht.
 */
public enum AAAAction {

    // ── System ────────────────────────────────────────────────────────────
    PLUGIN_ENABLE,
    /**
     * Written by /aaareload after the reload has run.
     */
    PLUGIN_RELOAD,
    SERVER_COMMAND,
    COMMAND_BLOCKED,
    COMMAND_EXECUTE,
    /**
     * Shared by the per-minute command limit and the repeated-command check.
     */
    COMMAND_SPAM,
    OP_GRANT,
    BROADCAST,
    TIME_CHANGE,
    WEATHER_CHANGE,

    // ── Spieler ───────────────────────────────────────────────────────────
    PLAYER_JOIN,
    PLAYER_QUIT,
    SESSION_START,
    SESSION_END,

    // ── Aktionen ──────────────────────────────────────────────────────────
    GAMEMODE_CHANGE,
    FLY_ENABLE,
    FLY_DISABLE,
    FLY_SPEED_CHANGE,
    TELEPORT,
    VANISH_START,
    /**
     * Also the action of the violation for an over-long vanish.
     */
    VANISH_END,
    GODMODE,
    ITEM_GIVE,
    ITEM_DROP,
    INVENTORY_OPEN_OTHER,
    ENDER_CHEST_OPEN,
    CONTAINER_OPEN,
    CONTAINER_BREAK,
    BLOCK_PLACE_FORBIDDEN,

    // ── Moderation ────────────────────────────────────────────────────────
    FREEZE,
    UNFREEZE,
    MUTE,
    UNMUTE,
    /**
     * KICK and BAN are the actions of the violations raised when the kick or ban limits are
     * exceeded.
     */
    KICK,
    BAN,
    WATCH_START,
    WATCH_STOP,
    BYPASS_GRANTED,
    BYPASS_REVOKED,
    REPORT_CREATED,
    REPORT_RESOLVED,

    // ── Verstöße ──────────────────────────────────────────────────────────
    VIOLATION,
    VIOLATION_RESOLVED,
    SPEED_VIOLATION,
    /**
     * Action of the violation added for a forbidden word in chat.
     */
    CHAT_BAD_WORD,

    // ── Rollen ────────────────────────────────────────────────────────────
    ROLE_CHANGE,
    TEMP_ROLE_GRANT,
    TEMP_ROLE_REVOKE,
    TEMP_ROLE_EXPIRE,

    // ── Rollback ──────────────────────────────────────────────────────────
    ROLLBACK_SNAPSHOT_CREATED,
    ROLLBACK_INVENTORY,
    ROLLBACK_ENDERCHEST,
    ROLLBACK_ECONOMY,
    ROLLBACK_WORLDEDIT,
    ROLLBACK_ITEMS_RESTORED
}
