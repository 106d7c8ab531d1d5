// Stand-in of the Paper server API: only the members the plugin calls.
package org.bukkit.command;

import java.util.List;

/** A command of plugin.yml; the stand-in server builds it from the command's entry there. */
public final class PluginCommand extends Command {
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage) {
        super(name);
        this.usage = usage;
    }

    public void setExecutor(CommandExecutor executor)  { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    /** As on Bukkit: the executor runs; when it returns false, the usage of plugin.yml is sent. */
    public void execute(CommandSender sender, String label, String[] args) {
        boolean ok = executor != null && executor.onCommand(sender, this, label, args);
        if (!ok && usage != null && !usage.isEmpty()) sender.sendMessage(usage.replace("<command>", label));
    }

    /** The completer's list, or null without one: the server then offers online names. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer == null ? null : completer.onTabComplete(sender, this, alias, args);
    }
}
