/*
 * Runs an admin log-search command: each subtype queries ExtendedLogManager through a dedicated
 * search method, the SearchQuery builder or getRecent. Every result list is printed through
 * displayResults, which formats each entry with the shared short date format. Limits read by
 * parseLimit are capped at 50 and default to 20. Categories lists every LogCategory with its
 * enabled state, and toggle flips that state but needs the stricter aaa.superadmin permission on
 * top of aaa.admin. Tab completion suggests subtypes, then values that fit the chosen subtype.
 */
package de.lantavio.commands;

import de.lantavio.LantaVio;
import de.lantavio.managers.ExtendedLogManager;
import de.lantavio.utils.LogCategory;
import de.lantavio.utils.StaffRole;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;

/**
 * /aaasearch <Typ> <Wert> [Anzahl]
 *
 * Durchsucht das erweiterte Log-System.
 *
 * Typen:
 *   player   <Name>    → Alle Logs für einen Spieler
 *   category <ID>      → Alle Logs einer Kategorie
 *   role     <Rolle>   → Alle Logs mit einem bestimmten Staff-Rang
 *   keyword  <Wort>    → Volltextsuche
 *   last     <Min>     → Logs der letzten N Minuten
 *   recent   [N]       → Die N neuesten Logs
 *   categories         → Alle Kategorien auflisten
 *   toggle   <ID>      → Kategorie an/aus
 */
public class AAASearchCommand implements TabExecutor {

    private final LantaVio plugin;
    /**
     * Unlike the rollback command's formatter, this one leaves out the year.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM HH:mm:ss");

    public AAASearchCommand(LantaVio plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // This base permission covers every subtype; toggle checks a second, stricter permission.
        if (!sender.hasPermission("aaa.admin")) {
            sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }

        String prefix  = plugin.getConfigManager().getPrefix();
        ExtendedLogManager elm = plugin.getExtendedLogManager();

        if (args.length == 0) {
            sendUsage(sender, prefix);
            return true;
        }

        // Subtypes are matched case-insensitively; an unknown one falls through to the usage text.
        switch (args[0].toLowerCase()) {

            case "player" -> {
                if (args.length < 2) {
                    sender.sendMessage(prefix + "§cVerwendung: /aaasearch player <Name> [Limit]");
                    return true;
                }
                // The limit is the optional third argument, so "/aaasearch player Name 30"
                // searches with limit 30.
                int limit = parseLimit(args, 2, 20);
                List<ExtendedLogManager.LogEntry> results = elm.searchByPlayer(args[1], limit);
                displayResults(sender, prefix, "Spieler: " + args[1], results);
            }

            case "category" -> {
                if (args.length < 2) {
                    sender.sendMessage(prefix + "§cVerwendung: /aaasearch category <Kategorie> [Limit]");
                    return true;
                }
                LogCategory cat = LogCategory.fromId(args[1]);
                int limit = parseLimit(args, 2, 20);
                List<ExtendedLogManager.LogEntry> results = elm.searchByCategory(cat, limit);
                displayResults(sender, prefix, "Kategorie: " + cat.displayName, results);
            }

            case "role" -> {
                if (args.length < 2) {
                    sender.sendMessage(prefix + "§cVerwendung: /aaasearch role <Rolle> [Limit]");
                    return true;
                }
                StaffRole role = StaffRole.fromName(args[1]);
                // A name that StaffRole.fromName does not match is reported here instead of being
                // searched.
                if (role == null) {
                    sender.sendMessage(prefix + "§cUnbekannte Rolle: " + args[1]);
                    return true;
                }
                int limit = parseLimit(args, 2, 20);
                List<ExtendedLogManager.LogEntry> results = elm.searchByRole(role, limit);
                displayResults(sender, prefix, "Rolle: " + role.getFormatted(), results);
            }

            case "keyword" -> {
                if (args.length < 2) {
                    sender.sendMessage(prefix + "§cVerwendung: /aaasearch keyword <Suchwort> [Limit]");
                    return true;
                }
                // The whole rest of the line is first taken as the keyword, so multi-word searches
                // work without quotes.
                String keyword = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                int limit      = 20;
                // If the last word parses as an int, it becomes the limit and is dropped from the
                // keyword: "grief 10" searches "grief" with limit 10, while "give diamond" keeps
                // both words with limit 20; this limit skips parseLimit, so it has no cap of 50.
                try { limit = Integer.parseInt(args[args.length - 1]); keyword = String.join(" ", Arrays.copyOfRange(args, 1, args.length - 1)); } catch (NumberFormatException ignored) {}
                List<ExtendedLogManager.LogEntry> results = elm.search(new ExtendedLogManager.SearchQuery().keyword(keyword).limit(limit));
                displayResults(sender, prefix, "Keyword: \"" + keyword + "\"", results);
            }

            case "last" -> {
                // A missing or non-numeric minute value keeps 10; results are always capped at 50,
                // whatever the window.
                int minutes = 10;
                if (args.length >= 2) {
                    try { minutes = Integer.parseInt(args[1]); } catch (NumberFormatException ignored) {}
                }
                List<ExtendedLogManager.LogEntry> results = elm.search(new ExtendedLogManager.SearchQuery().lastMinutes(minutes).limit(50));
                displayResults(sender, prefix, "Letzte " + minutes + " Minuten", results);
            }

            case "recent" -> {
                // The limit sits at index 1 here because recent takes no other value.
                int limit = parseLimit(args, 1, 20);
                List<ExtendedLogManager.LogEntry> results = elm.getRecent(limit);
                displayResults(sender, prefix, "Neueste Logs", results);
            }

            case "categories" -> {
                sender.sendMessage("§8§m                                      ");
                sender.sendMessage(prefix + "§bLog-Kategorien");
                sender.sendMessage("§8§m                                      ");
                // Lists every enum constant, not just enabled ones, so disabled categories stay
                // visible with a cross.
                for (LogCategory c : LogCategory.values()) {
                    boolean on = elm.isCategoryEnabled(c);
                    sender.sendMessage("  §7" + c.id + " §8→ " + c.displayName + " " + (on ? "§a✔" : "§c✘"));
                }
                sender.sendMessage("§8§m                                      ");
                sender.sendMessage("§7An/Aus: §e/aaasearch toggle <kategorie>");
            }

            case "toggle" -> {
                // Changing logging state is restricted beyond the aaa.admin check at the top.
                if (!sender.hasPermission("aaa.superadmin")) {
                    sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage(prefix + "§cVerwendung: /aaasearch toggle <kategorie>");
                    return true;
                }
                LogCategory cat = LogCategory.fromId(args[1]);
                // Toggling reads the current state and applies the opposite, so running it twice
                // restores the starting state.
                if (elm.isCategoryEnabled(cat)) {
                    elm.disableCategory(cat);
                    sender.sendMessage(prefix + "§cKategorie §f" + cat.id + " §cdeaktiviert.");
                } else {
                    elm.enableCategory(cat);
                    sender.sendMessage(prefix + "§aKategorie §f" + cat.id + " §aaktiviert.");
                }
            }

            default -> sendUsage(sender, prefix);
        }

        return true;
    }

    /**
     * The header shows the size of the list the manager returned, which is what was printed.
     */
    private void displayResults(CommandSender sender, String prefix, String title,
            List<ExtendedLogManager.LogEntry> results) {
        sender.sendMessage("§8§m                                            ");
        sender.sendMessage(prefix + "§bLog-Suche: §e" + title + " §8(" + results.size() + " Ergebnisse)");
        sender.sendMessage("§8§m                                            ");
        if (results.isEmpty()) {
            sender.sendMessage("§7Keine Einträge gefunden.");
        } else {
            for (ExtendedLogManager.LogEntry entry : results) {
                sender.sendMessage(entry.format(sdf));
            }
        }
        sender.sendMessage("§8§m                                            ");
    }

