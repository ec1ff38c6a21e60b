/*
 * Turns a product SKU into in-game effects by looking up its mapping and running each action in
 * order: console commands, permission groups, currency deposits and item grants. The revoke
 * methods undo only permission-group and currency actions, for online or offline players. Every
 * action except a command writes an audit row to the deliveries table on the shared database
 * connection, commits, and bumps the delivery metric. All public methods return false unless the
 * plugin is a MineCommerce instance and the SKU has a mapping.
 */
package org.braretec.mineCommerce.delivery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.braretec.mineCommerce.MineCommerce;
import org.braretec.mineCommerce.config.MappingsLoader;
import org.braretec.mineCommerce.integrations.EconomyService;
import org.braretec.mineCommerce.integrations.PermissionsService;

public class DeliveryService {

    private final JavaPlugin plugin;

    public DeliveryService(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true once the actions have run, whatever their individual outcomes, which are
     * recorded only as deliveries rows. Command actions are queued for the main thread and are not
     * logged.
     */
    public boolean deliverSkuToPlayer(Player player, String sku, String orderId) {
        if (!(plugin instanceof MineCommerce mc)) {
            return false;
        }
        MappingsLoader mappings = mc.getMappingsLoader();
        PermissionsService perms = mc.getPermissionsService();
        EconomyService economy = mc.getEconomyService();
        Optional<MappingsLoader.ProductMapping> opt = mappings.getProduct(sku);
        if (opt.isEmpty()) {
            return false;
        }
        MappingsLoader.ProductMapping product = opt.get();
        Map<String, String> ctx = new HashMap<>();
        ctx.put("player", player.getName());
        ctx.put("uuid", player.getUniqueId().toString());
        // A null order id becomes "", so {order_id} expands to an empty string and the log row
        // stores "".
        ctx.put("order_id", orderId == null ? "" : orderId);
        for (MappingsLoader.Action action : product.actions) {
            switch (action.type) {
                // For player "Steve", the command "give {player} diamond 1" becomes "give Steve
                // diamond 1" before dispatch.
                case COMMAND -> executeCommand(applyPlaceholders(action.command, ctx));
                case PERMISSION_GROUP -> {
                    if (perms != null && perms.isAvailable()) {
                        boolean ok = perms.addGroup(player.getUniqueId(), action.group, action.durationDays);
                        // On success the message is null. On failure it carries a short reason.
                        logDelivery(mc, orderId, "permission_group:" + action.group, ok, ok ? null : "perm grant failed");
                    } else {
                        plugin.getLogger().warning("Permission action skipped (LuckPerms not available)");
                        logDelivery(mc, orderId, "permission_group:" + action.group, false, "LuckPerms not available");
                    }
                }
                case CURRENCY -> {
                    if (economy != null && economy.isAvailable()) {
                        boolean ok = economy.deposit(player, action.amount);
                        logDelivery(mc, orderId, "currency:+" + action.amount, ok, ok ? null : "deposit failed");
                    } else {
                        plugin.getLogger().warning("Currency action skipped (Vault economy not available)");
                        logDelivery(mc, orderId, "currency:+" + action.amount, false, "Vault economy not available");
                    }
                }
                case ITEM -> {
                    boolean ok = giveItemToPlayer(mc, player, action);
                    // Material "diamond" with amount 3 is labelled "item:diamondx3". A null
                    // material gives "item:x3". The label shows the raw amount even though the
                    // grant uses at least 1.
                    logDelivery(mc, orderId, "item:" + safe(action.material) + "x" + action.itemAmount, ok, ok ? null : "item give failed");
                }
            }
        }
        return true;
    }

    /**
     * Returns true if at least one permission or currency revocation was attempted, even if it
     * failed. Command and item actions are ignored.
     */
    public boolean revokeSkuFromPlayer(Player player, String sku, String orderId) {
        if (!(plugin instanceof MineCommerce mc)) return false;
        MappingsLoader mappings = mc.getMappingsLoader();
        PermissionsService perms = mc.getPermissionsService();
        EconomyService economy = mc.getEconomyService();
        Optional<MappingsLoader.ProductMapping> opt = mappings.getProduct(sku);
        if (opt.isEmpty()) return false;
        MappingsLoader.ProductMapping product = opt.get();
        boolean any = false;
        for (MappingsLoader.Action action : product.actions) {
            switch (action.type) {
                case PERMISSION_GROUP -> {
                    if (perms != null && perms.isAvailable()) {
                        boolean ok = perms.removeGroup(player.getUniqueId(), action.group);
                        logDelivery(mc, orderId, "revoke_permission_group:" + action.group, ok, ok ? null : "perm revoke failed");
                        any = true;
                    } else {
                        logDelivery(mc, orderId, "revoke_permission_group:" + action.group, false, "LuckPerms not available");
                    }
                }
                case CURRENCY -> {
                    // A withdrawal needs a positive amount. An amount of 0 or less takes the else
                    // branch and is logged as failed with the unavailable message.
                    if (economy != null && economy.isAvailable() && action.amount > 0) {
                        boolean ok = economy.withdraw(player, action.amount);
                        logDelivery(mc, orderId, "currency:-" + action.amount, ok, ok ? null : "withdraw failed");
                        any = true;
                    } else {
                        logDelivery(mc, orderId, "currency:-" + action.amount, false, "Vault economy not available");
                    }
                }
                default -> {
                    // no-op
                }
            }
        }
        return any;
    }

    /**
     * Same logic as the online revoke, but works on an OfflinePlayer, so it does not need the
     * player to be connected.
     */
    public boolean revokeSkuFromOffline(OfflinePlayer player, String sku, String orderId) {
        if (!(plugin instanceof MineCommerce mc)) return false;
        MappingsLoader mappings = mc.getMappingsLoader();
        PermissionsService perms = mc.getPermissionsService();
        EconomyService economy = mc.getEconomyService();
        Optional<MappingsLoader.ProductMapping> opt = mappings.getProduct(sku);
        if (opt.isEmpty()) return false;
        MappingsLoader.ProductMapping product = opt.get();
        boolean any = false;
        for (MappingsLoader.Action action : product.actions) {
            switch (action.type) {
                case PERMISSION_GROUP -> {
                    if (perms != null && perms.isAvailable()) {
                        boolean ok = perms.removeGroup(player.getUniqueId(), action.group);
                        logDelivery(mc, orderId, "revoke_permission_group:" + action.group, ok, ok ? null : "perm revoke failed");
                        any = true;
                    } else {
                        logDelivery(mc, orderId, "revoke_permission_group:" + action.group, false, "LuckPerms not available");
                    }
                }
                case CURRENCY -> {
                    if (economy != null && economy.isAvailable() && action.amount > 0) {
                        boolean ok = economy.withdraw(player, action.amount);
                        logDelivery(mc, orderId, "currency:-" + action.amount, ok, ok ? null : "withdraw failed");
                        any = true;
                    } else {
                        logDelivery(mc, orderId, "currency:-" + action.amount, false, "Vault economy not available");
                    }
                }
                default -> {
                }
            }
        }
        return any;
    }

    /**
     * Returns false only if an exception escapes. Items that do not fit in the inventory are
     * dropped at the player's feet, and the method still returns true.
     */
    private boolean giveItemToPlayer(MineCommerce mc, Player player, MappingsLoader.Action action) {
        try {
            // An unknown or null material name falls back to PAPER.
            Material mat = parseMaterialOrDefault(action.material, Material.PAPER);
            int amount = Math.max(1, action.itemAmount);
            ItemStack item = new ItemStack(mat, amount);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                if (action.displayName != null && !action.displayName.isBlank()) {
                    // Converts & colour codes. For example, "&aVIP" becomes green "VIP".
                    meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', action.displayName));
                }
                if (action.lore != null && !action.lore.isEmpty()) {
                    List<String> lore = new ArrayList<>();
                    for (String l : action.lore) {
                        lore.add(ChatColor.translateAlternateColorCodes('&', l));
                    }
                    meta.setLore(lore);
                }
                if (action.enchantments != null) {
                    for (Map.Entry<String, Integer> e : action.enchantments.entrySet()) {
                        // Looks enchantments up by their upper-cased legacy name and skips unknown
                        // ones. Each level is raised to at least 1. The true flag allows levels
                        // above the normal maximum, and a per-enchantment failure is ignored.
                        Enchantment ench = Enchantment.getByName(e.getKey().toUpperCase());
                        if (ench != null) {
                            try {
                                meta.addEnchant(ench, Math.max(1, e.getValue()), true);
                            } catch (Exception ignored) {}
                        }
                    }
                }
                if (action.pdc != null && !action.pdc.isEmpty()) {
                    PersistentDataContainer pdc = meta.getPersistentDataContainer();
                    for (Map.Entry<String, String> e : action.pdc.entrySet()) {
                        // Keys are namespaced to this plugin after sanitising. For example, "Rank
                        // Tier" becomes "rank_tier", and the value is stored as a string.
                        NamespacedKey key = new NamespacedKey(mc, sanitizeKey(e.getKey()));
                        pdc.set(key, PersistentDataType.STRING, e.getValue());
                    }
                }
                item.setItemMeta(meta);
            }
            // addItem returns the stacks that did not fit, keyed by their index in the request.
            HashMap<Integer, ItemStack> notFit = player.getInventory().addItem(item);
            if (!notFit.isEmpty()) {
                // Drop leftovers at player's location
                for (ItemStack is : notFit.values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), is);
                }
            }
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to give item: " + e.getMessage());

