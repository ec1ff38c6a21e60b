/*
 * A replacement for the WooCommerce REST v3 and Shopify Admin API servers, serving a catalogue file
 * (re-read at each request). WooCommerce: HTTP on 127.0.0.1:<wooPort>, Basic key:secret. Shopify: HTTPS
 * on 127.0.0.1:443 as <shop>.myshopify.com, X-Shopify-Access-Token, Link-header cursor paging.
 * Writes into workDir (reused if made for that shop): hosts, keystore.p12 (password changeit), truststore.jks
 * (needs no password; changeit also works). Client JVM: -Djdk.net.hosts.file=<workDir>/hosts
 * -Djavax.net.ssl.trustStore=<workDir>/truststore.jks (in-JVM: the hosts file is read at each lookup, but
 * the trust store only when the default SSLContext is made, by the first HttpClient; after one, set a new default).
 * Catalogue: {"categories":[{id,name,slug,image}], "products":[{id,name,sku,price,short_description,
 * images:[src],categories:[id],variations:[{id,name,sku,price,image}]}]}; with variations = "variable".
 * Derived ids: images productId*100+n, simple product's Shopify variant productId*1000.
 */
package org.braretec.standin.storeapi;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.net.ssl.*;

public final class StoreApiServer {
    static final Pattern WOO = Pattern.compile("/wp-json/wc/v3/products(?:/(categories|\\d+)(/variations)?)?/?");
    static final Pattern SHOP = Pattern.compile("/admin/api/([^/]+)/(custom_collections|collects|products)(?:/(\\d+))?\\.json");
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    static final String PW = "changeit";
    final Path catalog; final String wooAuth, shop, token;
    final ExecutorService pool = Executors.newFixedThreadPool(4);
    HttpServer woo, shopify;

    static final class Fail extends Exception {
        final int code; final JsonObject body;
        Fail(int code, JsonObject body) { super(null, null, false, false); this.code = code; this.body = body; }
    }

    public static void main(String[] a) throws Exception {
        String[] d = {"stubs/catalog.json", "storeapi", "8088", "ck_test", "cs_test", "demo", "shpat_test"};
        System.arraycopy(a, 0, d, 0, Math.min(a.length, d.length));
        start(Path.of(d[0]), Path.of(d[1]), Integer.parseInt(d[2]), d[3], d[4], d[5], d[6]);
        Path w = Path.of(d[1]).toAbsolutePath();
        System.out.println("StoreApiServer: WooCommerce http://127.0.0.1:" + d[2] + ", Shopify https://" + d[5]
                + ".myshopify.com (127.0.0.1:443); client JVM: -Djdk.net.hosts.file=" + w.resolve("hosts")
                + " -Djavax.net.ssl.trustStore=" + w.resolve("truststore.jks"));
        Thread.currentThread().join();
    }

    public static StoreApiServer start(Path catalog, Path workDir, int wooPort, String wooKey, String wooSecret, String shop, String shopifyToken) throws Exception {
        StoreApiServer s = new StoreApiServer(catalog, wooKey, wooSecret, shop, shopifyToken);
        SSLContext ssl = tls(workDir, shop + ".myshopify.com");
        InetAddress lo = InetAddress.getLoopbackAddress();
        try {
            s.woo = HttpServer.create(new InetSocketAddress(lo, wooPort), 0);
            HttpsServer hs = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
            hs.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.shopify = hs;
        } catch (IOException e) { s.stop(); throw e; }
        for (HttpServer h : List.of(s.woo, s.shopify)) {
            h.createContext("/", ex -> s.handle(ex, h == s.woo));
            h.setExecutor(s.pool);
            h.start();
        }
        return s;
    }

    private StoreApiServer(Path catalog, String key, String secret, String shop, String token) {
        this.catalog = catalog; this.shop = shop; this.token = token;
        wooAuth = "Basic " + Base64.getEncoder().encodeToString((key + ":" + secret).getBytes(UTF_8));
    }

    public int wooPort() { return woo.getAddress().getPort(); }

    public void stop() {
        if (woo != null) woo.stop(0);
        if (shopify != null) shopify.stop(0);
        pool.shutdownNow();
    }

