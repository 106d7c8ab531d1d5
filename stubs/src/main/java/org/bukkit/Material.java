// Stand-in of the Paper server API: only the members the plugin calls.
package org.bukkit;

public enum Material {
    AIR, STONE, DIAMOND, TNT,
    CHEST, TRAPPED_CHEST, BARREL, HOPPER, DROPPER, DISPENSER, FURNACE, BLAST_FURNACE, SMOKER,
    SHULKER_BOX, ENDER_CHEST
}
