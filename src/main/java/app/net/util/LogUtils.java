/*
 * Sends debug-level messages to Android's log; String.valueOf writes a null message as "null".
 */
package app.net.util;

import android.util.Log;

import java.util.Map;

public class LogUtils {
    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void d(String tag, String message) {
        log(tag, message);
    }

    public static void logParams(String tag, Map<String, String> params) {
        // The map prints through its toString.
        log(tag, "params: " + params);
    }
}
