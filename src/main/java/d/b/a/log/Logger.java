/*
 * Three-level logging contract taking a tag and a message; Log2 forwards to it.
 */
package d.b.a.log;

public interface Logger {
    public void logDebug(String tag, String message);

    public void logInfo(String tag, String message);

    public void logError(String tag, String message);
}
