/*
 * Requests the details of one app by content id. setContentId is chained on before the request
 * runs, and getCacheExpiry reports a time one week ahead.
 */
package app.api.request;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Map;

import app.store.core.net.api.response.AppDetailResult;

public class GetAppDetail extends BaseRequest {

    private String contentId = "";
    private AppDetailResult appDetailResult = new AppDetailResult();

    public GetAppDetail(Context mContext, RequestConfig mConfig) {
        super(mContext, mConfig);
    }

    @Override
    protected String getApiName() {
        return "GetAppDetail";
    }

    @Override
    protected void addParams(Map<String, String> params) {
        // The value sent is whatever setContentId last stored.
        params.put("contentid", contentId);
    }

    public GetAppDetail setContentId(String contentId) {
        this.contentId = contentId;
        return this;
    }

    @Override
    public AppDetailResult getResult() {
        return appDetailResult;
    }

    @Override
    public long getCacheExpiry() {
        // The expiry is computed on each call, for example now = 1,000,000 ms gives 1,000,000 +
        // 604,800,000 = 605,800,000.
        return System.currentTimeMillis() + DateUtils.WEEK_IN_MILLIS;
    }
    
}
