/*
 * Keeps an in-memory map of variable definitions keyed by name and mirrors each one into
 * variables.yml under "variables.<name>". Construction and reload both load the file, copying the
 * bundled default first if it is missing, then empty the map without refilling it from the file.
 * So during a run, definitions come only from addPredefinedVariable, which writes every field into
 * the config and saves the file. The create methods turn the stored definitions into VariableData,
 * passing a player's name as owner for player-scoped ones and null for global ones.
 */
package com.talmevan.displayerplugin.managers;

import com.talmevan.displayerplugin.Main;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Gestor de configuración para variables predefinidas
 * Maneja el archivo variables.yml y la persistencia de las variables predefinidas
 */
public class VariableConfigManager {
    
    private final Main plugin;
    private final Map<String, VariableDefinition> predefinedVariables;
    private final File configFile;
    /**
     * Not final because loadConfig replaces it with a freshly loaded object on each reload.
     */
    private FileConfiguration config;
    
    public VariableConfigManager(Main plugin) {
        this.plugin = plugin;
        this.predefinedVariables = new HashMap<>();
        // The file sits in the plugin's data folder; saveConfig and loadConfig both use this same
        // path.
        this.configFile = new File(plugin.getDataFolder(), "variables.yml");
        
        loadConfig();
        loadPredefinedVariables();
    }
    
    /**
     * Carga la configuración desde variables.yml
     */
    private void loadConfig() {
        // With false, saveResource never overwrites, so the bundled default is copied only on the
        // first run or after the file is deleted.
        if (!configFile.exists()) {
            plugin.saveResource("variables.yml", false);
        }
        // Bukkit's loadConfiguration returns an empty configuration rather than throwing when the
        // file cannot be read or parsed.
        config = YamlConfiguration.loadConfiguration(configFile);
    }
    
    /**
     * Limpia las variables predefinidas; la carga desde la configuración está deshabilitada
     */
    private void loadPredefinedVariables() {
        // Clearing here makes reload drop every definition added since startup, even though their
        // sections stay in the file.
        predefinedVariables.clear();
        
        // No se cargan variables desde variables.yml - todas las variables deben ser creadas manualmente
        plugin.getLogger().info("[VariableConfigManager] Variables predefinidas deshabilitadas - todas las variables deben ser creadas manualmente");
    }
    
    /**
     * Parsea una definición de variable desde la configuración
     */
    private VariableDefinition parseVariableDefinition(String name, ConfigurationSection section) {
        VariableDefinition.Builder builder = VariableDefinition.builder()
                .name(name);
        
        // Tipo
        String typeStr = section.getString("type", "text");
        builder.type(typeStr);
        
        // Ámbito
        String scopeStr = section.getString("scope", "global");
        builder.scope(scopeStr);
        
        // Valor por defecto
        String defaultValue = section.getString("default", "");
        builder.defaultValue(defaultValue);
        
        // Limitaciones
        VariableLimitations.Builder limitationsBuilder = VariableLimitations.builder();
        
        // Valores numéricos
        if (section.contains("min")) {
            limitationsBuilder.minValue(section.getDouble("min"));
        }
        if (section.contains("max")) {
            limitationsBuilder.maxValue(section.getDouble("max"));
        }
        if (section.contains("max_decimals")) {
            limitationsBuilder.maxDecimals(section.getInt("max_decimals"));
        }
        
        // Valores estáticos
        if (section.contains("possible_values")) {
            List<String> possibleValues = section.getStringList("possible_values");
            // possible_values becomes a set, so duplicates collapse into one entry. The set keeps
            // the list's order, which display_values follows.
            limitationsBuilder.possibleValues(new LinkedHashSet<>(possibleValues));
        }
        if (section.contains("display_values")) {
            List<String> displayValues = section.getStringList("display_values");
            limitationsBuilder.displayValues(displayValues);
        }
        
        // Configuración
        boolean readOnly = section.getBoolean("readonly", false);
        limitationsBuilder.readOnly(readOnly);
        
        boolean persistent = section.getBoolean("persistent", true);
        limitationsBuilder.persistent(persistent);
        
        builder.limitations(limitationsBuilder.build());
        
        return builder.build();
    }
    
    /**
     * Obtiene todas las variables predefinidas
     */
    public Map<String, VariableDefinition> getPredefinedVariables() {
        // Only the map is copied: callers can add or remove entries freely, but they share the
        // same VariableDefinition objects.
        return new HashMap<>(predefinedVariables);
    }
    
    /**
     * Obtiene una variable predefinida por nombre
     */
    public VariableDefinition getPredefinedVariable(String name) {
        return predefinedVariables.get(name);
    }
    
    /**
     * Verifica si existe una variable predefinida
     */
    public boolean isPredefined(String name) {
        return predefinedVariables.containsKey(name);
    }
    
    /**
     * Obtiene variables predefinidas por ámbito
     */
    public List<VariableDefinition> getPredefinedVariablesByScope(VariableScope scope) {
        // Scopes are compared by identity, which works because the scope is an enum constant.
        return predefinedVariables.values().stream()
                .filter(def -> def.getScope() == scope)
                .collect(Collectors.toList());
    }
    
