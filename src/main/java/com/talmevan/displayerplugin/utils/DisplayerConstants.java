/*
 * Holds the plugin's shared constants: plugin-message channel names under the "displayer:"
 * namespace, permission node strings, defaults for on-screen text and the kill feed, legacy §
 * color prefixes, and prebuilt chat messages. Nothing here holds state. Every member is either a
 * static constant or a method that returns a fixed or concatenated string. The format helpers wrap
 * a message in a color prefix and, for three of them, a trailing reset.
 */
package com.talmevan.displayerplugin.utils;

import java.util.List;

public class DisplayerConstants {

    public static final String CHANNEL_DISPLAY_TEXT = "displayer:display_text";
    public static final String CHANNEL_REMOVE_TEXT = "displayer:remove_text";

    public static final String CHANNEL_TIMER_CREATE = "displayer:timer_create";
    public static final String CHANNEL_TIMER_UPDATE = "displayer:timer_update";
    public static final String CHANNEL_TIMER_REMOVE = "displayer:timer_remove";
    public static final String CHANNEL_TIMER_SYNC = "displayer:timer_sync";
    public static final String CHANNEL_TIMER_EXPIRED = "displayer:timer_expired";

    public static final String CHANNEL_MISSION_CREATE = "displayer:mission_create";
    public static final String CHANNEL_MISSION_UPDATE = "displayer:mission_update";
    public static final String CHANNEL_MISSION_REMOVE = "displayer:mission_remove";
    public static final String CHANNEL_MISSION_SYNC = "displayer:mission_sync";

    public static final String CHANNEL_KILLFEED_CREATE = "displayer:killfeed_create";
    public static final String CHANNEL_KILLFEED_REMOVE = "displayer:killfeed_remove";
    public static final String CHANNEL_KILLFEED_SYNC = "displayer:killfeed_sync";

    public static final String CHANNEL_VARIABLE_UPDATE = "displayer:variable_update";
    public static final String CHANNEL_VARIABLE_REMOVE = "displayer:variable_remove";
    public static final String CHANNEL_VARIABLE_SYNC = "displayer:variable_sync";

    /**
     * The list is built by hand, so a new channel constant is missing from it until it is also
     * added here. List.of makes the list immutable, and it currently holds all 17 channel names
     * declared above.
     */
    public static final List<String> ALL_CHANNELS = List.of(
                    CHANNEL_DISPLAY_TEXT, CHANNEL_REMOVE_TEXT,
                    CHANNEL_TIMER_CREATE, CHANNEL_TIMER_UPDATE,
                    CHANNEL_TIMER_REMOVE, CHANNEL_TIMER_SYNC,
                    CHANNEL_TIMER_EXPIRED, CHANNEL_MISSION_CREATE,
                    CHANNEL_MISSION_UPDATE, CHANNEL_MISSION_REMOVE,
                    CHANNEL_MISSION_SYNC, CHANNEL_KILLFEED_CREATE,
                    CHANNEL_KILLFEED_REMOVE, CHANNEL_KILLFEED_SYNC,
                    CHANNEL_VARIABLE_UPDATE, CHANNEL_VARIABLE_REMOVE,
                    CHANNEL_VARIABLE_SYNC);

    public static final String PERMISSION_ADMIN = "displayerplugin.admin";
    public static final String PERMISSION_USE = "displayerplugin.use";

    /**
     * These four nodes use the "displayer." prefix while the rest use "displayerplugin.". A grant
     * must therefore name the exact prefix shown for each node.
     */
    public static final String PERMISSION_KILLFEED = "displayer.killfeed";
    public static final String PERMISSION_TIMER_CREATE = "displayer.timer.create";
    public static final String PERMISSION_TIMER_REMOVE = "displayer.timer.remove";
    public static final String PERMISSION_TIMER_ADMIN = "displayer.timer.admin";

