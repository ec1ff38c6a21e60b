/*
 * Handles /minecommerce. Players link their game UUID to a store customer with a code and check
 * that link. Holders of minecommerce.admin can reload configuration, start a background sync and
 * list recent order or delivery rows. onCommand lowercases the first argument and dispatches on
 * it, sends usage text for missing or unknown arguments, and returns true on every path so Bukkit
 * never prints the plugin.yml usage. Tab completion follows the same tree and hides the admin
 * branch from senders without the permission.
 */
package org.braretec.mineCommerce.command;

import java.sql.SQLException;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.braretec.mineCommerce.MineCommerce;

public class MineCommerceCommand implements CommandExecutor, TabCompleter {
    private final MineCommerce plugin;

    public MineCommerceCommand(MineCommerce plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (args.length == 0) {
            help(sender, label);
            return true;
        }
        // Lowercasing makes subcommands case-insensitive, e.g. "STATUS" reaches the status branch.
        String sub = args[0].toLowerCase();
        switch (sub) {
            case "link":
                // Linking is keyed on the player's UUID, so the console and other non-player
                // senders are refused.
                if (sender instanceof Player p) {
                    if (args.length < 2) {
                        sender.sendMessage(ChatColor.YELLOW + "Usage: /" + label + " link <code>");
                        return true;
                    }
                    String code = args[1];
                    try {
                        // A false result is reported as an invalid or expired code. An
                        // SQLException gives the player a generic error and puts its message in
                        // the server log.
                        boolean ok = plugin.getLinkService().claimCode(p.getUniqueId(), code);
                        if (ok) {
                            sender.sendMessage(ChatColor.GREEN + "Linked successfully.");
                        } else {
                            sender.sendMessage(ChatColor.RED + "Invalid or expired code.");
                        }
                    } catch (SQLException e) {
                        sender.sendMessage(ChatColor.RED + "An error occurred while linking. Check console.");
                        plugin.getLogger().severe("Link error: " + e.getMessage());
                    }
                    return true;
                } else {
                    sender.sendMessage(ChatColor.RED + "Only players can link.");
                    return true;
                }
            case "status":
                if (sender instanceof Player p) {
                    try {
                        // A null customer id means this UUID has no link.
                        String cid = plugin.getLinkService().getLinkedCustomerId(p.getUniqueId());
                        if (cid == null) {
                            sender.sendMessage(ChatColor.YELLOW + "Not linked.");
                        } else {
                            sender.sendMessage(ChatColor.GREEN + "Linked to customer: " + ChatColor.WHITE + cid);
                        }
                    } catch (SQLException e) {
                        sender.sendMessage(ChatColor.RED + "Could not fetch status.");
                    }
                    return true;
                } else {
                    sender.sendMessage(ChatColor.YELLOW + "Usage is only for players.");
                    return true;
                }
            case "admin":
                // The permission is checked before the action is parsed, so unprivileged senders
                // never see the admin usage line.
                if (!sender.hasPermission("minecommerce.admin")) {
                    sender.sendMessage(ChatColor.RED + "No permission.");
                    return true;
                }
                // With no action, or with one not listed below, the sender gets the admin usage
                // line.
                if (args.length >= 2) {
                    String action = args[1].toLowerCase();
                    switch (action) {
                        case "reload":
                            // Reloads the Bukkit config first, then the SKU mappings and the store
                            // GUI layout; the GUI config is null-checked before use.
                            plugin.reloadConfig();
                            plugin.getMappingsLoader().load();
                            if (plugin.getStoreGuiConfig() != null) {
                                plugin.getStoreGuiConfig().load();
                            }
                            sender.sendMessage(ChatColor.GREEN + "MineCommerce reloaded (config, mappings, GUI).");
                            return true;
                        case "sync":
                            // Run sync asynchronously
                            sender.sendMessage(ChatColor.GRAY + "Starting sync in background...");
                            // Returns immediately. The sync service gets the plugin logger, so its
                            // outcome goes to the console while the sender only sees the start
                            // message.
                            plugin.getCommerceSyncService().syncNowAsync(plugin.getLogger());
                            return true;
                        case "logs":
                            // Print recent deliveries (or orders)
                            String kind = args.length >= 3 ? args[2].toLowerCase() : "deliveries";
                            int limit = 10;
                            if (args.length >= 4) {
                                // The limit is clamped to 1..100, and a non-number keeps 10, e.g.
                                // "0" gives 1, "500" gives 100 and "abc" gives 10.
                                try { limit = Math.max(1, Math.min(100, Integer.parseInt(args[3]))); } catch (NumberFormatException ignored) {}
                            }
                            printLogs(sender, kind, limit);
                            return true;
                        default:
                            sender.sendMessage(ChatColor.YELLOW + "Admin commands: reload, sync, logs [deliveries|orders] [limit]");
                            return true;
                    }
                }
                sender.sendMessage(ChatColor.YELLOW + "Admin commands: reload, sync, logs [deliveries|orders] [limit]");
                return true;
            default:
                help(sender, label);
                return true;
        }
    }

