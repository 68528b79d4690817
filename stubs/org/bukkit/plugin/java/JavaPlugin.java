// Stand-in for the server API (Bukkit/Spigot), which no reachable registry serves: only what the plug-in calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Base of a plug-in's main class. The host creates it and calls init with its plugin.yml; the
 * plug-in's log lines are printed as "[log] ...".
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private File dataFolder;
    private String name;
    private Logger logger;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private YamlConfiguration config;

    public final void init(Server server, File dataFolder, ConfigurationSection description) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.name = description.getString("name");
        this.logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ";
                String thrown = record.getThrown() != null ? " (" + record.getThrown() + ")" : "";
                server.print("[log] " + level + record.getMessage() + thrown);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        ConfigurationSection section = description.getConfigurationSection("commands");
        if (section != null) {
            for (String command : section.getValues(false).keySet()) {
                commands.put(command, new PluginCommand(command, section.getStringList(command + ".aliases")));
            }
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public String getName() {
        return name;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public List<PluginCommand> getCommands() {
        return List.copyOf(commands.values());
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            // Unlike Bukkit, no defaults are taken from the jar's config.yml, so a missing key
            // gives the getter's own default.
            config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        }
        return config;
    }

    /** Rereads config.yml into a new configuration object, which getConfig returns from then on. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml", e);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    /** Copies a resource of the plug-in's jar into the data folder; an existing file stays unless replace. */
    public void saveResource(String resourcePath, boolean replace) {
        File target = new File(dataFolder, resourcePath);
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resourcePath)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            }
            if (target.exists() && !replace) {
                // Bukkit logs a warning that the file already exists; here it returns silently.
                return;
            }
            Files.createDirectories(target.getAbsoluteFile().getParentFile().toPath());
            Files.write(target.toPath(), in.readAllBytes());
        } catch (IOException e) {
            // Bukkit logs a write failure at SEVERE and returns; here it is thrown.
            throw new UncheckedIOException("Could not save " + target, e);
        }
    }
}
