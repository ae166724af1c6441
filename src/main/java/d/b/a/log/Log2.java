/*
 * Process-wide logging facade. The single instance from getInstance passes each debug, info or
 * error message to the Logger its provider returns, and it looks that Logger up again on every
 * call.
 */
package d.b.a.log;

public class Log2 implements Logger {
    private static Log2 instance = new Log2();
    private LoggerProvider defaultProvider = new NoopLoggerProvider();
    /**
     * Starts as the no-op provider, so until this changes every message is dropped.
     */
    private LoggerProvider provider = this.defaultProvider;

    private Log2() {
    }

    public static Log2 getInstance() {
        return instance;
    }

    @Override
    public void logDebug(String tag, String message) {
        this.provider.getLogger().logDebug(tag, message);
    }

    @Override
    public void logInfo(String tag, String message) {
        this.provider.getLogger().logInfo(tag, message);
    }

    @Override
    public void logError(String tag, String message) {
        this.provider.getLogger().logError(tag, message);
    }
}
