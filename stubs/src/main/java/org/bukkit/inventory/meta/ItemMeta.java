// Stand-in for the Paper API's org.bukkit.inventory.meta.ItemMeta: name, lore, enchantments and data container.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private PersistentDataContainer data = new PersistentDataContainer();

    public void setDisplayName(String name) { this.displayName = name; }
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    /**
     * The restriction flag is ignored and any level is stored, while Bukkit refuses an
     * out-of-range level unless the flag is true.
     */
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        return !Integer.valueOf(level).equals(enchants.put(ench, level));
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What `inv` prints; two metas are alike when they print alike. */
    @Override
    public String toString() {
        List<String> parts = new ArrayList<>();
        if (displayName != null) parts.add("name=" + displayName);
        if (lore != null) parts.add("lore=" + lore);
        if (!enchants.isEmpty()) parts.add("enchants=" + enchants);
        if (!data.getKeys().isEmpty()) parts.add("pdc=" + data);
        return String.join(", ", parts);
    }

    @Override
    public boolean equals(Object o) { return o instanceof ItemMeta m && m.getClass() == getClass() && m.toString().equals(toString()); }

    @Override
    public int hashCode() { return toString().hashCode(); }
}
