// Stand-in of the Paper server API: only the members the plugin calls.
package org.bukkit.event.server;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** A console command, without its leading slash. */
public class ServerCommandEvent extends Event implements Cancellable {
    private final String command;
    private boolean cancelled;

    @Override public boolean isCancelled()             { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public ServerCommandEvent(String command) { this.command = command; }

    public String getCommand() { return command; }
}
