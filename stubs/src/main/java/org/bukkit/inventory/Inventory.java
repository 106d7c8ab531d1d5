// Stand-in of the Paper server API: only the members the plugin calls.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.event.inventory.InventoryType;

public class Inventory {
    private final Object holder;
    private final InventoryType type;
    private ItemStack[] contents;

    public Inventory(Object holder, InventoryType type, int size) {
        this.holder = holder;
        this.type = type;
        this.contents = new ItemStack[size];
    }

    public Object getHolder()          { return holder; }
    public InventoryType getType()     { return type; }
    public ItemStack[] getContents()   { return contents.clone(); }

    /** A shorter array empties the slots after it; a longer one is refused. */
    public void setContents(ItemStack[] items) {
        if (items.length > contents.length)
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + contents.length + " or less");
        ItemStack[] c = new ItemStack[contents.length];
        System.arraycopy(items, 0, c, 0, items.length);
        contents = c;
    }

    /** Puts each stack into the first empty slot; those that find none are returned by index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int slot = Arrays.asList(contents).indexOf(null);
            if (slot < 0) left.put(i, items[i]);
            else contents[slot] = items[i];
        }
        return left;
    }
}
