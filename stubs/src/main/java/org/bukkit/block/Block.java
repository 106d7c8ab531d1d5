// Stand-in of the Paper server API: only the members the plugin calls.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

/**
 * A class with a fixed type here; in Bukkit, Block is an interface with setType.
 */
public class Block {
    private final World world;
    private final int x, y, z;
    private final Material type;

    public Block(World world, int x, int y, int z, Material type) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.type = type;
    }

    public World getWorld()    { return world; }
    public int getX()          { return x; }
    public int getY()          { return y; }
    public int getZ()          { return z; }
    public Material getType()  { return type; }
}