    static SSLContext tls(Path dir, String host) throws Exception {
        Files.createDirectories(dir);
        Path ks = dir.resolve("keystore.p12"), ts = dir.resolve("truststore.jks"), hosts = dir.resolve("hosts");
        if (!Files.exists(ks) || !Files.exists(ts) || !Files.exists(hosts) || !Files.readString(hosts).contains(" " + host + "\n")) {
            for (Path p : List.of(hosts, ks, ts)) Files.deleteIfExists(p);
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keystore",
                    ks.toString(), "-storetype", "PKCS12", "-storepass", PW, "-alias", "server", "-keyalg", "RSA", "-validity", "3650",
                    "-dname", "CN=" + host, "-ext", "SAN=dns:" + host).redirectErrorStream(true).start();
            byte[] out = p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) throw new IOException("keytool: " + new String(out));
        }
        KeyStore k = KeyStore.getInstance("PKCS12"), t = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(ks)) { k.load(in, PW.toCharArray()); }
        if (!Files.exists(ts)) { // JKS trusted certificates load with no password
            t.load(null, null);
            t.setCertificateEntry("server", k.getCertificate("server"));
            try (OutputStream o = Files.newOutputStream(ts)) { t.store(o, PW.toCharArray()); }
            Files.writeString(hosts, "127.0.0.1 localhost\n127.0.0.1 " + host + "\n");
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(k, PW.toCharArray());
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(kmf.getKeyManagers(), null, null);
        return c;
    }

    /**
     * Any HTTP method is answered as a read of the catalogue, unlike WooCommerce and Shopify,
     * which also take writes and refuse methods a route does not support.
     */
    void handle(HttpExchange ex, boolean wc) throws IOException {
        int code = 200; JsonElement body;
        try {
            Headers h = ex.getRequestHeaders();
            if (wc ? !wooAuth.equals(h.getFirst("Authorization")) : !token.equals(h.getFirst("X-Shopify-Access-Token")))
                throw wc ? wcFail(401, "woocommerce_rest_cannot_view", "Sorry, you cannot list resources.")
                         : new Fail(401, obj("errors", "[API] Invalid API key or access token (unrecognized login or wrong password)"));
            JsonObject cat = JsonParser.parseString(Files.readString(catalog)).getAsJsonObject();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            // Only the paging and id filters shown below are applied. WooCommerce filters such as
            // category and search are ignored here, although WooCommerce applies them.
            body = wc ? woo(path, q, cat) : shopify(ex, path, q, cat);
        } catch (Fail f) { code = f.code; body = f.body;
        } catch (Exception e) { code = 500; body = obj("errors", e.toString()); }
        byte[] b = GSON.toJson(body).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    JsonElement woo(String path, Map<String, String> q, JsonObject cat) throws Fail {
        Matcher m = WOO.matcher(path);
        if (!m.matches() || "categories".equals(m.group(1)) && m.group(2) != null)
            throw wcFail(404, "rest_no_route", "No route was found matching the URL and request method.");
        List<JsonObject> out = new ArrayList<>();
        if ("categories".equals(m.group(1))) {
            for (JsonObject c : list(cat, "categories"))
                out.add(obj("id", id(c), "name", s(c, "name"), "slug", s(c, "slug"), "image", img(id(c) * 100, s(c, "image"))));
        } else if (m.group(1) == null) {
            for (JsonObject p : list(cat, "products")) out.add(wcProduct(p, cat));
        } else {
            JsonObject p = null;
            for (JsonObject o : list(cat, "products")) if (o.get("id").getAsString().equals(m.group(1))) p = o;
            if (p == null) throw wcFail(404, "woocommerce_rest_product_invalid_id", "Invalid ID.");
            if (m.group(2) == null) return wcProduct(p, cat);
            Map<String, Long> ids = imageIds(p);
            for (JsonObject v : list(p, "variations"))
                out.add(obj("id", id(v), "name", s(v, "name"), "sku", s(v, "sku"), "price", s(v, "price"), "image", img(ids.get(s(v, "image")), s(v, "image"))));
        }
        // An out-of-range per_page is clamped to 1..100 here, while the WordPress REST API refuses
        // such a value with a 400 error.
        int per = Math.max(1, Math.min(100, num(q, "per_page", 10)));
        // No X-WP-Total or X-WP-TotalPages headers are sent, though WooCommerce sends both with
        // each list, so a client that reads them finds them missing.
        return page(out, (Math.max(1, num(q, "page", 1)) - 1L) * per, per);
    }

    JsonObject wcProduct(JsonObject p, JsonObject cat) {
        JsonArray imgs = new JsonArray(), cats = new JsonArray();
        Map<String, Long> ids = imageIds(p);
        for (JsonElement e : arr(p, "images")) imgs.add(img(ids.get(e.getAsString()), e.getAsString()));
        for (JsonElement e : arr(p, "categories"))
            for (JsonObject c : list(cat, "categories"))
                if (id(c) == e.getAsLong()) cats.add(obj("id", id(c), "name", s(c, "name"), "slug", s(c, "slug")));
        return obj("id", id(p), "name", s(p, "name"), "type", arr(p, "variations").isEmpty() ? "simple" : "variable",
                "sku", s(p, "sku"), "price", s(p, "price"), "short_description", s(p, "short_description"), "images", imgs, "categories", cats);
    }

    static Fail wcFail(int code, String c, String msg) { return new Fail(code, obj("code", c, "message", msg, "data", obj("status", code))); }

    JsonElement shopify(HttpExchange ex, String path, Map<String, String> q, JsonObject cat) throws Fail {
        Matcher m = SHOP.matcher(path);
        if (!m.matches()) throw new Fail(404, obj("errors", "Not Found"));
        String res = m.group(2);
        boolean byId = m.group(3) != null;
        try { // the cursor carries the offset and the first page's filters
            if (q.containsKey("page_info")) q.putAll(query(new String(Base64.getUrlDecoder().decode(q.get("page_info")), UTF_8)));
        } catch (IllegalArgumentException e) { throw new Fail(400, obj("errors", "Invalid page_info")); }
        List<JsonObject> out = new ArrayList<>();
        if (res.equals("custom_collections")) {
            for (JsonObject c : list(cat, "categories"))
                out.add(obj("id", id(c), "title", s(c, "name"), "handle", s(c, "slug"), "image", img(null, s(c, "image"))));
        } else if (res.equals("collects")) {
            for (JsonObject c : list(cat, "categories")) for (JsonObject p : list(cat, "products")) for (JsonElement e : arr(p, "categories"))
                if (e.getAsLong() == id(c) && (byId || match(q, "collection_id", id(c))))
                    out.add(obj("id", id(c) * 1000000 + id(p), "collection_id", id(c), "product_id", id(p)));
        } else {
            for (JsonObject p : list(cat, "products")) if (byId || match(q, "ids", id(p))) out.add(shopProduct(p));
        }
        if (byId) {
            for (JsonObject o : out)
                if (o.get("id").getAsString().equals(m.group(3))) return obj(res.replaceAll("s$", ""), o);
            throw new Fail(404, obj("errors", "Not Found"));
        }
        int lim = Math.max(1, Math.min(250, num(q, "limit", 50))), off = num(q, "_offset", 0);
        // Only a rel="next" link is sent, and only while rows remain. Shopify also adds
        // rel="previous" on pages after the first.
        if (off + lim < out.size()) {
            StringBuilder c = new StringBuilder("_offset=" + (off + lim));
            for (String k : List.of("collection_id", "ids")) if (q.containsKey(k)) c.append('&').append(k).append('=').append(q.get(k));
            ex.getResponseHeaders().set("Link", "<https://" + shop + ".myshopify.com/admin/api/" + m.group(1) + "/" + res + ".json?limit=" + lim
                    + "&page_info=" + Base64.getUrlEncoder().withoutPadding().encodeToString(c.toString().getBytes(UTF_8)) + ">; rel=\"next\"");
        }
        // Shopify's X-Shopify-Shop-Api-Call-Limit header is not sent, and no request is ever
        // refused with 429 for exceeding the call limit.
        return obj(res, page(out, off, lim));
    }

    JsonObject shopProduct(JsonObject p) {
        Map<String, Long> ids = imageIds(p);
        JsonArray imgs = new JsonArray(), vars = new JsonArray();
        ids.forEach((src, iid) -> imgs.add(obj("id", iid, "src", src)));
        List<JsonObject> vs = list(p, "variations");
        if (vs.isEmpty()) vs = List.of(obj("id", id(p) * 1000, "name", "Default Title", "sku", s(p, "sku"), "price", s(p, "price")));
        for (JsonObject v : vs)
            vars.add(obj("id", id(v), "title", s(v, "name"), "sku", s(v, "sku"), "price", s(v, "price"), "image_id", ids.get(s(v, "image"))));
        return obj("id", id(p), "title", s(p, "name"), "body_html", s(p, "short_description"),
                "image", imgs.isEmpty() ? null : imgs.get(0), "images", imgs, "variants", vars);
    }

    static Map<String, Long> imageIds(JsonObject p) { // product images first, then variation images
        Map<String, Long> m = new LinkedHashMap<>();
        for (JsonElement e : arr(p, "images")) m.putIfAbsent(e.getAsString(), id(p) * 100 + m.size() + 1);
        for (JsonObject v : list(p, "variations")) if (!s(v, "image").isEmpty()) m.putIfAbsent(s(v, "image"), id(p) * 100 + m.size() + 1);
        return m;
    }

    static JsonObject img(Long id, String src) { return src.isEmpty() ? null : id == null ? obj("src", src) : obj("id", id, "src", src); }

    static JsonArray page(List<JsonObject> l, long off, int n) {
        JsonArray a = new JsonArray();
        for (long i = off; i < Math.min(l.size(), off + n); i++) a.add(l.get((int) i));
        return a;
    }

    static JsonArray arr(JsonObject o, String k) { return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray(); }

    static List<JsonObject> list(JsonObject o, String k) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : arr(o, k)) l.add(e.getAsJsonObject());
        return l;
    }

    static long id(JsonObject o) { return o.get("id").getAsLong(); }

    static String s(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }

    static boolean match(Map<String, String> q, String k, long id) { return !q.containsKey(k) || Arrays.asList(q.get(k).split(",")).contains("" + id); }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    static int num(Map<String, String> q, String k, int def) throws Fail {
        try { return q.containsKey(k) ? Integer.parseInt(q.get(k)) : def; }
        catch (NumberFormatException e) { throw new Fail(400, obj("errors", "Invalid " + k)); }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            String[] p = kv.split("=", 2);
            m.put(URLDecoder.decode(p[0], UTF_8), p.length > 1 ? URLDecoder.decode(p[1], UTF_8) : "");
        }
        return m;
    }
}
