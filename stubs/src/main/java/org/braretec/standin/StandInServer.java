// Stand-in for the Paper (Minecraft) server: it is not a game server. It loads the plug-ins as Paper
// does (plugin.yml, main class, data folder plugins/<name>, commands, permissions, onEnable/onDisable),
// runs one main thread at 20 ticks a second with async tasks on other threads, hosts stand-ins of the
// Vault economy, LuckPerms and Floodgate plug-ins, and lets a person act as console and players
// through lines typed on standard input.
package org.braretec.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.luckperms.api.LuckPerms;
import net.milkbowl.vault.economy.Economy;
import org.braretec.standin.luckperms.MemoryLuckPerms;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.geysermc.cumulus.form.Form;
import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.floodgate.api.player.FloodgatePlayer;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, BukkitScheduler {
    /** A chest made by createInventory keeps its title for the view that opens it. */
    static class TitledInventory extends Inventory {
        final String title;
        TitledInventory(int size, String title) { super(size); this.title = title; }
    }

    /** A plug-in that the host provides itself (Vault, LuckPerms, floodgate). */
    private record HostPlugin(String getName) implements Plugin {
        @Override
        public boolean isEnabled() { return true; }
    }

    private record Offline(UUID getUniqueId, String getName) implements OfflinePlayer {}

    private record Task(int getTaskId, Plugin plugin, Runnable run, long due, Future<?>[] async, StandInServer server) implements BukkitTask {
        @Override
        public void cancel() { server.cancelTask(getTaskId); }
    }

    private final File dir;
    private final List<String> output = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager(this::disable);
    private final ServicesManager services = new ServicesManager();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<String, StandInPlayer> online = new ConcurrentHashMap<>();
    /** Every player that joined since the start; one who joins again keeps its inventory. */
    private final Map<String, StandInPlayer> known = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, Form> forms = new ConcurrentHashMap<>();
    private final List<JavaPlugin> loaded = new ArrayList<>();
    private final List<Task> syncTasks = new ArrayList<>();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final ScheduledExecutorService async = new ScheduledThreadPoolExecutor(4, r -> {
        Thread t = new Thread(r, "Async task");
        t.setDaemon(true);
        return t;
    });
    private final Thread mainThread = new Thread(this::tickLoop, "Server thread");
    private final MemoryEconomy economy = new MemoryEconomy();
    private MemoryLuckPerms luckPerms;
    private volatile boolean running = true;
    private long tick;

    private final World world = new World() {
        @Override
        public String getName() { return "world"; }

        @Override
        public void dropItemNaturally(Location at, ItemStack item) {
            // Only prints a line and spawns nothing, unlike Paper, which puts an item entity into
            // the world.
            print("[world] dropped " + ChatColor.stripColor(item.toString()) + " at " + at.x() + "," + at.y() + "," + at.z());
        }
    };

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) { print(message); }
        @Override
        public void sendMessage(Component message) { print(plain(message)); }
        @Override
        public boolean hasPermission(String permission) { return true; }
        @Override
        public String getName() { return "CONSOLE"; }
    };

    public StandInServer(File dir) { this.dir = dir; }

    /** Starts a server in dir with its host plug-ins, less those named in without, and loads the plug-ins. */
    public static StandInServer start(File dir, String... without) throws Exception {
        StandInServer s = new StandInServer(dir);
        Bukkit.setServer(s);
        s.mainThread.start();
        s.callSyncMethod(null, () -> { s.startHost(Set.of(without)); return null; }).get();
        return s;
    }

    public static void main(String[] args) throws Exception {
        String without = System.getProperty("standin.without", "");
        StandInServer s = start(new File(System.getProperty("user.dir")), without.isBlank() ? new String[0] : without.split(","));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (s.running && (line = in.readLine()) != null) {
            if (!line.isBlank()) s.run(line.stripLeading());
        }
        if (s.running) s.run("stop");
        System.exit(0);
    }

    private void startHost(Set<String> without) throws Exception {
        if (!without.contains("Vault")) {
            HostPlugin vault = new HostPlugin("Vault");
            pluginManager.addPlugin(vault);
            services.register(Economy.class, economy, vault, ServicePriority.Normal);
        }
        if (!without.contains("LuckPerms")) {
            HostPlugin lp = new HostPlugin("LuckPerms");
            pluginManager.addPlugin(lp);
            luckPerms = new MemoryLuckPerms();
            services.register(LuckPerms.class, luckPerms.register(), lp, ServicePriority.Normal);
        }
        FloodgateApi.setInstance(null);
        if (!without.contains("floodgate")) {
            pluginManager.addPlugin(new HostPlugin("floodgate"));
            FloodgateApi.setInstance(new FloodgateApi());
        }
        File[] jars = new File(dir, "plugins").listFiles((d, n) -> n.endsWith(".jar"));
        if (jars == null || jars.length == 0) {
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
                if (in != null) load(in, getClass().getClassLoader());
            }
        } else {
            // The jars load in the order that listFiles gives, with no depend or softdepend
            // ordering as in Paper. An exception from any jar's plugin.yml or main class ends the
            // whole start, where Paper logs the failure and goes on with the other plug-ins.
            for (File jar : jars) {
                try (JarFile jf = new JarFile(jar); InputStream in = jf.getInputStream(jf.getEntry("plugin.yml"))) {
                    load(in, new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()));
                }
            }
        }
        for (JavaPlugin p : loaded) {
            print("[Server] Enabling " + p.getName());
            p.setEnabled(true);
            try {
                p.onEnable();
            } catch (Throwable t) {
                log(p.getName(), "SEVERE", "Error occurred while enabling " + p.getName() + ": " + t);
                pluginManager.disablePlugin(p);
            }
        }
        print("[Server] Done. Lines: join <name> [bedrock], quit, op, as <name> <command>, tab <name|console> <line>, "
                + "inv, click <name> <slot> [shift], form <name> <button|close>, map <name> <file.png>, balance, groups, stop; else a console command");
    }

    @SuppressWarnings("unchecked")
    private void load(InputStream pluginYml, ClassLoader loader) throws Exception {
        Map<String, Object> desc = new Yaml().load(pluginYml);
        String name = (String) desc.get("name");
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                log(name, r.getLevel().getName(), r.getMessage() + (r.getThrown() == null ? "" : " " + r.getThrown()));
            }
            @Override
            public void flush() {}
            @Override
            public void close() {}
        });
        print("[Server] Loading " + name + " v" + desc.get("version"));
        JavaPlugin.LOADING.set(new Object[] {this, name, new File(dir, "plugins/" + name), logger});
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) Class.forName((String) desc.get("main"), true, loader).getDeclaredConstructor().newInstance();
        } finally {
            JavaPlugin.LOADING.remove();
        }
        Map<String, Map<String, Object>> cmds = (Map<String, Map<String, Object>>) desc.getOrDefault("commands", Map.of());
        cmds.forEach((label, c) -> {
            PluginCommand pc = new PluginCommand(label, plugin);
            // Only the bare label and its aliases are registered; Paper also registers a
            // pluginname:label form for each.
            commands.put(label.toLowerCase(), pc);
            Object aliases = c == null ? null : c.get("aliases");
            for (Object a : aliases instanceof List<?> l ? l : aliases == null ? List.of() : List.of(aliases)) {
                commands.putIfAbsent(a.toString().toLowerCase(), pc);
            }
        });
        Map<String, Map<String, Object>> perms = (Map<String, Map<String, Object>>) desc.getOrDefault("permissions", Map.of());
        perms.forEach((perm, p) -> permissionDefaults.put(perm, String.valueOf(p == null ? "op" : p.getOrDefault("default", "op"))));
        pluginManager.addPlugin(plugin);
        loaded.add(plugin);
    }

    private void disable(Plugin plugin) {
        JavaPlugin p = (JavaPlugin) plugin;
        print("[Server] Disabling " + p.getName());
        p.setEnabled(false);
        try {
            p.onDisable();
        } catch (Throwable t) {
            log(p.getName(), "SEVERE", "Error occurred while disabling " + p.getName() + ": " + t);
        }
        tasks.values().stream().filter(t -> t.plugin() == plugin).forEach(t -> cancelTask(t.getTaskId()));
        services.unregisterAll(plugin);
    }

    // ---- output ----

    synchronized void print(String line) {
        String plain = ChatColor.stripColor(line);
        output.add(plain);
        System.out.println(plain);
    }

    private void log(String plugin, String level, String message) { print("[" + level + "] [" + plugin + "] " + message); }

    /** A component as plain text, each click URL after it in angle brackets. */
    static String plain(Component c) {
        StringBuilder sb = new StringBuilder(PlainTextComponentSerializer.plainText().serialize(c));
        List<Component> todo = new ArrayList<>(List.of(c));
        while (!todo.isEmpty()) {
            Component next = todo.remove(0);
            ClickEvent click = next.clickEvent();
            if (click != null && click.action() == ClickEvent.Action.OPEN_URL) sb.append(" <").append(click.value()).append(">");
            todo.addAll(next.children());
        }
        return sb.toString();
    }

    /** Every line printed so far. */
    public synchronized List<String> output() { return new ArrayList<>(output); }

    /** Waits up to ten seconds for a line at or after index from that matches regex, and returns it. */
    public String await(int from, String regex) throws InterruptedException {
        Pattern p = Pattern.compile(regex);
        for (int i = 0; i < 200; i++) {
            List<String> lines = output();
            for (int j = from; j < lines.size(); j++) if (p.matcher(lines.get(j)).find()) return lines.get(j);
            Thread.sleep(50);
        }
        throw new AssertionError("No line matching " + regex + " in " + output().subList(Math.min(from, output().size()), output().size()));
    }

    // ---- console lines ----

    /** Runs one typed line on the main thread and returns what it printed there. */
    public List<String> run(String line) throws Exception {
        int from = output().size();
        callSyncMethod(null, () -> { handle(line); return null; }).get();
        List<String> all = output();
        return all.subList(from, all.size());
    }

    private void handle(String line) throws Exception {
        String[] w = line.split(" ", 3);
        StandInPlayer p = w.length > 1 ? online.get(w[1]) : null;
        switch (w[0]) {
            case "join" -> join(w[1], w.length > 2 && w[2].equals("bedrock"));
            case "quit" -> {
                online.remove(w[1]);
                if (FloodgateApi.getInstance() != null) FloodgateApi.getInstance().removePlayer(offlineUuid(w[1]));
                print("[Server] " + w[1] + " left the game");
            }
            case "op" -> { ops.add(w[1]); print("[Server] Made " + w[1] + " a server operator"); }
            case "stop" -> stopServer();
            case "balance" -> print("[Server] balance of " + w[1] + ": " + economy.getBalance(getOfflinePlayer(w[1])));
            case "groups" -> print("[Server] groups of " + w[1] + ": " + (luckPerms == null ? "LuckPerms absent" : luckPerms.groups(offlineUuid(w[1]))));
            case "tab" -> {
                CommandSender sender = w[1].equals("console") ? console : p;
                if (sender == null) print("[Server] " + w[1] + " is not online");
                else print("[Server] completions: " + String.join(", ", tabComplete(sender, w.length > 2 ? w[2] : "")));
            }
            default -> {
                if (!Set.of("as", "inv", "click", "form", "map").contains(w[0])) {
                    dispatchCommand(console, line);
                } else if (p == null) {
                    print("[Server] " + (w.length > 1 ? w[1] : "?") + " is not online");
                } else {
                    playerLine(p, w[0], w.length > 2 ? w[2] : "");
                }
            }
        }
    }

    private void playerLine(StandInPlayer p, String verb, String arg) throws Exception {
        switch (verb) {
            case "as" -> dispatchCommand(p, arg);
            case "inv" -> {
                InventoryView view = p.getOpenInventory();
                if (view != null) {
                    print("[inv] " + p.getName() + " has open \"" + ChatColor.stripColor(view.getTitle()) + "\":");
                    printItems(view.getTopInventory());
                }
                print("[inv] " + p.getName() + "'s items:");
                printItems(p.getInventory());
            }
            case "click" -> {
                InventoryView view = p.getOpenInventory();
                if (view == null) {
                    print("[Server] " + p.getName() + " has no inventory open");
                    return;
                }
                String[] a = arg.trim().split(" ");
                int slot = Integer.parseInt(a[0]);
                boolean shift = a.length > 1 && a[1].equals("shift");
                InventoryClickEvent e = new InventoryClickEvent(view, slot, shift);
                pluginManager.callEvent(e);
                Inventory top = view.getTopInventory();
                // An uncancelled click on a filled chest slot moves that item straight into the
                // player's inventory. In Paper, a plain click instead puts the item on the cursor.
                if (!e.isCancelled() && slot >= 0 && slot < top.getSize() && top.getItem(slot) != null) {
                    p.getInventory().addItem(top.getItem(slot));
                    top.setItem(slot, null);
                }
                // Raw slots past the chest are the player's own items, in order; a shift-click moves one into the chest.
                int own = slot - top.getSize();
                if (!e.isCancelled() && shift && own >= 0 && own < p.getInventory().getSize() && p.getInventory().getItem(own) != null) {
                    p.getInventory().setItem(own, top.addItem(p.getInventory().getItem(own)).get(0));
                }
                print("[click] " + p.getName() + " slot " + slot + (e.isCancelled() ? ": cancelled" : ": not cancelled"));
            }
            case "form" -> {
                Form f = forms.remove(p.getName());
                if (f == null) print("[Server] " + p.getName() + " has no form open");
                else if (arg.trim().equals("close")) f.close();
                else f.respond(Integer.parseInt(arg.trim()));
            }
            case "map" -> {
                for (int i = 0; i < p.getInventory().getSize(); i++) {
                    ItemStack item = p.getInventory().getItem(i);
                    if (item != null && item.getItemMeta() instanceof MapMeta meta && meta.hasMapView()) {
                        MapView view = meta.getMapView();
                        MapCanvas canvas = canvases.computeIfAbsent(view.getId(), id -> new MapCanvas(view));
                        for (MapRenderer r : view.getRenderers()) r.render(view, canvas, p);
                        ImageIO.write(canvas.getImage(), "png", new File(arg.trim()));
                        print("[Server] wrote map #" + view.getId() + " to " + arg.trim());
                        return;
                    }
                }
                print("[Server] " + p.getName() + " has no map");
            }
            default -> throw new IllegalArgumentException(verb);
        }
    }

    private void printItems(Inventory inv) {
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) != null) print("  " + i + ": " + ChatColor.stripColor(inv.getItem(i).toString()));
        }
    }

    private void join(String name, boolean bedrock) {
        StandInPlayer p = known.computeIfAbsent(name, n -> new StandInPlayer(this, n));
        online.put(name, p);
        if (bedrock && FloodgateApi.getInstance() != null) {
            FloodgateApi.getInstance().addPlayer(new FloodgatePlayer(p.getUniqueId(), form -> {
                forms.put(name, form);
                print("[" + name + "] form \"" + form.title() + "\": " + form.content().replace("\n", " "));
                for (int i = 0; i < form.buttons().size(); i++) print("[" + name + "]   " + i + ") " + form.buttons().get(i));
            }));
        }
        print("[Server] " + name + " joined the game" + (bedrock ? " (Bedrock)" : ""));
        pluginManager.callEvent(new PlayerJoinEvent(p));
    }

    private List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand cmd = commands.get(parts[0].toLowerCase());
        if (parts.length < 2 || cmd == null || cmd.getTabCompleter() == null || !cmd.getPlugin().isEnabled()) return List.of();
        List<String> out = cmd.getTabCompleter().onTabComplete(sender, cmd, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return out == null ? List.of() : out;
    }

    /** Disables the plug-ins, then ends the main thread and the async tasks. */
    public void stop() throws Exception {
        if (running) run("stop");
    }

    private void stopServer() {
        print("[Server] Stopping the server");
        // Plug-ins are disabled in load order, whereas Paper disables them in reverse order.
        for (JavaPlugin p : loaded) pluginManager.disablePlugin(p);
        running = false;
        async.shutdownNow();
    }

    boolean hasPermission(String player, String permission) {
        if (ops.contains(player)) return true;
        String def = permissionDefaults.getOrDefault(permission, "op");
        // An operator gets true even for a permission whose default is "not op", unlike Bukkit,
        // where such a permission is false for operators.
        return def.equals("true") || def.equals("not op");
    }

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // ---- main thread and scheduler ----

    private void tickLoop() {
        while (running) {
            long start = System.nanoTime();
            List<Task> due = new ArrayList<>();
            synchronized (syncTasks) {
                tick++;
                syncTasks.removeIf(t -> t.due() <= tick && due.add(t));
            }
            for (Task t : due) {
                tasks.remove(t.getTaskId());
                try {
                    t.run().run();
                } catch (Throwable e) {
                    print("[WARN] [Server] Task #" + t.getTaskId() + " threw " + e);
                }
            }
            long sleep = 50 - (System.nanoTime() - start) / 1_000_000;
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * Takes a null or disabled plugin without complaint, unlike Bukkit's scheduler, which throws
     * for either.
     */
    private Task sync(Plugin plugin, Runnable run) {
        synchronized (syncTasks) {
            Task t = new Task(ids.incrementAndGet(), plugin, run, tick + 1, null, this);
            syncTasks.add(t);
            tasks.put(t.getTaskId(), t);
            return t;
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return sync(plugin, task); }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        FutureTask<T> f = new FutureTask<>(task);
        sync(plugin, f);
        return f;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return runTaskTimerAsynchronously(plugin, task, 0, -1);
    }

    /** A period below 1 runs the task once. */
    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        Future<?>[] f = new Future<?>[1];
        Task t = new Task(ids.incrementAndGet(), plugin, task, 0, f, this);
        tasks.put(t.getTaskId(), t);
        // A period of 0 runs the task once here, while Bukkit treats 0 as every tick. Timing comes
        // from the executor in milliseconds rather than from server ticks.
        f[0] = period < 1 ? async.schedule(task, delay * 50, TimeUnit.MILLISECONDS)
                : async.scheduleAtFixedRate(task, delay * 50, period * 50, TimeUnit.MILLISECONDS);
        return t;
    }

    @Override
    public void cancelTask(int taskId) {
        Task t = tasks.remove(taskId);
        if (t == null) return;
        if (t.async() != null) t.async()[0].cancel(false);
        synchronized (syncTasks) {
            syncTasks.remove(t);
        }
    }

    // ---- Server ----

    @Override
    public PluginManager getPluginManager() { return pluginManager; }
    @Override
    public BukkitScheduler getScheduler() { return this; }
    @Override
    public ServicesManager getServicesManager() { return services; }
    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) { return new TitledInventory(size, title); }
    @Override
    public CommandSender getConsoleSender() { return console; }
    /**
     * Matches the name case-sensitively, unlike Bukkit's getPlayerExact, which ignores case.
     */
    @Override
    public Player getPlayerExact(String name) { return online.get(name); }
    @Override
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }
    @Override
    public List<World> getWorlds() { return List.of(world); }
    @Override
    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }

    private final AtomicInteger mapIds = new AtomicInteger();
    /** A map's canvas keeps its pixels between renders, as in Paper. */
    private final Map<Integer, MapCanvas> canvases = new ConcurrentHashMap<>();

    @Override
    public MapView createMap(World world) { return new MapView(mapIds.getAndIncrement()); }

    @Override
    public Player getPlayer(UUID id) {
        return online.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        return p != null ? p : new Offline(id, known.values().stream().filter(k -> k.getUniqueId().equals(id)).map(StandInPlayer::getName).findFirst().orElse(null));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = online.get(name);
        // Always gives the offline-mode UUID for the name; Paper in online mode uses the account's
        // UUID instead.
        return p != null ? p : new Offline(offlineUuid(name), name);
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        PluginCommand cmd = commands.get(parts[0].toLowerCase());
        if (cmd == null) {
            // An unknown console command is only echoed, where Paper answers it with an
            // unknown-command message.
            if (sender == console) print("[Server] console command: " + line);
            else sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        if (!cmd.getPlugin().isEnabled() || cmd.getExecutor() == null) {
            sender.sendMessage("Cannot execute command '" + parts[0] + "' in plugin " + cmd.getPlugin().getName() + " - plugin is disabled.");
            return false;
        }
        try {
            // No command permission from plugin.yml is checked, and a false result sends no usage
            // message, unlike Bukkit's PluginCommand, which does both.
            return cmd.getExecutor().onCommand(sender, cmd, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            print("[SEVERE] [Server] " + line + ": " + t);
            return false;
        }
    }
}
