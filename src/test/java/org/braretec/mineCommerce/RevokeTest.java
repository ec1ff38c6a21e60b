/*
 * Tests permission-group and currency actions and the revoke command that undoes them. ORDER buys
 * vip_rank and coins_1000 for customer 42, and rows() lists an order's delivery rows as success
 * flag, action and message, sorted by action so the expected strings stay stable. The tests run
 * with and without the LuckPerms and Vault host plugins to show that missing hosts fail deliveries
 * and leave nothing revocable.
 */
package org.braretec.mineCommerce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.Test;

class RevokeTest extends ServerHarness {
    private static final String ORDER = "{\"order_id\":\"1\",\"customer_id\":\"42\",\"items\":[{\"sku\":\"vip_rank\",\"quantity\":1},{\"sku\":\"coins_1000\",\"quantity\":1}]}";

    private String rows(String orderId) throws Exception {
        // ifnull turns a missing message into an empty string, which leaves a trailing space, e.g.
        // "1 currency:+1000.0 "; rows are joined with ";".
        return sqlite("SELECT group_concat(success || ' ' || action || ' ' || ifnull(message, ''), ';') FROM "
                + "(SELECT * FROM deliveries WHERE order_id='" + orderId + "' ORDER BY action)");
    }

    @Test
    void orderGivesGroupForItsDurationAndCurrency() throws Exception {
        startWithApi("");
        link("alex", "42");
        assertEquals(200, post("/api/orders", ORDER).statusCode());
        String groups = joined("groups alex");
        assertTrue(groups.matches(".*: vip \\(expires (.*)\\)"), groups);
        Instant expiry = Instant.parse(groups.replaceAll(".*expires (.*)\\)", "$1"));
        // The group must expire about 30 days from now, within a minute of slack for the test's
        // own run time.
        assertTrue(Duration.between(Instant.now().plus(Duration.ofDays(30)), expiry).abs().getSeconds() < 60, groups);
        assertTrue(joined("balance alex").endsWith(": 1000.0"));
        assertEquals("1 currency:+1000.0 ;1 permission_group:vip ", rows("1"));
        // Replacing the quoted "1" changes only order_id; customer "42" and the unquoted
        // quantities do not match.
        assertEquals(200, post("/api/orders", ORDER.replace("\"1\"", "\"2\"")).statusCode());
        String renewed = joined("groups alex");
        Instant later = Instant.parse(renewed.replaceAll(".*expires (.*)\\)", "$1"));
        // The renewal adds 30 days to the existing expiry, not to the current time.
        assertTrue(Duration.between(expiry.plus(Duration.ofDays(30)), later).abs().getSeconds() < 2, renewed);
        assertEquals("1 currency:+1000.0 ;1 permission_group:vip ", rows("2"));
    }

    @Test
    void revokeOnlineThenOfflineAndPastTheBalance() throws Exception {
        startWithApi("");
        link("alex", "42");
        post("/api/orders", ORDER);
        run("op carl");
        run("join carl");
        // No order id is given, so this revocation is stored under order_id 'manual'.
        assertEquals("[carl] Revocation executed for alex sku=coins_1000", joined("as carl revoke alex coins_1000"));
        assertTrue(joined("balance alex").endsWith(": 0.0"));
        run("quit alex");
        // The optional third argument ties the revocation to order 1, and alex is now offline.
        assertEquals("Revocation executed for offline player alex sku=vip_rank", joined("revoke alex vip_rank 1"));
        assertTrue(joined("groups alex").endsWith(": none"));
        assertTrue(joined("revoke alex coins_1000 2").contains("Revocation executed for offline player alex sku=coins_1000"));
        // The balance is already 0 after the earlier revocation, so withdrawing again fails and
        // the row stores success 0 with its message.
        assertEquals("0 currency:-1000.0 withdraw failed", rows("2"));
        assertEquals("1 currency:-1000.0 ", rows("manual"));
        // crate_key maps to no action that revoke can undo.
        assertEquals("No revocable actions found for sku=crate_key. Check mappings.", joined("revoke alex crate_key"));
    }

    @Test
    void withoutLuckPermsAndVaultNothingIsGivenOrRevocable() throws Exception {
        // Without both host plugins each delivery row fails with a message naming the missing one,
        // and revoke finds nothing for either SKU.
        startWithApi("", "LuckPerms", "Vault");
        link("alex", "42");
        post("/api/orders", ORDER);
        assertEquals("0 currency:+1000.0 Vault economy not available;0 permission_group:vip LuckPerms not available", rows("1"));
        for (String sku : new String[] {"vip_rank", "coins_1000"}) {
            assertEquals("No revocable actions found for sku=" + sku + ". Check mappings.", joined("revoke alex " + sku));
        }
    }

    @Test
    void revokePermissionUsageAndCompletion() throws Exception {
        start(null);
        run("join alex");
        run("join bob");
        // Bob is not an operator, so he gets no permission and no completions.
        assertEquals("[bob] No permission.", joined("as bob revoke alex vip_rank"));
        assertEquals("[Server] completions: ", joined("tab bob revoke "));
        assertEquals("Usage: /revoke <player> <sku> [orderId]", joined("revoke alex"));
        assertEquals("[Server] completions: alex", joined("tab console revoke a"));
        // The order of online player names is not fixed, so both orders are accepted.
        assertTrue(joined("tab console revoke ").matches(".*: (alex, bob|bob, alex)"));
        assertTrue(joined("tab console revoke alex v").endsWith(": vip_rank"));
    }
}
