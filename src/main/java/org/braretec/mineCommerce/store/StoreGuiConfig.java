/*
 * Reads store_gui.yml from the plugin's data folder, first copying the bundled default there when
 * the file is missing, and keeps the parsed values for StoreGui. load must run before the getters
 * are used, since every field stays null or zero until then. Titles and button names have & color
 * codes translated, and rows are clamped to what a chest inventory allows.
 */
package org.braretec.mineCommerce.store;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class StoreGuiConfig {
    private final JavaPlugin plugin;
    private String title;
    private String categoriesTitle;
    private int rows;
    private boolean fillEmpty;
    private Material defaultIcon;
    private List<String> lore;
    private ButtonDef nextBtn;
    private ButtonDef prevBtn;
    private ButtonDef backBtn;

    /**
     * Name and material of one navigation button; the name is already color-translated.
     */
    public static class ButtonDef {
        public final String name;
        public final Material icon;
        public ButtonDef(String name, Material icon) {
            this.name = name; this.icon = icon;
        }
    }

    public StoreGuiConfig(JavaPlugin plugin) { this.plugin = plugin; }

    public void load() {
        File f = new File(plugin.getDataFolder(), "store_gui.yml");
        // Passing false to saveResource means an existing file is never overwritten.
        if (!f.exists()) plugin.saveResource("store_gui.yml", false);
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(f);
        this.title = color(cfg.getString("title", "&2Store"));
        this.categoriesTitle = color(cfg.getString("categories_title", "&2Store Categories"));
        // Keeps rows between 1 and 6; for example, 9 becomes 6 and 0 becomes 1.
        this.rows = Math.max(1, Math.min(6, cfg.getInt("rows", 4)));
        this.fillEmpty = cfg.getBoolean("fill_empty", false);
        this.defaultIcon = parseMaterial(cfg.getString("default_icon", "PAPER"));
        this.lore = cfg.getStringList("lore");
        // Guarantees a non-null list, so callers can iterate lore without a check.
        if (lore == null) lore = new ArrayList<>();
        String nextName = cfg.getString("buttons.next.name", "&aNext »");
        String nextIcon = cfg.getString("buttons.next.icon", "LIME_STAINED_GLASS_PANE");
        nextBtn = new ButtonDef(color(nextName), parseMaterial(nextIcon));
        String prevName = cfg.getString("buttons.prev.name", "&a« Prev");
        String prevIcon = cfg.getString("buttons.prev.icon", "LIME_STAINED_GLASS_PANE");
        prevBtn = new ButtonDef(color(prevName), parseMaterial(prevIcon));
        String backName = cfg.getString("buttons.back.name", "&c« Back");
        String backIcon = cfg.getString("buttons.back.icon", "RED_STAINED_GLASS_PANE");
        backBtn = new ButtonDef(color(backName), parseMaterial(backIcon));
    }

    /**
     * Unknown or null names fall back to PAPER rather than failing the load.
     */
    private static Material parseMaterial(String s) {
        try { return Material.valueOf(s.toUpperCase()); } catch (Exception e) { return Material.PAPER; }
    }
    private static String color(String s) { return ChatColor.translateAlternateColorCodes('&', s); }

    public String getTitle() { return title; }
    public String getCategoriesTitle() { return categoriesTitle; }
    public int getRows() { return rows; }
    public boolean isFillEmpty() { return fillEmpty; }
    public Material getDefaultIcon() { return defaultIcon; }
    public List<String> getLore() { return lore; }
    public ButtonDef getNextBtn() { return nextBtn; }
    public ButtonDef getPrevBtn() { return prevBtn; }
    public ButtonDef getBackBtn() { return backBtn; }
}
