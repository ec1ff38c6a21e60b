/*
 * Implements /revoke <player> <sku> [orderId], which reverses the actions mapped to a SKU for one
 * player through DeliveryService. Both execution and tab completion need minecommerce.revoke or
 * minecommerce.admin. The target becomes an online player when possible, matched by exact name and
 * then by UUID. Otherwise it becomes an OfflinePlayer, and the online or offline revoke method is
 * chosen to match. Tab completion offers online player names and every SKU known to
 * MappingsLoader.
 */
package org.braretec.mineCommerce.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.braretec.mineCommerce.MineCommerce;
import org.braretec.mineCommerce.config.MappingsLoader;

public class RevokeCommand implements CommandExecutor, TabCompleter {
    private final MineCommerce plugin;

    public RevokeCommand(MineCommerce plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("minecommerce.revoke") && !sender.hasPermission("minecommerce.admin")) {
            sender.sendMessage(ChatColor.RED + "No permission.");
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(ChatColor.YELLOW + "Usage: /" + label + " <player> <sku> [orderId]");
            return true;
        }
        String target = args[0];
        String sku = args[1];
        // Without a third argument the revocation is recorded against order id "manual", e.g.
        // "/revoke somePlayer vip" uses "manual".
        String orderId = args.length >= 3 ? args[2] : "manual";

        // Try online player first
        Player online = Bukkit.getPlayerExact(target);
        if (online == null) {
            // Maybe target is UUID
            try {
                // A UUID string never matches a player name, so this second lookup lets admins
                // target online players by UUID; a non-UUID string throws and is ignored.
                java.util.UUID u = java.util.UUID.fromString(target);
                online = Bukkit.getPlayer(u);
            } catch (IllegalArgumentException ignored) {}
        }

        if (online != null) {
            // A false result is reported as no revocable actions for that SKU.
            boolean any = plugin.getDeliveryService().revokeSkuFromPlayer(online, sku, orderId);
            if (any) sender.sendMessage(ChatColor.GREEN + "Revocation executed for " + online.getName() + " sku=" + sku);
            else sender.sendMessage(ChatColor.YELLOW + "No revocable actions found for sku=" + sku + ". Check mappings.");
        } else {
            // Offline fallback: resolve an OfflinePlayer by UUID, or by name if the target is not a UUID
            org.bukkit.OfflinePlayer offline = null;
            try {
                // A parseable UUID resolves by id; any other string falls back to the name lookup.
                java.util.UUID u = java.util.UUID.fromString(target);
                offline = Bukkit.getOfflinePlayer(u);
            } catch (IllegalArgumentException ignored) {
                offline = Bukkit.getOfflinePlayer(target);
            }
            // Guards against a lookup that yields no player or no id before the offline revoke is
            // attempted.
            if (offline == null || offline.getUniqueId() == null) {
                sender.sendMessage(ChatColor.RED + "Unknown player: " + target);
                return true;
            }
            boolean any = plugin.getDeliveryService().revokeSkuFromOffline(offline, sku, orderId);
            // An offline player may have no recorded name, in which case the UUID is shown
            // instead.
            if (any) sender.sendMessage(ChatColor.GREEN + "Revocation executed for offline player " + (offline.getName() == null ? offline.getUniqueId() : offline.getName()) + " sku=" + sku);
            else sender.sendMessage(ChatColor.YELLOW + "No revocable actions found for sku=" + sku + ". Check mappings.");
        }
        return true;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        if (!sender.hasPermission("minecommerce.revoke") && !sender.hasPermission("minecommerce.admin")) return List.of();
        if (args.length == 1) {
            List<String> names = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) names.add(p.getName());
            return filter(names, args[0]);
        }
        if (args.length == 2) {
            MappingsLoader mappings = plugin.getMappingsLoader();
            List<String> skus = new ArrayList<>();
            // Suggests every mapped SKU, regardless of what the target player has bought.
            for (MappingsLoader.ProductMapping pm : mappings.getAll()) skus.add(pm.sku);
            return filter(skus, args[1]);
        }
        return List.of();
    }

    private List<String> filter(List<String> opts, String prefix) {
        String p = prefix.toLowerCase();
        List<String> out = new ArrayList<>();
        for (String s : opts) if (s.toLowerCase().startsWith(p)) out.add(s);
        return out;
    }
}
