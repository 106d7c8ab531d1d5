// Stand-in of the Paper server API: only the members the plugin calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

/** Delays and periods are in ticks; asynchronous tasks run on the same loop. */
public interface BukkitScheduler {
    void runTask(JavaPlugin plugin, Runnable task);
    void runTaskLater(JavaPlugin plugin, Runnable task, long delay);
    void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period);
    void runTaskAsynchronously(JavaPlugin plugin, Runnable task);
    void runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period);
}