    /**
     * Only an upper bound is applied: "100" gives 50, "-5" stays -5, and a non-number or missing
     * argument gives the default.
     */
    private int parseLimit(String[] args, int idx, int default_) {
        if (args.length > idx) {
            try { return Math.min(50, Integer.parseInt(args[idx])); } catch (NumberFormatException ignored) {}
        }
        return default_;
    }

    private void sendUsage(CommandSender sender, String prefix) {
        sender.sendMessage("§8§m                                      ");
        sender.sendMessage(prefix + "§b/aaasearch — Log-Suche");
        sender.sendMessage("§8§m                                      ");
        sender.sendMessage("§e/aaasearch player §f<Name> [Limit]");
        sender.sendMessage("§e/aaasearch category §f<Kategorie> [Limit]");
        sender.sendMessage("§e/aaasearch role §f<Rolle> [Limit]");
        sender.sendMessage("§e/aaasearch keyword §f<Wort> [Limit]");
        sender.sendMessage("§e/aaasearch last §f<Minuten>");
        sender.sendMessage("§e/aaasearch recent §f[Limit]");
        sender.sendMessage("§e/aaasearch categories §7- Alle Kategorien");
        sender.sendMessage("§e/aaasearch toggle §f<Kategorie> §7- An/Aus");
        sender.sendMessage("§8§m                                      ");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd,
                                       String alias, String[] args) {
        // The first-argument list repeats the onCommand case labels and must be kept in step with
        // them.
        if (args.length == 1) {
            return Arrays.asList("player", "category", "role", "keyword", "last", "recent", "categories", "toggle")
                .stream().filter(s -> s.startsWith(args[0].toLowerCase())).collect(Collectors.toList());
        }
        if (args.length == 2) {
            switch (args[0].toLowerCase()) {
                case "player" -> {
                    return plugin.getServer().getOnlinePlayers().stream()
                        .map(CommandSender::getName)
                        .filter(n -> n.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
                }
                // Category and toggle both take a category id, so both get the same id suggestions
                // filtered by the lowercased prefix.
                case "category", "toggle" -> {
                    return Arrays.stream(LogCategory.values()).map(c -> c.id)
                        .filter(id -> id.startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
                }
                // Role suggestions are the lowercased enum constant names.
                case "role" -> {
                    return Arrays.stream(StaffRole.values()).map(r -> r.name().toLowerCase())
                        .filter(r -> r.startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
                }
                // Last and recent return fixed number samples without prefix filtering.
                case "last" -> { return Arrays.asList("5", "10", "30", "60", "120"); }
                case "recent" -> { return Arrays.asList("10", "20", "50"); }
            }
        }
        // Any other position, or a second argument for keyword or categories, gets no suggestions.
        return new ArrayList<>();
    }
}
