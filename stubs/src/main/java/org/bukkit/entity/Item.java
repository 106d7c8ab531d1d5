// Stand-in of the Paper server API: only the members the plugin calls.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** A dropped item. */
public class Item {
    private final ItemStack stack;

    public Item(ItemStack stack) { this.stack = stack; }

    public ItemStack getItemStack() { return stack; }
}
