// Stand-in of the Paper server API: only the members the plugin calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

/**
 * Bukkit builds this event from an InventoryView; here the player and the inventory are passed in
 * directly.
 */
public class InventoryOpenEvent extends Event implements Cancellable {
    private final Player player;
    private final Inventory inventory;
    private boolean cancelled;

    @Override public boolean isCancelled()             { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public InventoryOpenEvent(Player player, Inventory inventory) {
        this.player = player;
        this.inventory = inventory;
    }

    public Player getPlayer()        { return player; }
    public Inventory getInventory()  { return inventory; }
}
