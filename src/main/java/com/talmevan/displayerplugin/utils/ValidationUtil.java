/*
 * Checks command input and wraps the outcome in a ValidationResult. A valid result carries a
 * normalized value, usually the trimmed string or the boxed number; an invalid one carries an
 * English error message. Callers test isValid, then read getValue or call sendError.
 * parseDurationToSeconds turns duration strings into seconds and returns 0 for anything it cannot
 * read.
 */
package com.talmevan.displayerplugin.utils;

import java.util.regex.Pattern;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ValidationUtil {

    /**
     * The pattern is anchored at both ends, so the whole trimmed id must be 1 to 64 letters,
     * digits, underscores or hyphens. "my timer" fails because of the space.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]{1,64}$");
    private static final Pattern COLOR_HEX_PATTERN = Pattern.compile("^#[0-9A-Fa-f]{6}$");
    /**
     * This accepts one or more digits followed by exactly one lower-case unit letter, with no
     * spaces. "1.5h", "5M" and "90" are all rejected.
     */
    private static final Pattern TIME_PATTERN = Pattern.compile("^\\d+[smhd]$");

    private static final double MIN_SCALE = 0.1;
    private static final double MAX_SCALE = 10.0;
    private static final int MIN_COORDINATE = 0;
    private static final int MAX_COORDINATE = 100;

    public static ValidationResult validateId(String id, String fieldName) {
        if (id == null || id.trim().isEmpty()) {
            return ValidationResult.invalid(fieldName + " cannot be null or empty");
        }

        // The trimmed form is both checked and returned, so " boss_1 " is accepted as "boss_1".
        String trimmedId = id.trim();
        if (!ID_PATTERN.matcher(trimmedId).matches()) {
            return ValidationResult.invalid(fieldName + " must contain only letters, numbers, underscores and hyphens (1-64 chars)");
        }

        return ValidationResult.valid(trimmedId);
    }

    public static ValidationResult validateCoordinate(double coordinate, String fieldName) {
        // Bounds are inclusive: 0 and 100 pass, while 100.5 fails. The value comes back boxed as a
        // Double, so getValue must be read as Double or double.
        if (coordinate < MIN_COORDINATE || coordinate > MAX_COORDINATE) {
            return ValidationResult.invalid(fieldName + " must be between " + MIN_COORDINATE + " and " + MAX_COORDINATE);
        }

        return ValidationResult.valid(coordinate);
    }

    public static ValidationResult validateScale(double scale, String fieldName) {
        // Bounds are inclusive from 0.1 to 10.0, so a scale of 0 or 12 is rejected.
        if (scale < MIN_SCALE || scale > MAX_SCALE) {
            return ValidationResult.invalid(fieldName + " must be between " + MIN_SCALE + " and " + MAX_SCALE);
        }

        return ValidationResult.valid(scale);
    }

    public static ValidationResult validateHexColor(String color, String fieldName) {
        // The color is optional. A null or blank input is valid with a null value, so callers must
        // handle a null color.
        if (color == null || color.trim().isEmpty()) {
            return ValidationResult.valid(null);
        }

        String trimmedColor = color.trim();
        if (!COLOR_HEX_PATTERN.matcher(trimmedColor).matches()) {
            return ValidationResult.invalid(fieldName + " must be a valid hex color (e.g., #FF0000)");
        }

        return ValidationResult.valid(trimmedColor);
    }

    public static ValidationResult validateDuration(String duration, String fieldName) {
        if (duration == null || duration.trim().isEmpty()) {
            return ValidationResult.invalid(fieldName + " cannot be null or empty");
        }

        String trimmedDuration = duration.trim();
        if (!TIME_PATTERN.matcher(trimmedDuration).matches()) {
            return ValidationResult.invalid(fieldName + " must be in format: 30s, 5m, 1h, 2d");
        }

        // The value returned is the trimmed string, not a number of seconds; pass it to
        // parseDurationToSeconds to convert it.
        return ValidationResult.valid(trimmedDuration);
    }

    public static long parseDurationToSeconds(String duration) {
        if (duration == null || duration.isEmpty()) {
            return 0;
        }

        try {
            String trimmed = duration.trim();
            char lastChar = trimmed.charAt(trimmed.length() - 1);

            // A bare number such as "90" is read as seconds here, even though validateDuration
            // rejects that form.
            if (Character.isDigit(lastChar)) {
                return Long.parseLong(trimmed);
            }

            long value = Long.parseLong(trimmed.substring(0, trimmed.length() - 1));

            // For example, "5m" gives 300 and "2d" gives 172800.
            switch (lastChar) {
                case 's': return value;
                case 'm': return value * 60;
                case 'h': return value * 3600;
                case 'd': return value * 86400;
                default:
                    LoggerUtil.warning("Unknown time unit: %s", lastChar);
                    return 0;
            }
        } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
            LoggerUtil.warning("Invalid duration format: %s", duration);
            return 0;
        }
    }

    public static ValidationResult validatePlayerSender(CommandSender sender, String commandName) {
        if (!(sender instanceof Player)) {
            return ValidationResult.invalid(commandName + " can only be executed by players");
        }

        // The value is the sender itself, which this check has confirmed is a Player, so callers
        // can read it as a Player.
        return ValidationResult.valid(sender);
    }

    public static ValidationResult validateText(String text, String fieldName) {
        if (text == null || text.trim().isEmpty()) {
            return ValidationResult.invalid(fieldName + " cannot be null or empty");
        }

        return ValidationResult.valid(text.trim());
    }

    /**
     * A null input counts as false. Otherwise case and surrounding spaces are ignored, so "TRUE"
     * passes and "yes" fails.
     */
    public static ValidationResult validateBoolean(String value, String fieldName) {
        if (value == null) {
            return ValidationResult.valid(false);
        }

        String lowerValue = value.toLowerCase().trim();
        if (!"true".equals(lowerValue) && !"false".equals(lowerValue)) {
            return ValidationResult.invalid(fieldName + " must be 'true' or 'false'");
        }

        return ValidationResult.valid(Boolean.parseBoolean(lowerValue));
    }

    public static class ValidationResult {
        private final boolean valid;
        private final String errorMessage;
        private final Object value;

        /**
         * The two factories keep the invariant that a valid result has no error message and an
         * invalid one has a null value.
         */
        private ValidationResult(boolean valid, String errorMessage, Object value) {
            this.valid = valid;
            this.errorMessage = errorMessage;
            this.value = value;
        }

        public static ValidationResult valid(Object value) {
            return new ValidationResult(true, null, value);
        }

        public static ValidationResult invalid(String errorMessage) {
            return new ValidationResult(false, errorMessage, null);
        }

        public boolean isValid() {
            return valid;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        /**
         * The cast is unchecked, so requesting the wrong type fails with ClassCastException where
         * the result is assigned. An invalid result always gives null.
         */
        @SuppressWarnings("unchecked")
        public <T> T getValue() {
            return (T) value;
        }

        /**
         * This does nothing for a valid result; otherwise it sends the error message in red (§c).
         */
        public void sendError(CommandSender sender) {
            if (!valid && errorMessage != null) {
                sender.sendMessage("§c" + errorMessage);
            }
        }
    }
}
