package com.talmevan.displayerplugin.managers;

import com.talmevan.displayerplugin.Main;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Gestor de variables globales y de jugador
 */
public class VariableManager {

    /**
     * Globals are cached by name. Player variables are cached by player name, then by variable
     * name. Storage backs both caches.
     */
    private final Main plugin;
    private final VariableConfigManager configManager;
    private final SimpleVariableStorage storage;

    // Cache en memoria
    private final Map<String, VariableData> globalCache;
    private final Map<String, Map<String, VariableData>> playerCaches;

    public VariableManager(Main plugin) {
        this.plugin = plugin;
        this.configManager = new VariableConfigManager(plugin);
        this.storage = new SimpleVariableStorage(plugin);

        // Inicializar caches
        this.globalCache = new ConcurrentHashMap<>();
        this.playerCaches = new ConcurrentHashMap<>();

        // Inicializar sistema
        initializeVariables();
        startAutoUpdateTask();
    }

    /**
     * Inicializar variables existentes
     */
    private void initializeVariables() {
        // Cargar variables globales existentes al cache
        Map<String, VariableData> existingGlobal = storage.getAllGlobalVariables();
        // All stored globals are loaded up front, so the cache-only duplicate check in
        // createGlobalVariable also covers stored names.
        for (VariableData var : existingGlobal.values()) {
            globalCache.put(var.getName(), var);
        }

    }

    /**
     * Tarea de auto-actualización de variables del sistema
     */
    private void startAutoUpdateTask() {
        // Timer values are in server ticks: the first run comes after 200 ticks, then one every
        // 100 ticks, which is about 10 s and then every 5 s at 20 ticks per second.
        new BukkitRunnable() {
            @Override
            public void run() {
                updateSystemVariables();
            }
        }.runTaskTimer(plugin, 200L, 100L);
    }



    /**
     * Actualizar variables del sistema
     */
    private void updateSystemVariables() {
        try {
            // runTaskTimer runs on the main thread, so this guard passes in normal use. It returns
            // early when called from any other thread.
            if (Bukkit.getServer() == null || !Bukkit.getServer().isPrimaryThread()) {
                return;
            }

            // Actualizar variables globales
            updateGlobalSystemVariables();

            // Actualizar variables de jugadores online
            for (Player player : Bukkit.getOnlinePlayers()) {
                updatePlayerSystemVariables(player);
            }

        } catch (Exception e) {
            // Only the exception message is logged. Nothing leaves run(), so the timer keeps
            // firing.
            plugin.getLogger().warning("[VariableManager] Error en actualización automática: " + e.getMessage());
        }
    }

    private void updateGlobalSystemVariables() {
    }

    private void updatePlayerSystemVariables(Player player) {
    }

    // ===============================================
    // CREACIÓN DE VARIABLES
    // ===============================================

