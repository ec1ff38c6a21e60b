/*
 * Builds a purchase link for a SKU from the plugin config and the SKU's product mapping. A mapped
 * SKU tries each option in order: the mapping's URL override, then the configured link template,
 * then a cart link for the configured platform (WooCommerce by product id, Shopify by variant id).
 * An unmapped SKU, or a mapped one where no option applies, gets the store base URL with a sku
 * query parameter.
 */
package org.braretec.mineCommerce.store;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Optional;

import org.braretec.mineCommerce.MineCommerce;
import org.braretec.mineCommerce.config.MappingsLoader;

public final class StoreLinkBuilder {
    private StoreLinkBuilder() {}

    public static String buildUrl(MineCommerce plugin, String sku) {
        Optional<MappingsLoader.ProductMapping> productMapping = plugin.getMappingsLoader().getProduct(sku);
        String base = plugin.getConfig().getString("server.store_url", "https://example.com/store");

        if (productMapping.isPresent()) {
            MappingsLoader.ProductMapping mapping = productMapping.get();
            if (mapping.urlOverride != null && !mapping.urlOverride.isEmpty()) {
                return mapping.urlOverride;
            }

            String template = plugin.getConfig().getString("server.link_template", "");
            if (template != null && !template.isEmpty()) {
                // Only {sku} is URL-encoded here; base and ids go in as they stand, and a null id
                // becomes an empty string.
                return template
                        .replace("{base}", base)
                        .replace("{sku}", enc(sku))
                        .replace("{product_id}", mapping.productId != null ? mapping.productId : "")
                        .replace("{variant_id}", mapping.variantId != null ? mapping.variantId : "");
            }

            String platform = plugin.getConfig().getString("server.platform", "generic").toLowerCase(Locale.ROOT);
            switch (platform) {
                case "woocommerce":
                    if (mapping.productId != null && !mapping.productId.isEmpty()) {
                        // A base that already has a query string gets "&" instead of "?", so its
                        // existing parameters are kept.
                        return base + (base.contains("?") ? "&" : "?") + "add-to-cart=" + enc(mapping.productId);
                    }
                    // A missing product id falls through to the sku fallback below.
                    break;
                case "shopify":
                    if (mapping.variantId != null && !mapping.variantId.isEmpty()) {
                        // Cart permalink adding one unit of the variant
                        String slash = base.endsWith("/") ? "" : "/";
                        return base + slash + "cart/" + enc(mapping.variantId) + ":1";
                    }
                    break;
                case "generic":
                default:
                    break;
            }
        }

        return base + (base.contains("?") ? "&" : "?") + "sku=" + enc(sku);
    }

    private static String enc(String value) {
        // Form encoding, so spaces become "+" rather than "%20".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
