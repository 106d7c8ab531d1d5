// Stand-in of the Paper server API: only the members the plugin calls.
package org.bukkit.event.inventory;

public enum InventoryType { PLAYER, ENDER_CHEST }
