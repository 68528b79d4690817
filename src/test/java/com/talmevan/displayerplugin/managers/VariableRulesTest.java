/*
 * Unit tests of the variable model: VariableType parsing and value checks, VariableLimitations
 * validation and clamping, and VariableData storage, display values and keys. error() turns a
 * validation result into its message, or null when valid. data() builds a global INTEGER variable
 * named m, so tests vary only the value and the limits.
 */
package com.talmevan.displayerplugin.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class VariableRulesTest {

    private static String error(VariableLimitations limits, String value, VariableType type) {
        VariableLimitations.ValidationResult result = limits.validate(value, type);
        return result.isValid() ? null : result.getErrorMessage();
    }

    private static VariableData data(String value, VariableLimitations limits) {
        return new VariableData("m", value, VariableScope.GLOBAL, null, VariableType.INTEGER, limits);
    }

    @Test
    void typeFromStringMatchesNameOrDisplayNameIgnoringCaseElseText() {
        assertEquals(VariableType.INTEGER, VariableType.fromString("INTEGER"));
        assertEquals(VariableType.INTEGER, VariableType.fromString("integer"));
        assertEquals(VariableType.DOUBLE, VariableType.fromString("DoUbLe"));
        // number is not the name of any type, so it falls back to TEXT just as null does.
        assertEquals(VariableType.TEXT, VariableType.fromString("number"));
        assertEquals(VariableType.TEXT, VariableType.fromString(null));
    }

    @Test
    void isValidValueChecksNumbersOnlyForNumericTypes() {
        assertTrue(VariableType.INTEGER.isValidValue("-7"));
        assertFalse(VariableType.INTEGER.isValidValue("2.5"));
        // 2147483648 is one past the int maximum, so it is not a valid integer.
        assertFalse(VariableType.INTEGER.isValidValue("2147483648"));
        assertFalse(VariableType.INTEGER.isValidValue("abc"));
        assertFalse(VariableType.INTEGER.isValidValue(null));
        assertTrue(VariableType.DOUBLE.isValidValue("2.5"));
        assertFalse(VariableType.DOUBLE.isValidValue("abc"));
        assertTrue(VariableType.TEXT.isValidValue("anything"));
        // TEXT accepts any value, null included.
        assertTrue(VariableType.TEXT.isValidValue(null));

        assertTrue(VariableType.INTEGER.supportsMathOperations());
        assertTrue(VariableType.DOUBLE.supportsMathOperations());
        assertFalse(VariableType.TEXT.supportsMathOperations());
    }

    @Test
    void parseValueGivesTypedValueOrTheOriginalStringWhenUnparsable() {
        assertEquals(42, VariableType.INTEGER.parseValue("42"));
        // An unparsable value comes back as the original String, not an Integer.
        assertEquals("2.5", VariableType.INTEGER.parseValue("2.5"));
        assertEquals(2.5, VariableType.DOUBLE.parseValue("2.5"));
        assertEquals("x", VariableType.DOUBLE.parseValue("x"));
        assertEquals("42", VariableType.TEXT.parseValue("42"));
    }

    @Test
    void validateChecksTypeThenPossibleValuesThenRange() {
        VariableLimitations limits = VariableLimitations.builder()
                .possibleValues(new LinkedHashSet<>(List.of("abc", "5", "20"))).maxValue(10).build();
        // abc is in the set but fails the integer check first. 6 fails the set, and so does 5.0,
        // compared as text against 5. 20 passes both and only then fails the maximum of 10.
        assertTrue(error(limits, "abc", VariableType.INTEGER).contains("integer"));
        assertEquals("Valor debe ser uno de: abc, 5, 20", error(limits, "6", VariableType.INTEGER));
        assertTrue(error(limits, "5.0", VariableType.DOUBLE).startsWith("Valor debe ser uno de"));
        assertTrue(error(limits, "20", VariableType.INTEGER).startsWith("Valor máximo"));
        assertTrue(limits.validate("5", VariableType.INTEGER).isValid());
        // TEXT skips the range check, so abc is valid.
        assertTrue(limits.validate("abc", VariableType.TEXT).isValid());

        VariableLimitations emptySet = VariableLimitations.builder().possibleValues(Set.of()).build();
        // An empty set of possible values restricts nothing.
        assertTrue(emptySet.validate("anything", VariableType.TEXT).isValid());
    }

    @Test
    void validateRangeIsInclusiveAndSkippedForText() {
        VariableLimitations limits = VariableLimitations.builder().minValue(1).maxValue(10).build();
        // Both bounds are inclusive: 1 and 10 pass, while 0 and 10.5 fail.
        assertTrue(limits.validate("1", VariableType.INTEGER).isValid());
        assertTrue(limits.validate("10", VariableType.INTEGER).isValid());
        assertTrue(error(limits, "0", VariableType.INTEGER).startsWith("Valor mínimo"));
        assertTrue(error(limits, "10.5", VariableType.DOUBLE).startsWith("Valor máximo"));
        assertTrue(limits.validate("999", VariableType.TEXT).isValid());
    }

    @Test
    void maxDecimalsAppliesToDoubleOnly() {
        VariableLimitations limits = VariableLimitations.builder().maxDecimals(2).build();
        assertTrue(limits.validate("3.14", VariableType.DOUBLE).isValid());
        // A value with no decimals passes; 3.141 has three, more than the two allowed.
        assertTrue(limits.validate("3", VariableType.DOUBLE).isValid());
        assertEquals("Máximo 2 decimales", error(limits, "3.141", VariableType.DOUBLE));
        assertTrue(limits.validate("3.14159", VariableType.TEXT).isValid());
    }

    @Test
    void applyLimitationsClampsOnlyRangeFailures() {
        VariableLimitations range = VariableLimitations.builder().minValue(1).maxValue(10).build();
        // An out-of-range number is clamped to the nearer bound in its type's format: 0 becomes 1
        // for INTEGER and 11.5 becomes 10.0 for DOUBLE. Non-numeric input is returned unchanged.
        assertEquals("1", range.applyLimitations("0", VariableType.INTEGER));
        assertEquals("10.0", range.applyLimitations("11.5", VariableType.DOUBLE));
        assertEquals("5", range.applyLimitations("5", VariableType.INTEGER));
        assertEquals("abc", range.applyLimitations("abc", VariableType.INTEGER));

        VariableLimitations other = VariableLimitations.builder()
                .possibleValues(Set.of("1.5", "1.555")).maxDecimals(2).build();
        // Failures of the set or of decimals are not corrected: 7 is outside the set and 1.555 has
        // three decimals, yet both come back as given.
        assertEquals("7", other.applyLimitations("7", VariableType.DOUBLE));
        assertEquals("1.555", other.applyLimitations("1.555", VariableType.DOUBLE));
    }

    @Test
    void setValueRejectsReadOnlyAndInvalidValuesAndStoresValidOnes() {
        VariableLimitations range = VariableLimitations.builder().minValue(0).maxValue(10).build();
        VariableData data = data("3", range);
        data.setValue("7");
        assertEquals("7", data.getValue());
        // A rejected value throws IllegalArgumentException and the stored 7 stays.
        assertThrows(IllegalArgumentException.class, () -> data.setValue("11"));
        assertThrows(IllegalArgumentException.class, () -> data.setValue("x"));
        assertEquals("7", data.getValue());

        VariableLimitations readOnly = VariableLimitations.builder().readOnly(true).build();
        VariableData fixed = data("1", readOnly);
        // A read-only variable throws IllegalStateException and keeps its value 1.
        assertThrows(IllegalStateException.class, () -> fixed.setValue("2"));
        assertEquals("1", fixed.getValue());
    }

    @Test
    void displayValueIsPickedByPositionInPossibleValues() {
        VariableLimitations limits = VariableLimitations.builder()
                .possibleValues(new LinkedHashSet<>(List.of("0", "1", "2")))
                .displayValues(List.of("Off", "On")).build();
        // The display value is chosen by the value's position in possibleValues. 1 is second, so
        // On. 2 is third with no third display value, so it shows as 2. 9 is not in the set and
        // shows as itself.
        assertEquals("On", data("1", limits).getDisplayValue());
        assertEquals("2", data("2", limits).getDisplayValue());
        assertEquals("9", data("9", limits).getDisplayValue());

        VariableLimitations noDisplay = VariableLimitations.builder().possibleValues(Set.of("1")).build();
        // Without display values the raw value is shown.
        assertEquals("1", data("1", noDisplay).getDisplayValue());
    }

    @Test
    void fullKeyJoinsLowercaseScopeOptionalOwnerAndName() {
        VariableLimitations none = VariableLimitations.builder().build();
        // The key joins the lowercase scope, the owner when present, and the name with colons, so
        // a null owner is left out.
        assertEquals("player:Steve:coins",
                new VariableData("coins", "0", VariableScope.PLAYER, "Steve", VariableType.INTEGER, none).getFullKey());
        assertEquals("global:coins",
                new VariableData("coins", "0", VariableScope.GLOBAL, null, VariableType.INTEGER, none).getFullKey());
    }
}
