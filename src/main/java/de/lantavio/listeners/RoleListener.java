/*
 * Enforces staff roles for players holding aaa.admin. It blocks commands and game mode changes by
 * role and by the worlds a role is limited to. It also shows role details shortly after join and
 * logs staff quits. Roles, temporary roles and world limits come from the role manager, while
 * required roles per command and the minimum role for creative are read from the config on each
 * event. Command checks run at HIGH, so ExtendedLoggingListener, at HIGHEST with ignoreCancelled,
 * skips commands cancelled here. Blocked actions are reported through the log and violation
 * managers.
 */
package de.lantavio.listeners;

import de.lantavio.LantaVio;
import de.lantavio.managers.RoleManager;
import de.lantavio.utils.AAAAction;
import de.lantavio.utils.StaffRole;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Rollen-Durchsetzung.
 * Rollen-Info bei Join.
 * Rolle nur in bestimmten Welten.
 * Abmeldeprotokoll.
 * Rollenbasierte Zugriffe auf Befehle und GameModes.
 */
public class RoleListener implements Listener {

    private final LantaVio plugin;

    public RoleListener(LantaVio plugin) {
        this.plugin = plugin;
    }

    // ── Rollen-Durchsetzung bei Command-Ausführung ────────────────────────────
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        // Only aaa.admin holders are checked, so other players' commands pass through untouched.
        if (!player.hasPermission("aaa.admin")) return;

        // The role is fetched once and reused by the world check and by the role check below.
        StaffRole role = plugin.getRoleManager().getRole(player);

        // Welt-Beschränkung prüfen
        if (!plugin.getRoleManager().isRoleActiveInWorld(player.getUniqueId(), player.getWorld().getName())) {
            // First token, lowercased, without its slash and a namespace such as minecraft:.
            String cmd = event.getMessage().toLowerCase().split("\\s+")[0].substring(1).replaceFirst("^[^:]*:", "");
            // Outside the role's worlds, only commands listed in roles.admin-only-commands are
            // blocked, matched ignoring case; other commands still go on to the role check.
            // Example: /minecraft:op x is reduced to op before matching.
            if (isRestrictedCommand(cmd, role)) {
                event.setCancelled(true);
                player.sendMessage(plugin.getConfigManager().getPrefix()
                        + "§cDeine Rolle §f" + role.getFormatted()
                        + " §cist in der Welt §e" + player.getWorld().getName() + " §cnicht aktiv.");
                plugin.getLogManager().log(player.getName(),
                        AAAAction.COMMAND_BLOCKED,
                        "Befehl in falscher Welt blockiert: /" + cmd
                        + " | Erlaubte Welten: " + plugin.getRoleManager().getWorldRestriction(player.getUniqueId()));
                // Returning skips the role check, since the command is already cancelled.
                return;
            }
        }

