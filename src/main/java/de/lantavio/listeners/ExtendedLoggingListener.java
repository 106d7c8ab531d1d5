/*
 * Watches commands typed by players holding aaa.admin or aaa.notify, and commands typed at the
 * console. It sorts each player command into one log category (give, economy, reload, WorldEdit or
 * config) and hands it to the extended log, alert, watch and session managers. onPlayerCommand
 * lowercases and splits the message once, then passes the pieces to one handle method per
 * category. The first category whose list matches and whose logging is enabled wins. Only the give
 * path can cancel a command, and it also keeps a per-player rate counter in the shared player
 * data. Console commands are only checked for reloads and op grants.
 */
package de.lantavio.listeners;

import de.lantavio.LantaVio;
import de.lantavio.managers.PlayerDataManager;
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
import org.bukkit.event.server.ServerCommandEvent;

/**
 * Erweitertes Logging.
 * Erweitert das bestehende Logging um neue Kategorien:
 * Economy, Plugin/Server-Reload, WorldEdit, Config-Änderungen, Give-Befehle.
 */
public class ExtendedLoggingListener implements Listener {

    /**
     * Source of every manager and setting used below; the listener keeps no other state, so all
     * counters and logs live in those managers.
     */
    private final LantaVio plugin;

    public ExtendedLoggingListener(LantaVio plugin) {
        this.plugin = plugin;
    }

    /**
     * Compared exactly with the first word without its slash, so /give and /minecraft:give match
     * but /givex does not; /i and /item are treated as self-gives in handleGiveCommand.
     */
    private static final List<String> GIVE_CMDS = Arrays.asList(
            "give", "i", "item", "giveitem", "minecraft:give", "essentials:give",
            "mi", "mgive");

    /**
     * Exact first-word matches, so pure reads such as /bal are logged too; handleEconomyCommand
     * decides from the words whether to raise a manipulation alert.
     */
    private static final List<String> ECONOMY_CMDS = Arrays.asList(
            "eco", "economy", "balance", "bal", "money", "addmoney",
            "removemoney", "setmoney", "setbal", "essentials:eco", "vault",
            "pay", "givemoney");

    private static final List<String> RELOAD_CMDS = Arrays.asList(
            "reload", "rl", "plugman", "plugin", "pman", "pluginmanager",
            "bukkit:reload", "minecraft:reload",
            "lp", "luckperms",
            "pex", "permissionsex");

    /**
     * Matched against the whole lowercased message, slash included, not against the stripped
     * first token: any double-slash command counts, the others as a whole first word.
     */
    private static final List<String> WORLDEDIT_CMDS = Arrays.asList(
            "//set", "//replace", "//copy", "//paste", "//cut", "//fill",
            "//drain", "//sphere", "//cyl", "//pyramid", "//undo", "//redo",
            "//pos1", "//pos2", "//sel", "//walls", "//outline",
            "//smooth", "//regen", "//stack", "//move", "//flip", "//rotate",
            "/world", "/worldedit", "/we", "/wea");

    /**
     * Besides single words it holds the two-word entry aaa config, which is matched against the
     * first two words joined by one space.
     */
    private static final List<String> CONFIG_CMDS = Arrays.asList(
            "config", "cfg", "settings", "aaa config",
            "essentials:config", "lpconfig");

