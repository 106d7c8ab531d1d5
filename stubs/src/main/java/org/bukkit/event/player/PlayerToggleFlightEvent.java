// Stand-in of the Paper server API: only the members the plugin calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerToggleFlightEvent extends PlayerEvent implements Cancellable {
    private final boolean flying;
    private boolean cancelled;

    @Override public boolean isCancelled()             { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public PlayerToggleFlightEvent(Player player, boolean flying) {
        super(player);
        this.flying = flying;
    }

    public boolean isFlying() { return flying; }
}
