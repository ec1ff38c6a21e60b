// Stand-in for the Paper API's org.bukkit.World: the stand-in server's one world.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();
    void dropItemNaturally(Location location, ItemStack item);
}
