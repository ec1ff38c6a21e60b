/*
 * Brings an existing config.yml in the plugin data folder up to date with the config.yml bundled
 * in the plugin jar, without overwriting values the user already set. upgradeAndMerge drives the
 * whole run: it loads both files, steps the user file through runMigrations when the bundled
 * config_version is higher, then calls mergeMissing to copy in any keys the user file lacks. Only
 * if one of those steps reports a change does it back up the old file, save the merged result and
 * reload the plugin's live configuration. Every helper is static and works on the in-memory
 * configurations passed to it.
 */
package org.braretec.mineCommerce.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Handles config.yml version migration and default key merge.
 * Keeps user customizations while adding missing default values and migrating versions.
 */
public final class ConfigManager {
    /**
     * Read from both the user file and the bundled defaults; a missing key counts as version 0.
     */
    private static final String KEY_VERSION = "config_version";

    private ConfigManager() {}

    /** Perform version upgrade and default merge for config.yml. */
    public static void upgradeAndMerge(JavaPlugin plugin) {
        try {
            File configFile = new File(plugin.getDataFolder(), "config.yml");
            // With no user file there is nothing to merge into, so the method returns without
            // creating one.
            if (!configFile.exists()) return; // nothing to upgrade yet

            FileConfiguration current = YamlConfiguration.loadConfiguration(configFile);
            FileConfiguration defaults = loadDefaults(plugin, "config.yml");
            // A missing bundled resource or a read failure in loadDefaults gives null, and the
            // upgrade is skipped entirely.
            if (defaults == null) return;

            // Example: a user file with no config_version gives 0, and bundled defaults with
            // config_version 3 then trigger migrations for versions 1, 2 and 3.
            int curVer = current.getInt(KEY_VERSION, 0);
            int defVer = defaults.getInt(KEY_VERSION, 0);
            boolean changed = false;

            // Step migrations
            if (defVer > curVer) {
                changed |= runMigrations(plugin, current, curVer, defVer);
                current.set(KEY_VERSION, defVer);
                // Writing the new version number is itself a change, so the file gets saved even
                // when runMigrations changed nothing.
                changed = true;
            }

            // Merge missing nodes from defaults
            changed |= mergeMissing(current, defaults, "");

            if (changed) {
                // The backup is taken before save overwrites the file, so the pre-upgrade contents
                // survive on disk.
                backupConfig(configFile);
                current.save(configFile);
                // Reload live FileConfiguration
                plugin.reloadConfig();
                plugin.getLogger().info("Config updated to version " + current.getInt(KEY_VERSION, 0) + " and merged with new defaults.");
            }
        } catch (Exception e) {
            // Any failure, including a failed save, is only logged, so plugin startup continues
            // with whatever configuration was already loaded.
            plugin.getLogger().warning("Config auto-update failed: " + e.getMessage());
        }
    }

    private static FileConfiguration loadDefaults(JavaPlugin plugin, String resource) {
        try (InputStream in = plugin.getResource(resource)) {
            if (in == null) return null;
            try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return YamlConfiguration.loadConfiguration(reader);
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to read default config: " + e.getMessage());
            return null;
        }
    }

    /**
     * Adds every key from defaults that target lacks and returns true if it added anything. Leaf
     * values that already exist in target are never overwritten, so user edits survive. Nested
     * sections are merged by recursing on standalone copies of both sections.
     */
    private static boolean mergeMissing(FileConfiguration target, FileConfiguration defaults, String pathPrefix) {
        boolean changed = false;
        Set<String> keys = defaults.getKeys(false);
        for (String key : keys) {
            String path = pathPrefix.isEmpty() ? key : pathPrefix + "." + key;
            Object defVal = defaults.get(path);
            if (defVal instanceof ConfigurationSection defSection) {
                if (!target.isConfigurationSection(path)) {
                    target.createSection(path);
                    changed = true;
                }
                // Deep merge
                FileConfiguration defSub = sectionAsConfig(defSection);
                // Both sides are copied into root-level configurations so the recursive call can
                // always start with an empty prefix.
                FileConfiguration tgtSub = sectionAsConfig(target.getConfigurationSection(path));
                // Merge deeper
                changed |= mergeMissing(tgtSub, defSub, "");
                // Write back merged subsection
                for (String subKey : tgtSub.getKeys(true)) {
                    // Every deep key of the merged copy is written back, but existing keys carry
                    // their original values, so only the newly added keys actually differ.
                    target.set(path + (subKey.isEmpty() ? "" : "." + subKey), tgtSub.get(subKey));
                }
            } else {
                // contains checks only whether the key is present, so a user value of any type is
                // kept as it is.
                if (!target.contains(path)) {
                    target.set(path, defVal);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Copies every nested key of a section into a fresh root-level YamlConfiguration, which lets
     * mergeMissing treat a subsection like a whole file.
     */
    private static FileConfiguration sectionAsConfig(ConfigurationSection section) {
        YamlConfiguration cfg = new YamlConfiguration();
        for (String k : section.getKeys(true)) {
            cfg.set(k, section.get(k));
        }
        return cfg;
    }

    private static void backupConfig(File file) {
        try {
            if (!file.exists()) return;
            // Example: config.yml becomes config.yml.bak.<epoch milliseconds> in the same folder,
            // so each upgrade leaves its own separate backup.
            File backup = new File(file.getParentFile(), file.getName() + ".bak." + Instant.now().toEpochMilli());
            // A failed copy is ignored, and the caller saves the new file anyway.
            Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ignored) {
        }
    }

    /**
     * Migration hook. Implement specific transformations per version.
     */
    private static boolean runMigrations(JavaPlugin plugin, FileConfiguration cfg, int fromVer, int toVer) {
        boolean changed = false;
        // Each intermediate version runs in order. Example: going from 0 to 3 visits cases 1, 2
        // and 3, and only case 1 has a step.
        for (int v = fromVer + 1; v <= toVer; v++) {
            switch (v) {
                case 1 -> {
                    // ensure config_version key exists when migrating from 0
                    if (!cfg.isInt(KEY_VERSION)) {
                        cfg.set(KEY_VERSION, 1);
                        changed = true;
                    }
                }
                default -> {
                    // no-op
                }
            }
        }
        return changed;
    }
}
