/*
 * Holds one shared SLF4J logger plus string helpers that only tag a message with a kind prefix;
 * callers pass the tagged text to the logger themselves.
 */
package com.dorbefen.locationmanager.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The library's logger and the helpers that mark a message's kind.
 */
public class TSLog {
    public static final Logger logger = LoggerFactory.getLogger(TSLog.class);

    public static String header(String message) {
        // The leading newline puts the header on a line of its own.
        return "\n=== " + message + " ===";
    }

    public static String ok(String message) {
        return "[ok] " + message;
    }

    public static String info(String message) {
        return "[info] " + message;
    }

    public static String warn(String message) {
        return "[warn] " + message;
    }

    public static String error(String message) {
        return "[error] " + message;
    }
}
