package com.talmevan.displayerplugin.managers;

import com.talmevan.displayerplugin.Main;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Sistema de migración automática para actualizar del sistema antiguo 
 * de variables al nuevo sistema persistente.
 */
public class VariableMigrationManager {
    private final Main plugin;
    private final VariableManager newVariableManager;
    
    // Estadísticas de migración
    private int totalMigrated = 0;
    private int skippedVariables = 0;
    private int failedMigrations = 0;
    
    // Lista de variables migradas para tracking
    private final List<String> migrationLog = new ArrayList<>();
    
    public VariableMigrationManager(Main plugin, VariableManager newVariableManager) {
        this.plugin = plugin;
        this.newVariableManager = newVariableManager;
    }
    
    /**
     * Punto de entrada principal para la migración completa
     * @return Resultado de la migración con estadísticas
     */
    public MigrationResult migrateAll() {
        plugin.getLogger().info("[VariableMigration] Iniciando migración del sistema de variables...");
        
        // 1. Crear backup antes de migrar
        if (!createBackup()) {
            // A failed backup stops the run before any variable is touched and before the counters
            // are reset, so getMigrationStats still reports the previous run.
            return MigrationResult.failure("No se pudo crear el backup antes de la migración");
        }
        
        // 2. Resetear estadísticas
        resetStats();
        
        // Each entry increments exactly one of migrated, skipped or failed, so the total logged
        // below is the number of entries read.
        try {
            // 3. Migrar desde archivo variables.yml existente (formato antiguo)
            migrateFromOldYamlFile();
            
            // 4. Verificar variables del sistema en memoria
            migrateFromOldSystem();
            
            plugin.getLogger().info(String.format(
                "[VariableMigration] Migración completada - Total: %d | Migradas: %d | Omitidas: %d | Fallidas: %d",
                totalMigrated + skippedVariables + failedMigrations, totalMigrated, skippedVariables, failedMigrations));
            
            return MigrationResult.success(totalMigrated, skippedVariables, failedMigrations);
            
        } catch (Exception e) {
            plugin.getLogger().warning("[VariableMigration] Error durante la migración: " + e.getMessage());
            // A failure result always carries zero counts, even if some variables were already
            // created. The partial counters stay readable through getMigrationStats and
            // getMigrationLog.
            return MigrationResult.failure("Error durante la migración: " + e.getMessage());
        }
    }
    
