/*
 * Keeps temporary bypasses as expiry timestamps keyed by player UUID. Listeners call
 * hasBypass(Player), which also accepts the permanent aaa.bypass permission. Granting and revoking
 * log the action and announce it to admins. Expired entries are removed lazily, only when
 * hasBypass(UUID) finds them.
 */
package de.lantavio.managers;

import de.lantavio.LantaVio;
import de.lantavio.utils.AAAAction;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Verwaltet temporäre Bypass-Rechte für Spieler.
 */
public class BypassManager {

    private final LantaVio plugin;
    private final Map<UUID, Long> bypasses = new HashMap<>(); // UUID -> Ablaufzeitpunkt (ms)

    public BypassManager(LantaVio plugin) {
        this.plugin = plugin;
    }

    /**
     * Gewährt temporären Bypass.
     * @param player Spieler
     * @param minutes Minuten
     * @param admin Admin der es vergibt
     */
    public void grantBypass(Player player, int minutes, Player admin) {
        // Multiplying by 60_000L keeps the sum in long arithmetic; 30 minutes gives 1 800 000 ms.
        // A second grant overwrites the expiry instead of adding to it.
        long expiry = System.currentTimeMillis() + minutes * 60_000L;
        bypasses.put(player.getUniqueId(), expiry);

        plugin.getLogManager().log(admin.getName(), AAAAction.BYPASS_GRANTED,
            "Bypass für " + player.getName() + " für " + minutes + " Minuten aktiviert");

        plugin.getAlertManager().broadcastToAdmins(
            plugin.getConfigManager().getPrefix()
            + "§e" + admin.getName() + " §7hat Bypass für §e" + player.getName()
            + " §7für §f" + minutes + " §7Minuten aktiviert."
        );
    }

    /**
     * Entzieht Bypass sofort.
     */
    public void revokeBypass(Player player, Player admin) {
        // Logs and announces the revocation even when the player had no bypass.
        bypasses.remove(player.getUniqueId());

        plugin.getLogManager().log(admin.getName(), AAAAction.BYPASS_REVOKED,
            "Bypass für " + player.getName() + " widerrufen");

        plugin.getAlertManager().broadcastToAdmins(
            plugin.getConfigManager().getPrefix()
            + "§e" + admin.getName() + " §7hat Bypass für §e" + player.getName() + " §7widerrufen."
        );
    }

    /**
     * Prüft ob ein Spieler temporären Bypass hat.
     */
    public boolean hasBypass(UUID uuid) {
        Long expiry = bypasses.get(uuid);
        if (expiry == null) return false;

        // The test is strictly greater, so a bypass holds through its expiry millisecond. Expired
        // entries are removed here.
        if (System.currentTimeMillis() > expiry) {
            bypasses.remove(uuid);
            return false;
        }
        return true;
    }

    /**
     * Prüft auch Permission UND temporären Bypass.
     */
    public boolean hasBypass(Player player) {
        // The permission is checked first and never expires, so the temporary map matters only for
        // players without it.
        return player.hasPermission("aaa.bypass") || hasBypass(player.getUniqueId());
    }

    /**
     * Bypass-Restlaufzeit in Sekunden.
     */
    public long getBypassRemainingSeconds(UUID uuid) {
        Long expiry = bypasses.get(uuid);
        if (expiry == null) return 0;
        // Expired entries are not removed here; they yield 0 through Math.max. Integer division
        // truncates, so 1999 ms remaining gives 1.
        return Math.max(0, (expiry - System.currentTimeMillis()) / 1000);
    }

    public void clearAll() {
        bypasses.clear();
    }

    public Map<UUID, Long> getAllBypasses() {
        // Returns a copy, so callers cannot change the stored bypasses.
        return new HashMap<>(bypasses);
    }
}
