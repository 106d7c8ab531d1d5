/*
 * Holds active mutes in a map keyed by player UUID, and nothing in this class writes them to disk.
 * mute stores an entry with an expiry time, then tells the target, the log and online admins.
 * unmute removes the entry and sends the same three notices. isMuted removes a timed-out entry
 * when it is asked about it, so entries only go away through isMuted, unmute or clearAll.
 */
package de.lantavio.managers;

import de.lantavio.LantaVio;
import de.lantavio.utils.AAAAction;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

public class MuteManager {

    private final LantaVio plugin;

    // UUID -> MuteEntry
    private final Map<UUID, MuteEntry> mutedPlayers = new HashMap<>();

    public MuteManager(LantaVio plugin) {
        this.plugin = plugin;
    }

    public boolean mute(Player target, String reason, String mutedBy, long durationMinutes) {
        UUID uuid = target.getUniqueId();
        // Zero or negative minutes mean permanent (-1). Otherwise 30 minutes gives now + 1,800,000
        // ms.
        long expiresAt = durationMinutes <= 0 ? -1 : System.currentTimeMillis() + durationMinutes * 60000L;
        // A new mute replaces any existing entry for the player.
        mutedPlayers.put(uuid, new MuteEntry(reason, mutedBy, expiresAt));

        String durationStr = durationMinutes <= 0 ? "permanent" : durationMinutes + " Minuten";
        target.sendMessage(plugin.getConfigManager().getPrefix() + "§cDu wurdest für §e" + durationStr + " §cgemuted. Grund: §f" + reason);

        // The action is logged under the muter's name; the target appears only in the details.
        plugin.getLogManager().log(mutedBy, AAAAction.MUTE,
                "Gemuted " + target.getName() + " für " + durationStr + ". Grund: " + reason);
        plugin.getAlertManager().broadcastToAdmins(
                plugin.getConfigManager().getPrefix() + "§e" + mutedBy + " §7hat §e" + target.getName()
                        + " §7für §f" + durationStr + " §7gemuted. Grund: §f" + reason);
        return true;
    }

    public boolean unmute(Player target, String unmutedBy) {
        UUID uuid = target.getUniqueId();
        // Returns false with no messages when there is no entry. An entry that has run out but has
        // not yet been removed by isMuted still counts here.
        if (!mutedPlayers.containsKey(uuid)) return false;
        mutedPlayers.remove(uuid);

        target.sendMessage(plugin.getConfigManager().getPrefix() + "§aDu wurdest von §e" + unmutedBy + " §aentmutet.");
        plugin.getLogManager().log(unmutedBy, AAAAction.UNMUTE, "Entmutet " + target.getName());
        plugin.getAlertManager().broadcastToAdmins(
                plugin.getConfigManager().getPrefix() + "§e" + unmutedBy + " §7hat §e" + target.getName() + " §7entmutet.");
        return true;
    }

    public boolean isMuted(UUID uuid) {
        MuteEntry entry = mutedPlayers.get(uuid);
        if (entry == null) return false;
        // The expiresAt > 0 check keeps permanent entries (-1) from ever expiring.
        if (entry.expiresAt > 0 && System.currentTimeMillis() > entry.expiresAt) {
            mutedPlayers.remove(uuid);
            return false;
        }
        return true;
    }

    public boolean isMuted(Player player) {
        return isMuted(player.getUniqueId());
    }

    /**
     * Returns the raw entry, with no expiry check.
     */
    public MuteEntry getMuteEntry(UUID uuid) { return mutedPlayers.get(uuid); }

    public long getRemainingSeconds(UUID uuid) {
        MuteEntry entry = mutedPlayers.get(uuid);
        // Returns -1 when there is no entry or the mute is permanent. A run-out mute gives 0
        // instead of a negative value, and 90,500 ms left gives 90.
        if (entry == null || entry.expiresAt < 0) return -1;
        return Math.max(0, (entry.expiresAt - System.currentTimeMillis()) / 1000);
    }

    public Map<UUID, MuteEntry> getAllMutes() {
        // A read-only view that still reflects later mutes and unmutes.
        return Collections.unmodifiableMap(mutedPlayers);
    }

    public void clearAll() {
        mutedPlayers.clear();
    }

    public static class MuteEntry {
        public final String reason;
        public final String mutedBy;
        public final long   expiresAt; // -1 = permanent

        public MuteEntry(String reason, String mutedBy, long expiresAt) {
            this.reason    = reason;
            this.mutedBy   = mutedBy;
            this.expiresAt = expiresAt;
        }

        public boolean isPermanent() { return expiresAt < 0; }

        public String getDurationString() {
            if (isPermanent()) return "permanent";
            long rem = Math.max(0, (expiresAt - System.currentTimeMillis()) / 1000);
            // 125 seconds left gives "2m 5s verbleibend".
            return (rem / 60) + "m " + (rem % 60) + "s verbleibend";
        }
    }
}
