/*
 * Supplies the Logger that Log2 looks up on every logging call.
 */
package d.b.a.log;

public interface LoggerProvider {
    public Logger getLogger();
}
