// Stand-in for the Paper API's org.bukkit.command.CommandSender (an Adventure audience in Paper).
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    void sendMessage(String message);
    void sendMessage(Component message);
    boolean hasPermission(String permission);
    String getName();
}
