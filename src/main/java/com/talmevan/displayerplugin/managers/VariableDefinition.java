/*
 * Describes a named variable (its type, scope, default text and limitations) and turns that
 * description into a VariableData for a given owner. Instances are immutable and are made only
 * through Builder, which starts from TEXT, GLOBAL, an empty default and a default
 * VariableLimitations. The Builder's limitation setters each rebuild the limitations from the
 * current object, so earlier limitation settings carry over, while limitations(...) replaces the
 * whole object. isValid checks the required fields, then runs the default value through the
 * limitations' validate method.
 */
package com.talmevan.displayerplugin.managers;

import java.util.List;
import java.util.Set;

/**
 * Definición de variable con todas sus propiedades
 */
public class VariableDefinition {

    private final String name;
    private final VariableType type;
    private final VariableScope scope;
    private final String defaultValue;
    /**
     * Shared by reference with every VariableData made by createVariable, since the constructor
     * and createVariable pass the same object along.
     */
    private final VariableLimitations limitations;

    /**
     * By the time this runs, build() has already replaced a null default value with one that fits
     * the type.
     */
    private VariableDefinition(Builder builder) {
        this.name = builder.name;
        this.type = builder.type;
        this.scope = builder.scope;
        this.defaultValue = builder.defaultValue;
        this.limitations = builder.limitations;
    }

    // Getters
    public String getName() { return name; }
    public VariableType getType() { return type; }
    public VariableScope getScope() { return scope; }
    public String getDefaultValue() { return defaultValue; }
    public VariableLimitations getLimitations() { return limitations; }

    /**
     * Crear VariableData desde esta definición
     */
    public VariableData createVariable(String owner) {
        // The owner is passed through unchanged; every variable made from this definition receives
        // the same limitations instance.
        return new VariableData(name, defaultValue, scope, owner, type, limitations);
    }

    /**
     * Validar que la definición es correcta
     */
    public boolean isValid() {
        // Checks run cheapest first, and the first failure returns false: a blank name such as "
        // " fails before the type or scope is looked at.
        if (name == null || name.trim().isEmpty()) return false;
        if (type == null) return false;
        if (scope == null) return false;
        if (defaultValue != null) {
            // The default must pass the same checks as any later value; for example, an INTEGER
            // definition with minValue 1 and default "0" is reported invalid.
            var validation = limitations.validate(defaultValue, type);
            if (!validation.isValid()) return false;
        }
        return true;
    }

    /**
     * Builder pattern para construcción fluida
     */
    public static class Builder {
        private String name;
        /**
         * With no further calls, build() yields a TEXT, GLOBAL variable with default "" and
         * limitations that are unbounded, writable and persistent.
         */
        private VariableType type = VariableType.TEXT;
        private VariableScope scope = VariableScope.GLOBAL;
        /**
         * Because this starts as "" rather than null, the type-based fallback in build() only runs
         * after an explicit defaultValue(null).
         */
        private String defaultValue = "";
        private VariableLimitations limitations = VariableLimitations.builder().build();

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder type(VariableType type) {
            this.type = type;
            return this;
        }

        public Builder type(String typeName) {
            this.type = VariableType.fromString(typeName);
            return this;
        }

        public Builder scope(VariableScope scope) {
            this.scope = scope;
            return this;
        }

        public Builder scope(String scopeName) {
            this.scope = VariableScope.fromString(scopeName);
            return this;
        }

        public Builder defaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        /**
         * Replaces the whole limitations object, so calling it after minValue, maxValue or the
         * other limitation setters discards what they set; call it first.
         */
        public Builder limitations(VariableLimitations limitations) {
            this.limitations = limitations;
            return this;
        }

        /**
         * VariableLimitations has only final fields, so the new minimum is applied by copying
         * every current setting into a fresh builder, overriding one field and rebuilding.
         */
        public Builder minValue(double minValue) {
            // Covers an earlier limitations(null) call, so the copy below always has a source
            // object.
            if (this.limitations == null) {
                this.limitations = VariableLimitations.builder().build();
            }
            // Crear nueva instancia con el valor actualizado
            var builder = VariableLimitations.builder();
            // The bound setters take primitives, so a null Double or Integer would fail on
            // unboxing; an unset bound is simply left unset in the copy.
            if (this.limitations.getMinValue() != null) builder.minValue(this.limitations.getMinValue());
            if (this.limitations.getMaxValue() != null) builder.maxValue(this.limitations.getMaxValue());
            if (this.limitations.getMaxDecimals() != null) builder.maxDecimals(this.limitations.getMaxDecimals());
            // Collections and flags have no such problem and are copied as they are, null
            // included.
            builder.possibleValues(this.limitations.getPossibleValues());
            builder.displayValues(this.limitations.getDisplayValues());
            builder.readOnly(this.limitations.isReadOnly());
            builder.persistent(this.limitations.isPersistent());
            builder.minValue(minValue);
            this.limitations = builder.build();
            return this;
        }