    public static final String PERMISSION_MISSION = "displayerplugin.mission";
    public static final String PERMISSION_MISSION_CREATE = "displayerplugin.mission.create";
    public static final String PERMISSION_MISSION_ADD = "displayerplugin.mission.add";
    public static final String PERMISSION_MISSION_SHOW = "displayerplugin.mission.show";
    public static final String PERMISSION_MISSION_REMOVE = "displayerplugin.mission.remove";
    public static final String PERMISSION_MISSION_UPDATE = "displayerplugin.mission.update";
    public static final String PERMISSION_MISSION_LIST = "displayerplugin.mission.list";
    public static final String PERMISSION_MISSION_CLEAR = "displayerplugin.mission.clear";
    public static final String PERMISSION_MISSION_RELOAD = "displayerplugin.mission.reload";
    public static final String PERMISSION_MISSION_HIDE = "displayerplugin.mission.hide";

    public static final String PERMISSION_VARIABLE_ADMIN = "displayerplugin.variable.admin";

    public static final boolean DEFAULT_KILLFEED_ENABLED = true;
    public static final int DEFAULT_KILLFEED_MAX_ENTRIES = 8;
    /**
     * Scale 1.0 and the 50.0 X and Y positions fall inside the ranges ValidationUtil accepts
     * (scale 0.1 to 10.0, coordinates 0 to 100), so these defaults pass validateScale and
     * validateCoordinate.
     */
    public static final double DEFAULT_TEXT_SCALE = 1.0;
    public static final double DEFAULT_TEXT_X = 50.0;
    public static final double DEFAULT_TEXT_Y = 50.0;
    public static final boolean DEFAULT_TEXT_FADE = true;
    public static final boolean DEFAULT_TEXT_BACKGROUND = true;
    /**
     * This "#RRGGBB" form matches ValidationUtil's hex pattern. Passed through ColorUtil.color, it
     * becomes §x§F§F§F§F§F§F.
     */
    public static final String DEFAULT_COLOR = "#FFFFFF";

    /**
     * These are standard legacy section-sign codes: §a green, §c red, §e yellow, §7 gray, and §r,
     * which resets all formatting.
     */
    public static final String SUCCESS_COLOR = "§a";
    public static final String ERROR_COLOR = "§c";
    public static final String WARNING_COLOR = "§e";
    public static final String INFO_COLOR = "§7";
    public static final String RESET_COLOR = "§r";

    /**
     * These methods return fixed literals rather than reading plugin metadata, so renaming the
     * command or the plugin means editing these strings.
     */
    public static String getMainCommandName() {
        return "displayerplugin";
    }

    public static String getPluginName() {
        return "DisplayerPlugin";
    }

    /**
     * Each message starts with its own color code. MSG_PLAYER_NOT_FOUND and MSG_ERROR end with ":
     * ", and MSG_UNKNOWN_COMMAND ends with "§f/", so text concatenated after it shows in white
     * right after a slash.
     */
    public static final String MSG_NO_PERMISSION = "§cNo tienes permiso para usar este comando.";
    public static final String MSG_PLAYER_NOT_FOUND = "§cJugador no encontrado: ";
    public static final String MSG_UNKNOWN_COMMAND = "§cComando desconocido. Usa §f/";
    public static final String MSG_SUCCESS = "§aOperación completada exitosamente.";
    public static final String MSG_ERROR = "§cError al realizar la operación: ";


    public static final String CMD_PREFIX = "§6=== ";
    public static final String CMD_SUFFIX = " ===";


    /**
     * formatCommandMessage("Help") gives "§6=== Help ===". No reset is added, so the gold color
     * carries over the suffix and into anything appended to the result.
     */
    public static String formatCommandMessage(String message) {
        return CMD_PREFIX + message + CMD_SUFFIX;
    }

    /**
     * formatError("Bad id") gives "§cBad id§r". The trailing §r stops the red from spilling into
     * text appended later, and the success and info helpers work the same way with their own
     * colors.
     */
    public static String formatError(String message) {
        return ERROR_COLOR + message + RESET_COLOR;
    }

    public static String formatSuccess(String message) {
        return SUCCESS_COLOR + message + RESET_COLOR;
    }

    public static String formatInfo(String message) {
        return INFO_COLOR + message + RESET_COLOR;
    }
}
