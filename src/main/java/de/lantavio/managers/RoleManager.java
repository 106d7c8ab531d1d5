/*
 * Decides which staff role each player holds and keeps three per-UUID maps: manual roles,
 * temporary roles with an expiry time, and world restrictions. getRole checks a manual role first,
 * then an unexpired temporary role, then falls back to the role derived from the player's
 * permissions. Every change is written to the log manager, usually broadcast to admins, shown to
 * the target if online, and followed by a full asynchronous save to a YAML file. The constructor
 * loads that file and then starts a repeating main-thread timer that expires temporary roles. The
 * maps are concurrent because the asynchronous save reads them while the main thread changes them.
 */
package de.lantavio.managers;

import de.lantavio.LantaVio;
import de.lantavio.utils.AAAAction;
import de.lantavio.utils.StaffRole;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * RoleManager – Verwaltet Staff-Rollen.
 *
 * Features:
 * - Temporäre Rollen (mit Ablaufzeit)
 * - Manuelle Rollen-Zuweisung
 * - Welt-abhängige Rollen (nur in bestimmten Welten aktiv)
 * - Persistierung in data/roles.yml
 * - Benachrichtigung bei Ablauf
 */
public class RoleManager {

    /**
     * Supplies the data folder, the scheduler and the log, alert and config managers used
     * throughout.
     */
    private final LantaVio plugin;

    // UUID -> temporäre Rolle
    private final Map<UUID, TempRoleEntry> tempRoles = new ConcurrentHashMap<>();

    // UUID -> welt-spezifische Rollen-Einschränkung (null oder leer = überall aktiv)
    private final Map<UUID, Set<String>> worldRestrictions = new ConcurrentHashMap<>();

    // UUID -> manuelle Rolle (überschreibt Permission-Rolle)
    private final Map<UUID, StaffRole> manualRoles = new ConcurrentHashMap<>();

    private File dataFile;

