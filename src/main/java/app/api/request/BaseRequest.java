package app.api.request;

import android.content.Context;
import android.net.Uri;
import android.text.format.DateUtils;

import app.config.AppConfig;
import d.b.a.request.ApiRequest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the server's APIs. A request is a GET of the server URL (AppConfig) plus getApiPath(),
 * with the API name, the device's ids and the request's own parameters in the query:
 * {server}api?api=GetMenu&tvid=..&deviceid=..&version=..&menuid=0. Null parameters are left out.
 */
public abstract class BaseRequest extends ApiRequest {

    private final RequestConfig config;

    public BaseRequest(Context context, RequestConfig config) {
        super(context);
        this.config = config;
    }

    public BaseRequest(BaseRequest copyFrom) {
        super(copyFrom);
        this.config = copyFrom.config;
    }

    protected abstract String getApiName();

    protected abstract void addParams(Map<String, String> params);

    public RequestConfig getConfig() {
        return config;
    }

    @Override
    protected String getApiPath() {
        return "api";
    }

    @Override
    public String getUrl() {
        Uri.Builder builder = Uri.parse(AppConfig.getInstance().getServerUrl() + getApiPath()).buildUpon();
        for (Map.Entry<String, String> param : getRequestParams().entrySet()) {
            if (param.getValue() != null) {
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
        }
        return builder.build().toString();
    }

    /**
     * Answers are kept for an hour unless a request says otherwise (-1 keeps nothing), so that the
     * home screen can show its last menu before the network answers.
     */
    @Override
    public long getCacheExpiry() {
        return System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS;
    }

    @Override
    public String getCacheUrl() {
        return getUrl();
    }

    @Override
    public String getCacheKey() {
        return getUrl();
    }

    @Override
    public Map<String, String> getRequestParams() {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("api", getApiName());
        params.put("tvid", config.getTvId());
        params.put("deviceid", config.getDeviceId());
        params.put("version", config.getAppVersion());
        addParams(params);
        return params;
    }

    @Override
    public byte[] getRequestBody() {
        return null;
    }

    @Override
    public Map<String, String> getCustomHeaders() {
        return null;
    }

    @Override
    public int getResponseType() {
        return 0;
    }
}
