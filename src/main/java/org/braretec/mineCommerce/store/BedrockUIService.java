/*
 * Shows the store to Bedrock players as Cumulus forms, sent through Floodgate or, failing that,
 * through a Geyser connection looked up by reflection. open checks the player, then shows a
 * category list when any categories are mapped, otherwise a flat product list. A category button
 * reopens the product list for that key, and a product button leads to a confirm modal whose
 * Confirm gives a QR map and the store link. Whenever a form cannot be sent, the player gets a
 * link in chat and a QR map instead.
 */
package org.braretec.mineCommerce.store;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.form.ModalForm;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.cumulus.response.SimpleFormResponse;
import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.floodgate.api.player.FloodgatePlayer;
import org.braretec.mineCommerce.MineCommerce;
import org.braretec.mineCommerce.config.MappingsLoader;

public class BedrockUIService {
    private final MineCommerce plugin;

    public BedrockUIService(MineCommerce plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true when Floodgate reports the UUID or Geyser has a connection for it. Any
     * Throwable from the Floodgate check, such as its classes being absent, just moves on to the
     * Geyser lookup.
     */
    public boolean isBedrock(Player player) {
        // Prefer Floodgate when it is available
        try {
            if (FloodgateApi.getInstance() != null) {
                if (FloodgateApi.getInstance().isFloodgatePlayer(player.getUniqueId())) {
                    return true;
                }
            }
        } catch (Throwable ignored) {}
        // Try Geyser connection by UUID (looked up reflectively). getGeyserConnection unwraps an
        // Optional, so an empty one does not count as Bedrock.
        return getGeyserConnection(player) != null;
    }

    /**
     * Java players get nothing here, so callers can show the chest GUI to them instead.
     */
    public void open(Player player) {
        if (!isBedrock(player)) {
            return; // let server fallback UIs take over
        }
        // Decide level based on content existence
        if (!plugin.getMappingsLoader().getCategories().isEmpty()) {
            openCategories(player);
        } else {
            openProducts(player, null);
        }
    }

    private void openCategories(Player player) {
        getFloodgatePlayer(player);
        Map<String, MappingsLoader.Category> categories = plugin.getMappingsLoader().getCategories();
        SimpleForm.Builder form = SimpleForm.builder()
            .title("Store Categories")
            .content("Select a category")
            .closedOrInvalidResultHandler(() -> {})
            .validResultHandler((SimpleFormResponse response) -> {
                // Buttons are added below in the map's entrySet order, so copying keySet in that
                // same iteration order turns the clicked index back into the category key.
                int idx = response.clickedButtonId();
                String key = new ArrayList<>(categories.keySet()).get(idx);
                // The next form is opened through the scheduler, which runs it as a task on the
                // server's main thread.
                Bukkit.getScheduler().runTask(plugin, () -> openProducts(player, key));
            });
        // Defaults to true, so image buttons are used unless the config turns them off.
        boolean useImages = plugin.getConfig().getBoolean("sync.image_as_button", true);
        for (Map.Entry<String, MappingsLoader.Category> e : categories.entrySet()) {
            MappingsLoader.Category cat = e.getValue();
            // A blank or missing image URL falls back to a text-only button.
            if (useImages && cat.image != null && !cat.image.isBlank()) {
                form.button(cat.name, org.geysermc.cumulus.util.FormImage.of(org.geysermc.cumulus.util.FormImage.Type.URL, cat.image));
            } else {
                form.button(cat.name);
            }
        }
        if (!sendForm(player, form.build())) {
            fallbackNoForms(player);
        }
    }

    /**
     * A Throwable from the lookup, such as missing Floodgate classes, counts as Floodgate being
     * absent.
     */
    private boolean hasFloodgate() {
        try {
            return FloodgateApi.getInstance() != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Returns null both when Floodgate is unavailable and when it has no player for this UUID.
     */
    private FloodgatePlayer getFloodgatePlayer(Player player) {
        try {
            FloodgateApi api = FloodgateApi.getInstance();
            return api != null ? api.getPlayer(player.getUniqueId()) : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Resolves the Geyser API by class name, so this runs whether or not those classes are
     * present; any failure yields null. An Optional result is unwrapped to its value or null, and
     * any other non-null result is returned as is.
     */
    private Object getGeyserConnection(Player player) {
        try {
            Class<?> apiCls = Class.forName("org.geysermc.geyser.api.GeyserApi");
            Object api = apiCls.getMethod("api").invoke(null);
            Object optional = apiCls.getMethod("connectionByUuid", UUID.class).invoke(api, player.getUniqueId());
            if (optional == null) return null;
            if (optional instanceof java.util.Optional<?> opt) {
                return opt.orElse(null);
            }
            return optional;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns true once either route has accepted the form; false tells the caller to use the chat
     * link and QR fallback.
     */
    private boolean sendForm(Player player, Form form) {
        // Try Floodgate first
        try {
            FloodgatePlayer fp = getFloodgatePlayer(player);
            if (fp != null) {
                // Any failure falls through to the Geyser path.
                fp.sendForm(form);
                return true;
            }
        } catch (Throwable ignored) {}
        // Try Geyser reflectively
        try {
            Object conn = getGeyserConnection(player);
            if (conn == null) return false;
            // getMethod needs the declared parameter type, so the Form interface is looked up
            // rather than the form's concrete class.
            Class<?> formIface = Class.forName("org.geysermc.cumulus.form.Form");
            conn.getClass().getMethod("sendForm", formIface).invoke(conn, form);
            return true;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * The store URL comes from server.store_url, with a built-in default when the key is unset.
     */
    private void fallbackNoForms(Player player) {
        String url = plugin.getConfig().getString("server.store_url", "https://example.com/store");
        player.sendMessage(ChatColor.AQUA + "Link: " + ChatColor.UNDERLINE + url);
        // Give a QR map of the store link on the main thread
        Bukkit.getScheduler().runTask(plugin, () -> {
            org.bukkit.inventory.ItemStack map = QRMapUtil.createQrMap(plugin, url, "Open Store");
            if (map != null) {
                player.getInventory().addItem(map);
            }
        });
    }

    /**
     * Same link-and-map delivery as the no-forms fallback, but the link points at one SKU through
     * StoreLinkBuilder.
     */
    private void sendLinkAndQr(Player player, String sku) {
        String url = StoreLinkBuilder.buildUrl(plugin, sku);
        player.sendMessage(ChatColor.AQUA + "Link: " + ChatColor.UNDERLINE + url);
        Bukkit.getScheduler().runTask(plugin, () -> {
            org.bukkit.inventory.ItemStack map = QRMapUtil.createQrMap(plugin, url, "Open Store");
            if (map != null) {
                player.getInventory().addItem(map);
            }
        });
    }

    /**
     * A null key lists every mapping, copied into a new list before sorting; a category key sorts
     * the list returned for that category.
     */
    private void openProducts(Player player, String categoryKey) {
        List<MappingsLoader.ProductMapping> list = (categoryKey == null)
            ? new ArrayList<>(plugin.getMappingsLoader().getAll())
            : plugin.getMappingsLoader().getProductsForCategory(categoryKey);
        list.sort(Comparator.comparing(pm -> pm.name != null ? pm.name : pm.sku));

        SimpleForm.Builder form = SimpleForm.builder()
            .title("Store")
            .content("Choose a product")
            .closedOrInvalidResultHandler(() -> {})
            .validResultHandler((SimpleFormResponse response) -> {
                int idx = response.clickedButtonId();
                // In a category view the last button is Back
                if (categoryKey != null && idx == list.size()) {
                    Bukkit.getScheduler().runTask(plugin, () -> openCategories(player));
                    return;
                }
                // Ids outside the product range are ignored.
                if (idx < 0 || idx >= list.size()) return;
                MappingsLoader.ProductMapping p = list.get(idx);
                confirmAndSend(player, p.sku);
            });

        boolean useImages = plugin.getConfig().getBoolean("sync.image_as_button", true);
        for (MappingsLoader.ProductMapping p : list) {
            String label = p.name != null ? p.name : p.sku;
            // A negative price hides the price suffix. Locale.US keeps a dot as the decimal mark,
            // so 4.5 shows as " - $4.50".
            if (p.price >= 0) {
                label += " - $" + String.format(Locale.US, "%.2f", p.price);
            }
            String image = p.image;
            if (useImages && image != null && !image.isBlank()) {
                form.button(label, org.geysermc.cumulus.util.FormImage.of(org.geysermc.cumulus.util.FormImage.Type.URL, image));
            } else {
                form.button(label);
            }
        }
        if (categoryKey != null) {
            form.button("« Back to Categories");
        }
        if (!sendForm(player, form.build())) {
            fallbackNoForms(player);
        }
    }

    /**
     * The URL is built before the modal is shown. Confirm queues the QR map and chat link on the
     * main thread, and Cancel or closing does nothing. If the modal cannot be sent, the link and
     * map are given at once without confirmation.
     */
    private void confirmAndSend(Player player, String sku) {
        String url = StoreLinkBuilder.buildUrl(plugin, sku);
        ModalForm.Builder form = ModalForm.builder()
            .title("Confirm Purchase")
            .content("Open store page for SKU: " + sku + "?\nA QR code map will be given to you.")
            .button1("Confirm")
            .button2("Cancel")
            .closedOrInvalidResultHandler(() -> {})
            .validResultHandler(result -> {
                if (result.clickedFirst()) {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        org.bukkit.inventory.ItemStack map = QRMapUtil.createQrMap(plugin, url, "Open Store");
                        if (map != null) player.getInventory().addItem(map);
                        player.sendMessage(ChatColor.AQUA + "Link: " + ChatColor.UNDERLINE + url);
                    });
                }
            });
        if (!sendForm(player, form.build())) {
            sendLinkAndQr(player, sku);
        }
    }
}