        // Rollenbasierter Befehlszugriff
        checkRoleCommandRestriction(player, event, role);
    }

    // ── GameMode-Wechsel ──────────────────────────────────────────────────────
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onGameModeChange(PlayerGameModeChangeEvent event) {
        Player player = event.getPlayer();
        if (!player.hasPermission("aaa.admin")) return;
        StaffRole role = plugin.getRoleManager().getRole(player);

        // Welt-Check
        if (!plugin.getRoleManager().isRoleActiveInWorld(player.getUniqueId(), player.getWorld().getName())) {
            // Outside the role's worlds every game mode change is cancelled, not only a change to
            // creative, and no violation is recorded.
            event.setCancelled(true);
            player.sendMessage(plugin.getConfigManager().getPrefix()
                    + "§cDu darfst in der Welt §e" + player.getWorld().getName() + " §cdeinen Gamemode nicht ändern.");
            return;
        }

        // Creative nur für bestimmte Rollen
        if (event.getNewGameMode() == GameMode.CREATIVE) {
            // Only switches to creative are checked; other modes pass for any role that is active
            // in this world.
            StaffRole minRole = getMinRoleForCreative();
            if (!role.isAtLeast(minRole)) {
                event.setCancelled(true);
                player.sendMessage(plugin.getConfigManager().getPrefix()
                        + "§cDu brauchst mindestens die Rolle §f" + minRole.getFormatted()
                        + " §cum Kreativ zu nutzen.");
                // Records a violation in addition to the cancel, unlike the world check above.
                plugin.getViolationManager().addViolation(player,
                        "Kreativ ohne ausreichende Rolle versucht (Rolle: " + role.displayName + ")",
                        AAAAction.GAMEMODE_CHANGE);
            }
        }
    }

    // ── Rollen-Info bei Join ──────────────────────────────────────────────────
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (!player.hasPermission("aaa.admin")) return;

        // Kleine Verzögerung nach dem Join
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // Runs 20 ticks after join; the player may have left in between, and then nothing is
            // sent.
            if (!player.isOnline()) return;

            // Temp-Rolle beim Join anzeigen
            UUID uuid = player.getUniqueId();
            // getTempRole is called only after hasTempRole confirmed an entry for this UUID.
            if (plugin.getRoleManager().hasTempRole(uuid)) {
                RoleManager.TempRoleEntry entry =
                        plugin.getRoleManager().getTempRole(uuid);

                // Hinweis an den Spieler selbst
                player.sendMessage(plugin.getConfigManager().getPrefix()
                        + "§d[Temp-Rolle] §7Du hast die temporäre Rolle "
                        + entry.role.getFormatted()
                        + " §7(noch §f" + entry.getRemainingString() + "§7) §7von §f" + entry.grantedBy + "§7.");
            }

            // Welt-Beschränkung anzeigen
            Set<String> worlds = plugin.getRoleManager().getWorldRestriction(uuid);
            // An empty set produces no world notice.
            if (!worlds.isEmpty()) {
                player.sendMessage(plugin.getConfigManager().getPrefix()
                        + "§d[Welt-Rolle] §7Deine Rolle ist nur in §f"
                        + String.join("§7, §f", worlds) + " §7aktiv.");
            }

            // Rollen-Info anzeigen
            StaffRole role = plugin.getRoleManager().getRole(player);
            // Players with the PLAYER role get no role line; the temp-role and world messages
            // above are sent regardless.
            if (role != StaffRole.PLAYER) {
                player.sendMessage(plugin.getConfigManager().getPrefix()
                        + "§7Deine Rolle: " + role.getFormatted());
            }
        }, 20L);
    }

    // ── Abmeldeprotokoll ──────────────────────────────────────────────────────
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Unlike the other handlers, there is no permission check here: any quitting player whose
        // role is not PLAYER is logged.
        StaffRole role = plugin.getRoleManager().getRole(player);

        if (role != StaffRole.PLAYER) {
            plugin.getLogManager().log(player.getName(),
                    AAAAction.PLAYER_QUIT,
                    "Logout | Rolle: " + role.displayName);
        }
    }

    // ── Hilfsmethoden ─────────────────────────────────────────────────────────

    private boolean isRestrictedCommand(String command, StaffRole role) {
        // Konfigurierbare Liste von Rollen-eingeschränkten Befehlen
        return plugin.getConfig().getStringList("roles.admin-only-commands")
                .stream().anyMatch(c -> command.equalsIgnoreCase(c));
    }

    private void checkRoleCommandRestriction(Player player,
                                              PlayerCommandPreprocessEvent event,
                                              StaffRole role) {
        // Uses the same stripping as onCommand: the lowercased first word without its slash and
        // namespace, so /essentials:tp bob becomes tp.
        String cmd = event.getMessage().toLowerCase().split("\\s+")[0].substring(1).replaceFirst("^[^:]*:", "");

        // Konfigurierte Rollen-Befehle prüfen
        Map<String, String> restrictions = getCommandRestrictions();
        // The restrictions map is rebuilt from the config on every command.
        for (Map.Entry<String, String> entry : restrictions.entrySet()) {
            String restrictedCmd = entry.getKey();
            String requiredRoleName = entry.getValue();

            if (cmd.equalsIgnoreCase(restrictedCmd)) {
                StaffRole requiredRole = StaffRole.fromName(requiredRoleName);
                // If fromName returns null for the configured name, the entry is ignored; a
                // sufficient role also passes, and the loop goes on.
                if (requiredRole != null && !role.isAtLeast(requiredRole)) {
                    event.setCancelled(true);
                    player.sendMessage(plugin.getConfigManager().getPrefix()
                            + "§cFür §e/" + restrictedCmd + " §cbenötigst du mindestens die Rolle §f"
                            + requiredRole.getFormatted() + " §c(du: " + role.getFormatted() + "§c).");
                    plugin.getLogManager().log(player.getName(),
                            AAAAction.COMMAND_BLOCKED,
                            "Rollen-Beschränkung: /" + cmd + " benötigt " + requiredRole.displayName
                            + ", hat " + role.displayName);
                    plugin.getViolationManager().addViolation(player,
                            "Befehl ohne ausreichende Rolle: /" + cmd,
                            AAAAction.COMMAND_BLOCKED);
                    // Stops at the first entry that blocks, so one command produces one message,
                    // one log line and one violation.
                    return;
                }
            }
        }
    }

    private StaffRole getMinRoleForCreative() {
        String name = plugin.getConfig().getString("roles.min-role-for-creative", "TRIAL_ADMIN");
        StaffRole role = StaffRole.fromName(name);
        // Falls back to TRIAL_ADMIN when StaffRole.fromName does not know the configured name, so
        // a bad value still leaves creative restricted.
        return role != null ? role : StaffRole.TRIAL_ADMIN;
    }

    /**
     * Rollen-Befehlsbeschränkungen aus der Config lesen.
     * Format in config.yml:
     * roles:
     *   command-restrictions:
     *     "gamemode": "TRIAL_ADMIN"
     *     "tp": "TRIAL_ADMIN"
     */
    private Map<String, String> getCommandRestrictions() {
        FileConfiguration cfg = plugin.getConfig();
        // Without this section, no command is role-restricted.
        if (!cfg.isSet("roles.command-restrictions")) return new HashMap<>();
        try {
            // getValues(false) reads only the direct keys of the section, each a command name
            // mapped to a role name.
            Map<String, Object> raw = cfg.getConfigurationSection("roles.command-restrictions").getValues(false);
            Map<String, String> result = new HashMap<>();
            for (Map.Entry<String, Object> e : raw.entrySet()) {
                // Values are turned into text, so a role name written without quotes is still
                // read.
                result.put(e.getKey(), e.getValue().toString());
            }
            return result;
        } catch (Exception e) {
            // Any failure while reading, e.g. when roles.command-restrictions is set but is not a
            // section, yields an empty map and so lifts every command restriction.
            return new HashMap<>();
        }
    }
}
