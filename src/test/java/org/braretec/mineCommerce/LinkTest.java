/*
 * Tests account linking end to end: a code is requested from the REST link-code endpoint, redeemed
 * by a joined player with the minecommerce link command, and checked with the status command. Each
 * test starts a server with the API key and port config, and some stop and start again in the same
 * folder to check what persists or to change a setting. Only a 64-character hash of each code is
 * expected in the link_codes table, never the code itself.
 */
package org.braretec.mineCommerce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class LinkTest extends ServerHarness {

    /**
     * Requests a code for the customer and returns it by position: once the body matches the
     * checked shape, the 8 code characters sit at indices 9 to 16, right after the 9-character
     * prefix {"code":" . The regex check is what makes these fixed offsets valid.
     */
    private String code(String customerId) throws Exception {
        HttpResponse<String> r = post("/api/link-codes", "{\"customer_id\":\"" + customerId + "\"}");
        assertEquals(200, r.statusCode(), r.body());
        assertTrue(r.body().matches("\\{\"code\":\"[A-Z0-9]{8}\",\"expires_at\":\\d+}"), r.body());
        return r.body().substring(9, 17);
    }

    @Test
    void linksWithACodeFromTheApiAndKeepsTheLinkAfterARestart() throws Exception {
        startWithApi("");
        String code = code("42");
        // The NOT LIKE clause proves the plain code does not appear inside the stored hash.
        assertEquals("1", sqlite("SELECT COUNT(*) FROM link_codes WHERE customer_id = '42' AND length(code_hash) = 64 AND code_hash NOT LIKE '%" + code + "%'"));
        run("join alex");
        // The code is sent in lower case, so redemption must not depend on letter case.
        assertEquals("[alex] Linked successfully.", joined("as alex minecommerce link " + code.toLowerCase()));
        assertEquals("[alex] Linked to customer: 42", joined("as alex minecommerce status"));
        // Stopping and starting again reuses the same temporary folder and database, so the link
        // must come back from storage.
        run("stop");
        startWithApi("");
        run("join alex");
        assertEquals("[alex] Linked to customer: 42", joined("as alex minecommerce status"));
    }

    @Test
    void rejectsReusedWrongAndExpiredCodes() throws Exception {
        startWithApi("");
        String code = code("42");
        run("join alex");
        run("join bob");
        run("as alex minecommerce link " + code);
        // Bob's attempt fails because alex already used this code on the line above.
        assertEquals("[bob] Invalid or expired code.", joined("as bob minecommerce link " + code));
        assertEquals("[bob] Invalid or expired code.", joined("as bob minecommerce link ZZZZ9999"));
        assertEquals("[bob] Not linked.", joined("as bob minecommerce status"));
        assertEquals("[bob] Usage: /minecommerce link <code>", joined("as bob minecommerce link"));
        // Commands without "as" come from the console, which gets these player-only replies.
        assertEquals("Only players can link.", joined("minecommerce link " + code));
        assertEquals("Usage is only for players.", joined("minecommerce status"));
        run("stop");
        // A negative TTL makes each new code expire at once, so even a freshly issued code is
        // refused.
        startWithApi("link:\n  code_ttl_minutes: -1\n");
        run("join carol");
        assertEquals("[carol] Invalid or expired code.", joined("as carol minecommerce link " + code("7")));
        assertEquals("[carol] Not linked.", joined("as carol minecommerce status"));
    }

    @Test
    void restApiNeedsTheKeyAndACustomerId() throws Exception {
        startWithApi("");
        String body = "{\"customer_id\":\"42\"}";
        assertEquals(401, req("/api/link-codes", body).statusCode());
        assertEquals(401, req("/api/link-codes", body, "X-API-Key", "wrong").statusCode());
        // The key is also accepted as a query parameter instead of the header.
        assertEquals(200, req("/api/link-codes?key=" + KEY, body).statusCode());
        assertEquals(400, post("/api/link-codes", "{}").statusCode());
        assertEquals(400, post("/api/link-codes", "not json").statusCode());
        // A null body makes req send a GET, which the endpoint refuses with 405.
        assertEquals(405, req("/api/link-codes", null, "X-API-Key", KEY).statusCode());
        assertEquals(404, post("/api/nothing", body).statusCode());
        run("stop");
        // Restarted with no api_key configured: an empty key in both header and query must still
        // be refused.
        start("server:\n  http_port: " + PORT + "\n");
        assertEquals(401, req("/api/link-codes?key=", body, "X-API-Key", "").statusCode());
        // Only the code from the query-parameter request was stored; the refused and malformed
        // requests wrote nothing.
        assertEquals("1", sqlite("SELECT COUNT(*) FROM link_codes"));
    }
}
