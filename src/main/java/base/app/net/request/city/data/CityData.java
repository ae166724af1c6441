package base.app.net.request.city.data;

import d.b.a.request.BaseModel;

import org.json.JSONObject;

/**
 * The city the device is in: CityRequest's answer {"cityName": "..."}, found by the server from
 * the device's address, unless the user has chosen a region (setRegion), whose city comes first.
 * Both are kept for the whole process.
 */
public class CityData extends BaseModel {
    private static String cityName = null;
    private static String region = null;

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
     * The city of the chosen region, else the one found from the address; null while neither is
     * known.
     */
    public static String getCityName() {
        if (region != null) {
            String[] names = region.split("\\|");
            if (names.length > 1 && names[1].length() > 0) {
                return names[1];
            }
        }
        return cityName;
    }

    /**
     * The region the user chose, as "province|city|district" ("|city" without a province); an
     * empty text clears it.
     */
    public static void setRegion(String names) {
        region = names;
    }
}