    /**
     * dataFile must be set before load() reads it, and load() runs before the expiry timer starts,
     * so the first timer run sees the loaded entries.
     */
    public RoleManager(LantaVio plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "data/roles.yml");
        load();
        startExpiryTask();
    }

    // ===========================
    //  ROLLE ABFRAGEN
    // ===========================

    /**
     * Gibt die effektive Rolle eines Spielers zurück.
     * Priorität: Manuelle Rolle > Temp-Rolle > Permission-Rolle
     */
    public StaffRole getRole(Player player) {
        UUID uuid = player.getUniqueId();

        // 1. Manuelle Rolle prüfen
        if (manualRoles.containsKey(uuid)) {
            // A manual role wins even when a temporary role exists, and the temporary entry is
            // left in place.
            return manualRoles.get(uuid);
        }

        // 2. Temporäre Rolle prüfen
        TempRoleEntry temp = tempRoles.get(uuid);
        if (temp != null) {
            // An expired entry is removed on read, with log, notice, broadcast and save, and the
            // lookup then falls through to the permission role.
            if (!temp.isExpired()) {
                return temp.role;
            } else {
                // Abgelaufene Rolle automatisch entfernen
                expireTempRole(player, temp);
            }
        }

        // 3. Permission-basierte Rolle
        return StaffRole.fromPermission(player);
    }

    /**
     * Prüft ob ein Spieler mindestens die angegebene Rolle hat.
     */
    public boolean hasRole(Player player, StaffRole required) {
        // The comparison uses the effective role, so a manual role below the permission role hides
        // the higher permission role.
        return getRole(player).isAtLeast(required);
    }

    /**
     * Prüft ob eine Rolle in der aktuellen Welt aktiv ist.
     */
    public boolean isRoleActiveInWorld(UUID uuid, String worldName) {
        Set<String> restrictions = worldRestrictions.get(uuid);
        // A player with the set {"lobby"} is active only in "lobby". A stored empty set counts as
        // "everywhere", the same as having no entry.
        if (restrictions == null || restrictions.isEmpty()) return true; // Überall aktiv
        return restrictions.contains(worldName);
    }

    /**
     * Prüft ob Spieler in der aktuellen Welt bestimmte Rolle hat.
     */
    public boolean canActAs(Player player, StaffRole role) {
        // The role check comes first, so getRole may expire a temporary role as a side effect even
        // when the world check later fails.
        if (!hasRole(player, role)) return false;
        return isRoleActiveInWorld(player.getUniqueId(), player.getWorld().getName());
    }

    // ===========================
    //  ROLLE SETZEN / ENTFERNEN
    // ===========================

    public void setRole(Player target, StaffRole role, Player setter) {
        UUID targetUUID = target.getUniqueId();
        // Read before the put, so the log line shows the previous effective role, which may be a
        // temporary or permission role.
        StaffRole oldRole = getRole(target);

        manualRoles.put(targetUUID, role);

        plugin.getLogManager().log(setter.getName(), AAAAction.ROLE_CHANGE,
            target.getName() + ": " + oldRole.displayName + " → " + role.displayName);
        plugin.getAlertManager().broadcastToAdmins(
            plugin.getConfigManager().getPrefix() +
            "§d[Rolle] §e" + setter.getName() + " §7hat §e" + target.getName() +
            " §7die Rolle §f" + role.getFormatted() + " §7gegeben.");

        notifyPlayer(target, "Deine Rolle wurde zu " + role.getFormatted() + " §7geändert.");
        saveAsync();
    }

    public void clearRole(Player target, Player remover) {
        // remove returns the previous manual role. With none there is no log or notice, but a save
        // is still scheduled.
        StaffRole old = manualRoles.remove(target.getUniqueId());
        if (old != null) {
            plugin.getLogManager().log(remover.getName(), AAAAction.ROLE_CHANGE,
                target.getName() + ": Manuelle Rolle " + old.displayName + " entfernt");
            notifyPlayer(target, "§7Deine manuelle Rolle wurde entfernt.");
        }
        saveAsync();
    }

    // ===========================
    //  TEMPORÄRE ROLLEN
    // ===========================

    public void setTempRole(Player target, StaffRole role, long durationMinutes, Player setter) {
        UUID uuid = target.getUniqueId();
        // Example: 90 minutes gives now + 90 × 60 × 1000 = now + 5,400,000 ms. Zero or negative
        // minutes store -1, which isPermanent treats as permanent.
        long expiry = durationMinutes <= 0 ? -1 : System.currentTimeMillis() + (durationMinutes * 60 * 1000L);

        TempRoleEntry entry = new TempRoleEntry(role, expiry, setter.getName());
        // Replaces any earlier temporary entry for this player, expired or not.
        tempRoles.put(uuid, entry);

        String durationStr = durationMinutes <= 0 ? "permanent" : durationMinutes + " Minuten";
        plugin.getLogManager().log(setter.getName(), AAAAction.TEMP_ROLE_GRANT,
            "Temp-Rolle " + role.displayName + " für " + target.getName() + " (" + durationStr + ")");
        plugin.getAlertManager().broadcastToAdmins(
            plugin.getConfigManager().getPrefix() +
            "§d[Temp-Rolle] §e" + setter.getName() + " §7→ §e" + target.getName() +
            " §f" + role.getFormatted() + " §7für §f" + durationStr);

        notifyPlayer(target, "Du hast die temporäre Rolle " + role.getFormatted() +
            " §7für §f" + durationStr + " §7erhalten.");
        saveAsync();
    }

    public boolean revokeTempRole(Player target, Player remover) {
        TempRoleEntry entry = tempRoles.remove(target.getUniqueId());
        // Without an entry nothing is logged or saved and the caller gets false.
        if (entry == null) return false;

        plugin.getLogManager().log(remover.getName(), AAAAction.TEMP_ROLE_REVOKE,
            "Temp-Rolle " + entry.role.displayName + " von " + target.getName() + " widerrufen");
        notifyPlayer(target, "§cDeine temporäre Rolle wurde widerrufen.");
        saveAsync();
        return true;
    }

    private void expireTempRole(Player player, TempRoleEntry entry) {
        // Removes by UUID, so whatever entry is stored for this player at that moment is dropped.
        tempRoles.remove(player.getUniqueId());

        plugin.getLogManager().log("System", AAAAction.TEMP_ROLE_EXPIRE,
            "Temp-Rolle " + entry.role.displayName + " für " + player.getName() + " abgelaufen");
        notifyPlayer(player, "§7Deine temporäre Rolle §f" + entry.role.getFormatted() + " §7ist abgelaufen.");
        plugin.getAlertManager().broadcastToAdmins(
            plugin.getConfigManager().getPrefix() +
            "§d[Temp-Rolle] §7Abgelaufen: §e" + player.getName() +
            " §7(" + entry.role.displayName + ")");

        saveAsync();
    }

    // ===========================
    //  WELT-ROLLEN
    // ===========================

    /**
     * Beschränkt eine Rolle auf bestimmte Welten.
     * Leere Liste = überall aktiv.
     */
    public void setWorldRestriction(UUID uuid, Set<String> worlds, Player setter) {
        // Copies the caller's set, so later changes to that set do not reach the stored
        // restriction. An empty set is still stored and means "everywhere".
        worldRestrictions.put(uuid, new HashSet<>(worlds));
        plugin.getLogManager().log(setter.getName(), AAAAction.ROLE_CHANGE,
            "Welt-Beschränkung für " + uuid + ": [" + String.join(", ", worlds) + "]");
        plugin.getAlertManager().broadcastToAdmins(
            plugin.getConfigManager().getPrefix() +
            "§d[Welt-Rolle] §e" + setter.getName() + " §7hat Welt-Beschränkung gesetzt: §f[" +
            String.join(", ", worlds) + "]");
        saveAsync();
    }

    public void clearWorldRestriction(UUID uuid, Player remover) {
        worldRestrictions.remove(uuid);
        plugin.getLogManager().log(remover.getName(), AAAAction.ROLE_CHANGE,
            "Welt-Beschränkung für " + uuid + " entfernt");
        saveAsync();
    }

    public Set<String> getWorldRestriction(UUID uuid) {
        // Returns the stored mutable set itself, not a copy, or an immutable empty set when none
        // is stored.
        return worldRestrictions.getOrDefault(uuid, Collections.emptySet());
    }

    // ===========================
    //  NOTIFY
    // ===========================

    private void notifyPlayer(Player player, String message) {
        // Offline targets get no message. The change itself still happens.
        if (player.isOnline()) {
            player.sendMessage(plugin.getConfigManager().getPrefix() + message);
        }
    }

    // ===========================
    //  GETTER
    // ===========================

    public boolean hasTempRole(UUID uuid) {
        TempRoleEntry entry = tempRoles.get(uuid);
        // Expired entries still in the map report false here, although getTempRole still returns
        // them.
        return entry != null && !entry.isExpired();
    }

    public TempRoleEntry getTempRole(UUID uuid) {
        return tempRoles.get(uuid);
    }

    public Map<UUID, TempRoleEntry> getAllTempRoles() {
        // A read-only live view: later changes to tempRoles show through it.
        return Collections.unmodifiableMap(tempRoles);
    }

    public Map<UUID, StaffRole> getAllManualRoles() {
        return Collections.unmodifiableMap(manualRoles);
    }

    // ===========================
    //  AUTO-EXPIRE TASK
    // ===========================

    private void startExpiryTask() {
        // Alle 30 Sekunden prüfen
        plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            // Iterates over a copy so entries can be removed during the loop. The timer starts
            // after 600 ticks and repeats every 600 ticks.
            for (Map.Entry<UUID, TempRoleEntry> entry : new HashMap<>(tempRoles).entrySet()) {
                if (entry.getValue().isExpired()) {
                    Player p = plugin.getServer().getPlayer(entry.getKey());
                    if (p != null) {
                        // Online players get the full expiry path with notice and admin broadcast.
                        expireTempRole(p, entry.getValue());
                    } else {
                        // Offline players are removed without a log entry or broadcast, and each
                        // removal schedules its own save.
                        tempRoles.remove(entry.getKey());
                        saveAsync();
                    }
                }
            }
        }, 600L, 600L);
    }

    // ===========================
    //  PERSISTENZ
    // ===========================

    private void saveAsync() {
        // The file write runs off the main server thread. Each change schedules its own full save;
        // save is synchronized, so the saves write one after another, each the state of its time.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, this::save);
    }

    /**
     * Builds a fresh YAML document from the current maps and overwrites the file, so removed
     * entries disappear from disk.
     */
    public synchronized void save() {
        YamlConfiguration data = new YamlConfiguration();

        // Manuelle Rollen
        for (Map.Entry<UUID, StaffRole> e : manualRoles.entrySet()) {
            // Stores the enum constant name, which load() turns back into a role with
            // StaffRole.fromName.
            data.set("manual." + e.getKey() + ".role", e.getValue().name());
        }

        // Temporäre Rollen
        for (Map.Entry<UUID, TempRoleEntry> e : tempRoles.entrySet()) {
            String base = "temp." + e.getKey();
            data.set(base + ".role", e.getValue().role.name());
            // A permanent role is written as -1.
            data.set(base + ".expiresAt", e.getValue().expiresAt);
            data.set(base + ".grantedBy", e.getValue().grantedBy);
        }

        // Welt-Beschränkungen
        for (Map.Entry<UUID, Set<String>> e : worldRestrictions.entrySet()) {
            // The set is written as a list because that is the form getStringList reads back.
            data.set("worlds." + e.getKey(), new ArrayList<>(e.getValue()));
        }

        try {
            // Creates the data subfolder on first save.
            dataFile.getParentFile().mkdirs();
            data.save(dataFile);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING,
                "[AAA] Fehler beim Speichern der Rollen: " + e.getMessage());
        }
    }

    /**
     * Adds entries to the existing maps without clearing them first, so a second call overwrites
     * matching UUIDs but keeps all others.
     */
    public void load() {
        // With no file yet, all three maps stay as they are.
        if (!dataFile.exists()) return;
        YamlConfiguration data = YamlConfiguration.loadConfiguration(dataFile);

        // Manuelle Rollen
        if (data.isSet("manual")) {
            for (String uuidStr : data.getConfigurationSection("manual").getKeys(false)) {
                // A key that is not a valid UUID throws, and the catch skips that entry.
                try {
                    UUID uuid = UUID.fromString(uuidStr);
                    String roleName = data.getString("manual." + uuidStr + ".role");
                    StaffRole role = StaffRole.fromName(roleName);
                    // A role name that fromName does not resolve is skipped.
                    if (role != null) manualRoles.put(uuid, role);
                } catch (Exception ignored) {}
            }
        }

        // Temp-Rollen
        if (data.isSet("temp")) {
            for (String uuidStr : data.getConfigurationSection("temp").getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(uuidStr);
                    String base = "temp." + uuidStr;
                    String roleName = data.getString(base + ".role");
                    // A missing expiresAt defaults to -1 and loads as a permanent role.
                    long expiresAt = data.getLong(base + ".expiresAt", -1);
                    String grantedBy = data.getString(base + ".grantedBy", "System");
                    StaffRole role = StaffRole.fromName(roleName);
                    if (role != null) {
                        // grantedAt is not saved, so a loaded entry gets the load time as its
                        // grant time.
                        TempRoleEntry entry = new TempRoleEntry(role, expiresAt, grantedBy);
                        if (!entry.isExpired()) { // Abgelaufene nicht laden
                            tempRoles.put(uuid, entry);
                        }
                    }
                } catch (Exception ignored) {}
            }
        }

        // Welt-Beschränkungen
        if (data.isSet("worlds")) {
            for (String uuidStr : data.getConfigurationSection("worlds").getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(uuidStr);
                    List<String> worlds = data.getStringList("worlds." + uuidStr);
                    // Empty lists are not loaded, which has the same effect as an empty stored
                    // set.
                    if (!worlds.isEmpty()) {
                        worldRestrictions.put(uuid, new HashSet<>(worlds));
                    }
                } catch (Exception ignored) {}
            }
        }

        // The count covers manual and temporary roles only, not world restrictions.
        plugin.getLogger().info("[AAA] " + manualRoles.size() + " manuelle Rollen, " +
            tempRoles.size() + " Temp-Rollen geladen.");
    }

    // ===========================
    //  INNERE KLASSEN
    // ===========================

    public static class TempRoleEntry {
        public final StaffRole role;
        public final long expiresAt;
        public final String grantedBy;
        /**
         * Set in the constructor from the clock at creation.
         */
        public final long grantedAt;

        public TempRoleEntry(StaffRole role, long expiresAt, String grantedBy) {
            this.role = role;
            this.expiresAt = expiresAt;
            this.grantedBy = grantedBy;
            this.grantedAt = System.currentTimeMillis();
        }

        public boolean isExpired() {
            // Any expiresAt of 0 or less never expires. Only negative values count as permanent.
            return expiresAt > 0 && System.currentTimeMillis() > expiresAt;
        }

        public boolean isPermanent() {
            return expiresAt < 0;
        }

        public long getRemainingSeconds() {
            if (isPermanent()) return -1;
            // Integer division rounds down, and a time already past is clamped to 0.
            return Math.max(0, (expiresAt - System.currentTimeMillis()) / 1000);
        }

        public String getRemainingString() {
            if (isPermanent()) return "permanent";
            long s = getRemainingSeconds();
            // Example: 3725 s gives h = 1, m = 2, sec = 5, so the result is "1h 2m". 125 s gives
            // "2m 5s", and 42 s gives "42s".
            long h = s / 3600;
            long m = (s % 3600) / 60;
            long sec = s % 60;
            if (h > 0) return h + "h " + m + "m";
            if (m > 0) return m + "m " + sec + "s";
            return sec + "s";
        }
    }
}
