/*
 * Converts MiniMessage tag markup such as <red> into a legacy § string. A regex check skips any
 * message without an angle-bracket tag; otherwise the strict parser builds a Component, which the
 * section serializer writes back out. Parse failures are logged and the original text is returned.
 * isValidMiniMessage and getMiniMessageErrors run the same parse only to report success or the
 * exception message. legacyToMiniMessage converts in the other direction, and two methods return
 * fixed help text.
 */
package com.talmevan.displayerplugin.utils;

import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;

public class MiniMessageUtil {


    /**
     * Strict mode makes deserialize throw on tags that are not properly closed instead of
     * tolerating them. The validity checks below rely on that exception.
     */
    private static final MiniMessage MINI_MESSAGE = MiniMessage.builder()
            .strict(true)
            .build();


    private static final LegacyComponentSerializer LEGACY_SERIALIZER =
            LegacyComponentSerializer.legacySection();


    /**
     * This matches any "<...>" with at least one character inside. So "a < b > c" counts as markup
     * and goes through the parser, while "<3" alone does not.
     */
    private static final Pattern MINI_MESSAGE_PATTERN = Pattern.compile("<[^>]+>");


    public static String processMiniMessage(String message) {
        if (message == null || message.isEmpty()) {
            return "";
        }


        // Plain text, including strings that already contain § codes, is returned without parsing.
        if (!containsMiniMessage(message)) {
            return message;
        }

        try {

            Component component = MINI_MESSAGE.deserialize(message);


            return LEGACY_SERIALIZER.serialize(component);

        } catch (Exception e) {
            // LoggerUtil only rewrites "{}", so these "%s" placeholders are filled directly by
            // String.format.
            LoggerUtil.error("Error procesando MiniMessage: %s", e.getMessage());
            LoggerUtil.warning("Mensaje original que causó error: %s", message);

            return message;
        }
    }

    /**
     * This gives the same result as the one-argument version; the sender does not change the
     * output.
     */
    public static String processMiniMessage(CommandSender sender, String message) {
        return processMiniMessage(message);
    }


    public static boolean containsMiniMessage(String message) {
        if (message == null) return false;
        return MINI_MESSAGE_PATTERN.matcher(message).find();
    }

    public static boolean isValidMiniMessage(String message) {
        if (!containsMiniMessage(message)) {
            return true;
        }

        try {
            MINI_MESSAGE.deserialize(message);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The result is null both when there is no markup and when the markup parses, so null means
     * there is nothing to report.
     */
    public static String getMiniMessageErrors(String message) {
        if (!containsMiniMessage(message)) {
            return null;
        }

        try {
            MINI_MESSAGE.deserialize(message);
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * Reads § codes into a Component and writes it back as tags. A null input becomes "", and a
     * failure returns the input unchanged.
     */
    public static String legacyToMiniMessage(String legacyMessage) {
        if (legacyMessage == null) return "";

        try {
            Component component = LEGACY_SERIALIZER.deserialize(legacyMessage);
            return MINI_MESSAGE.serialize(component);
        } catch (Exception e) {

            return legacyMessage;
        }
    }

    /**
     * Each call builds a new array, so callers may modify the one they receive.
     */
    public static String[] getExamples() {
        return new String[]{
                "<red>Texto rojo</red>",
                "<#FF0000>Rojo hexadecimal</#FF0000>",
                "<bold>Texto en negrita</bold>",
                "<gradient:red:blue>Gradiente rojo-azul</gradient>",
                "<rainbow>Texto arcoiris</rainbow>",
                "<hover:show_text:'¡Hola!'<gold>Otro</gold>>Texto con hover</hover>",
                "<red><bold>Rojo y negrita</bold></red>",
                "<#FF6B6B><italic>Cursiva rosa</italic></#FF6B6B>"
        };
    }


    public static String[] getAvailableTags() {
        return new String[]{
                "<red>, <green>, <blue>, <yellow>, etc. - Colores por nombre",
                "<#RRGGBB> - Colores hexadecimales",
                "<bold>, <italic>, <underline>, <strikethrough> - Decoraciones",
                "<gradient:color1:color2> - Gradientes",
                "<rainbow> - Efecto arcoiris",
                "<hover:show_text:'texto'> - Tooltip al pasar mouse",
                "<click:run_command:'/cmd'> - Click para ejecutar comando",
                "<transition:duration> - Transiciones suaves",
                "<reset> - Resetear formato"
        };
    }
}
