/*
 * Describes the GetUserInfo call to the base request: it supplies that API name, adds no
 * parameters and hands out one result object.
 */
package lib.core.protocol.request.service.api;

import android.content.Context;

import java.util.Map;

import app.api.request.BaseRequest;
import app.api.request.RequestConfig;
import lib.core.protocol.request.service.model.UserInfoResult;

//获取用户信息
public class GetUserInfo extends BaseRequest {

    /**
     * Made once per request; every getResult call returns this same object.
     */
    private UserInfoResult userInfoResult = new UserInfoResult();

    public GetUserInfo(Context mContext, RequestConfig mConfig) {
        super(mContext, mConfig);
    }

    @Override
    protected String getApiName() {
        return "GetUserInfo";
    }

    @Override
    protected void addParams(Map<String, String> params) {
    }

    @Override
    public UserInfoResult getResult() {
        return userInfoResult;
    }
}
