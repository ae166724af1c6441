/*
 * Requests sale details for one content id, set through setContentId. It reports a cache expiry
 * one week after each getCacheExpiry call.
 */
package app.api.request;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Map;

import d.b.a.AppListResult;
import app.data.request.shop.model.SaleDetailResult;

public class GetSaleDetail extends BaseRequest {

    private SaleDetailResult saleDetailResult = new SaleDetailResult();
    private String contentId = "";

    public GetSaleDetail(Context mContext, RequestConfig mConfig) {
        super(mContext, mConfig);
    }

    @Override
    protected String getApiName() {
        return "GetSaleDetail";
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("contentid", contentId);
    }


    public GetSaleDetail setContentId(String contentId) {
        this.contentId = contentId;
        return this;
    }

    /**
     * The declared type is AppListResult, a supertype of SaleDetailResult, so callers cast to
     * reach the sale fields.
     */
    @Override
    public AppListResult getResult() {
        return saleDetailResult;
    }

    @Override
    public long getCacheExpiry() {
        // Uses the same one-week rule as GetAppDetail.
        return System.currentTimeMillis() + DateUtils.WEEK_IN_MILLIS;
    }

}
