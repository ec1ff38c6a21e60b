/*
 * Handles /store. Every sender gets a clickable link to the configured store URL. A player also
 * gets the in-game store: a Bedrock form when BedrockUIService exists and reports the player as
 * Bedrock, otherwise the StoreGui shared with the event listener.
 */
package org.braretec.mineCommerce.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.braretec.mineCommerce.MineCommerce;

public class StoreCommand implements CommandExecutor {
    private final MineCommerce plugin;
    private final org.braretec.mineCommerce.store.StoreGui storeGui;

    public StoreCommand(MineCommerce plugin, org.braretec.mineCommerce.store.StoreGui storeGui) {
        this.plugin = plugin;
        this.storeGui = storeGui;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Only players are permission-checked, so the console always receives the link.
        if (sender instanceof Player && !sender.hasPermission("minecommerce.store")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }

        // Falls back to the placeholder URL when server.store_url is unset.
        String url = plugin.getConfig().getString("server.store_url", "https://example.com/store");
        Component msg = Component.text("Visit our store: ", NamedTextColor.AQUA)
                .append(
                        Component.text(url, NamedTextColor.BLUE, TextDecoration.UNDERLINED)
                                .hoverEvent(HoverEvent.showText(Component.text("Open in browser")))
                                .clickEvent(ClickEvent.openUrl(url))
                );
        sender.sendMessage(msg);

        // If player, open the store GUI
        if (sender instanceof Player p) {
            // Prefer Bedrock native forms if player is Bedrock
            org.braretec.mineCommerce.store.BedrockUIService bedrock = plugin.getBedrockUIService();
            // The Bedrock service is null unless Floodgate or Geyser was present at enable, hence
            // the null check before isBedrock.
            if (bedrock != null && bedrock.isBedrock(p)) {
                bedrock.open(p);
            } else {
                storeGui.open(p);
            }
        }
        return true;
    }
}
