/*
 * Asks for download-path information for the app given by setContentId, which is sent as
 * contentid.
 */
package app.api.request;

import android.content.Context;

import java.util.Map;

import app.store.core.net.api.response.AppDownloadUrlResult;

//获取下载路径信息
public class GetAppDownloadUrl extends BaseRequest {

    private String contentId = "";
    private AppDownloadUrlResult appDownloadUrlResult = new AppDownloadUrlResult();

    public GetAppDownloadUrl(Context mContext, RequestConfig mConfig) {
        super(mContext, mConfig);
    }

    @Override
    protected String getApiName() {
        return "GetAppDownloadUrl";
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("contentid", contentId);
    }

    /**
     * Returns this, so the constructor and setter can be chained before the request runs.
     */
    public GetAppDownloadUrl setContentId(String contentId) {
        this.contentId = contentId;
        return this;
    }

    @Override
    public AppDownloadUrlResult getResult() {
        return appDownloadUrlResult;
    }

    @Override
    public long getCacheExpiry() {
        // Unlike GetAppDetail, this returns the fixed value -1 instead of a time ahead of now.
        return -1;
    }

}