    /**
     * HIGHEST with ignoreCancelled runs after the other listeners' HIGH handlers. It skips commands
     * that an earlier listener already cancelled, such as RoleListener at HIGH. Only a forbidden
     * give is cancelled here.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        // Players with neither permission are never inspected, so their commands are not logged,
        // not rate limited and not checked against forbidden items.
        if (!player.hasPermission("aaa.admin") && !player.hasPermission("aaa.notify")) return;

        String fullCommand = event.getMessage();
        String commandLower = fullCommand.toLowerCase();
        // Splits on runs of whitespace; parts[0] keeps its slash, which handleGiveCommand relies
        // on when it compares with /i and /item.
        String[] parts = commandLower.split("\\s+");
        // Example: /Minecraft:Give steve diamond gives baseCommand minecraft:give, which is in
        // GIVE_CMDS.
        String baseCommand = parts[0].substring(1); // ohne "/"

        // Give-Befehl
        if (GIVE_CMDS.contains(baseCommand) && plugin.getExtendedLogManager().isCategoryEnabled(LogCategory.GIVE)) {
            // The branches are tried in this order and each returns, so a command is logged under
            // one category at most; when a category is switched off, its command falls through to
            // the later checks.
            handleGiveCommand(player, parts, event);
            return;
        }

        // Economy-Befehl
        if (ECONOMY_CMDS.contains(baseCommand) && plugin.getExtendedLogManager().isCategoryEnabled(LogCategory.ECONOMY)) {
            handleEconomyCommand(player, fullCommand);
            return;
        }

        // Reload-Befehl
        if (isReloadCommand(baseCommand, parts) && plugin.getExtendedLogManager().isCategoryEnabled(LogCategory.PLUGIN_RELOAD)) {
            handleReloadCommand(player, fullCommand);
            return;
        }

        // WorldEdit
        if (isWorldEditCommand(commandLower) && plugin.getExtendedLogManager().isCategoryEnabled(LogCategory.WORLDEDIT)) {
            // Tested on commandLower rather than baseCommand because the WorldEdit entries keep
            // their slashes.
            handleWorldEditCommand(player, fullCommand);
            return;
        }

        // Config-Änderungen, auch mit Unterbefehl wie "aaa config"
        if ((CONFIG_CMDS.contains(baseCommand) || parts.length > 1 && CONFIG_CMDS.contains(baseCommand + " " + parts[1]))
                && plugin.getExtendedLogManager().isCategoryEnabled(LogCategory.CONFIG_CHANGE)) {
            // This is the last branch, so it needs no return; for /aaa config set x the joined
            // words aaa config match even though aaa alone is not listed.
            handleConfigCommand(player, fullCommand);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onConsoleCommand(ServerCommandEvent event) {
        // Console commands arrive without a leading slash, so parts[0] is compared with the bare
        // names; MONITOR without ignoreCancelled means cancelled console commands are logged as
        // well.
        String command = event.getCommand().toLowerCase();
        String[] parts = command.split("\\s+");

        // Uses the same matcher as for players, so lp reload or plugman rl typed at the console
        // also counts as a reload.
        if (isReloadCommand(parts[0], parts)) {
            plugin.getExtendedLogManager().log("[Konsole]", LogCategory.PLUGIN_RELOAD, null,
                    "Reload via Konsole: /" + event.getCommand());
            plugin.getAlertManager().broadcastToAdmins(plugin.getConfigManager().getPrefix()
                    + "§c§l[RELOAD] §7Server-Reload via Konsole: §f/" + event.getCommand());
        }

        // Konsole gibt OP
        if (parts[0].equals("op") && parts.length >= 2) {
            // The reload and op checks are independent and neither returns early; op needs at
            // least a target, and only that first argument is logged.
            String targetName = parts[1];
            plugin.getExtendedLogManager().log("[Konsole]", LogCategory.OP, null,
                    "OP vergeben via Konsole an: " + targetName);
            plugin.getAlertManager().broadcastToAdmins(plugin.getConfigManager().getPrefix()
                    + "§c§l[OP] §7Konsole hat §e" + targetName + " §7OP gegeben!");
        }
    }

    /**
     * Reads /give <target> <item> [amount] positionally from the lowercased parts. Example: /give
     * steve diamond 64 yields target steve, item diamond, amount 64. /i and /item give to the
     * player himself and take /i <item> [amount]. Missing fields become ?, and an unparsable
     * amount stays 1.
     */
    private void handleGiveCommand(Player player, String[] parts, PlayerCommandPreprocessEvent event) {
        // Compares parts[0] with its slash. self shifts every later index down by one, so for /i
        // diamond 5 the item is parts[1] and the amount is parts[2].
        int self = parts[0].equals("/i") || parts[0].equals("/item") ? 1 : 0;
        String targetName = self == 1 ? player.getName() : parts.length > 1 ? parts[1] : "?";
        String item = parts.length > 2 - self ? parts[2 - self] : "?";
        int amount = 1;
        if (parts.length > 3 - self) {
            try { amount = Integer.parseInt(parts[3 - self]); } catch (NumberFormatException ignored) {}
        }

        // Verbotene Items
        List<String> forbidden = plugin.getConfigManager().getForbiddenGiveItems();
        // An empty forbidden list skips the check, and every give is then logged and counted.
        if (!forbidden.isEmpty()) {
            for (String blocked : forbidden) {
                // Substring match ignoring case, so a blocked entry diamond also matches
                // diamond_sword. A hit cancels the command, records a violation and returns
                // before logging, watch alert, session entry and rate counting.
                if (item.toLowerCase().contains(blocked.toLowerCase())) {
                    event.setCancelled(true);
                    player.sendMessage(plugin.getConfigManager().getPrefix()
                            + "§cDu darfst §e" + item + " §cnicht giveen.");
                    plugin.getViolationManager().addViolation(player,
                            "Verbotenes Item give versucht: " + item, AAAAction.ITEM_GIVE);
                    return;
                }
            }
        }

        // Reached only when no forbidden entry matched; the log, the watch alert for watched
        // players and the session entry all use the same amount x item → target text.
        plugin.getExtendedLogManager().logGive(player, targetName, item, amount);
        if (plugin.getWatchManager().isBeingWatched(player.getUniqueId())) {
            plugin.getAlertManager().sendWatchAlert(player,
                    "Give: " + amount + "x " + item + " → " + targetName);
        }
        plugin.getSessionManager().recordAction(player.getUniqueId(),
                "Give: " + amount + "x " + item + " → " + targetName);

        // Give-Rate-Limit, zählt über die Drop-Zähler der Spielerdaten
        int maxGivesPerMin = plugin.getConfig().getInt("extended-logging.max-gives-per-minute", 10);
        // A configured value of 0 or less turns the rate check off.
        if (maxGivesPerMin > 0) {
            PlayerDataManager.PlayerData rateData = plugin.getPlayerDataManager().getData(player);
            long nowMs = System.currentTimeMillis();
            // Fixed window: once more than 60000 ms have passed since dropMinuteStart, the counter
            // restarts at 0 and a new window begins now.
            if (nowMs - rateData.dropMinuteStart > 60000) {
                rateData.dropsThisMinute  = 0;
                rateData.dropMinuteStart  = nowMs;
            }
            rateData.dropsThisMinute++;
            // This only alerts and never cancels. With the default of 10, the 11th give inside one
            // window and every later one in that window each add a violation and an admin
            // broadcast.
            if (rateData.dropsThisMinute > maxGivesPerMin) {
                plugin.getViolationManager().addViolation(player,
                        "Give-Rate-Limit: " + rateData.dropsThisMinute + "/" + maxGivesPerMin + "/min",
                        AAAAction.ITEM_GIVE);
                plugin.getAlertManager().broadcastToAdmins(plugin.getConfigManager().getPrefix()
                        + "§c[Give-Spam] §e" + player.getName()
                        + " §7hat §f" + rateData.dropsThisMinute + " §7mal gegeben!");
            }
        }
    }

