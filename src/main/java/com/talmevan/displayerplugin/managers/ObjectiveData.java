package com.talmevan.displayerplugin.managers;

/**
 * Objetivo de una misión. Dos objetivos son iguales cuando tienen el mismo id.
 */
public class ObjectiveData {

    private final String id;
    private String description;
    private boolean completed;

    public ObjectiveData(String id, String description, boolean completed) {
        this.id = id;
        this.description = description;
        this.completed = completed;
    }

    public String getId() { return id; }
    public String getDescription() { return description; }
    public boolean isCompleted() { return completed; }

    public void setCompleted(boolean completed) { this.completed = completed; }

    /**
     * Replaces the shown description, for example after its variables were resolved.
     */
    public void updateDescription(String description) {
        this.description = description;
    }

    public ObjectiveData copy() {
        return new ObjectiveData(id, description, completed);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        return id.equals(((ObjectiveData) obj).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
