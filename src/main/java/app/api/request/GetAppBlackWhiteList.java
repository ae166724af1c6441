/*
 * Defines the GetAppBlackWhiteList API call, which sends no extra parameters and holds one
 * AppBlackWhiteListResult per request instance.
 */
package app.api.request;

import android.content.Context;

import java.util.Map;

import d.b.a.AppListResult;
import app.store.core.net.api.response.AppBlackWhiteListResult;

public class GetAppBlackWhiteList extends BaseRequest {

    private AppBlackWhiteListResult blackWhiteListResult = new AppBlackWhiteListResult();

    public GetAppBlackWhiteList(Context mContext, RequestConfig mConfig) {
        super(mContext, mConfig);
    }

    @Override
    protected String getApiName() {
        return "GetAppBlackWhiteList";
    }

    @Override
    protected void addParams(Map<String, String> params) {

    }

    /**
     * The declared type is the wider AppListResult, so callers must cast to reach
     * AppBlackWhiteListResult members.
     */
    @Override
    public AppListResult getResult() {
        return blackWhiteListResult;
    }

}
