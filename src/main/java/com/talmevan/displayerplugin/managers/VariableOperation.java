package com.talmevan.displayerplugin.managers;

/**
 * Operaciones que se pueden realizar sobre variables.
 * Incluye operaciones básicas y matemáticas para diferentes tipos de datos.
 */
public enum VariableOperation {
    /**
     * The commandName is the short form that fromString accepts alongside the constant name.
     */
    SET("set"),           // Establecer valor
    ADD("add"),           // Sumar (solo números)
    SUBTRACT("sub"),      // Restar (solo números)
    MULTIPLY("mul"),      // Multiplicar (solo números)
    DIVIDE("div"),        // Dividir (solo números)
    MODULO("mod"),        // Módulo (solo números)
    APPEND("append"),     // Añadir al final (solo texto)
    PREPEND("prepend"),   // Añadir al inicio (solo texto)
    REPLACE("replace"),   // Reemplazar (texto)
    CLEAR("clear");       // Limpiar/resetear
    
    private final String commandName;
    
    VariableOperation(String commandName) {
        this.commandName = commandName;
    }
    
    public String getCommandName() {
        return commandName;
    }
    
    /**
     * Convierte un string (EnumName o commandName) a VariableOperation
     * @param operation El nombre de la operación
     * @return Operación correspondiente o SET por defecto
     */
    public static VariableOperation fromString(String operation) {
        // Matches the constant name or the command name, ignoring case, so "SUBTRACT" and "sub"
        // both give SUBTRACT. Null or unknown input returns SET rather than an error.
        for (VariableOperation op : values()) {
            if (op.name().equalsIgnoreCase(operation) || 
                op.commandName.equalsIgnoreCase(operation)) {
                return op;
            }
        }
        return SET;
    }
    
    /**
     * Verifica si esta operación requiere un valor numérico
     * @return true si requiere número
     */
    public boolean requiresNumericValue() {
        switch (this) {
            case ADD:
            case SUBTRACT:
            case MULTIPLY:
            case DIVIDE:
            case MODULO:
                return true;
            default:
                return false;
        }
    }
    
    /**
     * Verifica si esta operación requiere un valor de texto
     * @return true si requiere texto
     */
    public boolean requiresTextValue() {
        switch (this) {
            case APPEND:
            case PREPEND:
            case REPLACE:
                return true;
            default:
                return false;
        }
    }
    
    /**
     * Aplica la operación a un valor actual usando un valor de operación
     * @param currentValue El valor actual de la variable
     * @param operationValue El valor a usar en la operación
     * @return El nuevo valor después de la operación (como string)
     */
    public String apply(String currentValue, String operationValue) {
        // Null inputs become empty strings. An empty string fails numeric parsing, so numeric
        // operations then leave the value unchanged.
        if (currentValue == null) currentValue = "";
        if (operationValue == null) operationValue = "";
        
        try {
            switch (this) {
                case SET:
                    return operationValue;
                    
                case ADD:
                    double currentNum = Double.parseDouble(currentValue);
                    double addNum = Double.parseDouble(operationValue);
                    // Numeric results are always formatted as doubles: "5" add "3" gives "8.0",
                    // even for integer variables.
                    return String.valueOf(currentNum + addNum);
                    
                case SUBTRACT:
                    double currentSub = Double.parseDouble(currentValue);
                    double subNum = Double.parseDouble(operationValue);
                    return String.valueOf(currentSub - subNum);
                    
                case MULTIPLY:
                    double currentMul = Double.parseDouble(currentValue);
                    double mulNum = Double.parseDouble(operationValue);
                    return String.valueOf(currentMul * mulNum);
                    
                case DIVIDE:
                    double currentDiv = Double.parseDouble(currentValue);
                    double divNum = Double.parseDouble(operationValue);
                    // Without this check, double division would yield Infinity or NaN; instead the
                    // original value is kept. The value -0.0 also compares equal to 0 here.
                    if (divNum == 0) {
                        throw new ArithmeticException("Division by zero");
                    }
                    return String.valueOf(currentDiv / divNum);
                    
                case MODULO:
                    double currentMod = Double.parseDouble(currentValue);
                    double modNum = Double.parseDouble(operationValue);
                    if (modNum == 0) {
                        throw new ArithmeticException("Modulo by zero");
                    }
                    return String.valueOf(currentMod % modNum);
                    
                case APPEND:
                    return currentValue + operationValue;
                    
                case PREPEND:
                    return operationValue + currentValue;
                    
                case REPLACE:
                    // operationValue debe estar en formato "old:new"
                    String[] parts = operationValue.split(":");
                    // The split happens on every ':', so exactly one colon is needed: "a:o"
                    // applied to "banana" gives "bonono". "a:" splits into a single part because
                    // trailing empty strings are dropped, so it leaves the value unchanged, as do
                    // inputs with no colon or several.
                    if (parts.length == 2) {
                        return currentValue.replace(parts[0], parts[1]);
                    }
                    return currentValue;
                    
                case CLEAR:
                    return "";
                    
                default:
                    return currentValue;
            }
            
        } catch (NumberFormatException e) {
            // Si no se pueden parsear números, intentar operaciones de texto
            if (requiresNumericValue()) {
                return currentValue; // No cambiar si el operando debe ser numérico
            }
            return applyTextOperation(currentValue, operationValue);
        } catch (ArithmeticException e) {
            // Error matemático, mantener valor original
            return currentValue;
        }
    }
    
    /**
     * Aplica operaciones específicas para texto
     * @param currentValue Valor actual
     * @param operationValue Valor de operación
     * @return Nuevo valor
     */
    private String applyTextOperation(String currentValue, String operationValue) {
        switch (this) {
            case APPEND:
                return currentValue + operationValue;
            case PREPEND:
                return operationValue + currentValue;
            default:
                return currentValue;
        }
    }
}
