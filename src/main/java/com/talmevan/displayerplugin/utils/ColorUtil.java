/*
 * Turns color markup into the section-sign codes that Bukkit's ChatColor renders. color first
 * rewrites six-digit hex codes, written as &#RRGGBB or #RRGGBB, into the §x§R§R§G§G§B§B form, then
 * translates '&' codes such as &a into §a. For example, "&#FF8800Hi" becomes "§x§F§F§8§8§0§0Hi".
 * The list and Player overloads hand each message to the two-argument String version.
 */
package com.talmevan.displayerplugin.utils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ColorUtil {

    private static final Pattern HEX_PATTERN = Pattern.compile("#([A-Fa-f0-9]{6})");
    private static final Pattern ALT_HEX_PATTERN = Pattern.compile("&#([A-Fa-f0-9]{6})");

    public static String color(CommandSender sender, String content) {
        // A null message yields an empty string rather than null, so the result can be sent as is.
        if (content == null) return "";


        content = processHexColors(content);

        content = ChatColor.translateAlternateColorCodes('&', content);
        return content;
    }

    public static String color(String content) {
        return color(null, content);
    }

    public static List<String> color(CommandSender sender, List<String> messages) {
        // Stream.toList returns an unmodifiable list.
        return messages.stream()
                .map(message -> color(sender, message))
                .toList();
    }


    private static String processHexColors(String message) {

        // The &#RRGGBB form is replaced first. If the bare #RRGGBB pass ran first, it would match
        // inside "&#FF8800" and leave a stray '&' in front of the expanded code.
        Matcher altMatcher = ALT_HEX_PATTERN.matcher(message);
        StringBuffer altBuffer = new StringBuffer(message.length() + 32);

        while (altMatcher.find()) {
            String hexCode = altMatcher.group(1);
            altMatcher.appendReplacement(altBuffer,
                    "§x§" + hexCode.charAt(0) + "§" + hexCode.charAt(1) +
                            "§" + hexCode.charAt(2) + "§" + hexCode.charAt(3) +
                            "§" + hexCode.charAt(4) + "§" + hexCode.charAt(5));
        }
        // appendTail copies the text after the last match, and the second pass then scans this
        // already rewritten string.
        message = altMatcher.appendTail(altBuffer).toString();

        Matcher matcher = HEX_PATTERN.matcher(message);
        StringBuffer buffer = new StringBuffer(message.length() + 32);

        while (matcher.find()) {
            String hexCode = matcher.group(1);
            matcher.appendReplacement(buffer,
                    "§x§" + hexCode.charAt(0) + "§" + hexCode.charAt(1) +
                            "§" + hexCode.charAt(2) + "§" + hexCode.charAt(3) +
                            "§" + hexCode.charAt(4) + "§" + hexCode.charAt(5));
        }

        return matcher.appendTail(buffer).toString();
    }

    public static String color(Player player, String content) {
        return color((CommandSender) player, content);
    }

}
