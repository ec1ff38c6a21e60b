/*
 * Serves the store's HTTP API on one context: handle checks the key through route, dispatches by
 * exact path and method, and writes whatever Reply comes back as JSON before closing the exchange.
 * Handlers that touch the database or players wrap their work in onMain and block their HTTP
 * thread until the main thread returns it. Orders are deduplicated by idempotency key or id,
 * stored as queued, then delivered at once only for an online player; the join listener delivers
 * the rest. The product webhook is the one route that stays on the HTTP thread. start must run
 * before stop does anything.
 */
package org.braretec.mineCommerce.rest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.braretec.mineCommerce.MineCommerce;
import org.braretec.mineCommerce.delivery.QueuedDeliveryListener;
import org.braretec.mineCommerce.link.LinkService;

/**
 * JSON API for the store: link codes, paid orders, metrics and product webhooks. Every request
 * needs server.api_key. Database work and deliveries are handed to the main thread, since all of
 * them share one JDBC connection.
 */
public class RestServer {
    private final MineCommerce plugin;
    /**
     * Both stay null before start and after stop, which is what stop checks.
     */
    private HttpServer server;
    private ExecutorService executor;

    public RestServer(MineCommerce plugin) {
        this.plugin = plugin;
    }

    public void start() throws IOException {
        // Falls back to 8123 when server.http_port is not configured.
        int port = plugin.getConfig().getInt("server.http_port", 8123);
        // A backlog of 0 lets the system pick its default queue length.
        server = HttpServer.create(new InetSocketAddress(port), 0);
        // One context on "/" receives every path, so unknown paths reach route and get its 404
        // JSON.
        server.createContext("/", this::handle);
        // Handlers run on their own threads: one waiting for the main thread must not hold up the
        // dispatcher, which stop() waits for.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        plugin.getLogger().info("REST API listening on port " + port);
    }

    public void stop() {
        if (server != null) {
            // A delay of 0 closes the listener without waiting for exchanges still in progress.
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            // Interrupts handlers still waiting for the main thread, which is busy disabling.
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * Status code plus JSON body; every route returns one and only send turns it into bytes.
     */
    private record Reply(int status, JsonObject body) {}

    private void handle(HttpExchange ex) throws IOException {
        try {
            // Exceptions rethrown by onMain land here too, so a failing main-thread task becomes a
            // 500.
            send(ex, route(ex));
        } catch (Exception e) {
            plugin.getLogger().warning("REST " + ex.getRequestURI().getPath() + " failed: " + e.getMessage());
            // String.valueOf turns a null exception message into the text "null" rather than
            // throwing.
            send(ex, error(500, String.valueOf(e.getMessage())));
        } finally {
            // Closing in finally releases the exchange even when send itself throws.
            ex.close();
        }
    }

    private Reply route(HttpExchange ex) throws Exception {
        // The key is checked before the path, so an unauthorized request to an unknown path gets
        // 401, not 404.
        if (!authorized(ex)) return error(401, "unauthorized");
        String method = ex.getRequestMethod();
        // The raw path is matched exactly, so "/api/orders/" with a trailing slash gets 404.
        return switch (ex.getRequestURI().getPath()) {
            case "/api/link-codes" -> "POST".equals(method) ? linkCodes(ex) : error(405, "method not allowed");
            case "/api/orders" -> "POST".equals(method) ? orders(ex) : error(405, "method not allowed");
            case "/api/metrics" -> "GET".equals(method) ? metrics() : error(405, "method not allowed");
            case "/api/webhooks/product" -> "POST".equals(method) ? productWebhook(ex) : error(405, "method not allowed");
            default -> error(404, "not found");
        };
    }

    /**
     * The key comes in the X-API-Key header or, for platform webhooks, the key query parameter.
     * An empty configured key refuses everything.
     */
    private boolean authorized(HttpExchange ex) {
        String expected = plugin.getConfig().getString("server.api_key", "");
        // A null or empty configured key makes every request fail authorization.
        if (expected == null || expected.isEmpty()) return false;
        String given = ex.getRequestHeaders().getFirst("X-API-Key");
        String query = ex.getRequestURI().getRawQuery();
        // The query is read only when the header is absent, so a wrong header is never rescued by
        // a query key; with several key= pairs the last wins, e.g. "?a=1&key=s%3Dx" gives "s=x".
        if (given == null && query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("key=")) {
                    given = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
                }
            }
        }
        // A missing key leaves given null, and equals answers false.
        return expected.equals(given);
    }

