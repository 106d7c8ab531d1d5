package de.lantavio.utils;

import org.bukkit.entity.Player;

/**
 * Teammitglieder: Staff-Rolle.
 *
 * Hierarchie (aufsteigend):
 *   PLAYER → MODERATOR → BUILDER → EVENT_TEAM → TRIAL_ADMIN → FULL_ADMIN → OWNER
 *
 * Berechtigungen (Bukkit) bestimmen, welche Rolle zurückgegeben wird:
 *   aaa.role.moderator / aaa.role.builder /
 *   aaa.role.eventteam / aaa.role.trialadmin / aaa.role.fulladmin / aaa.role.owner
 */
public enum StaffRole {

    /**
     * The fromPermission loop walks values() in reverse, so declaration order must stay ascending
     * by level. The level numbers alone do not set the order that loop uses.
     */
    PLAYER     (0, "Spieler",     "§7",  "aaa.role.player"),
    MODERATOR  (1, "Moderator",   "§a",  "aaa.role.moderator"),
    BUILDER    (2, "Builder",     "§2",  "aaa.role.builder"),
    EVENT_TEAM (3, "Event-Team",  "§b",  "aaa.role.eventteam"),
    TRIAL_ADMIN(4, "Trial-Admin", "§e",  "aaa.role.trialadmin"),
    FULL_ADMIN (5, "Full-Admin",  "§c",  "aaa.role.fulladmin"),
    OWNER      (6, "Owner",       "§4",  "aaa.role.owner");

    public final int    level;
    public final String displayName;
    public final String color;
    public final String permission;

    StaffRole(int level, String displayName, String color, String permission) {
        this.level       = level;
        this.displayName = displayName;
        this.color       = color;
        this.permission  = permission;
    }

    /** Formatierter Anzeigetext für Chat und Tab-List. */
    public String getFormatted() {
        return color + displayName;
    }

    public boolean isAtLeast(StaffRole other) {
        return this.level >= other.level;
    }

    public boolean isHigherThan(StaffRole other) {
        return this.level > other.level;
    }

    /**
     * Ermittelt die Rolle des Spielers anhand der Berechtigungen.
     * Geht von höchster zur niedrigsten Rolle durch.
     */
    public static StaffRole fromPermission(Player player) {
        StaffRole[] roles = values();
        for (int i = roles.length - 1; i >= 0; i--) {
            StaffRole role = roles[i];
            // PLAYER is skipped, so it is the fallback even without aaa.role.player. The first
            // role hit from the top wins, so a player holding several role permissions gets the
            // highest one.
            if (role != PLAYER && player.hasPermission(role.permission)) {
                return role;
            }
        }
        return PLAYER;
    }

    /**
     * Gibt die StaffRole anhand des Namens zurück (case-insensitive).
     */
    public static StaffRole fromName(String name) {
        // Accepts either the constant name or the display name, e.g. "trial_admin" or
        // "trial-admin". Unlike LogCategory.fromId, this returns null when nothing matches,
        // including for null input.
        for (StaffRole role : values()) {
            if (role.name().equalsIgnoreCase(name) || role.displayName.equalsIgnoreCase(name)) {
                return role;
            }
        }
        return null;
    }
}
