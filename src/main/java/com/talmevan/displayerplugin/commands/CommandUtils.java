package com.talmevan.displayerplugin.commands;

import java.util.Map;

/**
 * Conversiones compartidas por los subcomandos: iconos de armas, colores y duraciones.
 */
public final class CommandUtils {

    /**
     * The colour names that the timer help lists.
     */
    private static final Map<String, String> COLOR_NAMES = Map.ofEntries(
            Map.entry("red", "#FF0000"), Map.entry("green", "#00FF00"), Map.entry("blue", "#0000FF"),
            Map.entry("yellow", "#FFFF00"), Map.entry("cyan", "#00FFFF"), Map.entry("magenta", "#FF00FF"),
            Map.entry("orange", "#FFA500"), Map.entry("pink", "#FFC0CB"), Map.entry("purple", "#800080"),
            Map.entry("brown", "#A52A2A"), Map.entry("gray", "#808080"), Map.entry("black", "#000000"),
            Map.entry("white", "#FFFFFF"));

    /**
     * The hex value of each chat colour code, "&0" to "&f".
     */
    private static final String[] CHAT_COLORS = {
            "#000000", "#0000AA", "#00AA00", "#00AAAA", "#AA0000", "#AA00AA", "#FFAA00", "#AAAAAA",
            "#555555", "#5555FF", "#55FF55", "#55FFFF", "#FF5555", "#FF55FF", "#FFFF55", "#FFFFFF"};

    private CommandUtils() {
    }

    /**
     * Same icons as PlayerDeathListener: bows and crossbows get the bow, everything else the dagger.
     */
    public static String getWeaponIcon(String weaponName) {
        String weapon = weaponName.toLowerCase();
        return weapon.equals("bow") || weapon.equals("crossbow") ? "🏹" : "🗡";
    }

    /**
     * A colour name or an "&" chat code becomes #RRGGBB. Anything else, #RRGGBB included, comes
     * back as given, so validateHexColor reports what is not a colour.
     */
    public static String parseColor(String color) {
        String named = COLOR_NAMES.get(color.toLowerCase());
        if (named != null) {
            return named;
        }
        if (color.length() == 2 && color.charAt(0) == '&') {
            int code = Character.digit(color.charAt(1), 16);
            if (code >= 0) {
                return CHAT_COLORS[code];
            }
        }
        return color;
    }

    /**
     * Milliseconds as days, hours, minutes and seconds, leaving out the empty units: 330000 gives
     * "5m 30s". Part of a second counts as a whole one, so a countdown reaches "0s" only at its end.
     */
    public static String formatDuration(long millis) {
        long seconds = (Math.max(0, millis) + 999) / 1000;
        StringBuilder text = new StringBuilder();
        long[] amounts = {seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60, seconds % 60};
        String[] units = {"d", "h", "m", "s"};
        for (int i = 0; i < amounts.length; i++) {
            if (amounts[i] > 0) {
                text.append(text.length() > 0 ? " " : "").append(amounts[i]).append(units[i]);
            }
        }
        return text.length() > 0 ? text.toString() : "0s";
    }
}
