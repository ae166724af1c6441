package base.app.net.request.city.data;

import d.b.a.request.BaseModel;

import org.json.JSONObject;

/**
 * The city the device is in: CityRequest's answer {"cityName": "..."}, found by the server from
 * the device's address. It is kept for the whole process.
 */
public class CityData extends BaseModel {
    private static String cityName = null;

    /**
     * An answer without a city name fails, so callers do not ask again and again.
     */
    @Override
    public boolean readJson(JSONObject json) {
        if (!super.readJson(json)) {
            return false;
        }
        String name = json.optString("cityName");
        if (name.length() == 0) {
            return false;
        }
        cityName = name;
        return true;
    }

    /**
     * The city found from the address; null while it is not known.
     */
    public static String getCityName() {
        return cityName;
    }
}
