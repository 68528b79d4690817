/*
 * Holds the rules a variable's value must follow: numeric bounds, a decimal limit, an allowed set
 * of values, plus readOnly, persistent and display flags. validate checks a value against the type
 * and these rules in a fixed order and returns a ValidationResult carrying a message on failure.
 * applyLimitations uses validate and, for numeric types only, clamps an out-of-range value to the
 * nearest bound. Objects are immutable and are built only through Builder.
 */
package com.talmevan.displayerplugin.managers;

import java.util.List;
import java.util.Set;

/**
 * Limitaciones y restricciones para variables
 */
public class VariableLimitations {

    /**
     * Null means no bound on that side; both bounds are inclusive, since validate rejects only
     * values strictly below or above them.
     */
    private final Double minValue;
    private final Double maxValue;
    /**
     * Consulted only when the type is DOUBLE.
     */
    private final Integer maxDecimals;
    private final Set<String> possibleValues;
    private final List<String> displayValues;
    private final boolean readOnly;
    private final boolean persistent;

    /**
     * Collections are stored by reference, not copied.
     */
    private VariableLimitations(Builder builder) {
        this.minValue = builder.minValue;
        this.maxValue = builder.maxValue;
        this.maxDecimals = builder.maxDecimals;
        this.possibleValues = builder.possibleValues;
        this.displayValues = builder.displayValues;
        this.readOnly = builder.readOnly;
        this.persistent = builder.persistent;
    }

    // Getters
    public Double getMinValue() { return minValue; }
    public Double getMaxValue() { return maxValue; }
    public Integer getMaxDecimals() { return maxDecimals; }
    public Set<String> getPossibleValues() { return possibleValues; }
    public List<String> getDisplayValues() { return displayValues; }
    public boolean isReadOnly() { return readOnly; }
    public boolean isPersistent() { return persistent; }

    /**
     * Validar valor contra las limitaciones
     */
    public ValidationResult validate(String value, VariableType type) {
        // Validación básica de tipo
        if (!type.isValidValue(value)) {
            // The first failure is returned, so a value that fails both the type check and the
            // range reports only the type message.
            return ValidationResult.invalid("Valor inválido para tipo " + type.getDisplayName());
        }

        // Validación de valores posibles
        if (possibleValues != null && !possibleValues.isEmpty()) {
            // Membership is checked on the raw string, so with the set {"5"} the value "5.0" fails
            // even though it is numerically equal.
            if (!possibleValues.contains(value)) {
                return ValidationResult.invalid("Valor debe ser uno de: " + String.join(", ", possibleValues));
            }
        }

        // Validación numérica
        if (type.supportsMathOperations()) {
            try {
                double numericValue = Double.parseDouble(value);

                if (minValue != null && numericValue < minValue) {
                    return ValidationResult.invalid("Valor mínimo: " + minValue);
                }

                if (maxValue != null && numericValue > maxValue) {
                    return ValidationResult.invalid("Valor máximo: " + maxValue);
                }

                // Validar decimales para DOUBLE
                if (type == VariableType.DOUBLE && maxDecimals != null) {
                    // The -1 limit keeps a trailing empty part, so "5." gives "" and passes;
                    // "1.234" with maxDecimals 2 gives "234", whose length 3 exceeds 2.
                    String decimalPart = value.contains(".") ? value.split("\\.", -1)[1] : "";
                    if (decimalPart.length() > maxDecimals) {
                        return ValidationResult.invalid("Máximo " + maxDecimals + " decimales");
                    }
                }

            } catch (NumberFormatException e) {
                return ValidationResult.invalid("Valor numérico inválido");
            }
        }

        return ValidationResult.valid();
    }

    /**
     * Aplicar limitaciones a un valor (corregir si es necesario)
     */
    public String applyLimitations(String value, VariableType type) {
        var validation = validate(value, type);

        if (validation.isValid()) {
            // Only invalid values go on to the correction attempt below.
            return value;
        }

        // Intentar corregir valor numérico
        if (type.supportsMathOperations()) {
            try {
                double numericValue = Double.parseDouble(value);

                // The minimum is checked before the maximum, so with min 10 and max 3 the value
                // "5" becomes "10".
                if (minValue != null && numericValue < minValue) {
                    // An INTEGER is clamped to a whole number, so maxValue 10 gives "10", not the
                    // "10.0" it refuses. The clamped result is not validated again.
                    return type == VariableType.INTEGER ? String.valueOf(minValue.intValue()) : String.valueOf(minValue);
                }

                if (maxValue != null && numericValue > maxValue) {
                    // intValue truncates, so for INTEGER a maxValue of 9.7 yields "9".
                    return type == VariableType.INTEGER ? String.valueOf(maxValue.intValue()) : String.valueOf(maxValue);
                }

            } catch (NumberFormatException e) {
                // No se puede corregir valor no numérico
            }
        }

        // Failures other than range (not in the allowed set, too many decimals, wrong type) come
        // back unchanged, so callers needing a valid value must call validate again.
        return value; // Devolver sin cambios si no se puede corregir
    }

    /**
     * Resultado de validación
     */
    public static class ValidationResult {
        private final boolean valid;
        /**
         * Null whenever valid is true.
         */
        private final String errorMessage;

        private ValidationResult(boolean valid, String errorMessage) {
            this.valid = valid;
            this.errorMessage = errorMessage;
        }

        public boolean isValid() { return valid; }
        public String getErrorMessage() { return errorMessage; }

        public static ValidationResult valid() {
            return new ValidationResult(true, null);
        }

        public static ValidationResult invalid(String message) {
            return new ValidationResult(false, message);
        }
    }

    /**
     * Builder pattern para construcción fluida
     */
    public static class Builder {
        /**
         * Null bounds mean unbounded, matching the null checks in validate.
         */
        private Double minValue;
        private Double maxValue;
        private Integer maxDecimals;
        private Set<String> possibleValues;
        private List<String> displayValues;
        private boolean readOnly = false;
        /**
         * Limitations are persistent unless persistent(false) is called.
         */
        private boolean persistent = true;

        public Builder minValue(double minValue) {
            this.minValue = minValue;
            return this;
        }

        public Builder maxValue(double maxValue) {
            this.maxValue = maxValue;
            return this;
        }

        public Builder maxDecimals(int maxDecimals) {
            this.maxDecimals = maxDecimals;
            return this;
        }

        public Builder possibleValues(Set<String> possibleValues) {
            this.possibleValues = possibleValues;
            return this;
        }

        public Builder displayValues(List<String> displayValues) {
            this.displayValues = displayValues;
            return this;
        }

        public Builder readOnly(boolean readOnly) {
            this.readOnly = readOnly;
            return this;
        }

        public Builder persistent(boolean persistent) {
            this.persistent = persistent;
            return this;
        }

        public VariableLimitations build() {
            return new VariableLimitations(this);
        }
    }

    public static Builder builder() {
        return new Builder();
    }
}
