/*
 * Bootstraps the plugin. On enable it prepares the data folder and config, opens the database,
 * loads SKU mappings, builds the services, registers the commands and listeners, and starts the
 * optional sync scheduler and REST server. On disable it stops the scheduler and HTTP server, then
 * closes the database. The database step has to succeed first, because a failure disables the
 * plugin and returns before anything else is built. Commands and listeners receive this instance
 * and reach every service through its getters, so each field is written during onEnable and only
 * read afterwards.
 */
package org.braretec.mineCommerce;

import java.io.IOException;
import java.sql.SQLException;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.braretec.mineCommerce.command.MineCommerceCommand;
import org.braretec.mineCommerce.config.MappingsLoader;
import org.braretec.mineCommerce.db.DatabaseManager;
import org.braretec.mineCommerce.delivery.DeliveryService;
import org.braretec.mineCommerce.integrations.EconomyService;
import org.braretec.mineCommerce.integrations.PermissionsService;
import org.braretec.mineCommerce.link.LinkService;
import org.braretec.mineCommerce.metrics.MetricsService;
import org.braretec.mineCommerce.rest.RestServer;
import org.braretec.mineCommerce.store.BedrockUIService;
import org.braretec.mineCommerce.sync.CommerceSyncService;

public final class MineCommerce extends JavaPlugin {
    private DatabaseManager databaseManager;
    private MappingsLoader mappingsLoader;
    private LinkService linkService;
    private DeliveryService deliveryService;
    private PermissionsService permissionsService;
    private EconomyService economyService;
    /**
     * Stays null when server.http_enabled is false; if start() throws, the field is still
     * assigned.
     */
    private RestServer restServer;
    private MetricsService metricsService;
    private org.braretec.mineCommerce.store.StoreGuiConfig storeGuiConfig;
    /**
     * Stays null unless Floodgate or Geyser was installed at enable, so callers null-check it as
     * StoreCommand does.
     */
    private org.braretec.mineCommerce.store.BedrockUIService bedrockUIService;
    private org.braretec.mineCommerce.sync.CommerceSyncService commerceSyncService;

