// Stand-in of the Paper server API: only the members the plugin calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares only a few of the methods of Bukkit's Server.
 */
public interface Server {
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(String name);
    Player getPlayerExact(String name);
    Player getPlayer(UUID uuid);
    OfflinePlayer getOfflinePlayer(String name);
    List<World> getWorlds();
    PluginCommand getPluginCommand(String name);
    boolean dispatchCommand(CommandSender sender, String commandLine);
}
