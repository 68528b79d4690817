/*
 * Keeps global and per-player variables in memory and persists them as pretty-printed JSON under a
 * variables folder: global.json holds the globals and each player gets a <player>.json file. Each
 * save or removal updates the live map and also records the change in a pending map, where a null
 * value means the key is to be deleted. A daemon thread flushes the pending changes every 30
 * seconds. Under the write lock, it first copies global.json to a timestamped backup, then merges
 * the changes into the existing files. Files are read once during construction, and shutdown stops
 * the scheduler and runs one last flush.
 */
package com.talmevan.displayerplugin.managers;

import com.talmevan.displayerplugin.Main;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Stream;

/**
 * Sistema de persistencia simplificado con batch saves.
 * Maneja almacenamiento de variables global y por jugador.
 */
public class SimpleVariableStorage {
    
    private final Main plugin;
    private final Gson gson;
    /**
     * Root folder is <data folder>/variables, and the three paths below are resolved inside it.
     */
    private final Path storagePath;
    private final Path globalStoragePath;
    private final Path playersStoragePath;
    private final Path backupPath;
    
    // Datos en memoria
    private final Map<String, VariableData> globalVariables;
    /**
     * Maps a player name to that player's variables by name; each inner ConcurrentHashMap is
     * created on the player's first save or load.
     */
    private final Map<String, Map<String, VariableData>> playerVariables;
    
    // Sistema de batch
    private final ScheduledExecutorService batchExecutor;
    /**
     * Global changes not yet written, keyed by variable name. The last change for a name wins, and
     * a null value means the key is removed from global.json.
     */
    private final Map<String, VariableData> pendingGlobalChanges;
    /**
     * Per-player pending changes. A player's entry is removed only after that player's file has
     * been written or deleted.
     */
    private final Map<String, Map<String, VariableData>> pendingPlayerChanges;
    /**
     * Saves, removals and reads hold the read lock, so several can run at once on the concurrent
     * maps. Loading, flushing and expiry cleanup hold the write lock, so a merge never sees a save
     * that has only half updated the two maps.
     */
    private final ReadWriteLock lock;
    
    // Métricas
    private long lastSaveTime = 0;
    /**
     * Advances once per flush that finishes both writes without an exception, and is reported by
     * getStats.
     */
    private int totalSaves = 0;
    private int totalLoads = 0;
    
