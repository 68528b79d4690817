// Stand-in for the server API (Bukkit/Spigot), which no reachable registry serves: only what the plug-in calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** YAML files read and written with SnakeYAML; nested mappings become sections. */
public class YamlConfiguration extends FileConfiguration {

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (IOException | RuntimeException e) {
            Logger.getLogger("YamlConfiguration").warning("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    public void loadFromString(String contents) {
        values.clear();
        // Content whose top level is not a mapping leaves the configuration empty here; Bukkit
        // throws InvalidConfigurationException for it.
        if (new Yaml().load(contents) instanceof Map<?, ?> root) {
            copyInto(this, root);
        }
    }

    /** Replaces every value with those of the file; a missing file leaves the configuration empty. */
    public void load(File file) throws IOException {
        // Bukkit's load throws FileNotFoundException for a missing file instead.
        loadFromString(file.exists() ? Files.readString(file.toPath(), StandardCharsets.UTF_8) : "");
    }

    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(toPlainMap(this));
    }

    @Override
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    private static void copyInto(ConfigurationSection section, Map<?, ?> map) {
        map.forEach((key, value) -> {
            if (value instanceof Map<?, ?> child) {
                ConfigurationSection nested = new ConfigurationSection();
                copyInto(nested, child);
                section.set(String.valueOf(key), nested);
            } else {
                section.set(String.valueOf(key), value);
            }
        });
    }

    private static Map<String, Object> toPlainMap(ConfigurationSection section) {
        Map<String, Object> plain = new LinkedHashMap<>();
        section.getValues(false).forEach((key, value) ->
                plain.put(key, value instanceof ConfigurationSection child ? toPlainMap(child) : value));
        return plain;
    }
}
