// Stand-in for the Paper API's org.bukkit.enchantments.Enchantment, looked up by its legacy names.
package org.bukkit.enchantments;

import java.util.HashMap;
import java.util.Map;

public final class Enchantment {
    private static final Map<String, Enchantment> BY_NAME = new HashMap<>();
    static {
        // Only these eighteen legacy names resolve, and getByName gives null for any other name
        // Bukkit would accept.
        String[][] names = {{"PROTECTION_ENVIRONMENTAL", "protection"}, {"PROTECTION_FIRE", "fire_protection"},
            {"PROTECTION_FALL", "feather_falling"}, {"THORNS", "thorns"}, {"DAMAGE_ALL", "sharpness"},
            {"DAMAGE_UNDEAD", "smite"}, {"KNOCKBACK", "knockback"}, {"FIRE_ASPECT", "fire_aspect"},
            {"LOOT_BONUS_MOBS", "looting"}, {"SWEEPING_EDGE", "sweeping"}, {"DIG_SPEED", "efficiency"},
            {"SILK_TOUCH", "silk_touch"}, {"DURABILITY", "unbreaking"}, {"LOOT_BONUS_BLOCKS", "fortune"},
            {"ARROW_DAMAGE", "power"}, {"ARROW_FIRE", "flame"}, {"ARROW_INFINITE", "infinity"}, {"MENDING", "mending"}};
        for (String[] n : names) BY_NAME.put(n[0], new Enchantment(n[1]));
    }

    private final String key;

    private Enchantment(String key) {
        this.key = key;
    }

    public static Enchantment getByName(String name) { return name == null ? null : BY_NAME.get(name); }

    @Override
    public String toString() { return "minecraft:" + key; }
}