    /**
     * Crea todas las variables predefinidas de ámbito PLAYER para un jugador
     */
    public List<VariableData> createPredefinedVariablesForPlayer(String playerName) {
        List<VariableData> variables = new ArrayList<>();
        
        for (VariableDefinition definition : predefinedVariables.values()) {
            if (definition.getScope().isPlayerScoped()) {
                // The player name becomes the owner, so VariableData.getFullKey yields keys like
                // "player:Steve:coins", one per player.
                variables.add(definition.createVariable(playerName));
            }
        }
        
        return variables;
    }
    
    /**
     * Crea todas las variables predefinidas de ámbito GLOBAL
     */
    public List<VariableData> createGlobalPredefinedVariables() {
        List<VariableData> variables = new ArrayList<>();
        
        for (VariableDefinition definition : predefinedVariables.values()) {
            if (definition.getScope().isGlobal()) {
                // A null owner makes getFullKey leave out the owner segment, giving keys like
                // "global:coins".
                variables.add(definition.createVariable(null));
            }
        }
        
        return variables;
    }
    
    /**
     * Agrega una nueva variable predefinida a la configuración
     */
    public boolean addPredefinedVariable(VariableDefinition definition) {
        // A definition that fails isValid changes neither the map nor the file.
        if (!definition.isValid()) {
            return false;
        }
        
        // A second definition with the same name replaces the first in the map, and its fields are
        // written over the same config section.
        predefinedVariables.put(definition.getName(), definition);
        savePredefinedVariable(definition);
        return true;
    }
    
    /**
     * Guarda una variable predefinida en la configuración
     */
    private void savePredefinedVariable(VariableDefinition definition) {
        // For a definition named "coins", this path is "variables.coins", and each field below
        // becomes a child key such as "variables.coins.type".
        String path = "variables." + definition.getName();
        
        // Type and scope are stored by their display names rather than by their enum names.
        config.set(path + ".type", definition.getType().getDisplayName());
        config.set(path + ".scope", definition.getScope().getDisplayName());
        config.set(path + ".default", definition.getDefaultValue());
        
        VariableLimitations limits = definition.getLimitations();
        // Numeric limits are written only when set, so a definition without min or max gets no
        // such keys.
        if (limits.getMinValue() != null) {
            config.set(path + ".min", limits.getMinValue());
        }
        if (limits.getMaxValue() != null) {
            config.set(path + ".max", limits.getMaxValue());
        }
        if (limits.getMaxDecimals() != null) {
            config.set(path + ".max_decimals", limits.getMaxDecimals());
        }
        if (limits.getPossibleValues() != null && !limits.getPossibleValues().isEmpty()) {
            // The set is copied into a list so it can be stored as a YAML list, keeping the set's
            // order so that display_values still lines up with it by index.
            config.set(path + ".possible_values", new ArrayList<>(limits.getPossibleValues()));
        }
        if (limits.getDisplayValues() != null && !limits.getDisplayValues().isEmpty()) {
            config.set(path + ".display_values", limits.getDisplayValues());
        }
        // Both flags are always written, even when they hold their default values.
        config.set(path + ".readonly", limits.isReadOnly());
        config.set(path + ".persistent", limits.isPersistent());
        
        // Each add rewrites the whole file, not just the changed section.
        saveConfig();
    }
    
    /**
     * Elimina una variable predefinida
     */
    public boolean removePredefinedVariable(String name) {
        // The config section is removed only when the name is in the map, so sections left in the
        // file from earlier runs are not removed here.
        if (predefinedVariables.remove(name) != null) {
            // Setting a path to null removes that key, and with it the whole section, from a
            // Bukkit configuration.
            config.set("variables." + name, null);
            saveConfig();
            return true;
        }
        return false;
    }
    
    /**
     * Recarga la configuración desde el archivo
     */
    public void reload() {
        // The config is reloaded before the map is cleared, so later saves write into the freshly
        // read file.
        loadConfig();
        loadPredefinedVariables();
        plugin.getLogger().info("[VariableConfigManager] Configuración recargada");
    }
    
    /**
     * Guarda la configuración al archivo
     */
    private void saveConfig() {
        try {
            config.save(configFile);
        } catch (IOException e) {
            // A failed save is only logged: the map keeps the change, and the add and remove
            // methods still return true.
            plugin.getLogger().warning("[VariableConfigManager] Error guardando configuración: " + e.getMessage());
        }
    }
    
    /**
     * Obtiene estadísticas de variables predefinidas
     */
    public String getStats() {
        // groupingBy creates entries only for scopes that have at least one definition, which is
        // why the format below falls back to 0.
        Map<VariableScope, Long> scopeCounts = predefinedVariables.values().stream()
                .collect(Collectors.groupingBy(
                    VariableDefinition::getScope,
                    Collectors.counting()
                ));
        
        // The total counts every definition, while the two columns count only the GLOBAL and
        // PLAYER scopes.
        return String.format("Variables predefinidas: %d | Global: %d | Player: %d",
                predefinedVariables.size(),
                scopeCounts.getOrDefault(VariableScope.GLOBAL, 0L),
                scopeCounts.getOrDefault(VariableScope.PLAYER, 0L));
    }
}