        /**
         * Same copy-and-override as minValue; for example, minValue(0).maxValue(10) first builds
         * {min 0}, then copies min 0 and adds max 10.
         */
        public Builder maxValue(double maxValue) {
            if (this.limitations == null) {
                this.limitations = VariableLimitations.builder().build();
            }
            // Crear nueva instancia con el valor actualizado
            var builder = VariableLimitations.builder();
            if (this.limitations.getMinValue() != null) builder.minValue(this.limitations.getMinValue());
            if (this.limitations.getMaxValue() != null) builder.maxValue(this.limitations.getMaxValue());
            if (this.limitations.getMaxDecimals() != null) builder.maxDecimals(this.limitations.getMaxDecimals());
            builder.possibleValues(this.limitations.getPossibleValues());
            builder.displayValues(this.limitations.getDisplayValues());
            builder.readOnly(this.limitations.isReadOnly());
            builder.persistent(this.limitations.isPersistent());
            builder.maxValue(maxValue);
            this.limitations = builder.build();
            return this;
        }

        /**
         * A null or empty set later means no restriction in VariableLimitations.validate.
         */
        public Builder possibleValues(Set<String> possibleValues) {
            if (this.limitations == null) {
                this.limitations = VariableLimitations.builder().build();
            }
            // Crear nueva instancia con el valor actualizado
            var builder = VariableLimitations.builder();
            if (this.limitations.getMinValue() != null) builder.minValue(this.limitations.getMinValue());
            if (this.limitations.getMaxValue() != null) builder.maxValue(this.limitations.getMaxValue());
            if (this.limitations.getMaxDecimals() != null) builder.maxDecimals(this.limitations.getMaxDecimals());
            builder.possibleValues(possibleValues);
            builder.displayValues(this.limitations.getDisplayValues());
            builder.readOnly(this.limitations.isReadOnly());
            builder.persistent(this.limitations.isPersistent());
            this.limitations = builder.build();
            return this;
        }

        /**
         * Neither validate nor applyLimitations reads these; they are only carried along in the
         * limitations object.
         */
        public Builder displayValues(List<String> displayValues) {
            if (this.limitations == null) {
                this.limitations = VariableLimitations.builder().build();
            }
            // Crear nueva instancia con el valor actualizado
            var builder = VariableLimitations.builder();
            if (this.limitations.getMinValue() != null) builder.minValue(this.limitations.getMinValue());
            if (this.limitations.getMaxValue() != null) builder.maxValue(this.limitations.getMaxValue());
            if (this.limitations.getMaxDecimals() != null) builder.maxDecimals(this.limitations.getMaxDecimals());
            builder.possibleValues(this.limitations.getPossibleValues());
            builder.displayValues(displayValues);
            builder.readOnly(this.limitations.isReadOnly());
            builder.persistent(this.limitations.isPersistent());
            this.limitations = builder.build();
            return this;
        }

        /**
         * Only stored in the limitations; none of the methods shown here enforce it.
         */
        public Builder readOnly(boolean readOnly) {
            if (this.limitations == null) {
                this.limitations = VariableLimitations.builder().build();
            }
            // Crear nueva instancia con el valor actualizado
            var builder = VariableLimitations.builder();
            if (this.limitations.getMinValue() != null) builder.minValue(this.limitations.getMinValue());
            if (this.limitations.getMaxValue() != null) builder.maxValue(this.limitations.getMaxValue());
            if (this.limitations.getMaxDecimals() != null) builder.maxDecimals(this.limitations.getMaxDecimals());
            builder.possibleValues(this.limitations.getPossibleValues());
            builder.displayValues(this.limitations.getDisplayValues());
            builder.readOnly(readOnly);
            builder.persistent(this.limitations.isPersistent());
            this.limitations = builder.build();
            return this;
        }

        /**
         * Its default in VariableLimitations.Builder is true, so this is needed only to turn
         * persistence off.
         */
        public Builder persistent(boolean persistent) {
            if (this.limitations == null) {
                this.limitations = VariableLimitations.builder().build();
            }
            // Crear nueva instancia con el valor actualizado
            var builder = VariableLimitations.builder();
            if (this.limitations.getMinValue() != null) builder.minValue(this.limitations.getMinValue());
            if (this.limitations.getMaxValue() != null) builder.maxValue(this.limitations.getMaxValue());
            if (this.limitations.getMaxDecimals() != null) builder.maxDecimals(this.limitations.getMaxDecimals());
            builder.possibleValues(this.limitations.getPossibleValues());
            builder.displayValues(this.limitations.getDisplayValues());
            builder.readOnly(this.limitations.isReadOnly());
            builder.persistent(persistent);
            this.limitations = builder.build();
            return this;
        }

        public VariableDefinition build() {
            if (defaultValue == null) {
                // Valor por defecto apropiado para el tipo
                defaultValue = switch (type) {
                    case INTEGER -> "0";
                    case DOUBLE -> "0.0";
                    default -> "";
                };
            }

            return new VariableDefinition(this);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        // Limitations are left out of the text.
        return String.format("VariableDefinition{name='%s', type=%s, scope=%s, default='%s'}",
                name, type, scope, defaultValue);
    }
}
