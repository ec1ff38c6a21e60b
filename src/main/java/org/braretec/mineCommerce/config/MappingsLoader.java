/*
 * Loads mappings.yml into lookup tables that tie product SKUs to display data and to the in-game
 * actions a purchase grants, and optionally groups those SKUs into categories. load copies the
 * bundled file if none exists, reads it through loadYaml with a newline path separator, and then
 * parses each product and each category by building paths from that separator. The finished
 * products and categories maps replace the previous ones, and the getters read whichever maps the
 * most recent load produced. Actions are tagged by type, and only the fields that belong to that
 * type are filled in.
 */
package org.braretec.mineCommerce.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class MappingsLoader {
    private final JavaPlugin plugin;
    /**
     * Both maps stay empty until load runs, and each load assigns a new map instead of editing the
     * old one.
     */
    private Map<String, ProductMapping> products = new HashMap<>();
    private Map<String, Category> categories = new HashMap<>();

    /** Separates the parts of a mappings.yml path. Unlike '.', it cannot occur in a SKU, so "kit.v2" stays one key. */
    public static final char PATH_SEPARATOR = '\n';

    public MappingsLoader(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /** Reads a mappings file with PATH_SEPARATOR paths; a missing or unreadable file gives an empty configuration. */
    public static YamlConfiguration loadYaml(File file) {
        YamlConfiguration y = new YamlConfiguration();
        // The separator must be set before load, because it decides how keys are split into paths
        // both while reading and in every later get call.
        y.options().pathSeparator(PATH_SEPARATOR);
        try {
            if (file.exists()) y.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, e);
        }
        return y;
    }

    /**
     * One storefront grouping. Its skus list keeps the file's order and may name SKUs that have no
     * product mapping.
     */
    public static class Category {
        public final String key;
        public final String name;
        public final String icon;
        public final String description;
        public final String image; // optional
        public final List<String> skus; // list of product SKUs

        public Category(String key, String name, String icon, String description, String image, List<String> skus) {
            this.key = key;
            this.name = name;
            this.icon = icon;
            this.description = description;
            this.image = image;
            this.skus = skus;
        }
    }

    /**
     * A single reward granted for a product. Its fields not used by its type stay null or 0, so
     * consumers must branch on type before reading them.
     */
    public static class Action {
        public enum Type { COMMAND, PERMISSION_GROUP, CURRENCY, ITEM }
        public final Type type;
        public final String command;            // for COMMAND
    public final String group;              // for PERMISSION_GROUP
    public final int durationDays;          // for PERMISSION_GROUP
    public final double amount;             // for CURRENCY
    public final String material;           // ITEM
    public final int itemAmount;            // ITEM
    public final String displayName;        // ITEM (nullable)
    public final java.util.List<String> lore; // ITEM
    public final java.util.Map<String, Integer> enchantments; // ITEM (enchant key -> level)
    public final java.util.Map<String, String> pdc; // ITEM (PDC_KEY -> STRING value)

        /**
         * Instances come only from the four static factories, which fix the type and zero out the
         * fields belonging to other types.
         */
        private Action(Type type, String command, String group, int durationDays, double amount,
                       String material, int itemAmount, String displayName, java.util.List<String> lore,
                       java.util.Map<String, Integer> enchantments, java.util.Map<String, String> pdc) {
            this.type = type;
            this.command = command;
            this.group = group;
            this.durationDays = durationDays;
            this.amount = amount;
            this.material = material;
            this.itemAmount = itemAmount;
            this.displayName = displayName;
            this.lore = lore;
            this.enchantments = enchantments;
            this.pdc = pdc;
        }

    public static Action command(String cmd) { return new Action(Type.COMMAND, cmd, null, 0, 0.0, null, 0, null, null, null, null); }
    public static Action permissionGroup(String group, int durationDays) { return new Action(Type.PERMISSION_GROUP, null, group, durationDays, 0.0, null, 0, null, null, null, null); }
    public static Action currency(double amount) { return new Action(Type.CURRENCY, null, null, 0, amount, null, 0, null, null, null, null); }
    /**
     * Null lore, enchantments or pdc become empty collections, so item actions never hold nulls in
     * those fields.
     */
    public static Action item(String material, int amount, String displayName, java.util.List<String> lore, java.util.Map<String, Integer> enchantments, java.util.Map<String, String> pdc) {
        return new Action(Type.ITEM, null, null, 0, 0.0, material, amount, displayName, lore != null ? lore : new java.util.ArrayList<>(),
            enchantments != null ? enchantments : new java.util.HashMap<>(),
            pdc != null ? pdc : new java.util.HashMap<>());
        }
    }

    public static class ProductMapping {
        public final String sku; // keep sku as lookup key
        public final String name; // human readable name, defaults to sku
        public final List<Action> actions;
        public final String icon; // optional
        public final String description;
        public final double price; // optional, -1 if not set
        public final String urlOverride; // optional explicit URL
        public final String productId;   // optional product_id
        public final String variantId;   // optional variant_id
        public final String image; // optional

        public ProductMapping(String sku, String name, List<Action> actions, String icon, String description, double price, String urlOverride, String productId, String variantId, String image) {
            this.sku = sku;
            this.name = name;
            this.actions = actions;
            this.icon = icon;
            this.description = description;
            this.price = price;
            this.urlOverride = urlOverride;
            this.productId = productId;
            this.variantId = variantId;
            this.image = image;
        }
    }

    public void load(){
        File mappingsFile = new File(plugin.getDataFolder(), "mappings.yml");
        if(!mappingsFile.exists()){
            // Passing false means an existing file is never overwritten. The bundled copy is
            // written only on first run.
            plugin.saveResource("mappings.yml", false);
        }
        FileConfiguration cfg = loadYaml(mappingsFile);
        // getConfigurationSection returns null when the section is absent, which is why it is
        // checked first. getValues(false) returns only the direct children, which are the SKUs.
        Map<String,Object> prod = cfg.getConfigurationSection("products") != null ? cfg.getConfigurationSection("products").getValues(false) : Collections.emptyMap();
        Map<String, ProductMapping> out = new HashMap<>();
        for(Map.Entry<String,Object> e : prod.entrySet()){
            String sku = e.getKey();
            // Example: SKU "kit.v2" gives the prefix "products\nkit.v2\n", so "name" becomes a
            // lookup one level below that SKU rather than splitting the SKU at its dot.
            String path = "products"+PATH_SEPARATOR+sku+PATH_SEPARATOR;
            // optional human-friendly display name under 'name'
            String name = cfg.getString(path+"name", sku);
            String icon = cfg.getString(path+"icon", null);
            String description = cfg.getString(path+"description", null);
            // -1.0 marks that no price was set, so a price of 0 is still allowed.
            double price = cfg.getDouble(path+"price", -1.0);
            String urlOverride = cfg.getString(path+"url", null);
            String productId = cfg.getString(path+"product_id", null);
            String variantId = cfg.getString(path+"variant_id", null);
            String image = cfg.getString(path+"image", null);
            List<Map<?,?>> actions = cfg.getMapList(path+"actions");
            List<Action> parsed = new ArrayList<>();
            for(Map<?,?> a : actions){
                // Type matching ignores case. A missing type becomes the text "null", which
                // matches no branch, so an action with a missing or unknown type is dropped
                // without a warning.
                String type = String.valueOf(a.get("type"));
                if("command".equalsIgnoreCase(type)){
                    String command = String.valueOf(a.get("command"));
                    parsed.add(Action.command(command));
                } else if("permission_group".equalsIgnoreCase(type)){
                    String group = String.valueOf(a.get("group"));
                    int durationDays = 0;
                    Object dd = a.get("duration_days");
                    // A duration that is not a number leaves durationDays at 0.
                    if(dd instanceof Number n) durationDays = n.intValue();
                    parsed.add(Action.permissionGroup(group, durationDays));
                } else if("currency".equalsIgnoreCase(type)){
                    double amount = 0.0;
                    Object am = a.get("amount");
                    if(am instanceof Number n) amount = n.doubleValue();
                    parsed.add(Action.currency(amount));
                } else if("item".equalsIgnoreCase(type)){
                    // Item defaults: material PAPER and amount 1. A non-numeric amount also keeps
                    // 1.
                    String material = a.get("material") != null ? String.valueOf(a.get("material")) : "PAPER";
                    int amount = 1;
                    Object am = a.get("amount");
                    if(am instanceof Number n) amount = n.intValue();
                    String displayName = a.get("name") != null ? String.valueOf(a.get("name")) : null;
                    Object loreObj = a.get("lore");
                    java.util.List<String> lore = new ArrayList<>();
                    // Lore that is not a list is ignored, and each list element is stored as its
                    // string form.
                    if(loreObj instanceof java.util.List<?> lo){
                        for(Object o : lo){ lore.add(String.valueOf(o)); }
                    }
                    java.util.Map<String,Integer> ench = new HashMap<>();
                    Object enchObj = a.get("enchantments");
                    if(enchObj instanceof java.util.Map<?,?> m){
                        for(Map.Entry<?,?> en : m.entrySet()){
                            String k = String.valueOf(en.getKey());
                            int v = 1;
                            // An enchantment level that is not numeric becomes 1. Example:
                            // {sharpness: "x"} is stored as sharpness -> 1.
                            Object vo = en.getValue(); if(vo instanceof Number n) v = n.intValue();
                            ench.put(k, v);
                        }
                    }
                    java.util.Map<String,String> pdc = new HashMap<>();
                    Object pdcObj = a.get("pdc");
                    if(pdcObj instanceof java.util.Map<?,?> m){
                        for(Map.Entry<?,?> en : m.entrySet()){
                            // Keys and values are both stored in their string form, whatever type
                            // the YAML gave them.
                            pdc.put(String.valueOf(en.getKey()), String.valueOf(en.getValue()));
                        }
                    }
                    parsed.add(Action.item(material, amount, displayName, lore, ench, pdc));
                }
            }
            out.put(sku, new ProductMapping(sku, name, parsed, icon, description, price, urlOverride, productId, variantId, image));
        }
        // The map is built fully before this assignment, so SKUs removed from the file vanish on
        // reload.
        products = out;
        // load categories (optional)
        categories = new HashMap<>();
        if(cfg.getConfigurationSection("categories") != null){
            for(String key : cfg.getConfigurationSection("categories").getKeys(false)){
                String path = "categories"+PATH_SEPARATOR+key+PATH_SEPARATOR;
                String name = cfg.getString(path+"name", key);
                // Name defaults to the category key, and icon defaults to CHEST.
                String icon = cfg.getString(path+"icon", "CHEST");
                String description = cfg.getString(path+"description", null);
                String image = cfg.getString(path+"image", null);
                // A missing skus list gives an empty category.
                List<String> skus = cfg.getStringList(path+"skus");
                categories.put(key, new Category(key, name, icon, description, image, skus));
            }
        }
        // Only products are counted. Categories are not reported.
        plugin.getLogger().info("Loaded "+products.size()+" product mappings.");
    }

    public Optional<ProductMapping> getProduct(String sku){
        return Optional.ofNullable(products.get(sku));
    }

    public Collection<ProductMapping> getAll(){
        // This is a view of the current map. After a later load it still reflects the old map, not
        // the new one.
        return products.values();
    }

    public Map<String, Category> getCategories(){ return categories; }

    /**
     * Returns the category's products in the order its skus list gives them.
     */
    public List<ProductMapping> getProductsForCategory(String categoryKey){
        Category cat = categories.get(categoryKey);
        if(cat == null){
            // fallback: return all products when category missing
            return new ArrayList<>(products.values());
        }
        List<ProductMapping> list = new ArrayList<>();
        for(String sku : cat.skus){
            ProductMapping pm = products.get(sku);
            // SKUs with no mapping are skipped. Example: skus [a, x, b] with x unmapped yields the
            // products for a and b.
            if(pm != null) list.add(pm);
        }
        return list;
    }

}
