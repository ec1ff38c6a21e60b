/*
 * Tests catalogue sync from a local store API server that serves WooCommerce and Shopify data from
 * catalog.json, and the product webhook that refreshes one product at a time. A sync regenerates
 * mappings.yml with products and categories, which the store chest then shows; failed or skipped
 * syncs must leave the file untouched. Each test starts from a fresh copy of stubs/catalog.json,
 * and changeCatalog edits that copy by text replacement so the running API serves new data at
 * once. sync() and webhook() wait for log lines because the work finishes in the background after
 * the command or HTTP reply returns.
 */
package org.braretec.mineCommerce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.braretec.standin.storeapi.StoreApiServer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Sync against the store API replacement: WooCommerce on 18093, Shopify on 443 (the pom's hosts file and trust store). */
class SyncTest extends ServerHarness {
    /**
     * The file the API server reads, shared with the tests that rewrite it.
     */
    static final Path CATALOG = Path.of("target/storeapi/catalog.json");
    /**
     * These credentials match the ones StoreApiServer is started with, except where a test swaps
     * in a wrong secret.
     */
    static final String STORES = "woocommerce: {base_url: 'http://127.0.0.1:18093/', consumer_key: ck, consumer_secret: cs}\n"
            + "shopify: {shop: demo, access_token: shpat}\n";
    /**
     * Automatic actions give each synced product a command built from the template, e.g. give
     * {player} TRAIL-GLOW-BLUE for that SKU.
     */
    static final String AUTO = "sync: {auto_actions: {enabled: true, default_command: 'give {player} {sku}'}}\n";
    /**
     * The expected text of the TRAIL-GLOW-BLUE mapping section, with only its price left open for
     * formatted().
     */
    static final String BLUE = "{name=Glow Trail, description=A particle trail in your colour., price=%s, product_id=105, variant_id=202, "
            + "image=https://example.com/img/trail.png, actions=[{type=command, command=give {player} TRAIL-GLOW-BLUE}]}";
    /**
     * Started once and shared by every test in the class.
     */
    static StoreApiServer api;

    @BeforeAll
    static void startStoreApi() throws Exception {
        Files.createDirectories(CATALOG.getParent());
        // Listens on port 18093 for WooCommerce and checks the same keys, shop name and token that
        // the config strings use.
        api = StoreApiServer.start(CATALOG, CATALOG.getParent(), 18093, "ck", "cs", "demo", "shpat");
        // The default SSL context came with the JVM's first HttpClient, maybe before the trust store was written:
        // make it again from -Djavax.net.ssl.trustStore, as a JVM started after the replacement has it.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the trust store named by the system properties.
        tmf.init((KeyStore) null);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        // Replacing the default context affects HTTP clients created after this point.
        SSLContext.setDefault(ssl);
    }

    @AfterAll
    static void stopStoreApi() {
        api.stop();
    }

    @BeforeEach
    void catalog() throws Exception {
        // Tests edit the served catalogue, so each one begins from the unchanged copy.
        Files.copy(Path.of("stubs/catalog.json"), CATALOG, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Takes pairs of search and replacement text; an odd count fails on the missing last
     * replacement.
     */
    void changeCatalog(String... fromTo) throws Exception {
        String s = Files.readString(CATALOG);
        // Each pair is applied in order to the whole text, so a later pair sees the result of
        // earlier ones.
        for (int i = 0; i < fromTo.length; i += 2) s = s.replace(fromTo[i], fromTo[i + 1]);
        Files.writeString(CATALOG, s);
    }

    /** Runs admin sync; the output from the command on, once the sync ended and a written file was loaded. */
    String sync() throws Exception {
        int from = server.output().size();
        run("minecommerce admin sync");
        server.await(from, "sync (completed|failed)");
        // Only a sync that rewrote mappings.yml is followed by a reload, so only then is Loaded
        // awaited.
        if (out(from).contains("Regenerated")) server.await(from, "Loaded");
        return out(from);
    }

    String webhook(String json) throws Exception {
        int from = server.output().size();
        HttpResponse<String> r = post("/api/webhooks/product", json);
        // Only an accepted webhook writes and reloads mappings, so error replies return without
        // waiting.
        if (r.statusCode() == 200) server.await(from, "Loaded");
        return r.statusCode() + " " + r.body();
    }

    String out(int from) {
        return String.join("\n", server.output().subList(from, server.output().size()));
    }

    YamlConfiguration mappings() {
        return YamlConfiguration.loadConfiguration(data("mappings.yml"));
    }

    String product(String sku) {
        // A missing section prints as "null"; a present one prints its keys and values in the map
        // form the assertions compare against.
        return String.valueOf(mappings().getConfigurationSection("products." + sku));
    }

    /**
     * Opens the store as alex, clicks the given category slot and returns the inventory listing of
     * the product page.
     */
    String store(int category) throws Exception {
        run("join alex");
        run("as alex store");
        run("click alex " + category);
        return joined("inv alex");
    }

    /** Sets a config.yml value and reloads. */
    void config(String path, String value) throws Exception {
        YamlConfiguration c = YamlConfiguration.loadConfiguration(data("config.yml"));
        // The value is stored as a string, then the admin reload picks up the change without a
        // restart.
        c.set(path, value);
        c.save(data("config.yml"));
        run("minecommerce admin reload");
    }

    @Test
    void wooSyncWritesTheCatalogueAndTheStoreShowsIt() throws Exception {
        // Renaming a SKU to KIT.STARTER checks that a SKU with a dot survives the YAML write and
        // appears in the store with its price.
        changeCatalog("KIT-STARTER", "KIT.STARTER");
        startWithApi("  platform: woocommerce\n" + STORES + AUTO);
        String out = sync();
        assertTrue(out.contains("Starting sync in background...") && out.contains("MineCommerce: sync completed."), out);
        // Six products and three categories come from the default catalogue copy.
        assertTrue(out.contains("Regenerated mappings.yml (6 products, 3 categories)"), out);
        assertEquals("{name=VIP Rank, description=The VIP rank, for life., price=9.99, product_id=101, image=https://example.com/img/vip.png, "
                + "actions=[{type=command, command=give {player} RANK-VIP}]}", product("RANK-VIP"));
        assertEquals(BLUE.formatted("3.49"), product("TRAIL-GLOW-BLUE"));
        YamlConfiguration y = mappings();
        assertEquals("https://example.com/img/trail-red.png", y.getString("products.TRAIL-GLOW-RED.image", null));
        // The variable parent TRAIL-GLOW is not stored as a product; its RED and BLUE variations
        // are, each with its own image.
        assertFalse(y.contains("products.TRAIL-GLOW"));
        assertEquals("{name=Cosmetics, icon=CHEST, skus=[KIT.STARTER, TRAIL-GLOW-RED, TRAIL-GLOW-BLUE]}", String.valueOf(y.getConfigurationSection("categories.cosmetics")));
        assertEquals("https://example.com/img/ranks.png", y.getString("categories.ranks.image", null));
        String cosmetics = store(2);
        assertTrue(cosmetics.contains("SKU: TRAIL-GLOW-BLUE, Price: 3.49") && cosmetics.contains("SKU: KIT.STARTER, Price: 0.99"), cosmetics);
    }

    @Test
    void productWebhookUpdatesOnlyThatProductInItsOwnCategories() throws Exception {
        startWithApi("  platform: woocommerce\n" + STORES + AUTO);
        sync();
        // A hand-edited action lets the test check that a webhook update keeps the existing
        // actions.
        Files.writeString(data("mappings.yml").toPath(), Files.readString(data("mappings.yml").toPath()).replace("give {player} RANK-VIP", "say hand-written"));
        // Many products change here, but each webhook below must apply only the one product it
        // names.
        changeCatalog("\"VIP Rank\"", "\"VIP Rank+\"", "\"9.99\"", "\"12.99\"", "vip.png\"], \"categories\": [10]", "vip.png\"], \"categories\": [10, 12]",
                "\"19.99\"", "\"29.99\"", "\"3.49\"", "\"3.99\"", "KIT-STARTER", "KIT.STARTER");
        // Product 101 gets its new name and price while its hand-written action is kept.
        assertEquals("200 {\"status\":\"updated\"}", webhook("{\"id\":101,\"name\":\"VIP Rank+\"}"));
        assertEquals("{name=VIP Rank+, description=The VIP rank, for life., price=12.99, product_id=101, image=https://example.com/img/vip.png, "
                + "actions=[{type=command, command=say hand-written}]}", product("RANK-VIP"));
        // RANK-MVP's changed price is not applied, since no webhook named it.
        assertEquals(19.99, mappings().getDouble("products.RANK-MVP.price", 0));
        // The id may also arrive as a JSON string.
        assertEquals("200 {\"status\":\"updated\"}", webhook("{\"id\":\"105\"}"));
        assertEquals(BLUE.formatted("3.99"), product("TRAIL-GLOW-BLUE"));
        // The renamed product is added under its new SKU at the end of each of its categories,
        // while the old KIT-STARTER entries stay.
        assertEquals("200 {\"status\":\"updated\"}", webhook("{\"id\":104}"));
        YamlConfiguration y = mappings();
        assertEquals("[RANK-VIP, RANK-MVP]", y.getStringList("categories.ranks.skus").toString());
        assertEquals("[KIT-DIAMOND, KIT-STARTER, KIT.STARTER]", y.getStringList("categories.kits.skus").toString());
        // RANK-VIP is appended to cosmetics because its catalogue entry gained a second category
        // in the edit above.
        assertEquals("[KIT-STARTER, TRAIL-GLOW-RED, TRAIL-GLOW-BLUE, RANK-VIP, KIT.STARTER]", y.getStringList("categories.cosmetics.skus").toString());
        assertTrue(store(0).contains("name=VIP Rank+, lore=[VIP Rank+, The VIP rank, for life., SKU: RANK-VIP, Price: 12.99]"));
        // Slot 13 goes back to categories and slot 1 opens the kits page.
        run("click alex 13");
        run("click alex 1");
        assertTrue(joined("inv alex").contains("SKU: KIT.STARTER, Price: 0.99"));
    }

    @Test
    void pagesThroughMoreProductsThanAPageOnBothPlatforms() throws Exception {
        StringBuilder b = new StringBuilder("{\"categories\": [{\"id\": 1, \"name\": \"All\", \"slug\": \"all\"}], \"products\": [");
        // 260 products in one category make the sync page through more than one API response on
        // each platform.
        for (int i = 1; i <= 260; i++) b.append(i > 1 ? "," : "").append("{\"id\": " + i + ", \"name\": \"P\", \"sku\": \"P" + i + "\", \"categories\": [1]}");
        Files.writeString(CATALOG, b + "]}");
        startWithApi("  platform: woocommerce\n" + STORES);
        assertTrue(sync().contains("Regenerated mappings.yml (260 products, 1 categories)"));
        // Switching the platform by config and reloading makes the next sync read the Shopify API.
        config("server.platform", "shopify");
        assertTrue(sync().contains("Regenerated mappings.yml (260 products, 1 categories)"));
        assertEquals(260, mappings().getStringList("categories.all.skus").size());
    }

    @Test
    void failedOrSkippedSyncsLeaveTheMappingsAlone() throws Exception {
        // A wrong consumer secret makes the API answer 401, which the sync reports and the webhook
        // passes on as 502.
        startWithApi("  platform: woocommerce\n" + STORES.replace("cs}", "wrong}"));
        String out = sync();
        assertTrue(out.contains("MineCommerce: sync failed - HTTP 401: {\"code\":\"woocommerce_rest_cannot_view\""), out);
        assertTrue(webhook("{\"id\":101}").startsWith("502 {\"error\":\"HTTP 401: "));
        // A webhook without an id is refused before the store is contacted.
        assertEquals("400 {\"error\":\"id required\"}", webhook("{\"name\":\"VIP\"}"));
        config("woocommerce.base_url", "");
        assertTrue(sync().contains("MineCommerce: sync failed - WooCommerce config missing"));
        // The generic platform skips sync entirely and the webhook is refused with 400.
        config("server.platform", "generic");
        assertTrue(sync().contains("CommerceSync skipped (server.platform not woocommerce/shopify)"));
        assertTrue(webhook("{\"id\":101}").startsWith("400 "));
        assertFalse(String.join("\n", server.output()).contains("Regenerated"));
        // None of these syncs regenerated the file, so the 13 default products remain.
        assertEquals(13, mappings().getConfigurationSection("products").getKeys(false).size());
    }

    @Test
    void scheduledSyncRunsByItself() throws Exception {
        // A one-minute schedule runs no sync at start; the first run happens later by itself.
        startWithApi("  platform: woocommerce\n" + STORES + "sync: {enabled: true, schedule_minutes: 1}\n");
        String log = String.join("\n", server.output());
        assertTrue(log.contains("CommerceSync scheduled every 1 minute(s)"), log);
        assertFalse(log.contains("Regenerated"), log);
        // Awaiting from 0 scans the whole log until the scheduled run has regenerated the
        // mappings.
        server.await(0, "Regenerated mappings.yml \\(6 products, 3 categories\\)");
    }

    @Test
    void shopifySyncAndWebhook() throws Exception {
        startWithApi("  platform: shopify\n" + STORES + AUTO);
        String out = sync();
        assertTrue(out.contains("Regenerated mappings.yml (6 products, 3 categories)") && out.contains("MineCommerce: sync completed."), out);
        assertEquals(BLUE.formatted("3.49"), product("TRAIL-GLOW-BLUE"));
        YamlConfiguration y = mappings();
        // Shopify gives products a variant id, which the WooCommerce sync left out for RANK-VIP.
        assertEquals("101000", y.getString("products.RANK-VIP.variant_id", null));
        assertEquals("https://example.com/img/trail-red.png", y.getString("products.TRAIL-GLOW-RED.image", null));
        assertEquals("[KIT-STARTER, TRAIL-GLOW-RED, TRAIL-GLOW-BLUE]", y.getStringList("categories.cosmetics.skus").toString());
        changeCatalog("\"3.49\"", "\"3.99\"", "\"19.99\"", "\"29.99\"");
        // Only product 105 is refreshed; RANK-MVP keeps its old price although the catalogue
        // changed it.
        assertEquals("200 {\"status\":\"updated\"}", webhook("{\"id\":105}"));
        assertEquals(BLUE.formatted("3.99"), product("TRAIL-GLOW-BLUE"));
        assertEquals(19.99, mappings().getDouble("products.RANK-MVP.price", 0));
        assertTrue(store(2).contains("SKU: TRAIL-GLOW-BLUE, Price: 3.99"));
    }
}
