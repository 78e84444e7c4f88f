/*
 * Static helpers that send library messages to one shared java.util.logging logger at FINE, INFO
 * or SEVERE level.
 */
package io.aldaza;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The library's log, written through java.util.logging under the name "io.aldaza".
 */
public class Log {

    private static final Logger LOGGER = Logger.getLogger("io.aldaza");

    public static void debug(String format, Object... args) {
        // Checks the level first, so String.format runs only when FINE messages would be kept.
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine(String.format(format, args));
        }
    }

    public static void info(String message) {
        LOGGER.info(message);
    }

    public static void error(String message) {
        LOGGER.severe(message);
    }

    public static void exception(Exception exception) {
        LOGGER.log(Level.SEVERE, exception.getMessage(), exception);
    }
}
