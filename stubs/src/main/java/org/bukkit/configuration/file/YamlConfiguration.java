// Stand-in for the Paper API's org.bukkit.configuration.file.YamlConfiguration: real YAML through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private static Yaml yaml() {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        o.setIndent(2);
        return new Yaml(o);
    }

    /**
     * Bad YAML escapes as SnakeYAML's unchecked exception, where Bukkit's loadFromString throws
     * InvalidConfigurationException.
     */
    public void loadFromString(String contents) {
        map.clear();
        Object root = yaml().load(contents);
        // A top level that is not a map leaves the configuration empty, while Bukkit throws
        // InvalidConfigurationException for it.
        if (root instanceof Map<?, ?> m) fill(m);
    }

    public YamlConfigurationOptions options() { return new YamlConfigurationOptions(this); }

    void setPathSeparator(char separator) { pathSeparator = separator; }

    public void load(File file) throws IOException, InvalidConfigurationException {
        try {
            loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException(e.getMessage());
        }
    }

    @Override
    public String saveToString() {
        return map.isEmpty() ? "" : yaml().dump(toMap());
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration cfg = new YamlConfiguration();
        try {
            if (file.exists()) cfg.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            Logger.getLogger("Server").severe("Cannot load " + file + ": " + e.getMessage());
        }
        return cfg;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration cfg = new YamlConfiguration();
        StringBuilder sb = new StringBuilder();
        try {
            char[] buf = new char[4096];
            for (int n; (n = reader.read(buf)) > 0; ) sb.append(buf, 0, n);
            cfg.loadFromString(sb.toString());
        } catch (IOException | RuntimeException e) {
            Logger.getLogger("Server").severe("Cannot load configuration from stream: " + e.getMessage());
        }
        return cfg;
    }
}
