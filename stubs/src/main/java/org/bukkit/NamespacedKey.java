// Stand-in for the Paper API's org.bukkit.NamespacedKey: namespace:key, the namespace being the plug-in's name.
package org.bukkit;

import org.bukkit.plugin.Plugin;

public record NamespacedKey(String namespace, String key) {
    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(java.util.Locale.ROOT), key);
        // Rejects keys holding '/', which Paper's NamespacedKey accepts.
        if (!key.matches("[a-z0-9_.-]+")) throw new IllegalArgumentException("Invalid key: " + key);
    }

    @Override
    public String toString() { return namespace + ":" + key; }
}
