/*
 * Reports players who run a god-mode command. After the config switch, the exemption check and the
 * bypass check, the command name is matched exactly against a fixed list. A hit is written to the
 * action log and the extended log, broadcast to admins and noted as suspicious in the player's
 * session. When someone watches the player, it is also sent as a watch alert. Nothing is
 * cancelled, so the command still runs.
 */
package de.lantavio.listeners;

import de.lantavio.LantaVio;
import de.lantavio.utils.AAAAction;
import de.lantavio.utils.LogCategory;
import de.lantavio.utils.StaffRole;

import java.util.Arrays;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * Erkennt Godmode-Befehle und meldet sie.
 */
public class AntiGodmodeListener implements Listener {

    private final LantaVio plugin;

    // Godmode-Befehle
    private static final List<String> GODMODE_COMMANDS = Arrays.asList(
        "god", "godmode", "essentials:god", "tgm"
    );

    public AntiGodmodeListener(LantaVio plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR: nothing here changes the event, and commands an earlier listener cancelled are
     * skipped.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (!plugin.getConfigManager().isGodmodeMonitorEnabled()) return;

        Player player = event.getPlayer();
        if (player.hasPermission("aaa.exempt")) return;
        if (plugin.getBypassManager().hasBypass(player)) return;

        String detail = event.getMessage();
        // For "/essentials:god on" the first token gives "essentials:god", which is listed;
        // "/gods" gives "gods", which is not.
        String cmd = detail.split("\\s+")[0].substring(1).toLowerCase();
        if (!GODMODE_COMMANDS.contains(cmd)) return;

        // Both logs keep the full message with its arguments as typed, so "/GodMode" stays
        // capitalised in the entry.
        plugin.getLogManager().log(player.getName(), AAAAction.GODMODE, detail);
        plugin.getExtendedLogManager().log(player.getName(), LogCategory.GODMODE,
            StaffRole.fromPermission(player), detail);

        plugin.getAlertManager().broadcastToAdmins(
            plugin.getConfigManager().getPrefix()
            + "§c§l[Godmode] §e" + player.getName() + " §7nutzt: §f" + detail
        );

        plugin.getSessionManager().addSuspicious(player.getUniqueId(), "Godmode: " + detail);

        if (plugin.getWatchManager().isBeingWatched(player.getUniqueId())) {
            plugin.getAlertManager().sendWatchAlert(player, "Godmode: " + detail);
        }
    }
}