    private Reply linkCodes(HttpExchange ex) throws Exception {
        JsonObject body = readJson(ex);
        // readJson gives null for a non-object body, which ends as the same 400 as a missing
        // customer_id.
        String customerId = body == null ? null : str(body, "customer_id");
        if (customerId == null) return error(400, "customer_id required");
        LinkService.LinkCode code = onMain(() -> plugin.getLinkService().createCode(customerId));
        JsonObject out = new JsonObject();
        out.addProperty("code", code.code());
        out.addProperty("expires_at", code.expiresAt());
        return new Reply(200, out);
    }

    private Reply orders(HttpExchange ex) throws Exception {
        // The raw text is kept because it is stored unchanged as the order payload and parsed
        // again by the join listener.
        String payload = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject body = parseObject(payload);
        String orderId = body == null ? null : str(body, "order_id");
        JsonElement items = body == null ? null : body.get("items");
        // An empty items array is rejected along with a missing or non-array one.
        if (orderId == null || items == null || !items.isJsonArray() || items.getAsJsonArray().isEmpty()) {
            return error(400, "order_id and items required");
        }
        // Checked before the order is stored: a malformed item would otherwise fail the delivery and
        // leave the order queued for good.
        for (JsonElement el : items.getAsJsonArray()) {
            try {
                // A non-object item or a non-numeric quantity throws a RuntimeException and gets
                // "invalid item"; {"quantity":0} gets "quantity must be positive"; an absent
                // quantity passes and counts as 1 at delivery.
                JsonElement q = el.getAsJsonObject().get("quantity");
                if (q != null && q.getAsInt() < 1) return error(400, "quantity must be positive");
            } catch (RuntimeException e) {
                return error(400, "invalid item: " + el);
            }
        }
        String customerId = str(body, "customer_id");
        String playerUuid = str(body, "player_uuid");
        // When both are given, placeOrder uses player_uuid and never looks up the customer.
        if (customerId == null && playerUuid == null) return error(400, "customer_id or player_uuid required");
        UUID uuid;
        try {
            uuid = playerUuid == null ? null : UUID.fromString(playerUuid);
        } catch (IllegalArgumentException e) {
            return error(400, "invalid player_uuid");
        }
        String header = ex.getRequestHeaders().getFirst("Idempotency-Key");
        // A missing or blank header falls back to the order id, so resending an order without the
        // header is still caught as a duplicate.
        String key = header == null || header.isBlank() ? orderId : header;
        return onMain(() -> placeOrder(orderId, key, customerId, uuid, payload, items.getAsJsonArray()));
    }

