/*
 * Provides a static logging front end for the plugin. initialize stores the plugin's Logger and
 * name, and every message is then prefixed with "[name] ". Before initialize, the plain info,
 * warning and error paths print to standard output with the level name. Debug, trace and error
 * with a Throwable call the logger directly, so they need initialize first. Debug and trace text
 * is tagged and only built when the logger allows FINE or FINEST.
 */
package com.talmevan.displayerplugin.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

public class LoggerUtil {

    /**
     * This field stays null until initialize runs. log checks for that, but the debug, trace and
     * Throwable paths do not.
     */
    private static Logger logger;
    private static String pluginName = "DisplayerPlugin";

    public static void initialize(JavaPlugin plugin) {
        logger = plugin.getLogger();
        pluginName = plugin.getName();
    }

    public static void info(String message) {
        log(Level.INFO, message);
    }

    /**
     * A call with only a string selects the single-argument overload, so no formatting happens and
     * a literal '%' is logged unchanged.
     */
    public static void info(String format, Object... args) {
        log(Level.INFO, format(format, args));
    }

    public static void warning(String message) {
        log(Level.WARNING, message);
    }

    public static void warning(String format, Object... args) {
        log(Level.WARNING, format(format, args));
    }

    public static void error(String message) {
        log(Level.SEVERE, message);
    }

    public static void error(String message, Throwable throwable) {
        logger.log(Level.SEVERE, "[" + pluginName + "] " + message, throwable);
    }

    public static void error(String format, Object... args) {
        log(Level.SEVERE, format(format, args));
    }

    public static void debug(String message) {
        // The level check comes first, so the concatenation is skipped entirely when FINE is off.
        if (logger.isLoggable(Level.FINE)) {
            log(Level.FINE, "[DEBUG] " + message);
        }
    }

    public static void debug(String format, Object... args) {
        if (logger.isLoggable(Level.FINE)) {
            log(Level.FINE, "[DEBUG] " + format(format, args));
        }
    }

    public static void trace(String message) {
        if (logger.isLoggable(Level.FINEST)) {
            log(Level.FINEST, "[TRACE] " + message);
        }
    }

    public static void trace(String format, Object... args) {
        if (logger.isLoggable(Level.FINEST)) {
            log(Level.FINEST, "[TRACE] " + format(format, args));
        }
    }

    /**
     * The callers write their placeholders as "{}"; each one becomes "%s" before formatting.
     */
    private static String format(String format, Object... args) {
        // format("Loaded {} timers in {}", 3, "world") gives "Loaded 3 timers in world".
        // Placeholders already written as "%s", as MiniMessageUtil and ValidationUtil use, pass
        // through replace untouched and also work.
        return String.format(format.replace("{}", "%s"), args);
    }

    private static void log(Level level, String message) {
        if (logger != null) {
            logger.log(level, "[" + pluginName + "] " + message);
        } else {
            System.out.println("[" + pluginName + "] [" + level.getName() + "] " + message);
        }
    }

    /**
     * Unlike debug and trace, these checks return false instead of failing when initialize has not
     * run.
     */
    public static boolean isDebugEnabled() {
        return logger != null && logger.isLoggable(Level.FINE);
    }

    public static boolean isTraceEnabled() {
        return logger != null && logger.isLoggable(Level.FINEST);
    }
}
