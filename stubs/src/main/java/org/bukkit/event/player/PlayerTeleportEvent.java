// Stand-in of the Paper server API: only the members the plugin calls.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** Handlers of PlayerMoveEvent do not receive it: events reach handlers of their own class. */
public class PlayerTeleportEvent extends PlayerMoveEvent {
    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player, from, to);
        this.cause = cause;
    }

    public TeleportCause getCause() { return cause; }

    public enum TeleportCause {
        COMMAND, PLUGIN, NETHER_PORTAL, END_PORTAL, END_GATEWAY, CHORUS_FRUIT, DISMOUNT
    }
}
