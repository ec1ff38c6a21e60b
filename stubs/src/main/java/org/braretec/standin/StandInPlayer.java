// Stand-in for a connected Minecraft player: its messages print as "[name] text".
package org.braretec.standin;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final PlayerInventory inventory = new PlayerInventory();
    private InventoryView openView;

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.uuid = StandInServer.offlineUuid(name);
    }

    @Override
    public UUID getUniqueId() { return uuid; }
    @Override
    public String getName() { return name; }
    @Override
    public void sendMessage(String message) { server.print("[" + name + "] " + message); }
    @Override
    public void sendMessage(Component message) { sendMessage(StandInServer.plain(message)); }
    /**
     * Only operators and plugin.yml permission defaults count here; Paper also applies permission
     * attachments.
     */
    @Override
    public boolean hasPermission(String permission) { return server.hasPermission(name, permission); }
    @Override
    public PlayerInventory getInventory() { return inventory; }
    @Override
    public World getWorld() { return server.getWorlds().get(0); }
    /**
     * Always 0.5, 64, 0.5 in the first world, unlike Paper, which gives where the player stands.
     */
    @Override
    public Location getLocation() { return new Location(getWorld(), 0.5, 64, 0.5); }
    @Override
    public InventoryView getOpenInventory() { return openView; }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        String title = inventory instanceof StandInServer.TitledInventory t ? t.title : "Chest";
        openView = new InventoryView(this, inventory, title);
        server.print("[" + name + "] opens \"" + title + "\" (" + inventory.getSize() + " slots)");
        return openView;
    }

    @Override
    public void closeInventory() {
        if (openView != null) server.print("[" + name + "] closes \"" + openView.getTitle() + "\"");
        openView = null;
    }
}
