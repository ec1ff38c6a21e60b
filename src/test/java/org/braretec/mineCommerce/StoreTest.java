/*
 * Tests the store menus: for Java players a chest of categories leading to paged product lists
 * with navigation panes, for Bedrock players a chain of forms ending in a map that holds a QR code
 * of the purchase link. Further tests check how the purchase link is built for each configured
 * platform and link template, and which clicks inside and outside the chest are cancelled.
 * startPlainStore writes a small mappings and GUI file before starting, and linkOf rewrites
 * config.yml, reloads and reads the link printed for a clicked product slot.
 */
package org.braretec.mineCommerce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import org.junit.jupiter.api.Test;

class StoreTest extends ServerHarness {
    /**
     * The console and players both get this line, with the URL repeated as bracketed link text.
     */
    private static final String LINK = "Visit our store: https://example.com/store <https://example.com/store>";

    @Test
    void javaChestFromCategoriesThroughPagesToPurchaseLink() throws Exception {
        start(null);
        run("join alex");
        // The store command first prints the store link, then opens the 18-slot categories chest.
        assertEquals(List.of("[alex] " + LINK, "[alex] opens \"Store Categories\" (18 slots)"), run("as alex store"));
        assertTrue(joined("inv alex").contains("1: CHEST x 1, name=Items, lore=[Kits and item packs, Click to view]"));
        run("click alex 1");
        String page1 = joined("inv alex");
        assertTrue(page1.contains("0: DIAMOND x 1, name=Diamond Pack, lore=[Diamond Pack, , SKU: diamond_pack, Price: 5.99]"), page1);
        // The first page has only a Next pane at slot 16; the second page has only a Prev pane at
        // slot 10.
        assertTrue(page1.contains("16: LIME_STAINED_GLASS_PANE x 1, name=Next »") && !page1.contains("Prev"), page1);
        run("click alex 16");
        String page2 = joined("inv alex");
        assertTrue(page2.contains("0: EXPERIENCE_BOTTLE") && page2.contains("10: LIME_STAINED_GLASS_PANE x 1, name=« Prev") && !page2.contains("Next"), page2);
        run("click alex 10");
        assertEquals(page1, joined("inv alex"));
        // Slot 13 of a product page returns to the categories chest.
        assertTrue(joined("click alex 13").contains("opens \"Store Categories\""));
        run("click alex 0");
        // Clicking a product closes the chest, prints its purchase link with the SKU as a query
        // parameter, and cancels the click so nothing is taken.
        assertEquals(List.of("[alex] closes \"Store\"", "[alex] Click to open purchase: https://example.com/store?sku=vip_rank "
                + "<https://example.com/store?sku=vip_rank>", "[click] alex slot 2: cancelled"), run("click alex 2"));
    }