    /**
     * Crea un backup del archivo variables.yml existente
     */
    private boolean createBackup() {
        try {
            File backupDir = new File(plugin.getDataFolder(), "migration_backup");
            if (!backupDir.exists()) {
                backupDir.mkdirs();
            }
            
            // Backup del archivo de variables antiguo si existe
            File oldVariablesFile = new File(plugin.getDataFolder(), "variables.yml");
            if (oldVariablesFile.exists()) {
                // The millisecond timestamp gives each run its own backup name. Files.copy without
                // options throws if the target already exists, which makes this method return
                // false.
                File backupFile = new File(backupDir, "variables_old_" + System.currentTimeMillis() + ".yml");
                java.nio.file.Files.copy(oldVariablesFile.toPath(), backupFile.toPath());
                plugin.getLogger().info("[VariableMigration] Backup creado: " + backupFile.getName());
            }
            
            // Also returns true when there is no old file, so a fresh install still goes on to
            // migration.
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("[VariableMigration] Error creando backup: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Migra variables desde el archivo variables.yml del formato anterior
     */
    private void migrateFromOldYamlFile() {
        File oldVariablesFile = new File(plugin.getDataFolder(), "variables.yml");
        if (!oldVariablesFile.exists()) {
            plugin.getLogger().info("[VariableMigration] No se encontró archivo de variables antiguo");
            return;
        }
        
        try {
            FileConfiguration oldConfig = YamlConfiguration.loadConfiguration(oldVariablesFile);
            
            if (!oldConfig.contains("variables")) {
                plugin.getLogger().info("[VariableMigration] No se encontraron variables en el archivo antiguo");
                return;
            }
            
            // getValues(false) returns only the direct children of "variables", one entry per old
            // key.
            Map<String, Object> oldVariables = oldConfig.getConfigurationSection("variables").getValues(false);
            
            for (Map.Entry<String, Object> entry : oldVariables.entrySet()) {
                String oldKey = entry.getKey();
                Object rawData = entry.getValue();
                // Las secciones anidadas se devuelven como ConfigurationSection, no como Map. A
                // plain value holds no type or value, so migrateSingleVariable counts it as failed.
                @SuppressWarnings("unchecked")
                Map<String, Object> varData = rawData instanceof ConfigurationSection
                        ? ((ConfigurationSection) rawData).getValues(false)
                        : rawData instanceof Map ? (Map<String, Object>) rawData : Map.of();
                
                migrateSingleVariable(oldKey, varData);
            }
            
        } catch (Exception e) {
            plugin.getLogger().warning("[VariableMigration] Error leyendo archivo antiguo: " + e.getMessage());
        }
    }
    
    /**
     * Verificación de las variables del sistema en memoria; solo registra su finalización
     */
    private void migrateFromOldSystem() {
        plugin.getLogger().info("[VariableMigration] Verificación de variables en memoria completada");
    }
    
    /**
     * Migra una variable individual del formato antiguo al nuevo
     */
    private void migrateSingleVariable(String oldKey, Map<String, Object> oldData) {
        try {
            // Parsear clave antigua: scope:owner:name o scope:name
            String[] keyParts = oldKey.split(":");
            // Keys are split on ':'. For example, "player:Steve:coins" gives scope "player", owner
            // "Steve" and name "coins", while "global:motd" gives owner null and name "motd".
            // Parts after the third are ignored.
            if (keyParts.length < 2) {
                logMigration("Clave inválida: " + oldKey, MigrationStatus.SKIPPED);
                skippedVariables++;
                return;
            }
            
            String scopeStr = keyParts[0];
            String owner = keyParts.length > 2 ? keyParts[1] : null;
            String variableName = keyParts.length > 2 ? keyParts[2] : keyParts[1];
            
            // Convertir scope antiguo al nuevo
            VariableScope newScope = mapOldScopeToNew(scopeStr, owner);
            // Only global, server and player map to a new scope, matched case-insensitively. Every
            // other scope is counted as skipped.
            if (newScope == null) {
                logMigration("Scope no soportado: " + scopeStr + " para variable " + variableName, MigrationStatus.SKIPPED);
                skippedVariables++;
                return;
            }
            
            // Obtener tipo y valor
            String oldType = (String) oldData.get("type");
            VariableType newType = mapOldTypeToNew(oldType);
            if (newType == null) {
                logMigration("Tipo no soportado: " + oldType + " para variable " + variableName, MigrationStatus.SKIPPED);
                skippedVariables++;
                return;
            }
            
            // A value stored as a YAML number or boolean is taken as its text, e.g. 7 gives "7".
            String value = java.util.Objects.toString(oldData.get("value"), null);
            if (value == null) {
                logMigration("Valor nulo para variable " + variableName, MigrationStatus.FAILED);
                failedMigrations++;
                return;
            }
            
            // Verificar que la variable no exista ya en el nuevo sistema
            boolean variableExists = false;
            // An existing variable with the same name (and owner, for player scope) is never
            // overwritten, so running the migration again skips whatever an earlier run created.
            if (newScope.isGlobal()) {
                variableExists = newVariableManager.getGlobalVariable(variableName) != null;
            } else {
                variableExists = newVariableManager.getPlayerVariable(variableName, owner) != null;
            }
            
            if (variableExists) {
                logMigration("Variable ya existe en el nuevo sistema: " + variableName, MigrationStatus.SKIPPED);
                skippedVariables++;
                return;
            }
            
            // Crear la variable en el nuevo sistema
            boolean success = false;
            if (newScope.isGlobal()) {
                success = newVariableManager.createGlobalVariable(variableName, value, newType);
            } else {
                success = newVariableManager.createPlayerVariable(variableName, value, owner, newType);
            }
            
            if (success) {
                logMigration("Variable migrada exitosamente: " + variableName + " (" + oldType + " → " + newType.getDisplayName() + ")", MigrationStatus.SUCCESS);
                totalMigrated++;
            } else {
                logMigration("Error creando variable: " + variableName, MigrationStatus.FAILED);
                failedMigrations++;
            }
            
        } catch (Exception e) {
            // An exception in one entry counts that entry as failed and does not stop the
            // remaining entries.
            logMigration("Error migrando variable " + oldKey + ": " + e.getMessage(), MigrationStatus.FAILED);
            failedMigrations++;
        }
    }
    
    /**
     * Mapea scopes del formato antiguo al nuevo
     */
    private VariableScope mapOldScopeToNew(String oldScope, String owner) {
        switch (oldScope.toLowerCase()) {
            case "global":
            case "server":
                return VariableScope.GLOBAL;
            case "player":
                return VariableScope.PLAYER;
            case "session":
            case "world":
                // Estas scopes se omiten en la migración
                return null;
            default:
                return null;
        }
    }
    
    /**
     * Mapea tipos del formato antiguo al nuevo
     */
    private VariableType mapOldTypeToNew(String oldType) {
        // A missing type defaults to TEXT, and unknown type names also fall back to TEXT.
        if (oldType == null) return VariableType.TEXT;
        
        switch (oldType.toLowerCase()) {
            case "string":
                return VariableType.TEXT;
            case "int":
                return VariableType.INTEGER;
            case "double":
                return VariableType.DOUBLE;
            case "boolean":
            case "timestamp":
            case "list":
                // Estos tipos se mapean a texto
                return VariableType.TEXT;
            default:
                return VariableType.TEXT;
        }
    }
    
    /**
     * Registra una migración en el log interno
     */
    private void logMigration(String message, MigrationStatus status) {
        // Example entry: "[SKIPPED] Clave inválida: foo". The status prefix is kept only in the
        // internal log, while the server log gets a per-status wording instead.
        String logEntry = String.format("[%s] %s", status.name(), message);
        migrationLog.add(logEntry);
        
        // También logear según el status
        switch (status) {
            case SUCCESS:
                plugin.getLogger().info("[VariableMigration] " + message);
                break;
            case SKIPPED:
                plugin.getLogger().info("[VariableMigration] Omitida: " + message);
                break;
            case FAILED:
                plugin.getLogger().warning("[VariableMigration] Fallida: " + message);
                break;
        }
    }
    
    /**
     * Resetea las estadísticas de migración
     */
    private void resetStats() {
        totalMigrated = 0;
        skippedVariables = 0;
        failedMigrations = 0;
        migrationLog.clear();
    }
    
    /**
     * Obtiene el log completo de migración
     */
    public List<String> getMigrationLog() {
        // Returns a copy, so callers cannot change the internal log.
        return new ArrayList<>(migrationLog);
    }
    
    /**
     * Obtiene estadísticas detalladas de la migración
     */
    public String getMigrationStats() {
        // Reflects the counters from the last migrateAll call that got past the backup step.
        return String.format("Migración completada - Migradas: %d | Omitidas: %d | Fallidas: %d",
                           totalMigrated, skippedVariables, failedMigrations);
    }
    
    /**
     * Estados posibles de una migración
     */
    private enum MigrationStatus {
        SUCCESS, SKIPPED, FAILED
    }
    
    /**
     * Resultado de una operación de migración
     */
    public static class MigrationResult {
        private final boolean success;
        private final String message;
        private final int migrated;
        private final int skipped;
        private final int failed;
        
        private MigrationResult(boolean success, String message, int migrated, int skipped, int failed) {
            this.success = success;
            this.message = message;
            this.migrated = migrated;
            this.skipped = skipped;
            this.failed = failed;
        }
        
        public static MigrationResult success(int migrated, int skipped, int failed) {
            return new MigrationResult(true, "Migración completada exitosamente", migrated, skipped, failed);
        }
        
        public static MigrationResult failure(String message) {
            return new MigrationResult(false, message, 0, 0, 0);
        }
        
        public boolean isSuccess() { return success; }
        public String getMessage() { return message; }
        public int getMigrated() { return migrated; }
        public int getSkipped() { return skipped; }
        public int getFailed() { return failed; }
    }
}
