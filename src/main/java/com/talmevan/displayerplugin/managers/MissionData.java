package com.talmevan.displayerplugin.managers;

import com.talmevan.displayerplugin.utils.VariableResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.entity.Player;

/**
 * Main class to represent mission data.
 * Contains information about mission title and objectives that need
 * to be completed, as well as methods for management and validation.
 * Supports variable resolution.
 */
public class MissionData {
    
    private final String id;
    private final String title;
    private final String originalTitle; // Keeps original title with variables
    private final List<ObjectiveData> objectives;
    private final List<String> originalObjectives; // Keeps original descriptions with variables
    private boolean visible;
    
    public MissionData(String id, String title, List<ObjectiveData> objectives, boolean visible) {
        // The given title doubles as the original. Original descriptions are captured from the
        // objectives as they are at this moment.
        this(id, title, title, objectives, extractOriginalDescriptions(objectives), visible);
    }
    
    public MissionData(String id, String title, String originalTitle, List<ObjectiveData> objectives, List<String> originalObjectives, boolean visible) {
        this.id = id;
        this.title = title;
        this.originalTitle = originalTitle != null ? originalTitle : title;
        // The list is copied, so later changes to the caller's list do not affect this mission.
        // The ObjectiveData objects themselves are shared. Null becomes an empty list.
        this.objectives = new ArrayList<>(objectives != null ? objectives : Collections.emptyList());
        this.originalObjectives = new ArrayList<>(originalObjectives != null ? originalObjectives : Collections.emptyList());
        this.visible = visible;
    }
    
    /**
     * Extracts original descriptions from objectives.
     * @param objectives List of objectives
     * @return List of original descriptions
     */
    private static List<String> extractOriginalDescriptions(List<ObjectiveData> objectives) {
        List<String> descriptions = new ArrayList<>();
        if (objectives != null) {
            for (ObjectiveData obj : objectives) {
                descriptions.add(obj.getDescription());
            }
        }
        return descriptions;
    }
    
    // Getters
    public String getId() { return id; }
    public String getTitle() { return title; }
    public String getOriginalTitle() { return originalTitle; }
    /**
     * Returns a read-only view, but the objectives inside can still be changed through their own
     * setters.
     */
    public List<ObjectiveData> getObjectives() { return Collections.unmodifiableList(objectives); }
    public List<String> getOriginalObjectives() { return Collections.unmodifiableList(originalObjectives); }
    public boolean isVisible() { return visible; }
    
    public void setVisible(boolean visible) { this.visible = visible; }
    
    /**
     * Adds an objective to the mission.
     * @param objective Objective to add
     */
    public void addObjective(ObjectiveData objective) {
        // Nulls are ignored, and so are duplicates as judged by ObjectiveData.equals. The
        // description is kept as the original too, at the same index, so that its variables are
        // re-resolved like those of the objectives given to the constructor.
        if (objective != null && !objectives.contains(objective)) {
            objectives.add(objective);
            originalObjectives.add(objective.getDescription());
        }
    }
    
    /**
     * Removes an objective from the mission.
     * @param objectiveId ID of the objective to remove
     * @return true if the objective existed and was removed
     */
    public boolean removeObjective(String objectiveId) {
        // Removes every objective with that id. Each stored objective must have a non-null id. The
        // original description at the same index goes too, so the others stay aligned with theirs.
        int index = objectives.indexOf(new ObjectiveData(objectiveId, null, false));
        if (index >= 0) {
            originalObjectives.remove(index);
        }
        return objectives.removeIf(obj -> obj.getId().equals(objectiveId));
    }
    
