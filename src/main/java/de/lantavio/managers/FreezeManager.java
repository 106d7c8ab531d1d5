/*
 * Tracks which players are frozen by UUID, together with each freeze's reason and start time, and
 * sends the messages, log entries and admin alerts around freezing and unfreezing. frozenPlayers
 * and freezeData are always changed together, so a UUID is in the set exactly when it has an
 * entry. The admin overloads delegate to the basic methods and add a second log entry naming the
 * admin only when the basic call succeeded.
 */
package de.lantavio.managers;

import de.lantavio.LantaVio;
import de.lantavio.utils.AAAAction;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;

public class FreezeManager {

    private final LantaVio plugin;
    /**
     * Held in memory only; both collections start empty for each instance.
     */
    private final Set<UUID> frozenPlayers = new HashSet<>();
    private final Map<UUID, FreezeEntry> freezeData = new HashMap<>();

    public FreezeManager(LantaVio plugin) {
        this.plugin = plugin;
    }

    /**
     * Friert einen Spieler ein
     * @return true wenn erfolgreich, false wenn Freeze deaktiviert oder Spieler bereits eingefroren
     */
    public boolean freeze(Player player, String reason) {
        // Checked at call time, so turning freeze off in the config blocks new freezes but not
        // unfreeze().
        if (!plugin.getConfigManager().isFreezeEnabled()) return false;

        UUID uuid = player.getUniqueId();
        // A repeated freeze returns false without replacing the stored reason or start time.
        if (frozenPlayers.contains(uuid)) return false; // Schon eingefroren

        frozenPlayers.add(uuid);
        // The start time, in milliseconds, is what FreezeEntry.getDurationSeconds() measures from.
        freezeData.put(uuid, new FreezeEntry(reason, System.currentTimeMillis()));

        player.sendMessage(plugin.getConfigManager().getFreezeMessage());

        plugin.getLogManager().log(player.getName(), AAAAction.FREEZE, "Eingefroren. Grund: " + reason);
        // The config prefix is joined with literal '§' codes here; this text does not pass through
        // color().
        plugin.getAlertManager().broadcastToAdmins(
                plugin.getConfigManager().getPrefix() + "§e" + player.getName() + " §7wurde eingefroren. Grund: §f" + reason
        );
        return true;
    }

    /**
     * Freeze durch einen Admin (mit Logging)
     */
    public boolean freeze(Player player, String reason, Player admin) {
        // Any false from the basic method, whether freezing is disabled or the player is already
        // frozen, skips the admin log entry.
        if (!freeze(player, reason)) return false;
        plugin.getLogManager().log(player.getName(), AAAAction.FREEZE,
                "Eingefroren von §e" + admin.getName() + "§7. Grund: " + reason);
        return true;
    }

    /**
     * Hebt Freeze auf
     */
    public boolean unfreeze(Player player) {
        UUID uuid = player.getUniqueId();
        // Unfreezing ignores the freeze.enabled setting, so players frozen earlier can still be
        // released.
        if (!frozenPlayers.contains(uuid)) return false;

        frozenPlayers.remove(uuid);
        freezeData.remove(uuid);

        player.sendMessage(plugin.getConfigManager().getUnfreezeMessage());

        plugin.getLogManager().log(player.getName(), AAAAction.UNFREEZE, "Aufgetaut.");
        return true;
    }

    /**
     * Unfreeze durch einen Admin (mit Logging)
     */
    public boolean unfreeze(Player player, Player admin) {
        if (!unfreeze(player)) return false;
        plugin.getLogManager().log(player.getName(), AAAAction.UNFREEZE,
                "Aufgetaut von §e" + admin.getName());
        return true;
    }

    public boolean isFrozen(UUID uuid) {
        return frozenPlayers.contains(uuid);
    }

    public boolean isFrozen(Player player) {
        return frozenPlayers.contains(player.getUniqueId());
    }

    public FreezeEntry getFreezeData(UUID uuid) {
        return freezeData.get(uuid);
    }

    public Set<UUID> getFrozenPlayers() {
        // A read-only view backed by the live set: it reflects later changes and throws on any
        // attempt to modify it.
        return Collections.unmodifiableSet(frozenPlayers);
    }

    /**
     * Taut alle eingefrorenen Spieler auf, die online sind
     */
    public void unfreezeAll() {
        // Iterates over a copy because unfreeze() removes from frozenPlayers. Offline players are
        // not found by getPlayer and stay frozen.
        for (UUID uuid : new HashSet<>(frozenPlayers)) {
            Player player = plugin.getServer().getPlayer(uuid);
            if (player != null) unfreeze(player);
        }
    }

    // ── Freeze-Eintrag ───────────────────────────────────────────
    public static class FreezeEntry {
        public final String reason;
        public final long frozenSince;

        public FreezeEntry(String reason, long frozenSince) {
            this.reason = reason;
            this.frozenSince = frozenSince;
        }

        public long getDurationSeconds() {
            // Integer division truncates; for example, 2999 ms elapsed gives 2 seconds.
            return (System.currentTimeMillis() - frozenSince) / 1000;
        }
    }
}