    /**
     * Logs every economy command with the role from StaffRole.fromPermission, sends an action
     * alert, sends a watch alert for watched players and records the command in the session before
     * looking for manipulation.
     */
    private void handleEconomyCommand(Player player, String fullCommand) {
        plugin.getExtendedLogManager().log(player.getName(),
                LogCategory.ECONOMY, StaffRole.fromPermission(player), fullCommand);
        plugin.getAlertManager().sendActionAlert(player, "Economy: " + fullCommand);

        if (plugin.getWatchManager().isBeingWatched(player.getUniqueId())) {
            plugin.getAlertManager().sendWatchAlert(player, "Economy-Befehl: " + fullCommand);
        }
        plugin.getSessionManager().recordAction(player.getUniqueId(), "Economy: " + fullCommand);

        // Economy-Manipulation erkennen
        String lower = fullCommand.toLowerCase();
        // Base names like addmoney, setbal and givemoney match, as do subcommands such as /eco
        // give steve 100. Player names are not searched, so /bal addison stays a plain read.
        String[] words = lower.split("\\s+");
        // words[0] still carries its slash, which does not affect this substring test.
        if (words[0].matches(".*(give|set|add).*") || words.length > 1 && words[1].matches("give|set|reset|add")) {
            plugin.getAlertManager().broadcastToAdmins(plugin.getConfigManager().getPrefix()
                    + "§a§l[Economy] §e" + player.getName()
                    + " §7manipuliert Economy: §f" + fullCommand);
            plugin.getSessionManager().addSuspicious(player.getUniqueId(), "Economy-Manipulation: " + fullCommand);
        }
    }

