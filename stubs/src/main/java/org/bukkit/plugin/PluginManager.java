// Stand-in of the Paper server API: only the members the plugin calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public interface PluginManager {
    /** Registers every @EventHandler method of the listener. */
    void registerEvents(Listener listener, JavaPlugin plugin);

    /** Calls the handlers of the event's class in priority order, honouring ignoreCancelled. */
    void callEvent(Event event);
}
