// Stand-in for the Paper API's org.bukkit.inventory.PlayerInventory: the 36 storage slots.
package org.bukkit.inventory;

public class PlayerInventory extends Inventory {
    /**
     * Storage slots only, where Paper's player inventory also counts the armour and off-hand
     * slots.
     */
    public PlayerInventory() { super(36); }
}
