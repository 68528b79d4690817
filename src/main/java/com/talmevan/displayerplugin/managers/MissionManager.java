package com.talmevan.displayerplugin.managers;

import com.talmevan.displayerplugin.Main;
import com.talmevan.displayerplugin.utils.LoggerUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Manages the mission/objectives system
 */
public class MissionManager extends AbstractManager {
    
    /**
     * Keyed by mission id, so each id holds at most one mission. createMission refuses an id that
     * is already present, while loadMissions lets a later stored entry with the same id replace an
     * earlier one.
     */
    private final Map<String, MissionData> activeMissions = new ConcurrentHashMap<>();
    
    // Configuration
    private FileConfiguration missionConfig;
    private File missionFile;
    
    // Configuration settings
    private boolean enabled;
    private String position;
    private int xOffset;
    private int yOffset;
    private int maxWidth;
    private String backgroundColor;
    private String titleColor;
    private String objectiveColor;
    private String completedColor;
    private boolean shadow;
    private boolean fadeIn;
    private boolean fadeOut;
    private boolean slideIn;
    private int slideDuration;
    private float scale;
    
    private BukkitTask variableResolutionTask;
    
    public MissionManager(Main plugin) {
        super(plugin);
        initialize();
    }
    
    @Override
    public void initialize() {
        validateInitialization();
        // This must run before loadMissions, because it assigns the missionConfig that
        // loadMissions reads.
        loadConfiguration();
        loadMissions();
        LoggerUtil.info("MissionManager initialized successfully");
    }
    
    @Override
    protected String getManagerName() {
        return "MissionManager";
    }
    
    /**
     * Loads mission configuration from file
     */
    private void loadConfiguration() {
        // Create missions.yml if it doesn't exist
        plugin.saveResource("missions.yml", false);
        missionFile = new File(plugin.getDataFolder(), "missions.yml");
        missionConfig = YamlConfiguration.loadConfiguration(missionFile);
        
        // Load configuration values
        ConfigurationSection missionsSection = missionConfig.getConfigurationSection("missions");
        // If the section is absent, none of these fields is assigned. On first load they keep Java
        // defaults (false, null, 0, 0.0f), not the fallbacks below, and on reload they keep their
        // previous values.
        if (missionsSection != null) {
            enabled = missionsSection.getBoolean("enabled", true);
            position = missionsSection.getString("position", "top_left");
            xOffset = missionsSection.getInt("x_offset", 10);
            yOffset = missionsSection.getInt("y_offset", 10);
            maxWidth = missionsSection.getInt("max_width", 200);
            backgroundColor = missionsSection.getString("background_color", "#80000000");
            titleColor = missionsSection.getString("title_color", "#FFFFFF");
            objectiveColor = missionsSection.getString("objective_color", "#CCCCCC");
            completedColor = missionsSection.getString("completed_color", "#00FF00");
            shadow = missionsSection.getBoolean("shadow", true);
            scale = (float) missionsSection.getDouble("scale", 1.2);
        }
        
        // Load animation settings
        ConfigurationSection animSection = missionConfig.getConfigurationSection("animations");
        // Same rule as above: without an animations section, the animation flags and slideDuration
        // are left as they were.
        if (animSection != null) {
            fadeIn = animSection.getBoolean("fade_in", true);
            fadeOut = animSection.getBoolean("fade_out", true);
            slideIn = animSection.getBoolean("slide_in", true);
            slideDuration = animSection.getInt("slide_duration", 500);
        }
        
        // Iniciar tarea para re-resolver variables periódicamente
        startVariableResolutionTask();
    }
    
    /**
     * Extrae las descripciones originales de los objetivos para poder re-resolverlos
     */
    private List<String> extractOriginalDescriptions(List<ObjectiveData> objectives) {
        List<String> descriptions = new ArrayList<>();
        if (objectives != null) {
            for (ObjectiveData obj : objectives) {
                descriptions.add(obj.getDescription());
            }
        }
        return descriptions;
    }
    
    /**
     * Loads saved missions from configuration
     */
    @SuppressWarnings("unchecked")
    private void loadMissions() {
        // Entries that are not maps are skipped silently, as are maps that fail to deserialize.
        List<?> missionsList = missionConfig.getList("active_missions");
        if (missionsList != null) {
            for (Object obj : missionsList) {
                if (obj instanceof Map) {
                    Map<String, Object> missionMap = (Map<String, Object>) obj;
                    MissionData mission = deserializeMission(missionMap);
                    if (mission != null) {
                        activeMissions.put(mission.getId(), mission);
                    }
                }
            }
        }
    }
    