            return false;
        }
    }

    /**
     * Lower-cases the key, then replaces each run of disallowed characters with one underscore.
     * For example, "My Key!!" becomes "my_key_".
     */
    private static String sanitizeKey(String key) {
        return key.toLowerCase().replaceAll("[^a-z0-9_.-]+", "_");
    }

    /**
     * Catches any exception, including a null name, and returns the default.
     */
    private static Material parseMaterialOrDefault(String s, Material def) {
        try { return Material.valueOf(s.toUpperCase()); } catch (Exception e) { return def; }
    }

    private static String safe(String s) { return s == null ? "" : s; }

    /**
     * Inserts a row with a random UUID id and the current epoch second, then commits. That commit
     * also commits any other pending work on the shared connection. The metric is bumped only
     * after a successful commit, and SQL errors are logged, not thrown.
     */
    private void logDelivery(MineCommerce mc, String orderId, String action, boolean success, String message) {
        try {
            Connection c = mc.getDatabaseManager().getConnection();
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO deliveries (id, order_id, action, success, message, created_at) VALUES (?,?,?,?,?,?)")) {
                ps.setString(1, UUID.randomUUID().toString());
                ps.setString(2, orderId == null ? "" : orderId);
                ps.setString(3, action);
                ps.setInt(4, success ? 1 : 0);
                ps.setString(5, message);
                ps.setLong(6, Instant.now().getEpochSecond());
                ps.executeUpdate();
            }
            c.commit();
            if (mc.getMetricsService() != null) {
                mc.getMetricsService().incDeliveries(success);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to log delivery: " + e.getMessage());

        }
    }

    /**
     * runTask puts the command on the server's main thread, so it runs on a later tick as the
     * console sender. Its result is never checked.
     */
    private void executeCommand(String command) {
        // Ensure we run on main thread
        Bukkit.getScheduler().runTask(plugin, () ->
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), stripLeadingSlash(command))
        );
    }

    /**
     * Removes only one leading slash. For example, "/say hi" becomes "say hi".
     */
    private static String stripLeadingSlash(String s) {
        return s.startsWith("/") ? s.substring(1) : s;
    }

    /**
     * Each {key} is replaced literally by its value. Placeholders not in the map stay in the text
     * unchanged.
     */
    private static String applyPlaceholders(String input, Map<String, String> ctx) {
        String out = input;
        for (Map.Entry<String, String> e : ctx.entrySet()) {
            out = out.replace("{" + e.getKey() + "}", e.getValue());
        }
        return out;
    }
}
