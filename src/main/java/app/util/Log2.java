package app.util;

/**
 * Every call is a no-op, so tag and msg are ignored after being evaluated.
 */
public class Log2 {
    // Logging is switched off: messages are dropped.
    public static void log(String tag, String msg) {
    }
}
