// Stand-in for the server API (Bukkit/Spigot), which no reachable registry serves: only what the plug-in calls.
package org.bukkit.util;

import java.util.Collection;

public final class StringUtil {
    private StringUtil() {
    }

    /** Adds to collection each original that starts with token, ignoring case, and returns it. */
    public static <T extends Collection<? super String>> T copyPartialMatches(String token, Iterable<String> originals, T collection) {
        for (String original : originals) {
            if (original.regionMatches(true, 0, token, 0, token.length())) {
                collection.add(original);
            }
        }
        return collection;
    }
}
