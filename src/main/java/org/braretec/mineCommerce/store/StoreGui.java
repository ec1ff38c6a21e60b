/*
 * Chest-inventory store for Java players. Each open method builds an inventory, records per player
 * a slot-to-value map in openViews, then opens it. onClick finds that map and checks the view
 * title against the configured titles. It then acts on the value: "cat:" values open that
 * category's products, "nav:" values change page or go back, and any other value is a SKU that
 * closes the inventory and sends a clickable purchase link.
 */
package org.braretec.mineCommerce.store;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.braretec.mineCommerce.MineCommerce;
import org.braretec.mineCommerce.config.MappingsLoader;

public class StoreGui implements Listener {
    private final MineCommerce plugin;
    // Map of player UUID to slot->value map of the open view
    private final Map<UUID, Map<Integer, String>> openViews = new HashMap<>();

    private enum View { CATEGORIES, PRODUCTS }
    /**
     * Holds which view, category key and page a player was last shown.
     */
    private static class State { View view; String categoryKey; int page; State(View v, String c, int p){this.view=v;this.categoryKey=c;this.page=p;} }
    private final Map<UUID, State> states = new HashMap<>();

    public StoreGui(MineCommerce plugin) { this.plugin = plugin; }

    public void open(Player player) {
        if (!plugin.getMappingsLoader().getCategories().isEmpty()) {
            openCategories(player);
        } else {
            openProducts(player, null, 0);
        }
    }

    /**
     * Slots are filled from 0 in map order, and categories beyond the inventory size are dropped.
     * This view has no navigation row.
     */
    private void openCategories(Player player) {
        StoreGuiConfig cfg = plugin.getStoreGuiConfig();
        // Clamps rows times 9 into 9 to 54, one to six chest rows.
        int size = Math.min(54, Math.max(9, cfg.getRows() * 9));
        Inventory inv = Bukkit.createInventory(player, size, cfg.getCategoriesTitle());
        Map<Integer,String> slots = new HashMap<>();
        int i = 0;
        for (Map.Entry<String, MappingsLoader.Category> e : plugin.getMappingsLoader().getCategories().entrySet()) {
            if (i >= size) break;
            MappingsLoader.Category c = e.getValue();
            Material mat = parseMat(c.icon, Material.CHEST);
            ItemStack item = new ItemStack(mat);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(ChatColor.GOLD + safe(c.name));
                java.util.List<String> lore = new ArrayList<>();
                if (c.description != null) lore.add(ChatColor.GRAY + c.description);
                lore.add(ChatColor.YELLOW + "Click to view");
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
            inv.setItem(i, item);
            slots.put(i, "cat:" + e.getKey());
            i++;
        }
        // Filling runs after the real items are placed, so it only covers slots left empty.
        if (cfg.isFillEmpty()) fillEmpty(inv);
        states.put(player.getUniqueId(), new State(View.CATEGORIES, null, 0));
        // The slot map is stored before the inventory opens, so the first click already finds it.
        openViews.put(player.getUniqueId(), slots);
        player.openInventory(inv);
    }

