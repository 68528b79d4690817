package com.talmevan.displayerplugin.managers;

/**
 * Tipos de datos soportados por las variables del sistema.
 * Define cómo se almacenan y procesan los valores de las variables.
 */
public enum VariableType {
    INTEGER("integer"),
    DOUBLE("double"),
    TEXT("text");
    
    private final String displayName;
    
    VariableType(String displayName) {
        this.displayName = displayName;
    }
    
    public String getDisplayName() {
        return displayName;
    }
    
    /**
     * Convierte un string a VariableType
     * @param type El nombre del tipo
     * @return VariableType correspondiente o TEXT por defecto
     */
    public static VariableType fromString(String type) {
        // Null or unknown input falls back to TEXT.
        for (VariableType vt : values()) {
            if (vt.name().equalsIgnoreCase(type) || 
                vt.displayName.equalsIgnoreCase(type)) {
                return vt;
            }
        }
        return TEXT;
    }
    
    /**
     * Verifica si un valor es compatible con este tipo
     * @param value El valor a verificar
     * @return true si el valor es válido para este tipo
     */
    public boolean isValidValue(String value) {
        try {
            switch (this) {
                case INTEGER:
                    // Integer.parseInt rejects decimals such as "2.5" and values outside the int
                    // range. It also throws NumberFormatException on null, so null counts as
                    // invalid for INTEGER.
                    Integer.parseInt(value);
                    return true;
                case DOUBLE:
                    Double.parseDouble(value);
                    return true;
                case TEXT:
                default:
                    return true;
            }
        } catch (NumberFormatException e) {
            return false;
        }
    }
    
    /**
     * Convierte un valor string al tipo correspondiente
     * @param value El valor string a convertir
     * @return El valor convertido como Object
     */
    public Object parseValue(String value) {
        // The result is an Integer, Double or String. An unparsable value comes back as the
        // original String, so callers must check the runtime type.
        try {
            switch (this) {
                case INTEGER:
                    return Integer.parseInt(value);
                case DOUBLE:
                    return Double.parseDouble(value);
                case TEXT:
                default:
                    return value;
            }
        } catch (NumberFormatException e) {
            return value; // Retornar como string si no se puede convertir
        }
    }
    
    /**
     * Verifica si este tipo soporta operaciones matemáticas
     * @return true si soporta operaciones numéricas
     */
    public boolean supportsMathOperations() {
        return this == INTEGER || this == DOUBLE;
    }
}
