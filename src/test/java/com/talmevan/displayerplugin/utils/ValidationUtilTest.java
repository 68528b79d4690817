/*
 * Exercises ValidationUtil's validators, each called with the raw text or number plus a field name
 * and returning a ValidationResult with isValid, the cleaned value and an error message. The
 * string validators trim their input before checking, so the tests feed padded values and read
 * back the trimmed value. Numeric and length bounds are probed just inside and just outside each
 * limit. parseDurationToSeconds is shown to return 0 instead of failing on anything it cannot
 * read. The last test drives sendError through a CommandSender that records its messages.
 */
package com.talmevan.displayerplugin.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.Test;

import com.talmevan.displayerplugin.utils.ValidationUtil.ValidationResult;

class ValidationUtilTest {

    @Test
    void validateIdTrimsAndAcceptsOnlyOneTo64AllowedCharacters() {
        ValidationResult trimmed = ValidationUtil.validateId(" boss_1 ", "id");
        assertTrue(trimmed.isValid());
        assertEquals("boss_1", trimmed.getValue());
        assertTrue(ValidationUtil.validateId("A-z_09", "id").isValid());
        // 64 characters pass and 65 fail, so the length limit is inclusive at 64.
        assertTrue(ValidationUtil.validateId("a".repeat(64), "id").isValid());

        assertFalse(ValidationUtil.validateId("a".repeat(65), "id").isValid());
        // A space, or a non-ASCII letter such as ñ, is outside the set of ASCII letters, digits,
        // underscore and hyphen that passes above.
        assertFalse(ValidationUtil.validateId("bad id", "id").isValid());
        assertFalse(ValidationUtil.validateId("año", "id").isValid());
        // Whitespace alone trims to empty and fails the one-character minimum.
        assertFalse(ValidationUtil.validateId("   ", "id").isValid());
        ValidationResult none = ValidationUtil.validateId(null, "id");
        assertFalse(none.isValid());
        // The error message opens with the field name passed in, followed by a space.
        assertTrue(none.getErrorMessage().startsWith("id "));
    }

    @Test
    void coordinateAndScaleBoundsAreInclusive() {
        // getValue is generic, so the type witness picks Double for the comparison with 0.0.
        assertEquals(0.0, ValidationUtil.validateCoordinate(0, "x").<Double>getValue());
        assertTrue(ValidationUtil.validateCoordinate(100, "x").isValid());
        // Coordinates are accepted from 0 to 100 inclusive, and a thousandth beyond either end
        // fails.
        assertFalse(ValidationUtil.validateCoordinate(-0.001, "x").isValid());
        assertFalse(ValidationUtil.validateCoordinate(100.001, "x").isValid());

        // Scale accepts 0.1 through 10.0 with both ends included, and 0.09 and 10.01 fall outside.
        assertTrue(ValidationUtil.validateScale(0.1, "scale").isValid());
        assertTrue(ValidationUtil.validateScale(10.0, "scale").isValid());
        assertFalse(ValidationUtil.validateScale(0.09, "scale").isValid());
        assertFalse(ValidationUtil.validateScale(10.01, "scale").isValid());
    }

    @Test
    void hexColorIsOptionalButMustMatchHashAndSixHexDigits() {
        // An absent or blank colour is valid with a null value, so the field is optional.
        ValidationResult none = ValidationUtil.validateHexColor(null, "color");
        assertTrue(none.isValid());
        assertNull(none.getValue());
        ValidationResult blank = ValidationUtil.validateHexColor("  ", "color");
        assertTrue(blank.isValid());
        assertNull(blank.getValue());
        // Letter case is kept as given; only the surrounding spaces are removed.
        assertEquals("#a1B2c3", ValidationUtil.validateHexColor(" #a1B2c3 ", "color").getValue());

        // Rejected in turn: no leading hash, only five digits, and a non-hex letter.
        assertFalse(ValidationUtil.validateHexColor("FF0000", "color").isValid());
        assertFalse(ValidationUtil.validateHexColor("#FF000", "color").isValid());
        assertFalse(ValidationUtil.validateHexColor("#GG0000", "color").isValid());
    }