    /**
     * Saves active missions to configuration
     */
    public void saveMissions() {
        // The whole active_missions list is rewritten on every save. Each mutating method calls
        // this before it broadcasts.
        List<Map<String, Object>> missionsList = activeMissions.values().stream()
            .map(this::serializeMission)
            .collect(Collectors.toList());
        
        missionConfig.set("active_missions", missionsList);
        
        try {
            // A failed write is only logged. The in-memory change stays in place and clients are
            // still notified.
            missionConfig.save(missionFile);
        } catch (IOException e) {
            LoggerUtil.warning("Error saving missions: {}", e.getMessage());
        }
    }
    
    /**
     * Serializes a mission to a Map for YAML storage
     */
    private Map<String, Object> serializeMission(MissionData mission) {
        Map<String, Object> missionMap = new HashMap<>();
        missionMap.put("id", mission.getId());
        missionMap.put("title", mission.getTitle());
        missionMap.put("visible", mission.isVisible());
        
        // Serialize objectives. Each description is saved as its original, with its {variables},
        // so that they are resolved again after a restart.
        List<String> originals = mission.getOriginalObjectives();
        List<Map<String, Object>> objectivesList = mission.getObjectives().stream()
            .map(obj -> {
                Map<String, Object> objMap = new HashMap<>();
                objMap.put("id", obj.getId());
                objMap.put("description", originals.get(mission.getObjectives().indexOf(obj)));
                objMap.put("completed", obj.isCompleted());
                return objMap;
            })
            .collect(Collectors.toList());
        
        missionMap.put("objectives", objectivesList);
        return missionMap;
    }
    
    /**
     * Deserializes a mission from a Map
     */
    @SuppressWarnings("unchecked")
    private MissionData deserializeMission(Map<String, Object> missionMap) {
        try {
            // A wrong type in any field throws ClassCastException, and the whole mission is
            // skipped by the catch below. Each entry needs a string id, because ConcurrentHashMap
            // rejects a null key in loadMissions.
            String id = (String) missionMap.get("id");
            String title = (String) missionMap.get("title");
            // A missing visible flag defaults to true and a missing completed flag defaults to
            // false.
            boolean visible = missionMap.get("visible") != null ? (Boolean) missionMap.get("visible") : true;
            
            // One malformed objective drops the entire mission, not just that objective.
            List<Map<String, Object>> objectivesList = (List<Map<String, Object>>) missionMap.get("objectives");
            List<ObjectiveData> objectives = new ArrayList<>();
            
            if (objectivesList != null) {
                for (Map<String, Object> objMap : objectivesList) {
                    String objId = (String) objMap.get("id");
                    String description = (String) objMap.get("description");
                    boolean completed = objMap.get("completed") != null ? (Boolean) objMap.get("completed") : false;
                    
                    objectives.add(new ObjectiveData(objId, description, completed));
                }
            }
            
            return new MissionData(id, title, objectives, visible);
            
        } catch (Exception e) {
            LoggerUtil.warning("Error deserializing mission: {}", e.getMessage());
            return null;
        }
    }
    
    /**
     * Creates a new mission
     */
    public boolean createMission(String id, String title, List<ObjectiveData> objectives) {
        LoggerUtil.info("Creating mission: {} - {}", id, title);
        // The objectives list must be non-null, since its size is read before any other check.
        LoggerUtil.info("Objectives: {}", objectives.size());
        
        if (activeMissions.containsKey(id)) {
            LoggerUtil.debug("Mission already exists with ID: {}", id);
            return false;
        }
        
        // Guardar la descripción original para poder re-resolver variables
        MissionData mission = new MissionData(id, title, title, objectives, extractOriginalDescriptions(objectives), true);
        // The title is passed twice, as the shown title and as the original title.
        // missionUsesVariable can then still find placeholders in the title after resolution has
        // rewritten it.
        activeMissions.put(id, mission);
        LoggerUtil.debug("Mission added to activeMissions. Total active missions: {}", activeMissions.size());
        
        saveMissions();
        
        // Notify all online players
        broadcastMissionCreate(mission);
        
        LoggerUtil.info("Mission created: {} - {} ({} objectives)", id, title, objectives.size());
        return true;
    }
    
    /**
     * Updates a specific objective
     */
    public boolean updateObjective(String missionId, String objectiveId, boolean completed) {
        MissionData mission = activeMissions.get(missionId);
        if (mission == null) {
            return false;
        }
        
        // Only a true result from MissionData triggers the save and the broadcast. Otherwise
        // nothing is persisted or sent.
        if (mission.updateObjective(objectiveId, completed)) {
            saveMissions();
            
            // Notify all online players
            broadcastMissionUpdate(missionId, objectiveId, completed);
            
            LoggerUtil.info("Objective updated: {}.{} -> {}", missionId, objectiveId, completed);
            return true;
        }
        
        return false;
    }
    