    private void handleReloadCommand(Player player, String fullCommand) {
        // Every reload that reaches here is logged, broadcast to admins and marked suspicious in
        // the session; unlike the other paths, there is no watch check.
        plugin.getExtendedLogManager().logPluginReload(player, fullCommand);
        plugin.getAlertManager().broadcastToAdmins(plugin.getConfigManager().getPrefix()
                + "§c§l[RELOAD] §e" + player.getName()
                + " §7führt §f" + fullCommand + " §7aus!");
        plugin.getSessionManager().addSuspicious(player.getUniqueId(), "Plugin/Server-Reload: " + fullCommand);
    }

    private void handleWorldEditCommand(Player player, String fullCommand) {
        // Builds the position as world x/y/z from block coordinates, e.g. world 120/64/-35, for
        // the log and the undo/redo broadcast.
        String coords = player.getWorld().getName() + " "
                + player.getLocation().getBlockX() + "/"
                + player.getLocation().getBlockY() + "/"
                + player.getLocation().getBlockZ();
        plugin.getExtendedLogManager().logWorldEdit(player, fullCommand, -1, coords);

        if (plugin.getWatchManager().isBeingWatched(player.getUniqueId())) {
            plugin.getAlertManager().sendWatchAlert(player, "WorldEdit: " + fullCommand);
        }
        plugin.getSessionManager().recordAction(player.getUniqueId(), "WorldEdit: " + fullCommand);

        // Bei //undo und //redo sofort warnen
        if (fullCommand.toLowerCase().startsWith("//undo") || fullCommand.toLowerCase().startsWith("//redo")) {
            // Only undo and redo are broadcast to all admins; other WorldEdit commands go to the
            // log, the session and, for watched players, a watch alert.
            plugin.getAlertManager().broadcastToAdmins(plugin.getConfigManager().getPrefix()
                    + "§d[WorldEdit] §e" + player.getName()
                    + " §7→ §f" + fullCommand + " §7bei §f" + coords);
        }
    }

    private void handleConfigCommand(Player player, String fullCommand) {
        // The last two arguments are always ?; every matching command is also broadcast and marked
        // suspicious.
        plugin.getExtendedLogManager().logConfigChange(player, "ingame", fullCommand, "?", "?");
        plugin.getAlertManager().broadcastToAdmins(plugin.getConfigManager().getPrefix()
                + "§c[Config] §e" + player.getName() + " §7→ §f" + fullCommand);
        plugin.getSessionManager().addSuspicious(player.getUniqueId(), "Config-Befehl: " + fullCommand);
    }

    /**
     * Plain reload names count on their own; lp and luckperms count only with reload as the second
     * word, and plugman, plugin and pman only with reload or rl. Example: /lp user x is not a
     * reload, but /plugin rl is.
     */
    private boolean isReloadCommand(String baseCommand, String[] parts) {
        if (baseCommand.equals("reload") || baseCommand.equals("rl")
                || baseCommand.equals("bukkit:reload") || baseCommand.equals("minecraft:reload")) return true;
        // LuckPerms-Reload via /lp reload
        if (baseCommand.equals("lp") || baseCommand.equals("luckperms")) {
            // Returns here even when false, so lp never reaches the plugman check below.
            return parts.length >= 2 && parts[1].equals("reload");
        }
        if ((baseCommand.equals("plugman") || baseCommand.equals("plugin") || baseCommand.equals("pman"))
                && parts.length >= 2 && (parts[1].equals("reload") || parts[1].equals("rl"))) return true;
        return false;
    }

    /**
     * The argument is the full lowercased message with its slash, so any double-slash command
     * counts, listed or not. Single-slash entries match the whole first word, so /weather is not
     * /we and /worldborder is not /world.
     */
    private boolean isWorldEditCommand(String command) {
        if (command.startsWith("//")) return true;
        for (String wec : WORLDEDIT_CMDS) {
            // equals covers a bare /we; the trailing space lets arguments follow only after the
            // complete word.
            if (command.equals(wec) || command.startsWith(wec + " ")) return true;
        }
        return false;
    }
}
