/*
 * Tests the plugin's start, config upgrade, help text, reload and tab completion on a fresh data
 * folder. Starting with null writes no config, so the plugin must create all of its default files
 * and database tables; a YAML string is written first and merged with the defaults at start. Files
 * named config.yml.bak.* show whether a start rewrote config.yml.
 */
package org.braretec.mineCommerce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class PluginLifecycleTest extends ServerHarness {

    @Test
    void enablesOnEmptyFolderWritesDefaultsAndDisablesAtStop() throws Exception {
        start(null);
        String log = String.join("\n", server.output());
        // The default mappings.yml shipped with the plugin holds 13 products.
        assertTrue(log.contains("Loaded 13 product mappings."), log);
        assertTrue(log.contains("MineCommerce enabled."), log);
        for (String f : new String[] {"config.yml", "mappings.yml", "store_gui.yml", "minecommerce.db"}) assertTrue(data(f).exists(), f);
        // All four tables must exist after the first start.
        assertEquals("4", sqlite("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name IN ('players','orders','deliveries','link_codes')"));
        assertTrue(joined("stop").contains("MineCommerce disabled."));
    }

    @Test
    void upgradesAnOldConfigKeepingUserValues() throws Exception {
        // A config without config_version counts as old: it is upgraded to version 1, user values
        // are kept, missing defaults such as the database type and HTTP port are added, and one
        // backup is written.
        start("server:\n  store_url: https://shop.example.org\nsync:\n  schedule_minutes: 5\n");
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(data("config.yml"));
        assertEquals(1, cfg.getInt("config_version", 0));
        assertEquals("https://shop.example.org", cfg.getString("server.store_url", null));
        assertEquals(5, cfg.getInt("sync.schedule_minutes", 0));
        assertEquals("sqlite", cfg.getString("database.type", null));
        assertEquals(8123, cfg.getInt("server.http_port", 0));
        File[] backups = data("").listFiles((d, n) -> n.startsWith("config.yml.bak."));
        assertEquals(1, backups.length);
        // The backup holds the original text, which had no version key.
        assertFalse(Files.readString(backups[0].toPath()).contains("config_version"));
    }

    @Test
    void currentConfigIsLeftAloneAndAScalarGivesWayToASection() throws Exception {
        start(null);
        run("stop");
        // A second start on a config that is already current writes no backup.
        start(null);
        assertEquals(0, data("").listFiles((d, n) -> n.startsWith("config.yml.bak.")).length);
        run("stop");
        // link is a scalar where the defaults expect a section, so the scalar is replaced by the
        // default section with a TTL of 15 and the old file is backed up.
        Files.writeString(data("config.yml").toPath(), "config_version: 1\nlink: 30\n");
        start(null);
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(data("config.yml"));
        assertEquals(15, cfg.getInt("link.code_ttl_minutes", 0));
        assertEquals(1, data("").listFiles((d, n) -> n.startsWith("config.yml.bak.")).length);
    }

    @Test
    void helpAdminAndReload() throws Exception {
        start(null);
        run("join alex");
        run("op bob");
        run("join bob");
        // Help shows admin commands only to operators and the console.
        assertFalse(joined("as alex minecommerce").contains("admin reload"));
        assertTrue(joined("as bob minecommerce").contains("/minecommerce admin reload"));
        assertTrue(joined("minecommerce").contains("/minecommerce admin logs"));
        assertTrue(joined("as alex minecommerce admin reload").contains("No permission."));
        assertTrue(joined("minecommerce admin").contains("Admin commands: reload, sync, logs"));

        // Mappings are cut down to one product; after reload the revoke completion offers only
        // gift_card, proving the file was read again.
        Files.writeString(data("mappings.yml").toPath(), "products:\n  gift_card:\n    actions: []\n");
        assertTrue(joined("minecommerce admin reload").contains("MineCommerce reloaded (config, mappings, GUI)."));
        assertTrue(joined("tab console revoke alex ").endsWith("completions: gift_card"));
    }

    @Test
    void tabCompletions() throws Exception {
        start(null);
        run("join alex");
        // Completions depend on the sender: the console is offered admin, a plain player is not.
        assertTrue(joined("tab console minecommerce ").endsWith("completions: link, status, admin"));
        assertTrue(joined("tab alex minecommerce ").endsWith("completions: link, status"));
        assertTrue(joined("tab console minecommerce admin ").endsWith("completions: reload, sync, logs"));
        assertTrue(joined("tab console minecommerce admin logs ").endsWith("completions: deliveries, orders"));
        assertTrue(joined("tab console minecommerce admin logs orders ").endsWith("completions: 10, 25, 50, 100"));
        // A partial word filters the choices, so "l" leaves only logs.
        assertTrue(joined("tab console minecommerce admin l").endsWith("completions: logs"));
    }
}
