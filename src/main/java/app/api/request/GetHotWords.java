/*
 * Defines the GetHotWords call, which sends the searchwords field as its one parameter and returns
 * one HotWordData object per request.
 */
package app.api.request;

import android.content.Context;

import java.util.Map;

import app.store.core.net.api.response.HotWordData;

//获取热搜词
public class GetHotWords extends BaseRequest {

    /**
     * Sent as it is under the searchwords key on each addParams call.
     */
    private String searchWords = "";
    private HotWordData hotWordsResult = new HotWordData();

    public GetHotWords(Context mContext, RequestConfig mConfig) {
        super(mContext, mConfig);
    }

    @Override
    protected String getApiName() {
        return "GetHotWords";
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("searchwords", searchWords);
    }

    @Override
    public HotWordData getResult() {
        return hotWordsResult;
    }

}
