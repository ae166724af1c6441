/*
 * Builds a GetWeatherInfo call whose only parameter of its own is the city name. The answer is
 * parsed into the WeatherData this request keeps.
 */
package base.app.net.request.weather.query;

import android.content.Context;

import java.util.Map;

import app.api.request.BaseRequest;
import app.config.AppConfig;
import base.app.net.request.weather.data.WeatherData;

//按城市名获取天气
public class WeatherRequest extends BaseRequest {

    /**
     * Sent as an empty "cityname" when setCityName was never called. setCityName returns this, so
     * it can be chained before sending.
     */
    private String cityName = "";
    private WeatherData weatherData = new WeatherData();

    public WeatherRequest(Context context) {
        super(context, AppConfig.getInstance());
    }

    @Override
    protected String getApiName() {
        return "GetWeatherInfo";
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("cityname", cityName);
    }

    public WeatherRequest setCityName(String cityName) {
        this.cityName = cityName;
        return this;
    }

    @Override
    public WeatherData getResult() {
        return weatherData;
    }
}
