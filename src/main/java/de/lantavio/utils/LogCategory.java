/*
 * Defines the fixed set of log categories. Each has a lowercase string id, a label prefixed with a
 * § color code, and a flag saying whether logging for it starts enabled. fromId turns a stored or
 * typed id back into its constant and falls back to CUSTOM, so lookups never yield null.
 */
package de.lantavio.utils;

/**
 * Kategorie-Enum für Log-Einträge.
 */
public enum LogCategory {

    // ── Items ─────────────────────────────────────────────────────────────
    GIVE("give",             "§6Item-Give",       true),
    ITEM_SPAWN("item_spawn", "§6Item-Spawn",      true),
    INVENTORY_CHANGE("inventory_change", "§6Inventar-Änderung", true),

    // ── Aktionen ──────────────────────────────────────────────────────────
    GAMEMODE("gamemode",    "§bGamemode",        true),
    TELEPORT("teleport",    "§bTeleport",        true),
    BAN("ban",              "§cBan",             true),
    KICK("kick",            "§cKick",            true),
    MUTE("mute",            "§cMute",            true),
    PARDON("pardon",        "§aPardon",          true),

    // ── Build/World ────────────────────────────────────────────────────────
    WORLDEDIT("worldedit",  "§dWorldEdit",       true),
    CHEST_ACCESS("chest_access", "§eChest-Zugriff", true),

    // ── System ────────────────────────────────────────────────────────────
    ECONOMY("economy",      "§aEconomy",         true),
    OP("op",                "§4OP-Vergabe",      true),
    PLUGIN_RELOAD("plugin_reload", "§cPlugin-Reload", true),
    CONFIG_CHANGE("config_change", "§cConfig-Änderung", true),
    SERVER_COMMAND("server_command", "§cServer-Befehl", true),

    // ── Cheats / Anti-Cheat ────────────────────────────────────────────────
    FLY("fly",              "§bFly",             true),
    SPEED("speed",          "§bSpeed-Verletzung", true),
    GODMODE("godmode",      "§cGodmode",         true),

    // ── Chat ──────────────────────────────────────────────────────────────
    CHAT("chat",            "§7Chat",            false),  // standardmäßig AUS

    // ── Sonstiges ─────────────────────────────────────────────────────────
    BROADCAST("broadcast",  "§6Broadcast",       true),
    VANISH("vanish",        "§8Vanish",          true),
    SESSION("session",      "§3Session",         true),
    ROLE_CHANGE("role_change", "§dRollen-Änderung", true),
    TEMP_ROLE("temp_role",  "§dTemp-Rolle",      true),

    // ── Custom ────────────────────────────────────────────────────────────
    CUSTOM("custom",        "§7Sonstiges",       true);

    /**
     * The key that fromId matches against. All ids are distinct, so at most one constant can match
     * a given string.
     */
    public final String id;
    /**
     * Starts with a § color code followed by the label text, so it can be shown as colored text
     * without further formatting.
     */
    public final String displayName;
    public final boolean defaultEnabled;

    LogCategory(String id, String displayName, boolean defaultEnabled) {
        this.id             = id;
        this.displayName    = displayName;
        this.defaultEnabled = defaultEnabled;
    }

    /**
     * Scans values() in declaration order and compares ignoring case. For example, "BAN" and "Ban"
     * both return BAN.
     */
    public static LogCategory fromId(String id) {
        for (LogCategory c : values()) {
            if (c.id.equalsIgnoreCase(id)) return c;
        }
        // Unknown ids and null both land here, since equalsIgnoreCase(null) is false. Callers
        // therefore cannot tell an unrecognized id apart from an explicit "custom".
        return CUSTOM;
    }
}