    @Test
    void durationNeedsOneNumberAndOneLowercaseUnit() {
        // One number directly followed by s, m, h or d is accepted, and the trimmed text is kept
        // as the value.
        assertEquals("30s", ValidationUtil.validateDuration("30s", "d").getValue());
        assertEquals("2d", ValidationUtil.validateDuration(" 2d ", "d").getValue());
        assertTrue(ValidationUtil.validateDuration("5m", "d").isValid());
        assertTrue(ValidationUtil.validateDuration("1h", "d").isValid());

        // Rejected: a bare number with no unit, two unit groups, an uppercase unit, and a unit
        // with no number.
        assertFalse(ValidationUtil.validateDuration("90", "d").isValid());
        assertFalse(ValidationUtil.validateDuration("1h30m", "d").isValid());
        assertFalse(ValidationUtil.validateDuration("5M", "d").isValid());
        assertFalse(ValidationUtil.validateDuration("m", "d").isValid());
        assertFalse(ValidationUtil.validateDuration("", "d").isValid());
        assertFalse(ValidationUtil.validateDuration(null, "d").isValid());
    }

    @Test
    void parseDurationConvertsUnitsTreatsBareDigitsAsSecondsAndFallsBackToZero() {
        // Each unit multiplies the number: 5m is 5 × 60 = 300, 2h is 2 × 3600 = 7200 and 2d is 2 ×
        // 86400 = 172800.
        assertEquals(45, ValidationUtil.parseDurationToSeconds("45s"));
        assertEquals(300, ValidationUtil.parseDurationToSeconds(" 5m "));
        assertEquals(7200, ValidationUtil.parseDurationToSeconds("2h"));
        assertEquals(172800, ValidationUtil.parseDurationToSeconds("2d"));
        // Bare digits count as seconds here, although validateDuration rejects 90 for having no
        // unit.
        assertEquals(90, ValidationUtil.parseDurationToSeconds("90"));

        // Null, blank, unknown-unit, compound and non-numeric input all give 0 rather than an
        // exception.
        assertEquals(0, ValidationUtil.parseDurationToSeconds(null));
        assertEquals(0, ValidationUtil.parseDurationToSeconds(""));
        assertEquals(0, ValidationUtil.parseDurationToSeconds("   "));
        assertEquals(0, ValidationUtil.parseDurationToSeconds("5x"));
        assertEquals(0, ValidationUtil.parseDurationToSeconds("1h30m"));
        assertEquals(0, ValidationUtil.parseDurationToSeconds("abc"));
    }

    @Test
    void booleanAcceptsNullAsFalseAndTrueOrFalseIgnoringCaseAndSpaces() {
        // null is accepted and reads as false rather than as an error.
        ValidationResult none = ValidationUtil.validateBoolean(null, "flag");
        assertTrue(none.isValid());
        assertEquals(false, none.<Boolean>getValue());
        assertEquals(true, ValidationUtil.validateBoolean("TRUE ", "flag").<Boolean>getValue());
        assertEquals(false, ValidationUtil.validateBoolean(" False", "flag").<Boolean>getValue());

        // Only true and false, ignoring case and spaces, are accepted, so yes and the empty string
        // fail.
        assertFalse(ValidationUtil.validateBoolean("yes", "flag").isValid());
        assertFalse(ValidationUtil.validateBoolean("", "flag").isValid());
    }

    @Test
    void sendErrorSendsRedMessageOnlyForInvalidResults() {
        List<String> received = new ArrayList<>();
        // Records every message sent to it, so the test can see exactly what sendError delivered.
        CommandSender sender = new CommandSender() {
            public void sendMessage(String message) { received.add(message); }
            public String getName() { return "tester"; }
            public boolean hasPermission(String permission) { return true; }
        };

        // A valid result sends nothing.
        ValidationUtil.validateBoolean("true", "flag").sendError(sender);
        assertTrue(received.isEmpty());

        ValidationResult invalid = ValidationUtil.validateBoolean("yes", "flag");
        invalid.sendError(sender);
        // The invalid result's message is sent once, prefixed with §c, the red colour code.
        assertEquals(List.of("§c" + invalid.getErrorMessage()), received);
    }
}