    /**
     * Admin lines appear only for holders of minecommerce.admin, matching onCommand; label echoes
     * the alias the sender typed.
     */
    private void help(CommandSender sender, String label) {
        sender.sendMessage(ChatColor.AQUA + "MineCommerce" + ChatColor.GRAY + " — Commands");
        sender.sendMessage(ChatColor.YELLOW + "/" + label + " link <code>" + ChatColor.GRAY + " — Link your store account");
        sender.sendMessage(ChatColor.YELLOW + "/" + label + " status" + ChatColor.GRAY + " — View link status");
        if (sender.hasPermission("minecommerce.admin")) {
            sender.sendMessage(ChatColor.YELLOW + "/" + label + " admin reload" + ChatColor.GRAY + " — Reload config/mappings");
            sender.sendMessage(ChatColor.YELLOW + "/" + label + " admin sync" + ChatColor.GRAY + " — Sync products/categories from WooCommerce");
            sender.sendMessage(ChatColor.YELLOW + "/" + label + " admin logs [deliveries|orders] [limit]" + ChatColor.GRAY + " — View recent records");
        }
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Each argument position suggests only what is valid there. Returning an empty list rather
        // than null keeps Bukkit from falling back to online player names.
        if (args.length == 1) {
            java.util.List<String> base = new java.util.ArrayList<>(java.util.Arrays.asList("link", "status"));
            if (sender.hasPermission("minecommerce.admin")) base.add("admin");
            return filter(base, args[0]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("admin")) {
            return filter(java.util.List.of("reload", "sync", "logs"), args[1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("logs")) {
            return filter(java.util.List.of("deliveries", "orders"), args[2]);
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("logs")) {
            // These sample limits all lie inside the 1..100 clamp applied in onCommand.
            return filter(java.util.List.of("10","25","50","100"), args[3]);
        }
        return java.util.List.of();
    }

    /**
     * Case-insensitive prefix match that keeps the option's original text, e.g. prefix "Ad" keeps
     * "admin"; an empty prefix keeps every option.
     */
    private java.util.List<String> filter(java.util.List<String> opts, String prefix) {
        String p = prefix.toLowerCase();
        java.util.List<String> out = new java.util.ArrayList<>();
        for (String s : opts) if (s.toLowerCase().startsWith(p)) out.add(s);
        return out;
    }

    private void printLogs(CommandSender sender, String kind, int limit) {
        try {
            // The connection belongs to DatabaseManager and stays open here; try-with-resources
            // closes only the statement and result set.
            java.sql.Connection c = plugin.getDatabaseManager().getConnection();
            if ("orders".equals(kind)) {
                // Orders are listed newest update first, with the row cap bound as a parameter.
                String sql = "SELECT id, player_uuid, status, created_at, updated_at FROM orders ORDER BY updated_at DESC LIMIT ?";
                try (java.sql.PreparedStatement ps = c.prepareStatement(sql)) {
                    ps.setInt(1, limit);
                    try (java.sql.ResultSet rs = ps.executeQuery()) {
                        sender.sendMessage(ChatColor.AQUA + "Orders (" + limit + "):");
                        while (rs.next()) {
                            String id = rs.getString(1);
                            String pu = rs.getString(2);
                            String st = rs.getString(3);
                            // created_at and updated_at are read as longs and printed raw as c=
                            // and u=.
                            long ca = rs.getLong(4);
                            long ua = rs.getLong(5);
                            sender.sendMessage(ChatColor.GRAY + "#" + id + ChatColor.DARK_GRAY + " | " + ChatColor.YELLOW + st + ChatColor.DARK_GRAY + " | player=" + (pu == null ? "" : pu) + " | c=" + ca + " u=" + ua);
                        }
                    }
                }
            } else {
                // Deliveries are listed newest first by created_at.
                String sql = "SELECT order_id, action, success, message, created_at FROM deliveries ORDER BY created_at DESC LIMIT ?";
                try (java.sql.PreparedStatement ps = c.prepareStatement(sql)) {
                    ps.setInt(1, limit);
                    try (java.sql.ResultSet rs = ps.executeQuery()) {
                        sender.sendMessage(ChatColor.AQUA + "Deliveries (" + limit + "):");
                        while (rs.next()) {
                            String oid = rs.getString(1);
                            String act = rs.getString(2);
                            // success is stored as an integer: only 1 prints OK, and any other
                            // value prints ERR.
                            boolean ok = rs.getInt(3) == 1;
                            String msg = rs.getString(4);
                            long ts = rs.getLong(5);
                            sender.sendMessage((ok ? ChatColor.GREEN + "OK" : ChatColor.RED + "ERR") + ChatColor.DARK_GRAY + " | " + ChatColor.GRAY + oid + ChatColor.DARK_GRAY + " | " + ChatColor.YELLOW + act + ChatColor.DARK_GRAY + " | " + (msg == null ? "" : msg) + " | t=" + ts);
                        }
                    }
                }
            }
        } catch (java.sql.SQLException e) {
            // An SQL failure, even partway through the rows, ends with this message; rows already
            // sent stay in chat.
            sender.sendMessage(ChatColor.RED + "Failed to read logs; see console.");
            plugin.getLogger().severe("Log query error: " + e.getMessage());
        }
    }
}
