/*
 * Pulls a WooCommerce or Shopify store's catalog over HTTP and turns it into the plugin's
 * mappings.yml, with one entry per sellable SKU and categories that list those SKUs. syncNow picks
 * the store from server.platform and reads every page of categories and products into two
 * insertion-ordered maps. It then writes them into a fresh file and has the loader reload it on
 * the main thread. The two delta methods each fetch one product and merge its SKUs into the
 * existing file instead of rebuilding it. The scheduler and syncNowAsync run syncNow on an async
 * Bukkit task, and config is read afresh on each call.
 */
package org.braretec.mineCommerce.sync;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.braretec.mineCommerce.MineCommerce;
import org.braretec.mineCommerce.config.MappingsLoader;

/**
 * High-level commerce sync service that uses each platform's official API:
 * - WooCommerce: REST v3 with Basic auth (consumer key/secret)
 * - Shopify: Admin API with access token and cursor pagination
 * Generates mappings.yml with product definitions and category listings.
 */
public class CommerceSyncService {

    /**
     * Owning plugin, the source of config, logger, data folder and mappings loader.
     */
    private final MineCommerce plugin;
    /**
     * One client for every request, with a 20 s connect timeout; each request adds its own 30 s
     * overall timeout.
     */
    private final HttpClient http;
    private final Gson gson = new GsonBuilder().create();

    /**
     * Bukkit id of the repeating sync task, or -1 when none is scheduled; startSchedulerIfEnabled
     * cancels an earlier timer before creating a new one, so calling it twice leaves only one
     * running.
     */
    private int scheduledTaskId = -1;

    public CommerceSyncService(MineCommerce plugin) {
        this.plugin = plugin;
        this.http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build();
    }

