/*
 * Defines the GetAboutHtml API call, which sends no parameters of its own. getResult returns the
 * AboutHtmlResult created with the request, and it is the same instance on every call.
 */
package app.api.request;

import android.content.Context;

import java.util.Map;

import app.store.core.net.api.response.AboutHtmlResult;

public class GetAboutHtml extends BaseRequest {

    private AboutHtmlResult aboutHtmlResult = new AboutHtmlResult();

    public GetAboutHtml(Context mContext, RequestConfig mConfig) {
        super(mContext, mConfig);
    }

    @Override
    protected String getApiName() {
        return "GetAboutHtml";
    }

    @Override
    protected void addParams(Map<String, String> params) {

    }

    @Override
    public AboutHtmlResult getResult() {
        return aboutHtmlResult;
    }

}