    /**
     * Runs on the main thread. The order is stored as queued first; an online player then gets it
     * at once and the order takes the delivery's status.
     */
    private Reply placeOrder(String orderId, String key, String customerId, UUID given, String payload, JsonArray items) throws SQLException {
        // The customer lookup needs the shared connection, which is why this whole method runs
        // through onMain.
        UUID uuid = given != null ? given : plugin.getLinkService().getPlayerForCustomer(customerId);
        if (uuid == null) return error(404, "customer not linked");
        Connection c = plugin.getDatabaseManager().getConnection();
        long now = Instant.now().getEpochSecond();
        try {
            String stored = null;
            // Matching on either column means a retry with a new key but the same id, or a new id
            // reusing a key, answers with the stored status instead of inserting.
            try (PreparedStatement ps = c.prepareStatement("SELECT status FROM orders WHERE idempotency_key = ? OR id = ?")) {
                ps.setString(1, key);
                ps.setString(2, orderId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) stored = rs.getString(1);
                }
            }
            if (stored != null) {
                // Commits to end the read transaction on the shared connection before replying.
                c.commit();
                JsonObject out = new JsonObject();
                out.addProperty("status", stored);
                out.addProperty("duplicate", true);
                return new Reply(200, out);
            }
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO orders (id, player_uuid, status, idempotency_key, payload, created_at, updated_at) VALUES (?,?,?,?,?,?,?)")) {
                ps.setString(1, orderId);
                ps.setString(2, uuid.toString());
                ps.setString(3, "queued");
                ps.setString(4, key);
                ps.setString(5, payload);
                ps.setLong(6, now);
                ps.setLong(7, now);
                ps.executeUpdate();
            }
            // Committed as queued before any delivery, so if deliverOrder throws, the order stays
            // queued and the join listener tries it again.
            c.commit();
        } catch (SQLException e) {
            c.rollback();
            throw e;
        }
        // Null for an offline player, who gets a 202 and the order waits for the next join.
        Player player = Bukkit.getPlayer(uuid);
        JsonObject out = new JsonObject();
        if (player == null) {
            out.addProperty("status", "queued");
            return new Reply(202, out);
        }
        // deliverOrder stores and returns "delivered" or "failed", and that becomes the reply
        // status.
        out.addProperty("status", QueuedDeliveryListener.deliverOrder(plugin, player, orderId, items));
        return new Reply(200, out);
    }

    /**
     * Reads atomic counters only, so it needs no hop to the main thread.
     */
    private Reply metrics() {
        JsonObject out = new JsonObject();
        out.addProperty("deliveries_ok", plugin.getMetricsService().getDeliveriesOk());
        out.addProperty("deliveries_failed", plugin.getMetricsService().getDeliveriesFailed());
        return new Reply(200, out);
    }

    /**
     * Runs the platform's delta update on this HTTP thread; it does HTTP and file work only, and
     * reloads the mappings on the main thread itself.
     */
    private Reply productWebhook(HttpExchange ex) throws Exception {
        JsonObject body = readJson(ex);
        // The default "generic" is refused below; lower-casing lets "WooCommerce" or "Shopify"
        // match.
        String platform = plugin.getConfig().getString("server.platform", "generic").toLowerCase(Locale.ROOT);
        long id;
        try {
            // parseLong throws NumberFormatException for null too.
            id = Long.parseLong(body == null ? null : str(body, "id"));
        } catch (NumberFormatException e) {
            return error(400, "id required");
        }
        // Checked after the id, so a request with no id gets "id required" whatever the platform.
        if (!platform.equals("woocommerce") && !platform.equals("shopify")) {
            return error(400, "server.platform is not woocommerce or shopify");
        }
        try {
            if (platform.equals("woocommerce")) {
                plugin.getCommerceSyncService().deltaUpdateWooProduct(id);
            } else {
                plugin.getCommerceSyncService().deltaUpdateShopifyProduct(id);
            }
        } catch (Exception e) {
            // Failures in the sync service's own HTTP or file work are reported as 502 with their
            // message.
            return error(502, String.valueOf(e.getMessage()));
        }
        JsonObject out = new JsonObject();
        out.addProperty("status", "updated");
        return new Reply(200, out);
    }

    /** Runs the task on the main thread and waits; its own exception is rethrown unwrapped. */
    private <T> T onMain(Callable<T> task) throws Exception {
        try {
            // get blocks this HTTP thread until the main thread runs the task; shutdownNow in stop
            // interrupts that wait, and the InterruptedException becomes a 500 in handle.
            return Bukkit.getScheduler().callSyncMethod(plugin, task).get();
        } catch (ExecutionException e) {
            // An Error cause is not an Exception, so the ExecutionException itself is rethrown in
            // that case.
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
    }

    private static JsonObject readJson(HttpExchange ex) throws IOException {
        return parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Null when the text is not a JSON object; callers answer 400. */
    private static JsonObject parseObject(String text) {
        try {
            JsonElement el = JsonParser.parseString(text);
            // Valid JSON that is not an object, such as an array, also yields null.
            return el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    /** A string or number member as text; null when absent, null or blank. */
    private static String str(JsonObject o, String key) {
        JsonElement el = o.get(key);
        if (el == null || !el.isJsonPrimitive()) return null;
        // A number member comes back as its text, e.g. {"order_id": 1001} gives "1001";
        // whitespace-only text gives null.
        String s = el.getAsString();
        return s.isBlank() ? null : s;
    }

    private static Reply error(int status, String message) {
        JsonObject out = new JsonObject();
        out.addProperty("error", message);
        return new Reply(status, out);
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        byte[] bytes = reply.body().toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The exact byte length is declared up front, so the body is sent with a fixed length.
        ex.sendResponseHeaders(reply.status(), bytes.length);
        // Closing the body stream completes the response.
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