    /**
     * Does nothing unless sync.enabled is true; when called again it replaces the existing timer,
     * so it can be rerun after the config changes.
     */
    public void startSchedulerIfEnabled() {
        FileConfiguration cfg = plugin.getConfig();
        if (!cfg.getBoolean("sync.enabled", false)) return;
        int minutes = cfg.getInt("sync.schedule_minutes", 60);
        // Period in ticks at 20 per second: the default 60 minutes gives 60*60*20 = 72000 ticks,
        // while 0 or a negative value falls back to the 1200-tick floor of one minute.
        long ticks = Math.max(1200L, minutes * 60L * 20L); // min 60s
        if (scheduledTaskId != -1) Bukkit.getScheduler().cancelTask(scheduledTaskId);
        // First run after 40 ticks, then once per period; exceptions from a run are caught and
        // logged as a warning with only their message.
        scheduledTaskId = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            try {
                syncNow();
            } catch (Exception e) {
                plugin.getLogger().warning("Scheduled sync failed: " + e.getMessage());
            }
        }, 40L, ticks).getTaskId();
        plugin.getLogger().info("CommerceSync scheduled every " + minutes + " minute(s)");
    }

    /**
     * With no timer scheduled this only resets the id.
     */
    public void stopScheduler() {
        if (scheduledTaskId != -1) {
            Bukkit.getScheduler().cancelTask(scheduledTaskId);
        }
        scheduledTaskId = -1;
    }

    /**
     * Returns at once; the sync runs off the main thread and reports success or the exception
     * message to the given logger.
     */
    public void syncNowAsync(Logger feedback) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                syncNow();
                feedback.info("MineCommerce: sync completed.");
            } catch (Exception e) {
                feedback.severe("MineCommerce: sync failed - " + e.getMessage());
            }
        });
    }

    /**
     * Full rebuild. Products are keyed by final SKU, so a later duplicate replaces an earlier one
     * but keeps its first position; categories are keyed by lower-cased slug or handle. Any
     * missing credential, non-2xx response or unexpected JSON throws before writeMappings, so the
     * file is left as it was.
     */
    public void syncNow() throws Exception {
        // Any other value, including the default "generic", ends in the skip branch without
        // touching the file.
        String platform = plugin.getConfig().getString("server.platform", "generic").toLowerCase(Locale.ROOT);
        Map<String, Product> products = new LinkedHashMap<>();
        Map<String, Category> categoriesByKey = new LinkedHashMap<>();

        if (platform.equals("woocommerce")) {
            FileConfiguration cfg = plugin.getConfig();
            String baseUrl = trimTrailingSlash(cfg.getString("woocommerce.base_url", ""));
            String key = cfg.getString("woocommerce.consumer_key", "");
            String secret = cfg.getString("woocommerce.consumer_secret", "");
            if (baseUrl.isEmpty() || key.isEmpty() || secret.isEmpty()) {
                throw new IllegalStateException("WooCommerce config missing (woocommerce.base_url/consumer_key/consumer_secret)");
            }
            // Categories
            Map<Long, String> categoryIdToKey = new LinkedHashMap<>();
            // Pages are numbered from 1 and fetched until one comes back empty; 250 categories at
            // per_page=100 take pages 1, 2 and 3 (100, 100, 50 items) plus a fourth request that
            // returns none.
            int page = 1;
            while (true) {
                JsonArray arr = getJsonArray(authGet(baseUrl + "/wp-json/wc/v3/products/categories?per_page=100&page=" + page, key, secret));
                if (arr.size() == 0) break;
                for (JsonElement el : arr) {
                    JsonObject o = el.getAsJsonObject();
                    long id = o.get("id").getAsLong();
                    String name = optString(o, "name", "Category " + id);
                    String slug = optString(o, "slug", String.valueOf(id));
                    // Key is the lower-cased slug, or the id when there is no slug; two slugs
                    // differing only in case share a key, and the later one wins.
                    String keyName = slug.toLowerCase(Locale.ROOT);
                    String image = null;
                    if (o.has("image") && !o.get("image").isJsonNull()) {
                        JsonObject img = o.getAsJsonObject("image");
                        image = optString(img, "src", null);
                    }
                    categoriesByKey.put(keyName, new Category(keyName, name, new ArrayList<>(), image));
                    // Products reference categories by numeric id, so this maps that id to the key
                    // used in categoriesByKey.
                    categoryIdToKey.put(id, keyName);
                }
                page++;
            }
            // Products (handle variations)
            page = 1;
            while (true) {
                // Only published products are requested, with the same empty-page stop rule.
                JsonArray arr = getJsonArray(authGet(baseUrl + "/wp-json/wc/v3/products?status=publish&per_page=100&page=" + page, key, secret));
                if (arr.size() == 0) break;
                for (JsonElement el : arr) {
                    JsonObject p = el.getAsJsonObject();
                    long productId = p.get("id").getAsLong();
                    String type = optString(p, "type", "simple");
                    String name = optString(p, "name", "Product " + productId);
                    // A missing or null sku becomes the product id; an empty string is kept here
                    // and replaced later by ensureSku.
                    String sku = optString(p, "sku", String.valueOf(productId));
                    // -1 marks a missing or unparsable price; writeMappings leaves price out for
                    // negative values.
                    double price = optDouble(p, "price", -1);
                    String description = optString(p, "short_description", "");
                    String productImage = null;
                    if (p.has("images")) {
                        JsonArray imgs = p.getAsJsonArray("images");
                        if (imgs.size() > 0) {
                            JsonObject i0 = imgs.get(0).getAsJsonObject();
                            productImage = optString(i0, "src", null);
                        }
                    }
                    // Category ids are gathered first so that each variation, or the single simple
                    // entry, is attached to the same categories.
                    List<Long> catIds = new ArrayList<>();
                    if (p.has("categories")) {
                        for (JsonElement ce : p.getAsJsonArray("categories")) {
                            JsonObject co = ce.getAsJsonObject();
                            if (co.has("id")) catIds.add(co.get("id").getAsLong());
                        }
                    }

                    // A variable product is represented only by its variations, each its own SKU;
                    // the parent gets no entry.
                    if ("variable".equalsIgnoreCase(type)) {
                        // Fetch variations
                        int vPage = 1;
                        while (true) {
                            JsonArray vars = getJsonArray(authGet(baseUrl + "/wp-json/wc/v3/products/" + productId + "/variations?per_page=100&page=" + vPage, key, secret));
                            if (vars.size() == 0) break;
                            for (JsonElement ve : vars) {
                                JsonObject v = ve.getAsJsonObject();
                                long variantId = v.get("id").getAsLong();
                                // Fallback SKU is the parent SKU plus variant id, e.g. parent
                                // "shirt" and variant 57 give "shirt-57"; a variation's price and
                                // image fall back to the parent's.
                                String vSku = optString(v, "sku", sku + "-" + variantId);
                                double vPrice = optDouble(v, "price", price);
                                String vImage = productImage;
                                if (v.has("image") && !v.get("image").isJsonNull()) {
                                    JsonObject vi = v.getAsJsonObject("image");
                                    vImage = optString(vi, "src", vImage);
                                }
                                String sSku = ensureSku(vSku, productId, variantId);
                                products.put(sSku, new Product(sSku, name, productId, String.valueOf(variantId), description, vPrice, vImage));
                                for (Long cid : catIds) {
                                    // An id not seen in the category listing maps to null, which
                                    // addSkuToCategory ignores.
                                    String catKey = categoryIdToKey.get(cid);
                                    addSkuToCategory(categoriesByKey, catKey, sSku);
                                }
                            }
                            vPage++;
                        }
                    } else {
                        // Simple and any other non-variable type become one SKU with no variant
                        // id.
                        String sSku = ensureSku(sku, productId, null);
                        products.put(sSku, new Product(sSku, name, productId, null, description, price, productImage));
                        for (Long cid : catIds) {
                            String catKey = categoryIdToKey.get(cid);
                            addSkuToCategory(categoriesByKey, catKey, sSku);
                        }
                    }
                }
                page++;
            }
        } else if (platform.equals("shopify")) {
            FileConfiguration cfg = plugin.getConfig();
            String shop = cfg.getString("shopify.shop", "");
            // The configured API version becomes part of every request path.
            String version = cfg.getString("shopify.api_version", "2024-07");
            String accessToken = cfg.getString("shopify.access_token", "");
            if (shop.isEmpty() || accessToken.isEmpty()) {
                throw new IllegalStateException("Shopify config missing (shopify.shop/access_token)");
            }
            // shop is only the subdomain name; the full host is built here.
            String base = "https://" + shop + ".myshopify.com/admin/api/" + version;
            // Custom collections
            List<JsonObject> collections = getAllPagesArrayShopifyCursor(base + "/custom_collections.json?limit=250", accessToken, "custom_collections");
            Map<Long, String> collectionIdToKey = new LinkedHashMap<>();
            // Only custom collections are read, so they alone become categories, keyed by
            // lower-cased handle or the id.
            for (JsonObject c : collections) {
                long id = c.get("id").getAsLong();
                String title = optString(c, "title", "Collection " + id);
                String handle = optString(c, "handle", String.valueOf(id));
                String keyName = handle.toLowerCase(Locale.ROOT);
                String image = null;
                if (c.has("image") && !c.get("image").isJsonNull()) {
                    JsonObject im = c.getAsJsonObject("image");
                    image = optString(im, "src", null);
                }
                categoriesByKey.put(keyName, new Category(keyName, title, new ArrayList<>(), image));
                collectionIdToKey.put(id, keyName);
            }

            // Collects for all collections
            Set<Long> allProductIds = new LinkedHashSet<>();
            // Collection id to product ids in collect order; allProductIds is the de-duplicated
            // union, so a product in several collections is fetched once.
            Map<Long, List<Long>> collToProducts = new LinkedHashMap<>();
            for (Long collId : collectionIdToKey.keySet()) {
                // Collects link a collection to its products; each collection gets its own paged
                // series of requests.
                List<JsonObject> collects = getAllPagesArrayShopifyCursor(base + "/collects.json?limit=250&collection_id=" + collId, accessToken, "collects");
                List<Long> pids = new ArrayList<>();
                for (JsonObject co : collects) {
                    long pid = co.get("product_id").getAsLong();
                    pids.add(pid);
                    allProductIds.add(pid);
                }
                collToProducts.put(collId, pids);
            }

            // Fetch products in batches of up to 50
            List<Long> pidList = new ArrayList<>(allProductIds);
            Map<Long, JsonObject> productById = new HashMap<>();
            // Ids are sent 50 per request as a comma list; 120 ids give batches 0-49, 50-99 and
            // 100-119.
            for (int i = 0; i < pidList.size(); i += 50) {
                List<Long> batch = pidList.subList(i, Math.min(i + 50, pidList.size()));
                if (batch.isEmpty()) break;
                String idsParam = joinIds(batch);
                // limit=250 is above the batch size of 50, so a whole batch fits within one
                // response's limit.
                JsonObject root = getJsonObject(shopifyGet(base + "/products.json?ids=" + idsParam + "&limit=250", accessToken));
                JsonArray arr = root.getAsJsonArray("products");
                for (JsonElement el : arr) {
                    JsonObject p = el.getAsJsonObject();
                    // A product the store did not return is absent from this map and skipped
                    // below.
                    productById.put(p.get("id").getAsLong(), p);
                }
            }

            // Group into categories by collection, and build per-variant entries
            for (Map.Entry<Long, List<Long>> e : collToProducts.entrySet()) {
                // Work goes collection by collection, so a product in two collections is rebuilt
                // twice with the same data; the second put replaces the first and its SKUs end up
                // in both categories.
                String catKey = collectionIdToKey.get(e.getKey());
                for (Long pid : e.getValue()) {
                    JsonObject p = productById.get(pid);
                    if (p == null) continue;
                    String name = optString(p, "title", "Product " + pid);
                    // body_html is kept raw here; tags are stripped when written.
                    String body = optString(p, "body_html", "");
                    String defaultImage = null;
                    // Default image is the product's main image, else the first of its images.
                    if (p.has("image") && !p.get("image").isJsonNull()) {
                        JsonObject im = p.getAsJsonObject("image");
                        defaultImage = optString(im, "src", null);
                    } else if (p.has("images") && p.get("images").isJsonArray()) {
                        JsonArray ims = p.getAsJsonArray("images");
                        if (ims.size() > 0) {
                            defaultImage = optString(ims.get(0).getAsJsonObject(), "src", null);
                        }
                    }
                    JsonArray variants = p.getAsJsonArray("variants");
                    // Build image map
                    Map<Long, String> imageById = new HashMap<>();
                    // Lets a variant pick its own picture through image_id.
                    if (p.has("images") && p.get("images").isJsonArray()) {
                        for (JsonElement ie : p.getAsJsonArray("images")) {
                            JsonObject io = ie.getAsJsonObject();
                            long iid = io.get("id").getAsLong();
                            imageById.put(iid, optString(io, "src", null));
                        }
                    }
                    for (JsonElement ve : variants) {
                        JsonObject v = ve.getAsJsonObject();
                        long vid = v.get("id").getAsLong();
                        // Fallback SKU is "productId-variantId", e.g. product 10 and variant 22
                        // give "10-22"; there is no product-level price to fall back to, so a
                        // variant without a parsable price gets -1.
                        String sku = optString(v, "sku", pid + "-" + vid);
                        double price = optDouble(v, "price", -1);
                        String img = defaultImage;
                        if (v.has("image_id") && !v.get("image_id").isJsonNull()) {
                            long iid = v.get("image_id").getAsLong();
                            // An image_id not found among the product's images keeps the default
                            // image.
                            img = imageById.getOrDefault(iid, img);
                        }
                        String sSku = ensureSku(sku, pid, vid);
                        products.put(sSku, new Product(sSku, name, pid, String.valueOf(vid), body, price, img));
                        addSkuToCategory(categoriesByKey, catKey, sSku);
                    }
                }
            }
        } else {
            plugin.getLogger().info("CommerceSync skipped (server.platform not woocommerce/shopify)");
            return;
        }
        // Reached only after every fetch succeeded; the loader reload is queued onto the main
        // thread with runTask instead of running on this async thread.
        writeMappings(products, categoriesByKey);
        // After successful write, reload mappings on main thread
        Bukkit.getScheduler().runTask(plugin, () -> plugin.getMappingsLoader().load());
    }

    /**
     * A null key, an unknown key or a SKU already listed changes nothing, so each list holds a SKU
     * at most once, in first-added order.
     */
    private void addSkuToCategory(Map<String, Category> categoriesByKey, String key, String sku) {
        if (key == null) return;
        Category c = categoriesByKey.get(key);
        if (c == null) return;
        if (!c.skus.contains(sku)) c.skus.add(sku);
    }

    /**
     * Builds a new configuration and overwrites mappings.yml, so products and categories missing
     * from this fetch, and any hand edits such as custom actions, are not carried over;
     * writeOrUpdateProductYaml is the merging path.
     */
    private void writeMappings(Map<String, Product> products, Map<String, Category> categories) throws IOException {
        File outFile = new File(plugin.getDataFolder(), "mappings.yml");
        YamlConfiguration y = new YamlConfiguration();
        // Path parts are joined with the same separator the configuration is set to, so each SKU
        // and category key stays one path element as long as it doesn't contain that separator.
        y.options().pathSeparator(MappingsLoader.PATH_SEPARATOR);
        for (Product p : products.values()) {
            String base = "products" + MappingsLoader.PATH_SEPARATOR + p.sku + MappingsLoader.PATH_SEPARATOR;
            y.set(base + "name", p.name);
            // Description is written without tags and only when non-empty.
            if (p.description != null && !p.description.isEmpty()) y.set(base + "description", stripHtml(p.description));
            if (p.price >= 0) y.set(base + "price", p.price);
            y.set(base + "product_id", String.valueOf(p.productId));
            if (p.variantId != null) y.set(base + "variant_id", p.variantId);
            if (p.image != null) y.set(base + "image", p.image);
            // Every product gets an actions key: the configured default action, or an empty list
            // when auto actions are off.
            List<Map<String, Object>> actions = defaultActionsForSku(p.sku);
            if (actions != null) {
                y.set(base + "actions", actions);
            } else {
                y.set(base + "actions", new ArrayList<>());
            }
        }
        for (Category c : categories.values()) {
            String base = "categories" + MappingsLoader.PATH_SEPARATOR + c.key + MappingsLoader.PATH_SEPARATOR;
            y.set(base + "name", c.name);
            // Every category gets the fixed CHEST icon, with skus in first-added order.
            y.set(base + "icon", "CHEST");
            y.set(base + "skus", c.skus);
            if (c.image != null) y.set(base + "image", c.image);
        }
        y.save(outFile);
        plugin.getLogger().info("Regenerated mappings.yml (" + products.size() + " products, " + categories.size() + " categories)");
    }

    /**
     * Returns null when auto actions are disabled or no non-blank command is set; otherwise a
     * single command action with each {sku} replaced, e.g. "grant {sku}" becomes "grant ABC-1" for
     * SKU ABC-1.
     */
    private List<Map<String, Object>> defaultActionsForSku(String sku) {
        FileConfiguration cfg = plugin.getConfig();
        if (!cfg.getBoolean("sync.auto_actions.enabled", false)) return null;
        String cmd = cfg.getString("sync.auto_actions.default_command", null);
        if (cmd == null || cmd.isBlank()) return null;
        Map<String, Object> action = new HashMap<>();
        action.put("type", "command");
        action.put("command", cmd.replace("{sku}", sku));
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(action);
        return list;
    }

    /**
     * Fetch a single WooCommerce product (and variations if variable) and update/write into mappings.yml for that SKU.
     * Does not delete other entries. Triggers a loader reload on completion.
     */
    public void deltaUpdateWooProduct(long productId) throws Exception {
        // SKUs are derived the same way syncNow derives them and merged into the existing file;
        // entries for other products, and for variations no longer returned, stay as they are. A
        // missing credential or failed request throws before save, so the file is then unchanged.
        FileConfiguration cfg = plugin.getConfig();
        String baseUrl = trimTrailingSlash(cfg.getString("woocommerce.base_url", ""));
        String key = cfg.getString("woocommerce.consumer_key", "");
        String secret = cfg.getString("woocommerce.consumer_secret", "");
        if (baseUrl.isEmpty() || key.isEmpty() || secret.isEmpty()) {
            throw new IllegalStateException("WooCommerce config missing");
        }
        JsonObject p = getJsonObject(authGet(baseUrl + "/wp-json/wc/v3/products/" + productId, key, secret));
        String type = optString(p, "type", "simple");
        String name = optString(p, "name", "Product " + productId);
        String sku = optString(p, "sku", String.valueOf(productId));
        double price = optDouble(p, "price", -1);
        String description = optString(p, "short_description", "");
        String productImage = null;
        if (p.has("images")) {
            JsonArray imgs = p.getAsJsonArray("images");
            if (imgs.size() > 0) {
                productImage = optString(imgs.get(0).getAsJsonObject(), "src", null);
            }
        }
        // Categories are matched by lower-cased slug, the same form syncNow uses as category key,
        // rather than by numeric id.
        List<String> catKeys = new ArrayList<>();
        if (p.has("categories")) {
            for (JsonElement ce : p.getAsJsonArray("categories")) {
                JsonObject co = ce.getAsJsonObject();
                if (co.has("slug")) catKeys.add(co.get("slug").getAsString().toLowerCase(Locale.ROOT));
            }
        }

        File outFile = new File(plugin.getDataFolder(), "mappings.yml");
        // The current file is loaded so other entries survive; nothing is written until the save
        // below.
        YamlConfiguration y = MappingsLoader.loadYaml(outFile);

        if ("variable".equalsIgnoreCase(type)) {
            int vPage = 1;
            while (true) {
                JsonArray vars = getJsonArray(authGet(baseUrl + "/wp-json/wc/v3/products/" + productId + "/variations?per_page=100&page=" + vPage, key, secret));
                if (vars.size() == 0) break;
                for (JsonElement ve : vars) {
                    JsonObject v = ve.getAsJsonObject();
                    long variantId = v.get("id").getAsLong();
                    String vSku = optString(v, "sku", sku + "-" + variantId);
                    double vPrice = optDouble(v, "price", price);
                    String vImage = productImage;
                    if (v.has("image") && !v.get("image").isJsonNull()) {
                        vImage = optString(v.getAsJsonObject("image"), "src", vImage);
                    }
                    String sSku = ensureSku(vSku, productId, variantId);
                    writeOrUpdateProductYaml(y, sSku, name, description, vPrice, String.valueOf(productId), String.valueOf(variantId), vImage);
                    // The SKU is appended to those of the product's categories present in the file.
                    ensureCategoriesContainSkus(y, catKeys, sSku);
                }
                vPage++;
            }
        } else {
            String sSku = ensureSku(sku, productId, null);
            writeOrUpdateProductYaml(y, sSku, name, description, price, String.valueOf(productId), null, productImage);
            ensureCategoriesContainSkus(y, catKeys, sSku);
        }

        // Saved once, after every variation page has been fetched and merged.
        y.save(outFile);
        plugin.getLogger().info("Woo delta updated product id=" + productId);
        Bukkit.getScheduler().runTask(plugin, () -> plugin.getMappingsLoader().load());
    }

    /**
     * Fetch a single Shopify product and update/write SKUs into mappings.yml. No deletions.
     */
    public void deltaUpdateShopifyProduct(long productId) throws Exception {
        // Each variant is written or updated in the existing file, but category lists are not
        // touched, so a new product's SKUs join no category until the next full sync. A response
        // without a product object throws IOException.
        FileConfiguration cfg = plugin.getConfig();
        String shop = cfg.getString("shopify.shop", "");
        String version = cfg.getString("shopify.api_version", "2024-07");
        String accessToken = cfg.getString("shopify.access_token", "");
        if (shop.isEmpty() || accessToken.isEmpty()) {
            throw new IllegalStateException("Shopify config missing");
        }
        String base = "https://" + shop + ".myshopify.com/admin/api/" + version;
        JsonObject root = getJsonObject(shopifyGet(base + "/products/" + productId + ".json", accessToken));
        if (!root.has("product")) throw new IOException("Shopify product not found");
        JsonObject p = root.getAsJsonObject("product");
        String name = optString(p, "title", "Product " + productId);
        String body = optString(p, "body_html", "");
        String defaultImage = null;
        Map<Long, String> imageById = new HashMap<>();
        if (p.has("image") && !p.get("image").isJsonNull()) {
            defaultImage = optString(p.getAsJsonObject("image"), "src", null);
        }
        if (p.has("images") && p.get("images").isJsonArray()) {
            for (JsonElement ie : p.getAsJsonArray("images")) {
                JsonObject io = ie.getAsJsonObject();
                long iid = io.get("id").getAsLong();
                imageById.put(iid, optString(io, "src", null));
                // With no main image, the first listed image becomes the default.
                if (defaultImage == null) defaultImage = optString(io, "src", null);
            }
        }
        File outFile = new File(plugin.getDataFolder(), "mappings.yml");
        YamlConfiguration y = MappingsLoader.loadYaml(outFile);
        JsonArray variants = p.getAsJsonArray("variants");
        for (JsonElement ve : variants) {
            JsonObject v = ve.getAsJsonObject();
            long vid = v.get("id").getAsLong();
            // Fallback SKU is "productId-variantId", e.g. product 10 and variant 22 give "10-22".
            String sku = optString(v, "sku", productId + "-" + vid);
            double price = optDouble(v, "price", -1);
            String img = defaultImage;
            if (v.has("image_id") && !v.get("image_id").isJsonNull()) {
                img = imageById.getOrDefault(v.get("image_id").getAsLong(), img);
            }
            String sSku = ensureSku(sku, productId, vid);
            writeOrUpdateProductYaml(y, sSku, name, body, price, String.valueOf(productId), String.valueOf(vid), img);
        }
        y.save(outFile);
        plugin.getLogger().info("Shopify delta updated product id=" + productId);
        Bukkit.getScheduler().runTask(plugin, () -> plugin.getMappingsLoader().load());
    }

    /**
     * Merges one SKU into a loaded configuration: name, product_id and variant_id are always
     * overwritten, while description, price and image are set only when present, so an older value
     * stays when the new one is empty or -1.
     */
    private void writeOrUpdateProductYaml(YamlConfiguration y, String sku, String name, String description, double price, String productId, String variantId, String image) {
        String base = "products" + MappingsLoader.PATH_SEPARATOR + sku + MappingsLoader.PATH_SEPARATOR;
        y.set(base + "name", name);
        if (description != null && !description.isEmpty()) y.set(base + "description", stripHtml(description));
        if (price >= 0) y.set(base + "price", price);
        y.set(base + "product_id", productId);
        // A null variantId removes any variant_id left from an earlier variable version of the
        // same SKU.
        y.set(base + "variant_id", variantId);
        if (image != null) y.set(base + "image", image);
        // Preserve existing actions if any; only set default when not present
        if (!y.contains(base + "actions")) {
            List<Map<String, Object>> actions = defaultActionsForSku(sku);
            if (actions != null) y.set(base + "actions", actions);
        }
    }

    private void ensureCategoriesContainSkus(YamlConfiguration y, List<String> catKeys, String sku) {
        if (catKeys == null) return;
        // The SKU is added only to the product's own categories, whose lower-cased slugs are the
        // keys syncNow writes; categories missing from the file are not created.
        for (String key : y.getConfigurationSection("categories") != null ? y.getConfigurationSection("categories").getKeys(false) : Collections.<String>emptySet()) {
            // Keys from the file are lower-cased before matching the product's slugs.
            if (!catKeys.contains(key.toLowerCase(Locale.ROOT))) continue;
            String path = "categories" + MappingsLoader.PATH_SEPARATOR + key + MappingsLoader.PATH_SEPARATOR + "skus";
            // getStringList gives an empty list when the path is absent, so a category without
            // skus gets a new list holding this SKU.
            List<String> skus = y.getStringList(path);
            if (!skus.contains(sku)) {
                skus.add(sku);
                y.set(path, skus);
            }
        }
    }

    /**
     * WooCommerce credentials go out as HTTP Basic auth, "key:secret" in UTF-8 then Base64. The
     * response is returned whatever its status; callers check it.
     */
    private HttpResponse<String> authGet(String url, String key, String secret) throws IOException, InterruptedException {
        String auth = Base64.getEncoder().encodeToString((key + ":" + secret).getBytes(StandardCharsets.UTF_8));
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(30))
                .header("Authorization", "Basic " + auth)
                .header("Accept", "application/json")
                .GET().build();
        return http.send(req, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * On HTTP 429 it sleeps and retries with a doubling delay capped at 8000 ms: 500, 1000, 2000,
     * 4000, 8000, then 8000 ms. The sixth 429 in a row is returned after its sleep, and
     * getJsonObject then turns it into an IOException. Any other status returns at once; an
     * interrupt during the sleep restores the flag and rethrows.
     */
    private HttpResponse<String> shopifyGet(String url, String token) throws IOException, InterruptedException {
        int attempts = 0;
        long backoff = 500;
        while (true) {
            attempts++;
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(30))
                    .header("X-Shopify-Access-Token", token)
                    .header("Accept", "application/json")
                    .GET().build();
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() == 429) {
                try {
                    Thread.sleep(backoff);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw ie;
                }
                backoff = Math.min(8000, backoff * 2);
                if (attempts > 5) return resp;
                continue;
            }
            return resp;
        }
    }

    /**
     * Only 2xx passes; otherwise the status and full body go into the exception message. Valid
     * JSON that is not an array also fails.
     */
    private JsonArray getJsonArray(HttpResponse<String> resp) throws IOException {
        if (resp.statusCode() < 200 || resp.statusCode() >= 300) {
            throw new IOException("HTTP " + resp.statusCode() + ": " + resp.body());
        }
        JsonElement el = JsonParser.parseString(resp.body());
        if (el.isJsonArray()) return el.getAsJsonArray();
        throw new IOException("Unexpected JSON (expected array)");
    }

    private JsonObject getJsonObject(HttpResponse<String> resp) throws IOException {
        if (resp.statusCode() < 200 || resp.statusCode() >= 300) {
            throw new IOException("HTTP " + resp.statusCode() + ": " + resp.body());
        }
        JsonElement el = JsonParser.parseString(resp.body());
        if (el.isJsonObject()) return el.getAsJsonObject();
        throw new IOException("Unexpected JSON (expected object)");
    }

    /**
     * Gathers the objects under arrayKey from each page and follows the rel="next" URL from the
     * Link header; it stops when there is no next link, the key is missing or a page is empty.
     */
    private List<JsonObject> getAllPagesArrayShopifyCursor(String firstUrl, String token, String arrayKey) throws IOException, InterruptedException {
        List<JsonObject> out = new ArrayList<>();
        String url = firstUrl;
        while (true) {
            HttpResponse<String> resp = shopifyGet(url, token);
            JsonObject root = getJsonObject(resp);
            if (!root.has(arrayKey)) break;
            JsonArray arr = root.getAsJsonArray(arrayKey);
            if (arr.size() == 0) break;
            for (JsonElement el : arr) out.add(el.getAsJsonObject());
            // Link header based pagination
            Optional<String> next = getNextLink(resp.headers().firstValue("Link").orElse(null));
            if (next.isEmpty()) break;
            url = next.get();
        }
        return out;
    }

    /**
     * Splits the header on commas and returns the URL between the angle brackets of the part
     * ending in rel="next"; from <A>; rel="previous", <B>; rel="next" it returns B. Empty when the
     * header or that part is absent.
     */
    private Optional<String> getNextLink(String linkHeader) {
        if (linkHeader == null) return Optional.empty();
        // Link: <https://.../admin/api/2024-07/custom_collections.json?page_info=...&limit=250>; rel="next", <...>; rel="previous"
        String[] parts = linkHeader.split(",");
        for (String p : parts) {
            String s = p.trim();
            if (s.endsWith("rel=\"next\"")) {
                int start = s.indexOf('<');
                int end = s.indexOf('>');
                if (start >= 0 && end > start) {
                    return Optional.of(s.substring(start + 1, end));
                }
            }
        }
        return Optional.empty();
    }

    /**
     * [3, 7, 9] becomes "3,7,9"; an empty list gives "".
     */
    private static String joinIds(List<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(ids.get(i));
        }
        return sb.toString();
    }

    /**
     * Missing or JSON-null keys give the default; other values go through getAsString, so numbers
     * come back as their text.
     */
    private static String optString(JsonObject o, String key, String def) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : def;
    }

    /**
     * Accepts numbers and numeric strings; a missing, null or unparsable value such as "" gives
     * the default.
     */
    private static double optDouble(JsonObject o, String key, double def) {
        try {
            if (!o.has(key) || o.get(key).isJsonNull()) return def;
            return Double.parseDouble(o.get(key).getAsString());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Non-blank SKUs pass through unchanged; a blank or null SKU becomes "productId-variantId"
     * when there is a variant, e.g. 12 and 34 give "12-34", and just "12" when there is none.
     */
    private static String ensureSku(String sku, long productId, Long variantId) {
        String s = (sku == null || sku.isBlank()) ? String.valueOf(productId) : sku;
        if (variantId != null && (sku == null || sku.isBlank())) {
            return productId + "-" + variantId;
        }
        return s;
    }

    /**
     * For example "<p>Soft&nbsp;wool</p>" becomes "Soft wool".
     */
    private static String stripHtml(String s) {
        // Removes anything shaped like a tag and turns &nbsp; into a space. Other HTML entities
        // are left as they are.
        return s.replaceAll("<[^>]*>", "").replaceAll("&nbsp;", " ").trim();
    }

    /**
     * Null becomes ""; only one trailing slash is removed, so "base/" gives "base" while "base//"
     * gives "base/".
     */
    private static String trimTrailingSlash(String s) {
        if (s == null) return "";
        if (s.endsWith("/")) return s.substring(0, s.length() - 1);
        return s;
    }

    /**
     * One product entry for mappings.yml; variantId is null for simple WooCommerce products, and a
     * price of -1 means none.
     */
    private record Product(String sku, String name, long productId, String variantId, String description, double price, String image) {}
    /**
     * Category being built during a sync; its skus list starts empty and is filled by
     * addSkuToCategory after construction.
     */
    private static class Category {
        final String key; final String name; final List<String> skus; final String image;
        Category(String k, String n, List<String> s, String img) { this.key = k; this.name = n; this.skus = s; this.image = img; }
    }
}
