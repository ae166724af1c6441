/*
 * Names the GetWeather API and adds no parameters of its own; every getResult call hands out the
 * one WeatherData made with the request.
 */
package core.base.net.protocol.launcher.request;

import android.content.Context;

import java.util.Map;

import app.api.request.BaseRequest;
import app.api.request.RequestConfig;
import base.app.net.request.weather.data.WeatherData;

//获取本机所在地的天气
public class GetWeather extends BaseRequest {

    private WeatherData weatherData = new WeatherData();

    public GetWeather(Context mContext, RequestConfig mConfig) {
        super(mContext, mConfig);
    }

    @Override
    protected String getApiName() {
        return "GetWeather";
    }

    @Override
    protected void addParams(Map<String, String> params) {
    }

    @Override
    public WeatherData getResult() {
        return weatherData;
    }
}
