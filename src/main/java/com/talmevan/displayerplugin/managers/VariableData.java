package com.talmevan.displayerplugin.managers;

/**
 * Datos de una variable
 */
public class VariableData {
    private final String name;
    private String value;
    private final VariableScope scope;
    private final String owner; // Player name for PLAYER scope, null for GLOBAL
    private final VariableType type;
    private final VariableLimitations limitations;
    private final long createdAt;
    private long lastModified;
    
    /**
     * The value is stored without validation here. Only setValue checks limitations.
     */
    public VariableData(String name, String value, VariableScope scope, String owner, VariableType type, VariableLimitations limitations) {
        this.name = name;
        this.value = value;
        this.scope = scope;
        this.owner = owner;
        this.type = type;
        this.limitations = limitations;
        this.createdAt = System.currentTimeMillis();
        this.lastModified = this.createdAt;
    }
    
    public String getName() { return name; }
    public String getValue() { return value; }
    public VariableScope getScope() { return scope; }
    public String getOwner() { return owner; }
    public VariableType getType() { return type; }
    public VariableLimitations getLimitations() { return limitations; }
    public long getCreatedAt() { return createdAt; }
    public long getLastModified() { return lastModified; }
    
    /**
     * Verifica si la variable es persistente
     */
    public boolean isPersistent() { 
        return limitations.isPersistent(); 
    }
    
    /**
     * Verifica si la variable es de solo lectura
     */
    public boolean isReadOnly() { 
        return limitations.isReadOnly(); 
    }
    
    /**
     * Actualiza el valor de la variable
     */
    public void setValue(String newValue) {
        // The read-only check comes first, so a read-only variable rejects even a valid value.
        if (isReadOnly()) {
            throw new IllegalStateException("Variable es de solo lectura: " + name);
        }
        
        // Validar el nuevo valor
        VariableLimitations.ValidationResult validation = limitations.validate(newValue, type);
        if (!validation.isValid()) {
            throw new IllegalArgumentException("Valor inválido para " + name + ": " + validation.getErrorMessage());
        }
        
        // The stored value is the result of applyLimitations and can differ from newValue.
        // lastModified only changes when the update succeeds.
        this.value = limitations.applyLimitations(newValue, type);
        this.lastModified = System.currentTimeMillis();
    }
    
    /**
     * Obtiene la clave completa de la variable para almacenamiento
     */
    public String getFullKey() {
        // For example, owner Steve and name coins in scope PLAYER give "player:Steve:coins". A
        // null owner gives "global:coins".
        return scope.name().toLowerCase() + ":" + (owner != null ? owner + ":" : "") + name;
    }
    
    /**
     * Verifica si la variable es global
     */
    public boolean isGlobal() {
        return scope.isGlobal();
    }
    
    /**
     * Verifica si la variable es de tipo jugador
     */
    public boolean isPlayerScoped() {
        return scope.isPlayerScoped();
    }
    
    /**
     * Verifica si la variable ha expirado
     */
    public boolean isExpired(long maxAge) {
        // Persistent variables never expire. For example, a variable last changed at 10,000 with
        // maxAge 5,000 expires after 15,000.
        return !isPersistent() && (System.currentTimeMillis() - lastModified) > maxAge;
    }
    
    /**
     * Obtiene el valor mostrado (para variables con valores directos)
     */
    public String getDisplayValue() {
        // Both lists must exist. The value's position in possible values picks the display entry,
        // and the raw value is returned when there is no match.
        if (limitations.getDisplayValues() != null && limitations.getPossibleValues() != null) {
            // Buscar el valor mostrado correspondiente
            int index = limitations.getPossibleValues().stream().toList().indexOf(value);
            if (index >= 0 && index < limitations.getDisplayValues().size()) {
                return limitations.getDisplayValues().get(index);
            }
        }
        return value;
    }
    
    @Override
    public String toString() {
        return String.format("VariableData{name='%s', value='%s', scope=%s, owner='%s', type=%s}", 
                name, value, scope, owner, type);
    }
}
