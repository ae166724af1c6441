package lib.core.protocol;

/**
 * The three outcomes of a request that ApiRequest reports: parsed and successful, answered but
 * not parsed (protocol failure), or not answered (HTTP failure).
 */
public interface AppInstallCallback {
    void onDataLoaded(Request request);

    void onProtocolFailed(Request request);

    void onHttpFailed(Request request);
}
