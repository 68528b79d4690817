// Stand-in for the server API (Bukkit/Spigot), which no reachable registry serves: only what the plug-in calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A map of values addressed by paths whose '.' steps into nested sections. */
public class ConfigurationSection {
    protected final Map<String, Object> values = new LinkedHashMap<>();

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection child
                ? child.get(path.substring(dot + 1)) : null;
    }

    /** Creates the sections on the way; a null value removes the entry. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String key = path.substring(0, dot);
            if (!(values.get(key) instanceof ConfigurationSection)) {
                if (value == null) {
                    return;
                }
                values.put(key, new ConfigurationSection());
            }
            ((ConfigurationSection) values.get(key)).set(path.substring(dot + 1), value);
        } else if (value == null) {
            values.remove(path);
        } else {
            values.put(path, value);
        }
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    /** The direct children, nested sections included as sections. */
    public Map<String, Object> getValues(boolean deep) {
        // The deep flag is ignored and nested values appear only as their sections; Bukkit with
        // deep true also lists each nested key by its dotted path.
        return new LinkedHashMap<>(values);
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null && !(value instanceof ConfigurationSection) ? value.toString() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, 0.0);
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number value ? value.doubleValue() : def;
    }

    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    public List<String> getStringList(String path) {
        List<String> strings = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            // Every item becomes text here, even null as "null"; Bukkit keeps only strings and
            // primitive wrappers.
            list.forEach(item -> strings.add(String.valueOf(item)));
        }
        return strings;
    }
}
