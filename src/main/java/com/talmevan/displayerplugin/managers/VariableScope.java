package com.talmevan.displayerplugin.managers;

/**
 * Define los ámbitos donde las variables pueden existir.
 * GLOBAL: Variables compartidas por todo el servidor y sobreviven reinicios
 * PLAYER: Variables específicas por jugador que también persisten
 */
public enum VariableScope {
    GLOBAL("global"),
    PLAYER("player");
    
    private final String displayName;
    
    VariableScope(String displayName) {
        this.displayName = displayName;
    }
    
    public String getDisplayName() {
        return displayName;
    }
    
    /**
     * Convierte un string a VariableScope
     * @param scope El nombre del scope
     * @return VariableScope correspondiente o GLOBAL por defecto
     */
    public static VariableScope fromString(String scope) {
        // Case-insensitive match on the constant name or the display name. Null or unknown input
        // falls back to GLOBAL, so a mistyped scope targets the server-wide variables.
        for (VariableScope vs : values()) {
            if (vs.name().equalsIgnoreCase(scope) || 
                vs.displayName.equalsIgnoreCase(scope)) {
                return vs;
            }
        }
        return GLOBAL;
    }
    
    /**
     * Verifica si este scope es global (afecta todo el servidor)
     * @return true si es GLOBAL, false si es PLAYER
     */
    public boolean isGlobal() {
        // With only two constants, isGlobal and isPlayerScoped always return opposite results.
        return this == GLOBAL;
    }
    
    /**
     * Verifica si este scope es específico por jugador
     * @return true si es PLAYER, false si es GLOBAL
     */
    public boolean isPlayerScoped() {
        return this == PLAYER;
    }
}