    /**
     * Removes a mission
     */
    public boolean removeMission(String id) {
        MissionData mission = activeMissions.remove(id);
        if (mission != null) {
            saveMissions();
            
            // Notify all online players
            broadcastMissionRemove(id, false);
            
            LoggerUtil.info("Mission removed: {}", id);
            return true;
        }
        return false;
    }
    
    /**
     * Removes all missions
     */
    public void removeAllMissions() {
        // Clearing an already empty set writes nothing and notifies no one.
        if (!activeMissions.isEmpty()) {
            activeMissions.clear();
            saveMissions();
            
            // Notify all online players
            broadcastMissionRemove("", true);
            
            LoggerUtil.info("All missions cleared");
        }
    }
    
    /**
     * Gets a specific mission
     */
    public MissionData getMission(String id) {
        return activeMissions.get(id);
    }
    
    /**
     * Gets all active missions
     */
    public List<MissionData> getActiveMissions() {
        // This returns a copy, so changes by callers do not affect activeMissions.
        return new ArrayList<>(activeMissions.values());
    }
    
    /**
     * Synchronizes missions to a specific player
     */
    public void syncPlayer(Player player) {
        // With no active missions, a player gets no sync message at all.
        if (activeMissions.isEmpty() || !player.isOnline()) {
            return;
        }
        
        // The objectives are shared by all players, so this player's values are resolved into them
        // right before the packet is built.
        activeMissions.values().forEach(mission -> mission.resolveObjectiveVariables(plugin.getVariableResolver(), player));
        plugin.getPacketManager().sendMissionSync(player, getActiveMissions());
        LoggerUtil.info("Missions synchronized with player: {}", player.getName());
    }
    
    /**
     * Synchronizes missions to all online players
     */
    public void syncAllPlayers() {
        if (activeMissions.isEmpty()) {
            return;
        }
        
        // One snapshot is taken and sent to every player, so all of them receive the same list. Its
        // objectives are resolved for each player right before that player's packet is built.
        List<MissionData> missions = getActiveMissions();
        
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            missions.forEach(mission -> mission.resolveObjectiveVariables(plugin.getVariableResolver(), player));
            plugin.getPacketManager().sendMissionSync(player, missions);
        }
        
