/*
 * Supplies device, app-version and TV identifiers to requests, and TvRegistration reads getTvId.
 */
package app.api.request;

public interface RequestConfig{
    String getDeviceId();

    String getAppVersion();

    String getTvId();
}