    @Override
    public void onEnable() {
        if (!getDataFolder().exists()) {
            //noinspection ResultOfMethodCallIgnored
            getDataFolder().mkdirs();
        }

        // Save default config and merge missing keys
        saveDefaultConfig();
        // saveDefaultConfig leaves an existing config.yml untouched, so this merge step is what
        // brings in keys missing from that file.
        org.braretec.mineCommerce.config.ConfigManager.upgradeAndMerge(this);
        
        // Initialize database
        try {
            databaseManager = new DatabaseManager(this);
            databaseManager.init();
            getLogger().info("MineCommerce database initialized successfully.");
        } catch (SQLException e) {
            getLogger().severe("Failed to initialize database: " + e.getMessage());
            // Disabling and returning here means no mappings, services, commands or listeners are
            // created, so every getter except getDatabaseManager returns null after this path.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Load mappings (SKU -> actions)
        mappingsLoader = new MappingsLoader(this);
        // Mappings are loaded before any command is registered, so the revoke tab completion and
        // the deliveries can read them from the first call.
        mappingsLoader.load();

        // Initialize services
        linkService = new LinkService(this, databaseManager.getConnection());
        deliveryService = new DeliveryService(this);
        permissionsService = new PermissionsService(getLogger());
        economyService = new EconomyService(getLogger());

        // Register commands
        MineCommerceCommand cmd = new MineCommerceCommand(this);
        // getCommand returns null when the name is absent from plugin.yml, so each registration is
        // guarded and only logs a warning instead of aborting enable.
        if (getCommand("minecommerce") != null) {
            getCommand("minecommerce").setExecutor(cmd);
            getCommand("minecommerce").setTabCompleter(cmd);
        } else {
            getLogger().warning("Command 'minecommerce' not defined in plugin.yml");
        }

        // Load Store GUI config and register listeners
        storeGuiConfig = new org.braretec.mineCommerce.store.StoreGuiConfig(this);
        storeGuiConfig.load();
        // This one StoreGui instance is both the event listener registered here and the GUI handed
        // to StoreCommand below, so inventory events and /store work on the same object.
        org.braretec.mineCommerce.store.StoreGui storeGui = new org.braretec.mineCommerce.store.StoreGui(this);
        Bukkit.getPluginManager().registerEvents(storeGui, this);
        // Register queued delivery (offline player) join handler
        Bukkit.getPluginManager().registerEvents(new org.braretec.mineCommerce.delivery.QueuedDeliveryListener(this), this);

        // Prepare Bedrock UI service if Floodgate is available (preferred) or Geyser as fallback for detection
        boolean hasFloodgate = getServer().getPluginManager().getPlugin("floodgate") != null;
        // Either Geyser plugin name counts. With Geyser but no Floodgate, the BedrockUIService is
        // still created, and only the log message differs.
        boolean hasGeyser = getServer().getPluginManager().getPlugin("Geyser-Spigot") != null
                || getServer().getPluginManager().getPlugin("Geyser") != null;
        if (hasFloodgate || hasGeyser) {
            bedrockUIService = new org.braretec.mineCommerce.store.BedrockUIService(this);
            if (hasFloodgate) {
                getLogger().info("Bedrock support (Floodgate) detected; Bedrock Forms UI enabled.");
            } else {
                getLogger().warning("Geyser detected without Floodgate: Bedrock detection enabled via Geyser API, but Forms UI requires Floodgate. Falling back to chat/QR flow.");
            }
        }

        // Register store command with GUI executor
        if (getCommand("store") != null) {
            // Reuses the storeGui built above rather than a new one, keeping the command and the
            // listener in step.
            getCommand("store").setExecutor(new org.braretec.mineCommerce.command.StoreCommand(this, storeGui));
        } else {
            getLogger().warning("Command 'store' not defined in plugin.yml");
        }

        // Register revoke command
        if (getCommand("revoke") != null) {
            org.braretec.mineCommerce.command.RevokeCommand rc = new org.braretec.mineCommerce.command.RevokeCommand(this);
            getCommand("revoke").setExecutor(rc);
            getCommand("revoke").setTabCompleter(rc);
        } else {
            getLogger().warning("Command 'revoke' not defined in plugin.yml");
        }

        // Start WooCommerce sync service (optional)
        commerceSyncService = new org.braretec.mineCommerce.sync.CommerceSyncService(this);
        // Constructed unconditionally, so after a successful enable getCommerceSyncService is
        // non-null and the admin sync subcommand can call it whatever the scheduler setting.
        commerceSyncService.startSchedulerIfEnabled();

        // Initialize metrics service
        metricsService = new MetricsService();

        // Start REST API server if enabled
        if (getConfig().getBoolean("server.http_enabled", true)) {
            // The key defaults to true, so the REST server starts unless server.http_enabled is
            // set to false.
            try {
                restServer = new RestServer(this);
                restServer.start();
            } catch (IOException e) {
                // An IOException from start is only logged; the plugin stays enabled without the
                // REST API.
                getLogger().severe("Failed to start REST API: " + e.getMessage());
                // Non-fatal; continue running without REST
            }
        }

        getLogger().info("MineCommerce enabled.");
    }

    @Override
    public void onDisable() {
        // Stop Commerce sync scheduler
        if (commerceSyncService != null) {
            // The scheduler and HTTP server are stopped before the database is closed. The null
            // checks cover an enable that returned after a database failure, or one that never
            // created the REST server.
            commerceSyncService.stopScheduler();
        }
        // Stop HTTP server
        if (restServer != null) {
            restServer.stop();
        }
        // Close database
        if (databaseManager != null) {
            databaseManager.close();
        }
        getLogger().info("MineCommerce disabled.");
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public MappingsLoader getMappingsLoader() {
        return mappingsLoader;
    }

    public LinkService getLinkService() {
        return linkService;
    }

    public DeliveryService getDeliveryService() {
        return deliveryService;
    }

    public PermissionsService getPermissionsService() {
        return permissionsService;
    }

    public EconomyService getEconomyService() {
        return economyService;
    }

    public RestServer getRestServer() {
        return restServer;
    }

    public MetricsService getMetricsService() {
        return metricsService;
    }

    public org.braretec.mineCommerce.store.StoreGuiConfig getStoreGuiConfig(){
        return storeGuiConfig;
    }

    public BedrockUIService getBedrockUIService(){
        return bedrockUIService;
    }

    public CommerceSyncService getCommerceSyncService() {
        return commerceSyncService;
    }
}
