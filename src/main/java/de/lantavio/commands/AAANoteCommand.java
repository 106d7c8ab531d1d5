/*
 * Manages free-text admin notes on a player through NoteManager: add, list, remove by a 1-based
 * number, and clear. The name is resolved to a UUID before any action runs, trying online players
 * first and then offline players the server has seen, so notes also work for offline players. The
 * resolved name is what gets stored and shown. Clearing also requires the superadmin permission.
 */
package de.lantavio.commands;

import de.lantavio.LantaVio;
import de.lantavio.managers.NoteManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * /aaanote <Spieler> add <Text>   – Notiz hinzufügen
 * /aaanote <Spieler> list         – Alle Notizen anzeigen
 * /aaanote <Spieler> remove <Nr>  – Notiz löschen
 * /aaanote <Spieler> clear        – Alle Notizen löschen
 */
public class AAANoteCommand implements TabExecutor {

    private final LantaVio plugin;

    public AAANoteCommand(LantaVio plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("aaa.admin")) {
            sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }

        String prefix = plugin.getConfigManager().getPrefix();

        // A name and an action are both required, even for list and clear, which take nothing
        // else.
        if (args.length < 2) {
            sender.sendMessage(prefix + "§cVerwendung: /aaanote <Spieler> <add|list|remove|clear> [Text/Index]");
            return true;
        }

        String playerName = args[0];
        // The action is lowercased so "ADD" works; anything unrecognised falls through to the
        // default branch.
        String action     = args[1].toLowerCase();

        // UUID auflösen
        UUID uuid = null;
        Player online = plugin.getServer().getPlayer(playerName);
        if (online != null) { uuid = online.getUniqueId(); playerName = online.getName(); }
        else {
            OfflinePlayer off = plugin.getServer().getOfflinePlayer(playerName);
            // An offline player counts only if they have played before. The typed name is kept
            // when the stored name is null.
            if (off != null && off.hasPlayedBefore()) {
                uuid = off.getUniqueId();
                if (off.getName() != null) playerName = off.getName();
            }
        }
        if (uuid == null) {
            sender.sendMessage(plugin.getConfigManager().getMessage("player-not-found", "{player}", args[0]));
            return true;
        }

        switch (action) {

            case "add" -> {
                if (args.length < 3) {
                    sender.sendMessage(prefix + "§cVerwendung: /aaanote " + playerName + " add <Text>");
                    return true;
                }
                // The words are joined with single spaces, and the 200-character limit applies to
                // the joined text, so exactly 200 characters is still accepted.
                String text = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
                if (text.length() > 200) {
                    sender.sendMessage(prefix + "§cNotiz zu lang (max. 200 Zeichen).");
                    return true;
                }
                // The note is stored under the UUID along with the resolved player name and the
                // sender's name as author.
                plugin.getNoteManager().addNote(uuid, playerName, sender.getName(), text);
                // The number shown is the note count read after adding.
                sender.sendMessage(prefix + "§aNotiz #" + plugin.getNoteManager().getNoteCount(uuid)
                    + " zu §e" + playerName + " §ahinzugefügt.");
            }

            case "list" -> {
                List<NoteManager.PlayerNote> notes = plugin.getNoteManager().getNotes(uuid);
                sender.sendMessage("§8§m                                    ");
                sender.sendMessage(prefix + "§bNotizen für §e" + playerName + " §7(" + notes.size() + ")");
                sender.sendMessage("§8§m                                    ");
                if (notes.isEmpty()) {
                    sender.sendMessage("§7Keine Notizen vorhanden.");
                } else {
                    // Notes are numbered from 1 in list order, the same numbering remove expects.
                    for (int i = 0; i < notes.size(); i++) {
                        sender.sendMessage(notes.get(i).format(i + 1,
                            plugin.getNoteManager().getSdf()));
                    }
                }
                sender.sendMessage("§8§m                                    ");
                sender.sendMessage("§7Hinzufügen: §e/aaanote " + playerName + " add <Text>");
            }

            case "remove" -> {
                if (args.length < 3) {
                    sender.sendMessage(prefix + "§cVerwendung: /aaanote " + playerName + " remove <Nummer>");
                    return true;
                }
                int idx;
                // The number typed is turned into a 0-based index, so "remove 3" gives index 2.
                // Range checks are left to removeNote, and its false result yields the not-found
                // reply; "remove 0" becomes -1 and reports "#0 nicht gefunden".
                try { idx = Integer.parseInt(args[2]) - 1; }
                catch (NumberFormatException e) {
                    sender.sendMessage(prefix + "§cUngültige Nummer: " + args[2]);
                    return true;
                }
                if (plugin.getNoteManager().removeNote(uuid, idx)) {
                    sender.sendMessage(prefix + "§aNotiz #" + (idx + 1) + " von §e" + playerName + " §agelöscht.");
                } else {
                    sender.sendMessage(prefix + "§cNotiz #" + (idx + 1) + " nicht gefunden.");
                }
            }

            case "clear" -> {
                // Clearing needs superadmin on top of the admin permission checked at the start.
                if (!sender.hasPermission("aaa.superadmin")) {
                    sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
                    return true;
                }
                // The count is read before clearing so the reply can report how many notes were
                // removed.
                int count = plugin.getNoteManager().getNoteCount(uuid);
                plugin.getNoteManager().clearNotes(uuid);
                sender.sendMessage(prefix + "§aAlle §f" + count + " §aNotizen von §e" + playerName + " §agelöscht.");
            }

            default -> sender.sendMessage(prefix + "§cUnbekannte Aktion: " + action
                + " §7(add | list | remove | clear)");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            return plugin.getServer().getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(n -> n.toLowerCase().startsWith(partial))
                .collect(Collectors.toList());
        }
        if (args.length == 2) return Arrays.asList("add", "list", "remove", "clear");
        // Third-argument suggestions are offered only for add; other actions get an empty list.
        if (args.length == 3 && args[1].equalsIgnoreCase("add"))
            return Arrays.asList("Verdächtiges Verhalten", "Admin-Missbrauch", "Grief-Verdacht", "Cheat-Verdacht");
        return new ArrayList<>();
    }
}
