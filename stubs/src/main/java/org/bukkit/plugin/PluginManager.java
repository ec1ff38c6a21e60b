// Stand-in for the Paper API's org.bukkit.plugin.PluginManager: plug-ins by name and event dispatch to listeners.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Object[]> handlers = new ArrayList<>(); // {plugin, listener, method}
    private final Consumer<Plugin> disabler;

    /** The disabler is the host's way to take a plug-in down (onDisable, its tasks, services). */
    public PluginManager(Consumer<Plugin> disabler) { this.disabler = disabler; }

    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName().toLowerCase(), plugin); }
    public Plugin getPlugin(String name) { return plugins.get(name.toLowerCase()); }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here; Bukkit also scans the listener's declared private
        // ones.
        for (Method m : listener.getClass().getMethods()) {
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1
                    && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                handlers.add(new Object[] {plugin, listener, m});
            }
        }
    }

    public void callEvent(Event event) {
        // Handlers run in registration order, unlike Bukkit, which orders them by EventPriority
        // and honours ignoreCancelled.
        for (Object[] h : new ArrayList<>(handlers)) {
            Method m = (Method) h[2];
            if (!m.getParameterTypes()[0].isInstance(event) || !((Plugin) h[0]).isEnabled()) continue;
            try {
                m.invoke(h[1], event);
            } catch (ReflectiveOperationException e) {
                Logger.getLogger("Server").log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName(), e.getCause());
            }
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        disabler.accept(plugin);
        handlers.removeIf(h -> h[0] == plugin);
    }
}