    /**
     * The requested page is clamped into range. Products fill the top slots, and the bottom row
     * carries Prev, Back and Next buttons when paging or categories call for them.
     */
    private void openProducts(Player player, String categoryKey, int page) {
        StoreGuiConfig cfg = plugin.getStoreGuiConfig();
        int rows = cfg.getRows();
        int invSize = Math.min(54, Math.max(9, rows * 9));
        // Bottom row is kept for nav when rows>=2
        int contentSlots = (rows >= 2) ? (rows - 1) * 9 : rows * 9;
        List<MappingsLoader.ProductMapping> list;
        if (categoryKey == null) list = new ArrayList<>(plugin.getMappingsLoader().getAll());
        else list = plugin.getMappingsLoader().getProductsForCategory(categoryKey);
        // Sort by name, falling back to SKU
        list.sort(Comparator.comparing(pm -> pm.name != null ? pm.name : pm.sku));

        // An empty list still counts as one page. For example, 30 products in 27 slots give
        // ceil(1.11) = 2 pages, and a requested page of 5 becomes page 1.
        int totalPages = Math.max(1, (int)Math.ceil(list.size() / (double)contentSlots));
        int current = Math.max(0, Math.min(page, totalPages - 1));
        // Navigation is needed for paging, or for the Back button whenever categories exist.
        boolean needNav = totalPages > 1 || !plugin.getMappingsLoader().getCategories().isEmpty();
        // A single row has no room for nav beside the products, so a second row is added for it.
        if (rows < 2 && needNav) invSize = 18;
        Inventory inv = Bukkit.createInventory(player, invSize, cfg.getTitle());
        Map<Integer,String> slots = new HashMap<>();
        // Page 1 with 27 slots starts at product index 27.
        int start = current * contentSlots;
        for (int i = 0; i < contentSlots && start + i < list.size(); i++) {
            MappingsLoader.ProductMapping p = list.get(start + i);
            Material mat = resolveIcon(cfg, p);
            ItemStack item = new ItemStack(mat);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(ChatColor.GOLD + safe(p.name));
                List<String> lore = new ArrayList<>();
                for (String line : cfg.getLore()) lore.add(applyPlaceholders(line, p));
                meta.setLore(color(lore));
                item.setItemMeta(meta);
            }
            inv.setItem(i, item);
            slots.put(i, p.sku);
        }

        // Bottom nav row
        int base = invSize - 9;
        if (needNav) {
            // Prev
            if (current > 0) {
                inv.setItem(base + 1, makeButton(cfg.getPrevBtn()));
            }
            // Back to categories
            if (!plugin.getMappingsLoader().getCategories().isEmpty()) {
                inv.setItem(base + 4, makeButton(cfg.getBackBtn()));
            }
            // Next
            if (current < totalPages - 1) {
                inv.setItem(base + 7, makeButton(cfg.getNextBtn()));
            }
            // Wire slot values
            if (current > 0) slots.put(base + 1, "nav:prev:" + (current - 1) + ":" + safe(categoryKey));
            if (!plugin.getMappingsLoader().getCategories().isEmpty()) slots.put(base + 4, "nav:back");
            if (current < totalPages - 1) slots.put(base + 7, "nav:next:" + (current + 1) + ":" + safe(categoryKey));
        }

