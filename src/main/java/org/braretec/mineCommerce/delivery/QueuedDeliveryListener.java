package org.braretec.mineCommerce.delivery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.braretec.mineCommerce.MineCommerce;

/**
 * Delivers the orders that were queued while their player was offline, when that player joins.
 */
public class QueuedDeliveryListener implements Listener {
    private final MineCommerce plugin;

    public QueuedDeliveryListener(MineCommerce plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The join event runs on the main thread, which the shared connection and deliverOrder
        // both require.
        Connection c = plugin.getDatabaseManager().getConnection();
        // Read all queued orders first, so no result set is open while deliveries commit.
        Map<String, String> queued = new LinkedHashMap<>();
        try {
            try (PreparedStatement ps = c.prepareStatement("SELECT id, payload FROM orders WHERE player_uuid = ? AND status = ? ORDER BY created_at")) {
                ps.setString(1, player.getUniqueId().toString());
                ps.setString(2, "queued");
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        queued.put(rs.getString(1), rs.getString(2));
                    }
                }
            }
            // Ends the read transaction before any delivery begins, because each delivery commits
            // on its own.
            c.commit();
        } catch (SQLException e) {
            try { c.rollback(); } catch (SQLException ignored) {}
            plugin.getLogger().warning("Failed to read queued orders: " + e.getMessage());
            return;
        }
        // The LinkedHashMap keeps the created_at order, so the oldest order is delivered first.
        for (Map.Entry<String, String> order : queued.entrySet()) {
            try {
                // A payload that is not an object, or has no items array, throws here and is
                // caught below.
                JsonArray items = JsonParser.parseString(order.getValue()).getAsJsonObject().getAsJsonArray("items");
                // This stores "delivered" or "failed", and neither is picked up by the queued
                // query again.
                deliverOrder(plugin, player, order.getKey(), items);
            } catch (Exception e) {
                // The order stays queued and is tried again at the next join.
                plugin.getLogger().warning("Queued order " + order.getKey() + " failed: " + e.getMessage());
            }
        }
    }

    /**
     * Delivers each item `quantity` times, then stores the order's status with updated_at and
     * returns it: "failed" when any SKU has no mapping, else "delivered". Used by POST /api/orders
     * too; must run on the main thread.
     */
    public static String deliverOrder(MineCommerce plugin, Player player, String orderId, JsonArray items) throws SQLException {
        String status = "delivered";
        for (JsonElement el : items) {
            JsonObject item = el.getAsJsonObject();
            String sku = item.has("sku") && !item.get("sku").isJsonNull() ? item.get("sku").getAsString() : null;
            // A missing quantity means one. Quantities below one never reach the store, because
            // POST /api/orders rejects them.
            int quantity = item.has("quantity") ? item.get("quantity").getAsInt() : 1;
            for (int i = 0; i < quantity; i++) {
                // The other items are still delivered after one that has no mapping.
                if (!plugin.getDeliveryService().deliverSkuToPlayer(player, sku, orderId)) {
                    status = "failed";
                }
            }
        }
        // The status is written once, after every item has been handed out, in a transaction of
        // its own.
        Connection c = plugin.getDatabaseManager().getConnection();
        try (PreparedStatement ps = c.prepareStatement("UPDATE orders SET status = ?, updated_at = ? WHERE id = ?")) {
            ps.setString(1, status);
            // Epoch seconds, the same unit as created_at.
            ps.setLong(2, Instant.now().getEpochSecond());
            ps.setString(3, orderId);
            ps.executeUpdate();
            c.commit();
        } catch (SQLException e) {
            c.rollback();
            throw e;
        }
        return status;
    }
}
