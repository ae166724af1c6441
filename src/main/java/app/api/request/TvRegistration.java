/*
 * Registers the TV by sending its id, read from the RequestConfig, as tvid.
 */
package app.api.request;

import android.content.Context;

import java.util.Map;

import app.store.core.net.api.response.TvRegistrationResult;

public class TvRegistration extends BaseRequest {

    private TvRegistrationResult tvRegistrationResult = new TvRegistrationResult();

    public TvRegistration(Context mContext, RequestConfig mConfig) {
        super(mContext, mConfig);
    }

    @Override
    protected String getApiName() {
        return "TVRegistration";
    }

    @Override
    protected String getApiPath() {
        // Unlike the other requests, this one also overrides getApiPath.
        return "";
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("tvid", getConfig().getTvId());
    }

    @Override
    public long getCacheExpiry() {
        // Returns -1 rather than a future time, as GetAppDownloadUrl does.
        return -1;
    }

    @Override
    public TvRegistrationResult getResult() {
        return tvRegistrationResult;
    }

}
