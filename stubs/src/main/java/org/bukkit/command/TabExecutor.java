// Stand-in of the Paper server API: only the members the plugin calls.
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor {
}
