package core.base.net.protocol.upgrade.request;

/**
 * Where and how UpdateRequest asks for the app's newest version.
 */
public interface UpdateConfig {
    int getType();

    String getServerUrl();
}
