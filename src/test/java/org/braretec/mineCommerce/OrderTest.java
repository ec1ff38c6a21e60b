/*
 * Tests the order endpoint, where an order names a customer and a list of SKU and quantity items
 * that the plugin turns into delivery actions for the linked player. Orders for online players are
 * delivered at once with 200, orders for offline players are queued with 202 and delivered at
 * join, and duplicates, unknown SKUs, unlinked customers and malformed bodies each get their own
 * reply. Results are checked through the player's inventory, the admin log commands, the metrics
 * endpoint and direct queries on the SQLite file.
 */
package org.braretec.mineCommerce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class OrderTest extends ServerHarness {

    /**
     * Builds the JSON by plain concatenation with no escaping, so ids and SKUs passed here must
     * not contain quotes.
     */
    private static String order(String id, String customerId, String items) {
        return "{\"order_id\":\"" + id + "\",\"customer_id\":\"" + customerId + "\",\"items\":[" + items + "]}";
    }

    private static String item(String sku, int quantity) {
        return "{\"sku\":\"" + sku + "\",\"quantity\":" + quantity + "}";
    }

    /**
     * Compares status and body as one string so a failure shows both.
     */
    private void assertReply(int status, String body, HttpResponse<String> r) {
        assertEquals(status + " " + body, r.statusCode() + " " + r.body());
    }

    private long count(String text, String within) {
        return within.lines().filter(l -> l.contains(text)).count();
    }

    @Test
    void deliversAtOnceToAnOnlinePlayer() throws Exception {
        startWithApi("");
        link("alex", "42");
        // Output size is taken before posting so the await below only scans lines produced by this
        // order; the console command may be logged after the HTTP reply returns.
        int from = server.output().size();
        assertReply(200, "{\"status\":\"delivered\"}", post("/api/orders", order("1001", "42", item("starter_kit", 2) + "," + item("crate_key", 1))));
        server.await(from, "console command: crate key give alex vote 1 order:1001");
        String inv = joined("inv alex");
        // Quantity 2 of starter_kit gives two separate swords, each with the configured name, lore
        // and enchantment.
        assertEquals(2, count("DIAMOND_SWORD x 1, name=Starter Sword, lore=[From the store, Thank you!], enchants=", inv), inv);
        assertTrue(inv.contains("minecraft:sharpness=2") && inv.contains("BREAD x 32"), inv);
        assertTrue(joined("minecommerce admin logs orders 5").contains("#1001 | delivered"));
        // The four OK rows match the deliveries_ok count returned by the metrics endpoint below.
        assertEquals(4, count("OK | 1001 | item:", joined("minecommerce admin logs deliveries")));
        assertReply(200, "{\"deliveries_ok\":4,\"deliveries_failed\":0}", req("/api/metrics", null, "X-API-Key", KEY));
    }

    @Test
    void queuesForAnOfflinePlayerAndDeliversAtJoin() throws Exception {
        startWithApi("");
        link("alex", "42");
        run("quit alex");
        // With alex offline the order is stored as queued and answered with 202 instead of 200.
        assertReply(202, "{\"status\":\"queued\"}", post("/api/orders", order("1002", "42", item("diamond_pack", 2))));
        assertEquals("queued", sqlite("SELECT status FROM orders WHERE id = '1002'"));
        run("join alex");
        assertTrue(joined("inv alex").contains("DIAMOND x 16"));
        assertEquals("delivered", sqlite("SELECT status FROM orders WHERE id = '1002'"));
    }

    @Test
    void duplicatesUnknownSkusUnlinkedCustomersAndBadOrders() throws Exception {
        // Started without Vault, so any currency action must fail.
        startWithApi("", "Vault");
        link("alex", "42");
        String o = order("1003", "42", item("diamond_pack", 1));
        post("/api/orders", o);
        // Posting the identical body again reports the earlier result with a duplicate flag.
        assertReply(200, "{\"status\":\"delivered\",\"duplicate\":true}", post("/api/orders", o));
        // Order 1005 below reuses Idempotency-Key k1, so it counts as a duplicate of 1004 despite
        // its new order id.
        req("/api/orders", order("1004", "42", item("diamond_pack", 1)), "X-API-Key", KEY, "Idempotency-Key", "k1");
        String again = order("1005", "42", item("diamond_pack", 1));
        assertReply(200, "{\"status\":\"delivered\",\"duplicate\":true}", req("/api/orders", again, "X-API-Key", KEY, "Idempotency-Key", "k1"));
        // Each diamond_pack gives 8 diamonds (quantity 2 gave 16 earlier): 1003 and 1004 make 16,
        // so 1005 delivered nothing.
        assertTrue(joined("inv alex").contains("DIAMOND x 16"));

        // One unknown SKU plus a currency action that cannot run marks the whole order failed.
        assertReply(200, "{\"status\":\"failed\"}", post("/api/orders", order("1006", "42", item("no_such_sku", 1) + "," + item("coins_1000", 1))));
        assertEquals("failed", sqlite("SELECT status FROM orders WHERE id = '1006'"));
        assertTrue(joined("minecommerce admin logs deliveries").contains("ERR | 1006 | currency:+1000.0 | Vault economy not available"));
        // Two OK rows come from 1003 and 1004; the single failure is the currency row, so the
        // unknown SKU added no failed delivery.
        assertReply(200, "{\"deliveries_ok\":2,\"deliveries_failed\":1}", req("/api/metrics", null, "X-API-Key", KEY));

        assertReply(404, "{\"error\":\"customer not linked\"}", post("/api/orders", order("1007", "99", item("diamond_pack", 1))));
        // Missing order_id, empty items, an item that is not an object and a zero quantity are
        // each rejected with 400.
        assertEquals(400, post("/api/orders", "{\"customer_id\":\"42\",\"items\":[" + item("diamond_pack", 1) + "]}").statusCode());
        assertEquals(400, post("/api/orders", order("1008", "42", "")).statusCode());
        assertEquals(400, post("/api/orders", order("1009", "42", "\"diamond_pack\"")).statusCode());
        assertEquals(400, post("/api/orders", order("1010", "42", item("diamond_pack", 0))).statusCode());
        // Only 1003, 1004 and 1006 were stored; duplicates and rejected orders leave no row.
        assertEquals("3", sqlite("SELECT COUNT(*) FROM orders"));
    }

    @Test
    void fullInventoryDropsAtThePlayerAndLogsKeepTheirLimits() throws Exception {
        startWithApi("");
        link("alex", "42");
        int from = server.output().size();
        // 101 iron packs of 64 ingots: the 36 inventory slots take 36 stacks and the other 65 are
        // dropped at the player's position.
        post("/api/orders", order("1011", "42", item("iron_pack", 101)));
        assertEquals(36, count("IRON_INGOT x 64", joined("inv alex")));
        assertEquals(65, count("[world] dropped IRON_INGOT x 64 at 0.5,64.0,0.5", String.join("\n", server.output().subList(from, server.output().size()))));
        // Each pair is the limit argument and the limit expected: non-numeric text falls back to
        // 10, 500 is capped at 100 and 0 is raised to 1; order 1011 has enough delivery rows to
        // fill any of them.
        String[][] limits = {{"abc", "10"}, {"500", "100"}, {"0", "1"}};
        for (String[] l : limits) {
            String logs = joined("minecommerce admin logs deliveries " + l[0]);
            assertTrue(logs.startsWith("Deliveries (" + l[1] + "):"), logs);
            assertEquals(Integer.parseInt(l[1]), count("OK | 1011 |", logs));
        }
    }
}
