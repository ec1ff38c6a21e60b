// Stand-in for the Paper API's org.bukkit.Location.
package org.bukkit;

/**
 * Carries no yaw or pitch and cannot be changed, unlike Paper's Location.
 */
public record Location(World world, double x, double y, double z) {
    public World getWorld() { return world; }
}
