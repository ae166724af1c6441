/*
 * Names the GetAreaList API and adds no parameters of its own; every getResult call hands out the
 * one AreaListResult made with the request.
 */
package core.base.net.protocol.launcher.request;

import android.content.Context;

import java.util.Map;

import app.api.request.BaseRequest;
import app.api.request.RequestConfig;
import core.base.net.protocol.launcher.model.AreaListResult;

//获取地区列表
public class GetAreaList extends BaseRequest {

    private AreaListResult areaListResult = new AreaListResult();

    public GetAreaList(Context mContext, RequestConfig mConfig) {
        super(mContext, mConfig);
    }

    @Override
    protected String getApiName() {
        return "GetAreaList";
    }

    @Override
    protected void addParams(Map<String, String> params) {
    }

    @Override
    public AreaListResult getResult() {
        return areaListResult;
    }
}
