/*
 * Unit tests of VariableOperation covering two parts: how fromString maps a name to an operation,
 * and what apply returns for numeric, text, null and malformed input.
 */
package com.talmevan.displayerplugin.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class VariableOperationTest {

    @Test
    void fromStringMatchesNameOrCommandNameIgnoringCaseElseSet() {
        assertEquals(VariableOperation.SUBTRACT, VariableOperation.fromString("SUBTRACT"));
        // Short command names such as sub and mul map to the same constants as the full names.
        assertEquals(VariableOperation.SUBTRACT, VariableOperation.fromString("sub"));
        assertEquals(VariableOperation.MULTIPLY, VariableOperation.fromString("Mul"));
        assertEquals(VariableOperation.MODULO, VariableOperation.fromString("modulo"));
        // Unknown names and null both fall back to SET.
        assertEquals(VariableOperation.SET, VariableOperation.fromString("pow"));
        assertEquals(VariableOperation.SET, VariableOperation.fromString(null));
    }

    @Test
    void numericOperationsComputeAndFormatAsDouble() {
        // Numeric results are formatted as doubles, so 5 plus 3 gives "8.0" rather than "8".
        assertEquals("8.0", VariableOperation.ADD.apply("5", "3"));
        assertEquals("2.0", VariableOperation.SUBTRACT.apply("5", "3"));
        assertEquals("10.0", VariableOperation.MULTIPLY.apply("2.5", "4"));
        assertEquals("3.5", VariableOperation.DIVIDE.apply("7", "2"));
        assertEquals("1.0", VariableOperation.MODULO.apply("7", "3"));
    }

    @Test
    void divisionAndModuloByZeroKeepTheValue() {
        // A zero divisor, negative zero included, returns the value unchanged as the string "7",
        // not "7.0".
        assertEquals("7", VariableOperation.DIVIDE.apply("7", "0"));
        assertEquals("7", VariableOperation.DIVIDE.apply("7", "-0.0"));
        assertEquals("7", VariableOperation.MODULO.apply("7", "0"));
    }

    @Test
    void numericOperationWithNonNumericInputKeepsTheValue() {
        // When either operand fails to parse, the current value comes back unchanged; a null
        // current value comes back as the empty string.
        assertEquals("5", VariableOperation.ADD.apply("5", "abc"));
        assertEquals("abc", VariableOperation.SUBTRACT.apply("abc", "1"));
        assertEquals("", VariableOperation.MULTIPLY.apply(null, "2"));
        assertEquals("9", VariableOperation.DIVIDE.apply("9", null));
    }

    @Test
    void textOperationsSetAppendPrependAndClear() {
        assertEquals("new", VariableOperation.SET.apply("old", "new"));
        assertEquals("ab", VariableOperation.APPEND.apply("a", "b"));
        assertEquals("ba", VariableOperation.PREPEND.apply("a", "b"));
        assertEquals("", VariableOperation.CLEAR.apply("a", "b"));
    }

    @Test
    void replaceNeedsExactlyOneColon() {
        // The argument splits at the colon into search and replacement, so "a:o" turns each a into
        // o. A missing replacement, no colon or a second colon leaves the text as it was.
        assertEquals("bonono", VariableOperation.REPLACE.apply("banana", "a:o"));
        assertEquals("banana", VariableOperation.REPLACE.apply("banana", "a:"));
        assertEquals("banana", VariableOperation.REPLACE.apply("banana", "ao"));
        assertEquals("banana", VariableOperation.REPLACE.apply("banana", "a:o:u"));
    }

    @Test
    void nullInputsBecomeEmptyStrings() {
        // A null argument counts as the empty string, so SET clears and PREPEND adds nothing.
        assertEquals("", VariableOperation.SET.apply("old", null));
        assertEquals("x", VariableOperation.APPEND.apply(null, "x"));
        assertEquals("x", VariableOperation.PREPEND.apply("x", null));
        // REPLACE on a null value gives the empty string.
        assertEquals("", VariableOperation.REPLACE.apply(null, "a:b"));
    }
}
