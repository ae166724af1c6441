/*
 * Logs the message at info level under the tag; a null message logs as "null".
 */
package net.wellenia.util;

import android.util.Log;

public class Logger {
    public static void log(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }
}
