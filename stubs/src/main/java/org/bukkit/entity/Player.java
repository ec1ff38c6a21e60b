// Stand-in for the Paper API's org.bukkit.entity.Player.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.InventoryHolder;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender, InventoryHolder {
    World getWorld();
    Location getLocation();
}
