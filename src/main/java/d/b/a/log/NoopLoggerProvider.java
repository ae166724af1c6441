/*
 * Provides a logger whose three methods do nothing, so any message routed through it is discarded.
 */
package d.b.a.log;

public class NoopLoggerProvider implements LoggerProvider {
    /**
     * The logger holds no state, so one shared instance is returned from every getLogger call.
     */
    private static final NoopLogger noopLogger = new NoopLogger();

    public static class NoopLogger implements Logger {
        @Override
        public void logDebug(String tag, String message) {
        }

        @Override
        public void logInfo(String tag, String message) {
        }

        @Override
        public void logError(String tag, String message) {
        }
    }

    @Override
    public Logger getLogger() {
        return noopLogger;
    }
}
