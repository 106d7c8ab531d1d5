/*
 * Handles an admin command that prints one player's full record. The typed name is first resolved
 * to a UUID, trying online players and then offline players the server has seen before. Stored
 * player data, session statistics, notes and violation history are then loaded through the
 * plugin's managers and sent as a framed, coloured report. Violations are paged eight at a time,
 * and only the first three notes appear. Tab completion offers online names and a few sample page
 * numbers.
 */
package de.lantavio.commands;

import de.lantavio.LantaVio;
import de.lantavio.managers.NoteManager;
import de.lantavio.managers.PlayerDataManager;
import de.lantavio.managers.StatsManager;
import de.lantavio.managers.ViolationManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * /aaahistory <Spieler> [Seite]
 * Zeigt die vollständige Verwarnungs- und Session-Historie eines Spielers
 * in einer übersichtlichen Übersicht.
 */
public class AAAHistoryCommand implements TabExecutor {

    private final LantaVio plugin;
    /**
     * Number of violations per page; it also sets totalPages and the slice bounds below.
     */
    private static final int PER_PAGE = 8;

    public AAAHistoryCommand(LantaVio plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("aaa.admin")) {
            sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }
        if (args.length < 1) {
            sender.sendMessage(plugin.getConfigManager().getPrefix() + "§cVerwendung: /aaahistory <Spieler> [Seite]");
            return true;
        }

        String playerName = args[0];
        int page = 1;
        if (args.length >= 2) {
            // Page numbers below one are clamped to 1 rather than rejected, and only non-numeric
            // text is refused. There is no upper clamp: a page past the end still prints the
            // report, just with no violation lines.
            try { page = Math.max(1, Integer.parseInt(args[1])); }
            catch (NumberFormatException e) {
                sender.sendMessage(plugin.getConfigManager().getPrefix() + "§cUngültige Seite: " + args[1]);
                return true;
            }
        }

        // Spieler auflösen
        UUID uuid = null;
        // The online player is tried first and its name replaces the typed text, so every later
        // line and hint shows the resolved name.
        Player online = plugin.getServer().getPlayer(playerName);
        if (online != null) { uuid = online.getUniqueId(); playerName = online.getName(); }
        else {
            OfflinePlayer off = plugin.getServer().getOfflinePlayer(playerName);
            // An offline player is accepted only if the server has seen them before. getName can
            // be null here, in which case the typed name is kept.
            if (off != null && off.hasPlayedBefore()) { uuid = off.getUniqueId(); playerName = off.getName() != null ? off.getName() : playerName; }
        }
        // Neither lookup produced a UUID, so the error quotes the original argument, not the
        // possibly rewritten playerName.
        if (uuid == null) {
            sender.sendMessage(plugin.getConfigManager().getMessage("player-not-found", "{player}", args[0]));
            return true;
        }

        String prefix  = plugin.getConfigManager().getPrefix();
        // Formatter for day.month.two-digit-year hour:minute, shared by the first/last-seen lines
        // and every violation line.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy HH:mm");

        // Daten laden
        PlayerDataManager.PlayerData pd   = plugin.getPlayerDataManager().getData(uuid);
        StatsManager.PlayerStats     st   = plugin.getStatsManager().getStats(uuid);
        List<ViolationManager.ViolationEntry> violations =
                plugin.getViolationManager().getViolationHistory(uuid);

        // Example: 17 violations give ceil(17/8) = 3 pages. Page 2 gives from 8 and to 16; page 3
        // gives from 16 and to 17. With no violations the count is still 1, so the header never
        // reads "/0".
        int totalPages = Math.max(1, (int) Math.ceil(violations.size() / (double) PER_PAGE));
        int from = (page - 1) * PER_PAGE;
        int to   = Math.min(from + PER_PAGE, violations.size());

        // ─── Header ───────────────────────────────────────────────────────────
        sender.sendMessage("§8§m                                            ");
        sender.sendMessage(prefix + "§b§lGeschichte: §e" + playerName
            + " §7(Seite §f" + page + "§7/§f" + totalPages + "§7)");
        sender.sendMessage("§8§m                                            ");

        // ─── Basisdaten ───────────────────────────────────────────────────────
        sender.sendMessage("§7Erstmals gesehen: §f" + sdf.format(new Date(pd.firstSeen)));
        sender.sendMessage("§7Zuletzt gesehen:  §f" + sdf.format(new Date(pd.lastSeen)));
        sender.sendMessage("§7Letzter Gamemode: §f" + pd.lastGamemode);
        // Freeze and bypass state are queried live from their managers, not read from the stored
        // player data.
        sender.sendMessage("§7Eingefroren:      " + (plugin.getFreezeManager().isFrozen(uuid) ? "§cJA" : "§7Nein"));
        sender.sendMessage("§7Bypass aktiv:     " + (plugin.getBypassManager().hasBypass(uuid) ? "§aJA" : "§7Nein"));
        sender.sendMessage("");

        // ─── Stats ────────────────────────────────────────────────────────────
        sender.sendMessage("§e§lSession-Statistiken:");
        sender.sendMessage("§7  GM-Wechsel: §f" + st.gamemodeChanges
            + " §8| §7Teleports: §f" + st.teleports
            + " §8| §7Commands: §f" + st.commandsExecuted);
        sender.sendMessage("§7  Fly: §f" + st.flyToggles
            + " §8| §7Kicks: §f" + st.kicks
            + " §8| §7Bans: §f" + st.bans);

        // ─── Notizen ──────────────────────────────────────────────────────────
        List<NoteManager.PlayerNote> notes = plugin.getNoteManager().getNotes(uuid);
        // The notes block appears only when notes exist, and shows at most the first three in list
        // order.
        if (!notes.isEmpty()) {
            sender.sendMessage("");
            sender.sendMessage("§e§lNotizen:");
            for (int i = 0; i < Math.min(notes.size(), 3); i++) {
                sender.sendMessage("§7  • " + notes.get(i).text);
            }
        }

        // ─── Verstöße ─────────────────────────────────────────────────────────
        sender.sendMessage("");
        sender.sendMessage("§e§lVerstöße §7(" + violations.size() + " gesamt):");

        if (violations.isEmpty()) {
            sender.sendMessage("§7  Keine Verstöße in dieser Session.");
        } else if (from < violations.size()) {
            List<ViolationManager.ViolationEntry> pageEntries =
                    new ArrayList<>(violations.subList(from, to));
            // The reversal only applies within one page. Page 1 shows entries 7 down to 0, and
            // page 2 then shows 15 down to 8.
            Collections.reverse(pageEntries); // Reihenfolge der Seite umkehren
            for (ViolationManager.ViolationEntry v : pageEntries) {
                String time = sdf.format(new Date(v.timestamp));
                sender.sendMessage("§7  #" + v.violationNumber + " §8[" + time + "] §c"
                    + v.action.name() + " §7- §f" + v.reason);
            }
        }

        sender.sendMessage("§8§m                                            ");
        // The next-page hint uses the resolved name and is left out on the last page.
        if (page < totalPages) {
            sender.sendMessage("§7Nächste Seite: §e/aaahistory " + playerName + " " + (page + 1));
        }
        sender.sendMessage("§7Logs: §e/aaalog " + playerName
            + " §7| §7Stats: §e/aaastats " + playerName);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        // The first argument completes online names by a case-insensitive prefix. The second
        // always offers 1 to 3, whatever the real page count is.
        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            return plugin.getServer().getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(n -> n.toLowerCase().startsWith(partial))
                .collect(Collectors.toList());
        }
        if (args.length == 2) return Arrays.asList("1", "2", "3");
        return new ArrayList<>();
    }
}
