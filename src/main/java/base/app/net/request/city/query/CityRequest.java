package base.app.net.request.city.query;

import android.content.Context;

import java.util.Map;

import app.api.request.BaseRequest;
import app.config.AppConfig;
import base.app.net.request.city.data.CityData;

/**
 * Asks the server which city the device is in; the server tells by the request's address, so
 * nothing is sent but the common parameters.
 */
public class CityRequest extends BaseRequest {

    private CityData cityData = new CityData();

    public CityRequest(Context context) {
        super(context, AppConfig.getInstance());
    }

    @Override
    protected String getApiName() {
        return "GetCity";
    }

    @Override
    protected void addParams(Map<String, String> params) {
    }

    @Override
    public CityData getResult() {
        return cityData;
    }
}