    @Test
    void bedrockFormsToQrMapOfTheLink() throws Exception {
        start(null);
        run("join steve bedrock");
        assertTrue(joined("as steve store").contains("[steve]   0) Ranks & Perks [image: https://example.com/img/ranks.png]"));
        // Forms arrive after the command returns, so output is awaited from this point; await
        // takes regular expressions, hence the escaped brackets and dollar signs.
        int from = server.output().size();
        run("form steve 0");
        server.await(from, "2\\) VIP Rank - \\$9\\.99 \\[image: https://example.com/img/vip.png\\]");
        server.await(from, "3\\) « Back to Categories");
        from = server.output().size();
        run("form steve 3");
        server.await(from, "form \"Store Categories\"");
        from = server.output().size();
        run("form steve 0");
        server.await(from, "3\\) « Back");
        // Choosing a product shows a confirmation form before any link is sent.
        assertTrue(joined("form steve 2").contains("form \"Confirm Purchase\": Open store page for SKU: vip_rank?"));
        from = server.output().size();
        run("form steve 0");
        // The trailing $ requires the plain link to end the line.
        server.await(from, "\\[steve\\] Link: https://example.com/store\\?sku=vip_rank$");
        // The map is saved as an image; its 128 by 128 pixels are decoded as a QR code, which must
        // give back exactly the purchase link.
        run("map steve " + dir.resolve("qr.png"));
        BufferedImage img = ImageIO.read(dir.resolve("qr.png").toFile());
        int[] px = img.getRGB(0, 0, 128, 128, null, 0, 128);
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(128, 128, px)))).getText();
        assertEquals("https://example.com/store?sku=vip_rank", text);
    }

    /** Products a (both ids), b (own url) and c&d (no id), shown in that order without categories. */
    private void startPlainStore(String gui) throws Exception {
        // The SKU c&d contains an ampersand, so links built from it must percent-encode it as %26.
        Files.createDirectories(data("").toPath());
        Files.writeString(data("mappings.yml").toPath(), "products:\n  a: {name: A, product_id: '7', variant_id: '70', actions: []}\n"
                + "  b: {name: B, url: 'https://other.test/b', product_id: '8', variant_id: '80', actions: []}\n  c&d: {name: C, actions: []}\n");
        Files.writeString(data("store_gui.yml").toPath(), gui);
        start(null);
        run("join alex");
    }

    private String linkOf(String config, int slot) throws Exception {
        // The config text is appended right after store_url, so "?ref=mc" extends the URL itself
        // while lines starting with two spaces add more keys under server.
        Files.writeString(data("config.yml").toPath(), "server:\n  store_url: https://shop.test/s" + config);
        run("minecommerce admin reload");
        run("as alex store");
        // (?s) lets the dot cross newlines, so the URL is taken from whichever output line carries
        // it, up to the next space.
        return joined("click alex " + slot).replaceAll("(?s).*Click to open purchase: (\\S+) .*", "$1");
    }

    @Test
    void purchaseLinkFollowsPlatform() throws Exception {
        startPlainStore("rows: 1\n");
        // Without a platform the SKU goes in a query parameter; an existing query gets it appended
        // with &.
        assertEquals("https://shop.test/s?sku=a", linkOf("\n", 0));
        assertEquals("https://shop.test/s?ref=mc&sku=a", linkOf("?ref=mc\n", 0));
        assertEquals("https://shop.test/s?sku=c%26d", linkOf("\n", 2));
        // WooCommerce links use product_id and Shopify links use variant_id with quantity 1; a
        // product without ids falls back to the SKU parameter on either platform.
        assertEquals("https://shop.test/s?add-to-cart=7", linkOf("\n  platform: woocommerce\n", 0));
        assertEquals("https://shop.test/s?sku=c%26d", linkOf("\n  platform: woocommerce\n", 2));
        assertEquals("https://shop.test/s/cart/70:1", linkOf("\n  platform: shopify\n", 0));
        assertEquals("https://shop.test/s?sku=c%26d", linkOf("\n  platform: shopify\n", 2));
        String template = "\n  platform: shopify\n  link_template: '{base}/p/{product_id}-{variant_id}/{sku}'\n";
        assertEquals("https://shop.test/s/p/7-70/a", linkOf(template, 0));
        // Missing ids become empty text in the template, while a product's own url replaces any
        // built link.
        assertEquals("https://shop.test/s/p/-/c%26d", linkOf(template, 2));
        assertEquals("https://other.test/b", linkOf(template, 1));
    }

    @Test
    void oneRowChestGetsARowForNavAndAShiftClickKeepsOwnItemsOut() throws Exception {
        Files.createDirectories(data("").toPath());
        // A one-row chest leaves no room for navigation, so a row is added and the product page
        // opens with 18 slots.
        Files.writeString(data("store_gui.yml").toPath(), "rows: 1\n");
        startWithApi("");
        link("alex", "42");
        post("/api/orders", "{\"order_id\":\"1\",\"customer_id\":\"42\",\"items\":[{\"sku\":\"diamond_pack\",\"quantity\":1}]}");
        run("as alex store");
        assertEquals("[alex] opens \"Store\" (18 slots)", run("click alex 1").get(0));
        String inv = joined("inv alex");
        assertTrue(inv.contains("4: GOLD_INGOT") && inv.contains("7: DIAMOND_SWORD") && inv.contains("13: RED_STAINED_GLASS_PANE x 1, name=« Back")
                && inv.contains("16: LIME_STAINED_GLASS_PANE x 1, name=Next »"), inv);
        // Slot 18 is past the 18 chest slots, in alex's own inventory; the shift-click is
        // cancelled, so the diamonds stay at slot 0 instead of moving into the chest.
        assertEquals(List.of("[click] alex slot 18: cancelled"), run("click alex 18 shift"));
        assertTrue(joined("inv alex").endsWith("alex's items:\n  0: DIAMOND x 8"));
    }

    @Test
    void chestRulesWithoutCategoriesFillerOwnInventoryAndConsole() throws Exception {
        startPlainStore("rows: 2\nfill_empty: true\n");
        assertEquals("[alex] opens \"Store\" (18 slots)", run("as alex store").get(1));
        String inv = joined("inv alex");
        // With fill_empty, unused chest slots get black panes.
        assertTrue(inv.contains("2: PAPER x 1, name=C") && inv.contains("13: BLACK_STAINED_GLASS_PANE x 1"), inv);
        // Slot 9 is inside the chest and cancelled; slot 20 is in alex's own inventory and a plain
        // click there is allowed.
        assertEquals(List.of("[click] alex slot 9: cancelled"), run("click alex 9"));
        assertEquals(List.of("[click] alex slot 20: not cancelled"), run("click alex 20"));
        // From the console the store command only prints the link, since there is no player to
        // open a chest for.
        assertEquals(List.of(LINK), run("store"));
    }
}
