/*
 * Delivers staff notifications by walking the online players on every call and filtering them by
 * permission and by an in-memory opt-out set. Violation alerts can go to chat, the action bar and
 * a sound, each switched by config. Action alerts depend on a global switch and skip the acting
 * player. Watch alerts go only to aaa.admin holders whom WatchManager lists as watchers of the
 * subject, and they ignore the opt-out set.
 */
package de.lantavio.managers;

import de.lantavio.LantaVio;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Verwaltet alle Echtzeit-Benachrichtigungen für Admins und Moderatoren.
 */
public class AlertManager {

    private final LantaVio plugin;
    /**
     * Holds the UUIDs of staff who muted alerts, changed only by toggleAlerts. It silences
     * violation, action and broadcast messages, but not watch alerts.
     */
    private final Set<UUID> alertsDisabled = new HashSet<>();

    public AlertManager(LantaVio plugin) {
        this.plugin = plugin;
    }

    /**
     * Sendet einen Verstoß-Alert an alle online Admins/Moderatoren.
     */
    public void sendViolationAlert(Player violator, String reason, int count) {
        String msg = plugin.getConfigManager().getPrefix()
            + "§c§l[VERSTOSS] §e" + violator.getName()
            + " §7(#" + count + "): §f" + reason;

        for (Player admin : plugin.getServer().getOnlinePlayers()) {
            if (!admin.hasPermission("aaa.notify")) continue;
            if (alertsDisabled.contains(admin.getUniqueId())) continue;

            if (plugin.getConfigManager().isAlertInChat()) {
                admin.sendMessage(msg);
            }

            if (plugin.getConfigManager().isAlertInActionbar()) {
                admin.sendActionBar(Component.text(
                    "§c[AAA] " + violator.getName() + " - Verstoß #" + count));
            }

            if (plugin.getConfigManager().isAlertSound()) {
                try {
                    // The sound name comes from config through Sound.valueOf. An unknown name
                    // throws IllegalArgumentException and falls back to the experience orb pickup
                    // sound.
                    Sound sound = Sound.valueOf(plugin.getConfigManager().getAlertSoundType());
                    admin.playSound(admin.getLocation(), sound, 1f, 1f);
                } catch (IllegalArgumentException e) {
                    admin.playSound(admin.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1f);
                }
            }
        }
    }

    /**
     * Sendet einen informativen Alert bei jeder Admin-Aktion.
     */
    public void sendActionAlert(Player actor, String actionDesc) {
        if (!plugin.getConfigManager().isNotifyAllActions()) return;

        String msg = plugin.getConfigManager().getPrefix()
            + "§e" + actor.getName() + " §7-> §f" + actionDesc;

        for (Player admin : plugin.getServer().getOnlinePlayers()) {
            if (!admin.hasPermission("aaa.notify")) continue;
            if (alertsDisabled.contains(admin.getUniqueId())) continue;
            // The acting player is left out, so staff never get alerts about their own actions.
            if (admin.equals(actor)) continue;
            admin.sendMessage(msg);
        }
    }

    /**
     * Sendet eine eigene Nachricht an alle Admins.
     */
    public void broadcastToAdmins(String message) {
        for (Player admin : plugin.getServer().getOnlinePlayers()) {
            if (!admin.hasPermission("aaa.notify")) continue;
            if (alertsDisabled.contains(admin.getUniqueId())) continue;
            admin.sendMessage(message);
        }
    }

    /**
     * Sendet Alert bei WATCH-Aktion.
     */
    public void sendWatchAlert(Player player, String action) {
        for (Player admin : plugin.getServer().getOnlinePlayers()) {
            // No alertsDisabled check is made here: a watcher gets watch alerts even with alerts
            // muted.
            if (!admin.hasPermission("aaa.admin")) continue;
            if (!plugin.getWatchManager().isWatcher(admin.getUniqueId(), player.getUniqueId())) continue;
            admin.sendMessage(
                plugin.getConfigManager().getPrefix()
                + "§b[Watch] §e" + player.getName()
                + " §7-> §f" + action
            );
        }
    }

    /**
     * Flips the state, so the first call mutes an admin and the second unmutes them.
     */
    public void toggleAlerts(UUID adminUUID) {
        if (alertsDisabled.contains(adminUUID)) {
            alertsDisabled.remove(adminUUID);
        } else {
            alertsDisabled.add(adminUUID);
        }
    }

    public boolean hasAlertsDisabled(UUID uuid) {
        return alertsDisabled.contains(uuid);
    }
}
