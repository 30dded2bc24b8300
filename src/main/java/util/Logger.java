/*
 * Thin static wrappers that send a tagged message to Android's Log at info, debug and error level.
 */
package util;

import android.util.Log;

/**
 * Debug log of the app, under a tag.
 */
public class Logger {

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }
}