        if (cfg.isFillEmpty()) fillEmpty(inv);
        states.put(player.getUniqueId(), new State(View.PRODUCTS, categoryKey, current));
        openViews.put(player.getUniqueId(), slots);
        player.openInventory(inv);
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        Map<Integer,String> slots = openViews.get(p.getUniqueId());
        // Players with no recorded view are ignored.
        if (slots == null) return;
        String title = e.getView().getTitle();
        if (title == null) return;
        String stripped = ChatColor.stripColor(title);
        String prodTitle = ChatColor.stripColor(plugin.getStoreGuiConfig().getTitle());
        String catTitle = ChatColor.stripColor(plugin.getStoreGuiConfig().getCategoriesTitle());
        // Only views whose color-stripped title matches the product or category title are handled.
        if (!(stripped.equals(prodTitle) || stripped.equals(catTitle))) return;
        int slot = e.getRawSlot();
        // A raw slot past the top inventory means the player's own inventory, which is left
        // interactive, except for a shift-click, which would move the item into the store.
        if (slot < 0 || slot >= e.getInventory().getSize()) {
            if (e.isShiftClick()) e.setCancelled(true);
            return;
        }
        // Every click in the store's own slots is cancelled, so items cannot be taken out.
        e.setCancelled(true);
        String sku = slots.get(slot);
        if (sku == null) return;
        if (sku.startsWith("cat:")) {
            String key = sku.substring(4);
            openProducts(p, key, 0);
            return;
        }
        if (sku.startsWith("nav:")) {
            // For example, "nav:next:2:tools" splits into nav, next, 2 and tools. "nav:next:2:"
            // has its trailing empty part dropped by split, so it gives length 3 and the category
            // becomes null.
            String[] parts = sku.split(":");
            if (parts.length >= 2) {
                switch (parts[1]) {
                    case "back" -> openCategories(p);
                    case "prev" -> {
                        int page = Integer.parseInt(parts[2]);
                        String cat = parts.length >= 4 && !parts[3].isEmpty() ? parts[3] : null;
                        openProducts(p, cat, page);
                    }
                    case "next" -> {
                        int page = Integer.parseInt(parts[2]);
                        String cat = parts.length >= 4 && !parts[3].isEmpty() ? parts[3] : null;
                        openProducts(p, cat, page);
                    }
                }
            }
            return;
        }
        // Build URL and send clickable message
        String url = StoreLinkBuilder.buildUrl(plugin, sku);
        p.closeInventory();
        sendClickableUrl(p, url);
    }

    /**
     * The product's icon name is upper-cased into a Material constant; a missing or unknown name
     * uses the configured default icon.
     */
    private static Material resolveIcon(StoreGuiConfig cfg, MappingsLoader.ProductMapping p) {
        if (p.icon != null) {
            try { return Material.valueOf(p.icon.toUpperCase()); } catch (Exception ignored) {}
        }
        return cfg.getDefaultIcon();
    }

    private static String safe(String s) { return s == null ? "" : s; }

    /**
     * Turns & color codes into section-sign codes line by line, in a new list.
     */
    private static java.util.List<String> color(java.util.List<String> in) {
        java.util.List<String> out = new ArrayList<>();
        for (String s : in) out.add(ChatColor.translateAlternateColorCodes('&', s));
        return out;
    }

    /**
     * Color codes are translated after substitution, so & codes inside product names or
     * descriptions also take effect. A negative price shows as "-".
     */
    private static String applyPlaceholders(String line, MappingsLoader.ProductMapping p) {
        String desc = (p.description != null ? p.description : "");
        String price = (p.price >= 0) ? String.format(java.util.Locale.US, "%.2f", p.price) : "-";
        return ChatColor.translateAlternateColorCodes('&', line
            .replace("{name}", safe(p.name))
            .replace("{sku}", safe(p.sku))
            .replace("{description}", desc)
            .replace("{price}", price)
        );
    }

    private static ItemStack makeButton(StoreGuiConfig.ButtonDef def) {
        ItemStack item = new ItemStack(def.icon);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(def.name);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * A null or unknown name throws inside the try, so the fallback is returned.
     */
    private static Material parseMat(String m, Material fallback) {
        try { return Material.valueOf(m.toUpperCase()); } catch (Exception e) { return fallback; }
    }

    /**
     * A pane with a single-space name is placed in every slot that is still null.
     */
    private static void fillEmpty(Inventory inv) {
        ItemStack filler = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta fm = filler.getItemMeta();
        if (fm != null) { fm.setDisplayName(" "); filler.setItemMeta(fm); }
        for (int s = 0; s < inv.getSize(); s++) if (inv.getItem(s) == null) inv.setItem(s, filler);
    }

    /**
     * Sends an Adventure component whose URL part opens the browser on click and shows a hint on
     * hover.
     */
    private void sendClickableUrl(Player p, String url) {
        net.kyori.adventure.text.Component msg = net.kyori.adventure.text.Component
            .text("Click to open purchase: ", net.kyori.adventure.text.format.NamedTextColor.AQUA)
            .append(
                net.kyori.adventure.text.Component.text(url,
                        net.kyori.adventure.text.format.NamedTextColor.BLUE,
                        net.kyori.adventure.text.format.TextDecoration.UNDERLINED)
                    .hoverEvent(net.kyori.adventure.text.event.HoverEvent.showText(
                        net.kyori.adventure.text.Component.text("Open in browser")))
                    .clickEvent(net.kyori.adventure.text.event.ClickEvent.openUrl(url))
            );
        p.sendMessage(msg);
    }
}