    /**
     * Paths and directories are set up first, then the collections, then loadAllData fills the
     * maps. The auto-save task is scheduled only after that, so the first flush cannot run before
     * the data is loaded.
     */
    public SimpleVariableStorage(Main plugin) {
        this.plugin = plugin;
        this.gson = new GsonBuilder()
            .setPrettyPrinting()
            .create();
        
        // Configurar rutas
        this.storagePath = Paths.get(plugin.getDataFolder().getPath(), "variables");
        this.globalStoragePath = storagePath.resolve("global.json");
        this.playersStoragePath = storagePath.resolve("players");
        this.backupPath = storagePath.resolve("backups");
        
        // Crear directorios
        try {
            // createDirectories does nothing for folders that already exist. A failure is only
            // logged and construction continues, so later reads and writes fail and log on their
            // own.
            Files.createDirectories(storagePath);
            Files.createDirectories(playersStoragePath);
            Files.createDirectories(backupPath);
        } catch (IOException e) {
            plugin.getLogger().warning("[VariableStorage] Error creando directorios: " + e.getMessage());
        }
        
        // Inicializar colecciones
        this.globalVariables = new ConcurrentHashMap<>();
        this.playerVariables = new ConcurrentHashMap<>();
        // Uses a single thread, so scheduled flushes run one at a time. Being a daemon, it does
        // not keep the JVM alive.
        this.batchExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "VariableStorage-Batch");
            t.setDaemon(true);
            return t;
        });
        // Los cambios pendientes admiten valores null como marca de eliminación
        this.pendingGlobalChanges = Collections.synchronizedMap(new HashMap<>());
        // The outer values are never null, so only the inner per-player maps (synchronized
        // HashMaps) need to accept null delete markers.
        this.pendingPlayerChanges = new ConcurrentHashMap<>();
        this.lock = new ReentrantReadWriteLock();
        
        // Cargar datos existentes
        loadAllData();
        
        // Iniciar auto-save cada 30 segundos
        startAutoSave();
        
        plugin.getLogger().info("[VariableStorage] Sistema de persistencia simplificado inicializado");
    }
    
    /**
     * Carga todos los datos desde archivos.
     */
    private void loadAllData() {
        lock.writeLock().lock();
        try {
            loadGlobalVariables();
            loadPlayerVariables();
            totalLoads++;
            
            plugin.getLogger().info("[VariableStorage] Datos cargados - " +
                "Global: " + globalVariables.size() + " | " +
                "Players: " + playerVariables.size());
        } finally {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * Carga variables globales desde archivo.
     */
    private void loadGlobalVariables() {
        // A missing file just means there are no globals yet. A malformed file is logged, and any
        // entries already put before the error remain.
        if (!Files.exists(globalStoragePath)) return;
        
        try {
            String json = Files.readString(globalStoragePath);
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            
            for (String varName : root.keySet()) {
                JsonObject varObj = root.getAsJsonObject(varName);
                // An entry that fails to deserialize comes back as null and is skipped, so one bad
                // variable does not drop the rest.
                VariableData variable = deserializeVariable(varName, varObj, VariableScope.GLOBAL, null);
                if (variable != null) {
                    globalVariables.put(varName, variable);
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[VariableStorage] Error cargando variables globales: " + e.getMessage());
        }
    }
    
    /**
     * Carga variables de jugadores.
     */
    private void loadPlayerVariables() {
        if (!Files.exists(playersStoragePath)) return;
        
        // Files.list sits in try-with-resources so the directory stream is closed. Each file is
        // parsed in its own try, so one unreadable file only skips that player.
        try (Stream<Path> playerFiles = Files.list(playersStoragePath)) {
            playerFiles
                .filter(path -> path.toString().endsWith(".json"))
                .forEach(playerFile -> {
                    // The player key is the file name without .json, e.g. Steve.json becomes
                    // Steve, matching the playerName + ".json" file that savePlayerChanges writes.
                    String playerName = playerFile.getFileName().toString().replace(".json", "");
                    Map<String, VariableData> playerVars = new ConcurrentHashMap<>();
                    
                    try {
                        String json = Files.readString(playerFile);
                        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
                        
                        for (String varName : root.keySet()) {
                            JsonObject varObj = root.getAsJsonObject(varName);
                            VariableData variable = deserializeVariable(varName, varObj, VariableScope.PLAYER, playerName);
                            if (variable != null) {
                                playerVars.put(varName, variable);
                            }
                        }
                        
                        // A player whose file yields no valid variables gets no entry, so
                        // getPlayerVariables returns an empty map for them.
                        if (!playerVars.isEmpty()) {
                            playerVariables.put(playerName, playerVars);
                        }
                    } catch (Exception e) {
                        plugin.getLogger().warning("[VariableStorage] Error cargando variables de " + 
                            playerName + ": " + e.getMessage());
                    }
                });
        } catch (Exception e) {
            plugin.getLogger().warning("[VariableStorage] Error listando archivos de jugadores: " + e.getMessage());
        }
    }
    
    /**
     * Deserializa una variable desde JSON.
     */
    private VariableData deserializeVariable(String name, JsonObject obj, VariableScope scope, String owner) {
        try {
            // value, type and persistent are required; if one is missing, get returns null and the
            // exception path returns null for this entry. The stored name, scope and owner fields
            // are not read, because the name comes from the JSON key and scope and owner come from
            // the caller.
            String value = obj.get("value").getAsString();
            String typeStr = obj.get("type").getAsString();
            VariableType type = VariableType.fromString(typeStr);
            
            // Only the persistent flag is restored into the limitations, and other builder
            // settings keep their defaults.
            VariableLimitations limitations = VariableLimitations.builder()
                .persistent(obj.get("persistent").getAsBoolean())
                .build();
            
            VariableData variable = new VariableData(name, value, scope, owner, type, limitations);
            
            // Los timestamps guardados no se restauran
            if (obj.has("createdAt")) {
            }
            
            return variable;
        } catch (Exception e) {
            plugin.getLogger().warning("[VariableStorage] Error deserializando variable " + name + ": " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Guarda una variable global.
     */
    public void saveGlobalVariable(VariableData variable) {
        lock.readLock().lock();
        try {
            // The live map is updated first so readers see the new value at once. The pending put
            // replaces any earlier unsaved change or delete marker for the same name.
            globalVariables.put(variable.getName(), variable);
            pendingGlobalChanges.put(variable.getName(), variable);
            
            // Guardar inmediatamente para variables críticas
            if (isCriticalVariable(variable.getName())) {
                savePendingChanges();
            }
        } finally {
            lock.readLock().unlock();
        }
    }
    
    /**
     * Guarda una variable de jugador.
     */
    public void savePlayerVariable(String playerName, VariableData variable) {
        lock.readLock().lock();
        try {
            // Creates the player's map on first use. Player changes reach disk only through a
            // flush.
            playerVariables.computeIfAbsent(playerName, k -> new ConcurrentHashMap<>())
                .put(variable.getName(), variable);
            
            pendingPlayerChanges.computeIfAbsent(playerName, k -> Collections.synchronizedMap(new HashMap<>()))
                .put(variable.getName(), variable);
        } finally {
            lock.readLock().unlock();
        }
    }
    
    /**
     * Obtiene una variable global.
     */
    public VariableData getGlobalVariable(String name) {
        lock.readLock().lock();
        try {
            return globalVariables.get(name);
        } finally {
            lock.readLock().unlock();
        }
    }
    
    /**
     * Obtiene una variable de jugador.
     */
    public VariableData getPlayerVariable(String playerName, String varName) {
        lock.readLock().lock();
        try {
            Map<String, VariableData> playerVars = playerVariables.get(playerName);
            // An unknown player and an unknown variable both give null.
            return playerVars != null ? playerVars.get(varName) : null;
        } finally {
            lock.readLock().unlock();
        }
    }
    
    /**
     * Obtiene todas las variables globales.
     */
    public Map<String, VariableData> getAllGlobalVariables() {
        lock.readLock().lock();
        try {
            // Returns a new HashMap, so callers cannot add or remove stored entries through it,
            // though the VariableData objects themselves are shared.
            return new HashMap<>(globalVariables);
        } finally {
            lock.readLock().unlock();
        }
    }
    
    /**
     * Obtiene todas las variables de un jugador.
     */
    public Map<String, VariableData> getPlayerVariables(String playerName) {
        lock.readLock().lock();
        try {
            Map<String, VariableData> playerVars = playerVariables.get(playerName);
            // Unknown players get a fresh empty map rather than null.
            return playerVars != null ? new HashMap<>(playerVars) : new HashMap<>();
        } finally {
            lock.readLock().unlock();
        }
    }
    
    /**
     * Elimina una variable global.
     */
    public boolean removeGlobalVariable(String name) {
        lock.readLock().lock();
        try {
            // Only a variable that was actually present gets a delete marker. Removing an unknown
            // name returns false and leaves the pending changes untouched.
            VariableData removed = globalVariables.remove(name);
            if (removed != null) {
                // Marcar para eliminación en el siguiente batch
                pendingGlobalChanges.put(name, null); // null = delete marker
                return true;
            }
            return false;
        } finally {
            lock.readLock().unlock();
        }
    }
    
    /**
     * Elimina una variable de jugador.
     */
    public boolean removePlayerVariable(String playerName, String varName) {
        lock.readLock().lock();
        try {
            Map<String, VariableData> playerVars = playerVariables.get(playerName);
            if (playerVars != null) {
                VariableData removed = playerVars.remove(varName);
                if (removed != null) {
                    // Same rule as for globals: the marker is recorded only when something was
                    // removed, and the player's pending map is created if needed.
                    pendingPlayerChanges.computeIfAbsent(playerName, k -> Collections.synchronizedMap(new HashMap<>()))
                        .put(varName, null); // null = delete marker
                    return true;
                }
            }
            return false;
        } finally {
            lock.readLock().unlock();
        }
    }
    
    /**
     * Verifica si una variable es crítica y requiere guardado inmediato.
     */
    private boolean isCriticalVariable(String name) {
        return false;
    }
    
    /**
     * Inicia el sistema de auto-guardado.
     */
    private void startAutoSave() {
        // The first run is 30 s after start-up, and each later run starts 30 s after the previous
        // one ends (fixed delay), so a slow flush pushes the next one back.
        batchExecutor.scheduleWithFixedDelay(this::savePendingChanges, 30, 30, TimeUnit.SECONDS);
    }
    
    /**
     * Guarda todos los cambios pendientes.
     */
    public void savePendingChanges() {
        // Cheap exit without locking when nothing is pending, so idle intervals create no backup
        // file.
        if (pendingGlobalChanges.isEmpty() && pendingPlayerChanges.isEmpty()) {
            return;
        }
        
        // The write lock waits for running saves and removals to finish and blocks new ones, so
        // the pending maps hold still while they are merged and cleared.
        lock.writeLock().lock();
        try {
            // Crear backup antes de guardar
            createBackup();
            
            // Guardar variables globales
            saveGlobalChanges();
            
            // Guardar variables de jugadores
            savePlayerChanges();
            
            // Limpiar cambios pendientes. savePlayerChanges drops each player's changes once they
            // are written, so those of a player whose file fails stay for the next save.
            pendingGlobalChanges.clear();
            
            // lastSaveTime and totalSaves advance only when both steps finish without throwing.
            lastSaveTime = System.currentTimeMillis();
            totalSaves++;
            
        } catch (Exception e) {
            // If the global write throws, clear is skipped and savePlayerChanges is not reached.
            // All changes then stay pending and are retried by the next flush.
            plugin.getLogger().warning("[VariableStorage] Error guardando cambios: " + e.getMessage());
        } finally {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * Guarda cambios en variables globales.
     */
    private void saveGlobalChanges() throws IOException {
        // Read-modify-write: starting from the file's current JSON keeps keys with no pending
        // change. For example, file {a,b} with pending {b: null, c} is written as {a,c}.
        JsonObject root = new JsonObject();
        
        // Cargar datos existentes
        if (Files.exists(globalStoragePath)) {
            String existingJson = Files.readString(globalStoragePath);
            root = JsonParser.parseString(existingJson).getAsJsonObject();
        }
        
        // Aplicar cambios pendientes
        for (Map.Entry<String, VariableData> entry : pendingGlobalChanges.entrySet()) {
            String varName = entry.getKey();
            VariableData variable = entry.getValue();
            
            if (variable == null) {
                root.remove(varName);
            } else {
                // JsonObject.add replaces any existing entry under the same key.
                root.add(varName, serializeVariable(variable));
            }
        }
        
        // Guardar archivo
        Files.writeString(globalStoragePath, gson.toJson(root));
    }
    
    /**
     * Guarda cambios en variables de jugadores.
     */
    private void savePlayerChanges() {
        // Finished players are removed from this ConcurrentHashMap while it is being iterated,
        // which its weakly consistent iterator allows without ConcurrentModificationException.
        for (Map.Entry<String, Map<String, VariableData>> playerEntry : pendingPlayerChanges.entrySet()) {
            String playerName = playerEntry.getKey();
            Map<String, VariableData> changes = playerEntry.getValue();
            Path playerFile = playersStoragePath.resolve(playerName + ".json");
            
            try {
                JsonObject root = new JsonObject();
                
                // Cargar datos existentes
                if (Files.exists(playerFile)) {
                    String existingJson = Files.readString(playerFile);
                    root = JsonParser.parseString(existingJson).getAsJsonObject();
                }
                
                // Aplicar cambios
                for (Map.Entry<String, VariableData> varEntry : changes.entrySet()) {
                    String varName = varEntry.getKey();
                    VariableData variable = varEntry.getValue();
                    
                    if (variable == null) {
                        root.remove(varName);
                    } else {
                        root.add(varName, serializeVariable(variable));
                    }
                }
                
                // Guardar o eliminar archivo si está vacío
                if (root.size() > 0) {
                    Files.writeString(playerFile, gson.toJson(root));
                } else {
                    Files.deleteIfExists(playerFile);
                }
                // Removed only after the write or delete succeeds. If an exception occurs, the
                // entry stays pending and is retried on the next flush.
                pendingPlayerChanges.remove(playerName);
                
            } catch (Exception e) {
                plugin.getLogger().warning("[VariableStorage] Error guardando variables de " + 
                    playerName + ": " + e.getMessage());
            }
        }
    }
    
    /**
     * Serializa una variable a JSON.
     */
    private JsonObject serializeVariable(VariableData variable) {
        // Also writes name, scope, createdAt and lastModified, although deserializeVariable reads
        // back only value, type and persistent. type is stored by display name and read back
        // through VariableType.fromString, and owner is added only when non-null.
        JsonObject obj = new JsonObject();
        obj.addProperty("name", variable.getName());
        obj.addProperty("value", variable.getValue());
        obj.addProperty("type", variable.getType().getDisplayName());
        obj.addProperty("scope", variable.getScope().getDisplayName());
        obj.addProperty("persistent", variable.isPersistent());
        obj.addProperty("createdAt", variable.getCreatedAt());
        obj.addProperty("lastModified", variable.getLastModified());
        
        if (variable.getOwner() != null) {
            obj.addProperty("owner", variable.getOwner());
        }
        
        return obj;
    }
    
    /**
     * Crea un backup del archivo de variables globales.
     */
    private void createBackup() {
        try {
            // The backup is named global_<epoch millis>.json and covers only the global file.
            // Files.copy without options fails if the target already exists; that failure, like
            // any other copy error, is logged and the flush continues.
            String timestamp = String.valueOf(System.currentTimeMillis());
            Path backupGlobal = backupPath.resolve("global_" + timestamp + ".json");
            
            if (Files.exists(globalStoragePath)) {
                Files.copy(globalStoragePath, backupGlobal);
            }
            
        } catch (Exception e) {
            plugin.getLogger().warning("[VariableStorage] Error creando backup: " + e.getMessage());
        }
    }
    
    /**
     * Fuerza un guardado inmediato.
     */
    public void forceSave() {
        // Runs the flush on the caller's thread, which blocks until it holds the write lock.
        savePendingChanges();
    }
    
    /**
     * Obtiene estadísticas del sistema.
     */
    public String getStats() {
        lock.readLock().lock();
        try {
            int totalPlayers = playerVariables.size();
            // Counts only in-memory data. For example, two players with 3 and 2 variables give
            // PlayerVars 5, and players whose maps were emptied still count under Players.
            int totalPlayerVars = playerVariables.values().stream()
                .mapToInt(Map::size)
                .sum();
            
            return String.format("Variables Storage - Global: %d | Players: %d | PlayerVars: %d | Saves: %d | LastSave: %s",
                globalVariables.size(),
                totalPlayers,
                totalPlayerVars,
                totalSaves,
                lastSaveTime > 0 ? new Date(lastSaveTime).toString() : "Never");
        } finally {
            lock.readLock().unlock();
        }
    }
    
    /**
     * Limpia variables temporales expiradas.
     */
    public void cleanupExpiredVariables() {
        lock.writeLock().lock();
        try {
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, well inside int range. A non-persistent
            // variable last modified longer ago than that is removed.
            long cutoffTime = System.currentTimeMillis() - (24 * 60 * 60 * 1000); // 24 horas
            
            // Limpiar variables globales temporales expiradas
            globalVariables.entrySet().removeIf(entry -> {
                VariableData var = entry.getValue();
                // Persistent variables never expire. Each removal from memory is paired with a
                // delete marker, so the next flush also drops the key from the file.
                if (!var.isPersistent() && var.getLastModified() < cutoffTime) {
                    pendingGlobalChanges.put(entry.getKey(), null); // Marcar para eliminación
                    return true;
                }
                return false;
            });
            
            // Limpiar variables de jugadores temporales expiradas
            playerVariables.forEach((playerName, vars) -> {
                // Player maps emptied here stay in playerVariables as empty maps; the flush then
                // deletes that player's file once no keys remain in it.
                vars.entrySet().removeIf(entry -> {
                    VariableData var = entry.getValue();
                    if (!var.isPersistent() && var.getLastModified() < cutoffTime) {
                        pendingPlayerChanges.computeIfAbsent(playerName, k -> Collections.synchronizedMap(new HashMap<>()))
                            .put(entry.getKey(), null); // Marcar para eliminación
                        return true;
                    }
                    return false;
                });
            });
            
        } finally {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * Cierra el sistema y guarda cambios pendientes.
     */
    public void shutdown() {
        // shutdown cancels future periodic runs but lets a running flush finish. After 5 s that
        // flush is interrupted, then forceSave writes what is left on this thread. If this thread
        // is interrupted while waiting, the flag is restored and the final save is not run.
        batchExecutor.shutdown();
        try {
            if (!batchExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                batchExecutor.shutdownNow();
            }
            forceSave();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
