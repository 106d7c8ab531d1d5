// Stand-in of the Paper server API: only the members the plugin calls.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Block clicked;
    private boolean cancelled;

    /**
     * This is a plain flag here; Bukkit derives it from the interacted-block result and denies the
     * item use as well.
     */
    @Override public boolean isCancelled()             { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public PlayerInteractEvent(Player player, Block clicked) {
        super(player);
        this.clicked = clicked;
    }

    public Block getClickedBlock() { return clicked; }
}