    /**
     * Updates the state of an objective.
     * @param objectiveId Objective ID
     * @param completed New state (completed/not completed)
     * @return true if the objective existed and was updated
     */
    public boolean updateObjective(String objectiveId, boolean completed) {
        for (ObjectiveData objective : objectives) {
            if (objective.getId().equals(objectiveId)) {
                // Only the first objective with that id is updated.
                objective.setCompleted(completed);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Gets an objective by ID.
     * @param objectiveId Objective ID
     * @return ObjectiveData or null if doesn't exist
     */
    public ObjectiveData getObjective(String objectiveId) {
        return objectives.stream()
            .filter(obj -> obj.getId().equals(objectiveId))
            .findFirst()
            .orElse(null);
    }
    
    /**
     * Checks if all objectives are completed.
     * @return true if all objectives are completed
     */
    public boolean isCompleted() {
        // A mission with no objectives never counts as completed.
        return !objectives.isEmpty() && objectives.stream().allMatch(ObjectiveData::isCompleted);
    }
    
    /**
     * Gets mission completion progress (0.0 - 1.0).
     * @return Completion progress
     */
    public double getProgress() {
        if (objectives.isEmpty()) return 0.0;
        long completedCount = objectives.stream().filter(ObjectiveData::isCompleted).count();
        // For example, 3 of 4 completed gives 0.75. An empty mission gives 0.0.
        return (double) completedCount / objectives.size();
    }
    
    /**
     * Gets the number of completed objectives.
     * @return Number of completed objectives
     */
    public int getCompletedObjectivesCount() {
        return (int) objectives.stream().filter(ObjectiveData::isCompleted).count();
    }
    
    /**
     * Gets the total number of objectives.
     * @return Number of objectives
     */
    public int getTotalObjectivesCount() {
        return objectives.size();
    }
    
    /**
     * Hook for resolving variables in the mission title.
     * The title field is final, so nothing is changed here.
     * @param resolver VariableResolver instance
     * @param player Player to resolve variables for
     */
    public void resolveTitleVariables(VariableResolver resolver, Player player) {
        if (resolver == null || originalTitle == null) {
            return;
        }
    }
    
    /**
     * Resolves variables in objective descriptions.
     * @param resolver VariableResolver instance
     * @param player Player to resolve variables for
     */
    public void resolveObjectiveVariables(VariableResolver resolver, Player player) {
        if (resolver == null || originalObjectives == null || originalObjectives.isEmpty()) {
            return;
        }
        
        // Update objectives with resolved descriptions
        for (int i = 0; i < Math.min(objectives.size(), originalObjectives.size()); i++) {
            String originalDesc = originalObjectives.get(i);
            String resolvedDesc = resolver.resolveVariablesAdvanced(originalDesc, player);
            // The resolver result must be non-null. Descriptions that resolve unchanged are left
            // alone.
            if (!resolvedDesc.equals(objectives.get(i).getDescription())) {
                objectives.get(i).updateDescription(resolvedDesc);
            }
        }
    }
    
    /**
     * Checks if mission has any unresolved variables.
     * @return true if mission has variables
     */
    public boolean hasUnresolvedVariables() {
        // Any "{" counts as a variable marker, closed or not. The check reads the originals, so it
        // stays true after resolution.
        if (originalTitle != null && originalTitle.contains("{")) {
            return true;
        }
        if (originalObjectives != null) {
            for (String obj : originalObjectives) {
                if (obj != null && obj.contains("{")) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Creates a deep copy of this mission data.
     * @return New copy of mission data
     */
    public MissionData copy() {
        // Objectives are copied one by one, and the constructor copies the originals list. The
        // copy therefore shares no lists with this mission.
        List<ObjectiveData> copiedObjectives = objectives.stream()
            .map(ObjectiveData::copy)
            .collect(ArrayList::new, (list, obj) -> list.add(obj), List::addAll);
        return new MissionData(id, title, originalTitle, copiedObjectives, originalObjectives, visible);
    }
    
    @Override
    public String toString() {
        return String.format("MissionData{id='%s', title='%s', objectives=%d, visible=%s, progress=%.1f%%}", 
            id, title, objectives.size(), visible, getProgress() * 100);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        MissionData that = (MissionData) obj;
        // Identity is the id alone: two missions with the same id are equal whatever their
        // contents. The id must be non-null.
        return id.equals(that.id);
    }
    
    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