        LoggerUtil.info("Missions synchronized with all players");
    }
    
    /**
     * Broadcasts mission creation to all online players
     */
    public void broadcastMissionCreate(MissionData mission) {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (player.isOnline()) {
                plugin.getPacketManager().sendMissionCreate(player, mission);
            }
        }
    }
    
    /**
     * Broadcasts objective update to all online players
     */
    private void broadcastMissionUpdate(String missionId, String objectiveId, boolean completed) {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (player.isOnline()) {
                plugin.getPacketManager().sendMissionUpdate(player, missionId, objectiveId, completed);
            }
        }
    }
    
    /**
     * Broadcasts mission removal to all online players
     */
    private void broadcastMissionRemove(String missionId, boolean removeAll) {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (player.isOnline()) {
                plugin.getPacketManager().sendMissionRemove(player, missionId, removeAll);
            }
        }
    }
    
    // Configuration getters
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public String getPosition() {
        return position;
    }
    
    public int getXOffset() {
        return xOffset;
    }
    
    public int getYOffset() {
        return yOffset;
    }
    
    public int getMaxWidth() {
        return maxWidth;
    }
    
    public String getBackgroundColor() {
        return backgroundColor;
    }
    
    public String getTitleColor() {
        return titleColor;
    }
    
    public String getObjectiveColor() {
        return objectiveColor;
    }
    
    public String getCompletedColor() {
        return completedColor;
    }
    
    public boolean hasShadow() {
        return shadow;
    }
    
    public boolean isFadeIn() {
        return fadeIn;
    }
    
    public boolean isFadeOut() {
        return fadeOut;
    }
    
    public boolean isSlideIn() {
        return slideIn;
    }
    
    public int getSlideDuration() {
        return slideDuration;
    }
    
    public float getScale() {
        return scale;
    }
    
    /**
     * Gets mission system statistics
     */
    public String getStats() {
        return String.format("Misiones activas: %d", activeMissions.size());
    }
    
    /**
     * Inicia la tarea para re-resolver variables de misiones periódicamente
     */
    private void startVariableResolutionTask() {
        // Cancelar la tarea anterior para no acumular tareas al recargar
        if (variableResolutionTask != null) {
            variableResolutionTask.cancel();
        }
        // Ejecutar cada 2 segundos (40 ticks)
        variableResolutionTask = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            // Exceptions are caught here so each failing run is only logged, and the 40-tick
            // repetition carries on.
            try {
                resolveAllMissionVariables();
            } catch (Exception e) {
                LoggerUtil.warning("Error in variable re-resolution: {}", e.getMessage());
            }
        }, 40L, 40L); // 40 ticks = 2 segundos
    }
    
    /**
     * Re-resuelve las variables en todas las misiones activas para todos los jugadores
     */
    public void resolveAllMissionVariables() {
        if (activeMissions.isEmpty()) {
            return;
        }
        
        boolean hasChanges = false;
        
        // With no players online, nothing is resolved and no sync happens. With several players
        // online, each mission is resolved once per player, in the order the server returns them.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            for (MissionData mission : activeMissions.values()) {
                if (mission.hasUnresolvedVariables()) {
                    mission.resolveObjectiveVariables(plugin.getVariableResolver(), player);
                    // This flag is set whenever a mission still has unresolved variables, not only
                    // when text changed. Such missions are therefore re-synced to everyone every
                    // 40 ticks.
                    hasChanges = true;
                }
            }
        }
        
        // Si hay cambios, sincronizar con todos los jugadores
        if (hasChanges) {
            syncAllPlayers();
            LoggerUtil.info("Variables re-resolved in active missions");
        }
    }
    
    /**
     * Re-resuelve las variables en una misión específica
     */
    public void resolveMissionVariables(String missionId) {
        MissionData mission = activeMissions.get(missionId);
        if (mission != null && mission.hasUnresolvedVariables()) {
            // Re-resolver para todos los jugadores
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                mission.resolveObjectiveVariables(plugin.getVariableResolver(), player);
            }
            
            // Sincronizar con todos los jugadores
            syncAllPlayers();
            LoggerUtil.info("Variables re-resolved in mission: {}", missionId);
        }
    }
    
    /**
     * Reacciona a cambios en variables y re-resuelve las misiones que las usen
     */
    public void onVariableChanged(VariableData changedVariable) {
        // Player-scoped changes touch only that player's missions and sync. Global changes fall
        // back to the full pass over all players.
        if (changedVariable.isPlayerScoped()) {
            // Variable de jugador específico - solo re-resolver para ese jugador
            Player player = plugin.getServer().getPlayer(changedVariable.getOwner());
            if (player != null && player.isOnline()) {
                resolvePlayerMissionVariables(player, changedVariable);
            }
        } else {
            // Variable global - re-resolver para todos los jugadores
            resolveAllMissionVariables();
        }
    }
    
    /**
     * Re-resuelve las variables de misiones para un jugador específico
     */
    private void resolvePlayerMissionVariables(Player player, VariableData changedVariable) {
        boolean hasChanges = false;
        
        for (MissionData mission : activeMissions.values()) {
            // Missions that do not mention the changed variable are left alone.
            if (mission.hasUnresolvedVariables() && missionUsesVariable(mission, changedVariable)) {
                mission.resolveObjectiveVariables(plugin.getVariableResolver(), player);
                hasChanges = true;
            }
        }
        
        if (hasChanges) {
            // Sincronizar solo con ese jugador
            plugin.getPacketManager().sendMissionSync(player, new ArrayList<>(activeMissions.values()));
            LoggerUtil.info("Variables re-resolved for {} after change in {}", player.getName(), changedVariable.getName());
        }
    }
    
    /**
     * Verifica si una misión usa una variable específica
     */
    private boolean missionUsesVariable(MissionData mission, VariableData variable) {
        // For example, a variable named kills is matched as the literal text {kills}.
        String varName = "{" + variable.getName() + "}";
        
        // Verificar en el título original
        if (mission.getOriginalTitle() != null && mission.getOriginalTitle().contains(varName)) {
            return true;
        }
        
        // Verificar en las descripciones originales de objetivos
        for (String objectiveDesc : mission.getOriginalObjectives()) {
            if (objectiveDesc != null && objectiveDesc.contains(varName)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Reloads the mission system
     */
    public void reload() {
        // Reload rereads the settings and restarts the timer through loadConfiguration. It does
        // not reload active_missions from the file, so the missions in memory are kept.
        loadConfiguration();
        syncAllPlayers();
        LoggerUtil.info("Mission system reloaded");
    }
}
