// Stand-in for the Paper API's org.bukkit.configuration.file.YamlConfigurationOptions: the path separator alone.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private final YamlConfiguration config;

    YamlConfigurationOptions(YamlConfiguration config) { this.config = config; }

    public YamlConfigurationOptions pathSeparator(char value) {
        config.setPathSeparator(value);
        return this;
    }
}
