/*
 * Names the GetSeriesDetail API, sends only the content id as "contentid", and every getResult
 * call hands out the SeriesData made with the request.
 */
package lib.core.net.request.content.api;

import android.content.Context;

import java.util.Map;

import app.api.request.BaseRequest;
import app.api.request.RequestConfig;
import lib.core.net.request.content.data.SeriesData;

//获取媒资详情（剧集、价格、推荐）
public class SeriesRequest extends BaseRequest {

    private String contentId = "";
    private SeriesData seriesData = new SeriesData();

    public SeriesRequest(Context mContext, RequestConfig mConfig) {
        super(mContext, mConfig);
    }

    @Override
    protected String getApiName() {
        return "GetSeriesDetail";
    }

    @Override
    protected void addParams(Map<String, String> params) {
        // Always put, even when setContentId was never called.
        params.put("contentid", contentId);
    }

    /**
     * Returns this so the setter can be chained after construction.
     */
    public SeriesRequest setContentId(String contentId) {
        this.contentId = contentId;
        return this;
    }

    @Override
    public SeriesData getResult() {
        return seriesData;
    }
}