    /**
     * @param name
     * @param value
     * @param type
     * @return
     * Crear variable global
     */
    public boolean createGlobalVariable(String name, String value, VariableType type) {
        // Verificar si ya existe
        if (globalCache.containsKey(name)) {
            plugin.getLogger().warning("[VariableManager] Variable global ya existe: " + name);
            return false;
        }

        // Obtener definición predefinida si existe
        VariableDefinition definition = configManager.getPredefinedVariable(name);
        VariableLimitations limitations;

        if (definition != null) {
            limitations = definition.getLimitations();
            if (value == null || value.isEmpty()) {
                value = definition.getDefaultValue();
            }
        } else {
            // Without a definition, the variable has no bounds and is persistent.
            limitations = VariableLimitations.builder().build();
        }

        // The limitations are stored with the variable but are not applied to value here.
        try {
            VariableData variable = new VariableData(
                    name,
                    value,
                    VariableScope.GLOBAL,
                    null,
                    type,
                    limitations
            );

            // Guardar en cache y storage
            globalCache.put(name, variable);
            // The cache is written before storage. If saving throws, the variable stays cached
            // while false is returned.
            storage.saveGlobalVariable(variable);

            plugin.getLogger().info(String.format(
                    "[VariableManager] Variable global creada: %s = %s", name, value
            ));
            return true;

        } catch (Exception e) {
            plugin.getLogger().warning("[VariableManager] Error creando variable global " + name + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * @param name
     * @param value
     * @param playerName
     * @param type
     * @return
     * Crear variable de jugador
     */
    public boolean createPlayerVariable(String name, String value, String playerName, VariableType type) {
        if (playerName == null || playerName.isEmpty()) {
            plugin.getLogger().warning("[VariableManager] Nombre de jugador requerido para variables de jugador");
            return false;
        }

        // Verificar si ya existe
        Map<String, VariableData> playerVars = playerCaches.computeIfAbsent(playerName, k -> new ConcurrentHashMap<>());
        // getPlayerVariable looks in storage too, so a saved variable that is not cached (its
        // player is offline) counts as a duplicate. The computeIfAbsent above leaves an empty map
        // for the player even if creation then fails.
        if (getPlayerVariable(name, playerName) != null) {
            plugin.getLogger().warning("[VariableManager] Variable de jugador ya existe: " + name + " para " + playerName);
            return false;
        }

        // Obtener definición predefinida si existe
        VariableDefinition definition = configManager.getPredefinedVariable(name);
        VariableLimitations limitations;

        if (definition != null) {
            limitations = definition.getLimitations();
            if (value == null || value.isEmpty()) {
                value = definition.getDefaultValue();
            }
        } else {
            limitations = VariableLimitations.builder().build();
        }

        try {
            VariableData variable = new VariableData(
                    name,
                    value,
                    VariableScope.PLAYER,
                    playerName,
                    type,
                    limitations
            );

            // Guardar en cache y storage
            playerVars.put(name, variable);
            storage.savePlayerVariable(playerName, variable);

            plugin.getLogger().info(String.format(
                    "[VariableManager] Variable de jugador creada: %s:%s = %s", playerName, name, value
            ));
            return true;

        } catch (Exception e) {
            plugin.getLogger().warning("[VariableManager] Error creando variable de jugador " + name + " para " + playerName + ": " + e.getMessage());
            return false;
        }
    }

    // ===============================================
    // ACCESO A VARIABLES
    // ===============================================

    /**
     * @param name
     * @return
     * Obtener variable global
     */
    public VariableData getGlobalVariable(String name) {
        // The cache is tried first, then storage. A storage hit is cached but a miss is not, so
        // each lookup of an unknown name reaches storage.
        VariableData variable = globalCache.get(name);
        if (variable != null) {
            return variable;
        }

        // Intentar cargar desde storage
        variable = storage.getGlobalVariable(name);
        if (variable != null) {
            globalCache.put(name, variable);
            return variable;
        }

        return null;
    }

    /**
     * @param name
     * @param playerName
     * @return
     * Obtener variable de jugador
     */
    public VariableData getPlayerVariable(String name, String playerName) {
        // A null or empty player name returns null without touching storage.
        if (playerName == null || playerName.isEmpty()) {
            return null;
        }

        // Buscar en cache de jugador
        Map<String, VariableData> playerVars = playerCaches.get(playerName);
        if (playerVars != null) {
            VariableData variable = playerVars.get(name);
            if (variable != null) {
                return variable;
            }
        }

        // Intentar cargar desde storage
        VariableData variable = storage.getPlayerVariable(playerName, name);
        if (variable != null) {
            // The player map is created lazily, so it can exist before initializePlayerVariables
            // has run.
            playerCaches.computeIfAbsent(playerName, k -> new ConcurrentHashMap<>()).put(name, variable);
            return variable;
        }

        return null;
    }

    /**
     * @param name
     * @param scope
     * @param owner
     * @return
     * Obtener valor de variable
     */
    public String getVariableValue(String name, VariableScope scope, String owner) {
        VariableData variable;

        // Any scope that is not global is looked up as a player variable under owner.
        if (scope.isGlobal()) {
            variable = getGlobalVariable(name);
        } else {
            variable = getPlayerVariable(name, owner);
        }

        return variable != null ? variable.getValue() : null;
    }

    // ===============================================
    // ACTUALIZACIÓN DE VARIABLES
    // ===============================================

    /**
     * @param name
     * @param value
     * @return
     * Actualizar variable global
     */
    public boolean setGlobalVariable(String name, String value) {
        // This goes through getGlobalVariable, so a name that is only in storage is loaded and
        // then updated. The new value is not checked against the type or the limitations.
        VariableData existingVariable = getGlobalVariable(name);
        if (existingVariable == null) {
            plugin.getLogger().warning("[VariableManager] Variable global no existe: " + name);
            return false;
        }

        try {
            // Asignar el nuevo valor
            existingVariable.setValue(value);

            // Actualizar cache
            globalCache.put(name, existingVariable);

            // Guardar en storage
            storage.saveGlobalVariable(existingVariable);

            plugin.getLogger().info(String.format(
                    "[VariableManager] Variable global actualizada: %s = %s", name, value
            ));
            return true;

        } catch (Exception e) {
            plugin.getLogger().warning("[VariableManager] Error actualizando variable global " + name + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * @param name
     * @param playerName
     * @param value
     * @return
     * Actualizar variable de jugador
     */
    public boolean setPlayerVariable(String name, String playerName, String value) {
        VariableData existingVariable = getPlayerVariable(name, playerName);
        if (existingVariable == null) {
            plugin.getLogger().warning("[VariableManager] Variable de jugador no existe: " + name + " para " + playerName);
            return false;
        }

        try {
            // Asignar el nuevo valor
            existingVariable.setValue(value);

            // Actualizar cache
            playerCaches.computeIfAbsent(playerName, k -> new ConcurrentHashMap<>()).put(name, existingVariable);

            // Guardar en storage
            storage.savePlayerVariable(playerName, existingVariable);

            plugin.getLogger().info(String.format(
                    "[VariableManager] Variable de jugador actualizada: %s:%s = %s", playerName, name, value
            ));
            return true;

        } catch (Exception e) {
            plugin.getLogger().warning("[VariableManager] Error actualizando variable de jugador " + name + " para " + playerName + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * @param name
     * @param scope
     * @param owner
     * @param amount
     * @return
     * Añadir a una variable numérica
     */
    public boolean addToVariable(String name, VariableScope scope, String owner, double amount) {
        VariableData variable = scope.isGlobal() ?
                getGlobalVariable(name) : getPlayerVariable(name, owner);

        if (variable == null) {
            plugin.getLogger().warning("[VariableManager] Variable no existe: " + name);
            return false;
        }

        if (!variable.getType().supportsMathOperations()) {
            plugin.getLogger().warning("[VariableManager] Tipo de variable no soporta operaciones matemáticas: " + variable.getType());
            return false;
        }

        // The limits from VariableLimitations are not applied to the result.
        try {
            // A value that does not parse as a number ends in the catch, so the method returns
            // false and nothing is saved.
            double currentValue = Double.parseDouble(variable.getValue());
            double newValue = currentValue + amount;

            // Convertir al tipo apropiado
            String newValueStr;
            if (variable.getType() == VariableType.INTEGER) {
                // The cast truncates toward zero and saturates at the int range. For example, 5 +
                // 2.9 gives "7", 5 - 7.5 gives "-2", and sums past 2147483647 give "2147483647".
                newValueStr = String.valueOf((int) newValue);
            } else {
                // Large or small results may use exponent form, for example "1.0E7".
                newValueStr = String.valueOf(newValue);
            }

            // Actualizar el valor
            variable.setValue(newValueStr);

            // Guardar cambios
            if (scope.isGlobal()) {
                globalCache.put(name, variable);
                storage.saveGlobalVariable(variable);
            } else {
                playerCaches.computeIfAbsent(owner, k -> new ConcurrentHashMap<>()).put(name, variable);
                storage.savePlayerVariable(owner, variable);
            }

            return true;

        } catch (Exception e) {
            plugin.getLogger().warning("[VariableManager] Error en operación matemática: " + e.getMessage());
            return false;
        }
    }

    /**
     * @param name
     * @param scope
     * @param owner
     * @param amount
     * @return
     * Restar de una variable numérica
     */
    public boolean subtractFromVariable(String name, VariableScope scope, String owner, double amount) {
        // Subtraction adds the negated amount, so all the rules of addToVariable apply.
        return addToVariable(name, scope, owner, -amount);
    }

    // ===============================================
    // ELIMINACIÓN DE VARIABLES
    // ===============================================

    /**
     * @param name
     * @return
     * Eliminar variable global
     */
    public boolean removeGlobalVariable(String name) {
        // Storage is changed only when the name is cached. Otherwise storage is left alone and
        // false is returned.
        VariableData removed = globalCache.remove(name);
        if (removed != null) {
            storage.removeGlobalVariable(name);
            plugin.getLogger().info("[VariableManager] Variable global eliminada: " + name);
            return true;
        }
        return false;
    }

    /**
     * @param name
     * @param playerName
     * @return
     * Eliminar variable de jugador
     */
    public boolean removePlayerVariable(String name, String playerName) {
        // A variable that is saved but not yet loaded for this player is not removed, and false is
        // returned.
        Map<String, VariableData> playerVars = playerCaches.get(playerName);
        if (playerVars != null) {
            VariableData removed = playerVars.remove(name);
            if (removed != null) {
                storage.removePlayerVariable(playerName, name);
                plugin.getLogger().info("[VariableManager] Variable de jugador eliminada: " + playerName + ":" + name);
                return true;
            }
        }
        return false;
    }

    /**
     * @param playerName
     * Eliminar todas las variables de un jugador de la cache
     */
    public void removeAllPlayerVariables(String playerName) {
        // Only the cache is cleared. Stored values remain, and getPlayerVariable reloads them on
        // the next lookup.
        playerCaches.remove(playerName);
        plugin.getLogger().info("[VariableManager] Todas las variables eliminadas para: " + playerName);
    }

    // ===============================================
    // GESTIÓN DE JUGADORES
    // ===============================================

    /**
     * @param player
     * Cargar las variables guardadas de un jugador en la cache
     */
    public void initializePlayerVariables(Player player) {
        // Variables are keyed by player name here and in every storage call.
        String playerName = player.getName();

        // Cargar variables de jugador desde storage
        Map<String, VariableData> existingPlayerVars = storage.getPlayerVariables(playerName);
        // A null or empty result creates no cache entry for the player.
        if (existingPlayerVars != null && !existingPlayerVars.isEmpty()) {
            Map<String, VariableData> playerVars = playerCaches.computeIfAbsent(playerName, k -> new ConcurrentHashMap<>());
            // putAll overwrites cached entries with stored ones of the same name. Cached names
            // that are absent from storage are kept.
            playerVars.putAll(existingPlayerVars);

            plugin.getLogger().info("[VariableManager] Variables cargadas para: " + playerName + " (" + existingPlayerVars.size() + ")");
        } else {
            plugin.getLogger().info("[VariableManager] No hay variables guardadas para: " + playerName);
        }
    }

    /**
     * @param playerName
     * Guardar las variables persistentes de un jugador
     */
    public void savePlayerVariables(String playerName) {
        Map<String, VariableData> playerVars = playerCaches.get(playerName);
        if (playerVars != null) {
            for (VariableData var : playerVars.values()) {
                // Non-persistent variables are skipped here, while the create and set methods save
                // regardless of this flag.
                if (var.isPersistent()) {
                    storage.savePlayerVariable(playerName, var);
                }
            }
        }
    }

    // ===============================================
    // UTILIDADES
    // ===============================================

    /**
     * @return
     * Obtener lista de todas las variables globales
     */
    public List<VariableData> getAllGlobalVariables() {
        // Each call returns a new list, but the list holds the live VariableData objects from the
        // cache.
        return new ArrayList<>(globalCache.values());
    }

    /**
     * @param playerName
     * @return
     * Obtener lista de variables de un jugador
     */
    public List<VariableData> getPlayerVariables(String playerName) {
        Map<String, VariableData> playerVars = playerCaches.get(playerName);
        return playerVars != null ? new ArrayList<>(playerVars.values()) : new ArrayList<>();
    }

    /**
     * @return
     * Obtener estadísticas del sistema
     */
    public String getStats() {
        int globalVars = globalCache.size();
        // This counts player maps, including empty ones left by computeIfAbsent.
        int playerCaches = this.playerCaches.size();
        int playerVars = this.playerCaches.values().stream().mapToInt(Map::size).sum();

        return String.format("Variables - Global: %d | Players: %d | PlayerVars: %d | Storage: %s",
                globalVars, playerCaches, playerVars, storage.getStats());
    }

    public VariableConfigManager getConfigManager() {
        return configManager;
    }

    public SimpleVariableStorage getStorage() {
        return storage;
    }

    /**
     * Forzar guardado manual
     */
    public void forceSave() {
        storage.forceSave();
        plugin.getLogger().info("[VariableManager] Guardado forzado completado");
    }

    /**
     * Recargar configuración
     */
    public void reloadConfig() {
        configManager.reload();
        plugin.getLogger().info("[VariableManager] Configuración recargada");
    }

    // ===============================================
    // AUXILIARES
    // ===============================================

    /**
     * @param player
     * Alias de initializePlayerVariables
     */
    public void syncPlayer(Player player) {
        initializePlayerVariables(player);
    }

    /**
     * Aplicar una operación al valor actual de una variable de jugador
     */
    public boolean modifyPlayerVariable(String varName, String playerName, VariableOperation operation, String value) {
        try {
            VariableData existingVar = getPlayerVariable(varName, playerName);
            if (existingVar == null) return false;

            // Any exception from the operation is caught and yields false. On success,
            // setPlayerVariable logs and saves.
            String newValue = operation.apply(existingVar.getValue(), value);
            // apply formats numeric results as doubles ("1.0"), which an INTEGER variable refuses.
            if (existingVar.getType() == VariableType.INTEGER && operation.requiresNumericValue()) {
                newValue = String.valueOf((int) Double.parseDouble(newValue));
            }
            return setPlayerVariable(varName, playerName, newValue);

        } catch (Exception e) {
            plugin.getLogger().warning("[VariableManager] Error modificando variable " + varName + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Crear variable de jugador; el parámetro persistent no se usa
     */
    public boolean createPlayerVariable(String name, String value, String playerName, VariableType type, boolean persistent) {
        return createPlayerVariable(name, value, playerName, type);
    }
}
