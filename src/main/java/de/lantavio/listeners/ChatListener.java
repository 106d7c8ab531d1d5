package de.lantavio.listeners;

import de.lantavio.LantaVio;
import de.lantavio.managers.MuteManager;
import de.lantavio.managers.PlayerDataManager;
import de.lantavio.utils.AAAAction;
import de.lantavio.utils.LogCategory;
import de.lantavio.utils.StaffRole;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Chat-Überwachung: Mute, privater Admin-Chat, Flood, Caps, verbotene Wörter und das Chat-Log.
 */
public class ChatListener implements Listener {

    private final LantaVio plugin;

    public ChatListener(LantaVio plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();

        // Mute prüfen: eine Sanktion, sie gilt auch für aaa.exempt und Bypass
        if (plugin.getMuteManager().isMuted(player)) {
            MuteManager.MuteEntry entry = plugin.getMuteManager().getMuteEntry(player.getUniqueId());
            event.setCancelled(true);
            player.sendMessage(plugin.getConfigManager().getPrefix()
                + "§cDu bist gemuted (§e" + entry.getDurationString() + "§c).");
            return;
        }

        if (player.hasPermission("aaa.exempt")) return;
        if (plugin.getBypassManager().hasBypass(player)) return;
        if (!plugin.getConfigManager().isChatMonitor()) return;

        String message = event.getMessage();

        // Privater Admin-Chat: nur Inhaber von aaa.admin erhalten die Nachricht
        String adminPrefix = plugin.getConfigManager().getPrivateAdminChatPrefix();
        if (plugin.getConfigManager().isPrivateAdminChat() && player.hasPermission("aaa.admin")
                && message.startsWith(adminPrefix)) {
            message = message.substring(adminPrefix.length());
            event.setMessage(message);
            event.getRecipients().removeIf(r -> !r.hasPermission("aaa.admin"));
        }

        PlayerDataManager.PlayerData data = plugin.getPlayerDataManager().getData(player);

        // Flood: eine Nachricht vor Ablauf des Cooldowns wird verworfen
        if (plugin.getConfigManager().isChatMonitorFlood()) {
            long now = System.currentTimeMillis();
            if (now - data.lastChatMessage < plugin.getConfigManager().getFloodCooldownMs()) {
                event.setCancelled(true);
                player.sendMessage(plugin.getConfigManager().getPrefix()
                    + "§cBitte schreibe nicht so schnell.");
                return;
            }
            // Only a message that passed the cooldown restarts it.
            data.lastChatMessage = now;
        }

        // Caps: mehr Großbuchstaben als erlaubt werden kleingeschrieben
        if (plugin.getConfigManager().isChatMonitorCaps()) {
            int letters = 0;
            int upper   = 0;
            for (char c : message.toCharArray()) {
                if (Character.isLetter(c)) {
                    letters++;
                    if (Character.isUpperCase(c)) upper++;
                }
            }
            // Share of capitals among the letters, e.g. 8 of 10 letters is 80 and exceeds the
            // default of 70.
            if (letters > 0 && upper * 100 / letters > plugin.getConfigManager().getCapsPercentage()) {
                message = message.toLowerCase();
                event.setMessage(message);
                player.sendMessage(plugin.getConfigManager().getPrefix()
                    + "§cBitte nicht so viele Großbuchstaben.");
            }
        }

        // Verbotene Wörter
        if (plugin.getConfigManager().isChatMonitorBadWords()) {
            String lower = message.toLowerCase();
            for (String word : plugin.getConfigManager().getBadWords()) {
                // Substring match ignoring case, so a listed word also hits inside longer words.
                if (lower.contains(word.toLowerCase())) {
                    event.setCancelled(true);
                    player.sendMessage(plugin.getConfigManager().getPrefix()
                        + "§cDeine Nachricht enthält ein verbotenes Wort.");
                    // The chat event runs off the main thread, and a violation may kick or freeze,
                    // so it is recorded on the main thread one tick later.
                    plugin.getServer().getScheduler().runTask(plugin, () ->
                        plugin.getViolationManager().addViolation(player,
                            "Verbotenes Wort im Chat: " + word, AAAAction.CHAT_BAD_WORD));
                    return;
                }
            }
        }

        // Chat-Log (Kategorie standardmäßig aus, /aaasearch toggle chat)
        plugin.getExtendedLogManager().log(player.getName(), LogCategory.CHAT,
            StaffRole.fromPermission(player), message);
    }
}
