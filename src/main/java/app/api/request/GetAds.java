/*
 * Defines the GetADs API call, which sends no extra parameters. getResult returns the one
 * AdProvider object created with each request instance.
 */
package app.api.request;

import android.content.Context;

import java.util.Map;

import base.app.api.protocol.common.model.AdProvider;

//获取广告
public class GetAds extends BaseRequest {

    private AdProvider adsResult = new AdProvider();

    public GetAds(Context mContext, RequestConfig mConfig) {
        super(mContext, mConfig);
    }

    @Override
    protected String getApiName() {
        // The API name is spelled GetADs, not GetAds.
        return "GetADs";
    }

    @Override
    protected void addParams(Map<String, String> params) {

    }

    @Override
    public AdProvider getResult() {
        return adsResult;
    }

}
