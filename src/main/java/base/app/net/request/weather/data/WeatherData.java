/*
 * Parses a weather answer in three layers: WeatherData holds one Location, and the Location holds
 * its region and an ordered Forecast list. Each layer's readJson fills only its own fields and
 * hands nested objects to the next layer. Callers check getLocation() for null before reaching
 * today's weather through getTodayForecast().
 */
package base.app.net.request.weather.data;

import app.core.framework.request.api.data.AreasModel;
import d.b.a.request.BaseModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The weather of one place: {"location": {"cityName", "region", "forecasts": [...]}}, the
 * forecasts starting with today.
 */
public class WeatherData extends BaseModel {
    private Location location = null;

    @Override
    public boolean readJson(JSONObject json) {
        if (!super.readJson(json)) {
            return false;
        }
        Location place = new Location();
        // A location whose readJson fails leaves location null instead of a partly read object.
        location = place.readJson(json.optJSONObject("location")) ? place : null;
        return true;
    }

    public Location getLocation() {
        return location;
    }

    public static class Location extends BaseModel {
        private String cityName;
        private AreasModel region = null;
        /**
         * Created once and only cleared afterwards, so getForecasts may return an empty list but
         * never null.
         */
        private List<Forecast> forecasts = new ArrayList<Forecast>();

        @Override
        public boolean readJson(JSONObject json) {
            if (!super.readJson(json)) {
                return false;
            }
            cityName = json.optString("cityName");
            JSONObject area = json.optJSONObject("region");
            // Reset so a reused Location does not keep an earlier region. optInt and optString
            // give 0 and "" for a missing id or name.
            region = null;
            if (area != null) {
                region = new AreasModel();
                region.setId(area.optInt("id"));
                region.setName(area.optString("name"));
            }
            // Cleared in place because the list object is kept, so a list handed out earlier by
            // getForecasts sees the new content.
            forecasts.clear();
            JSONArray array = json.optJSONArray("forecasts");
            // The null test inside the loop condition makes a missing array give zero forecasts.
            for (int i = 0; array != null && i < array.length(); i++) {
                Forecast forecast = new Forecast();
                if (forecast.readJson(array.optJSONObject(i))) {
                    forecasts.add(forecast);
                }
            }
            return true;
        }

        public String getCityName() {
            return cityName;
        }

        /**
         * The province the city belongs to ({"id", "name"}); null when not given.
         */
        public AreasModel getRegion() {
            return region;
        }

        public List<Forecast> getForecasts() {
            return forecasts;
        }

        /**
         * The first forecast, or null when there is none.
         */
        public Forecast getTodayForecast() {
            return forecasts.isEmpty() ? null : forecasts.get(0);
        }

        /**
         * Whether today's icon comes from a URL rather than from the app's own drawables.
         */
        public boolean hasIconUrl() {
            Forecast today = getTodayForecast();
            // readJson fills iconUrl with optString, which never returns null, so the length test
            // is enough and a missing key counts as no URL.
            return today != null && today.getIconUrl().length() > 0;
        }
    }

    public static class Forecast extends BaseModel {
        private String dayWeather;
        private String nightWeather;
        private int minTemp;
        private int maxTemp;
        private String iconName;
        private String iconUrl;

        @Override
        public boolean readJson(JSONObject json) {
            if (!super.readJson(json)) {
                return false;
            }
            dayWeather = json.optString("dayWeather");
            nightWeather = json.optString("nightWeather");
            // optInt gives 0 for a missing or non-numeric temperature, so 0 degrees and no value
            // cannot be told apart.
            minTemp = json.optInt("minTemp");
            maxTemp = json.optInt("maxTemp");
            iconName = json.optString("iconName");
            iconUrl = json.optString("iconUrl");
            return true;
        }

        public String getDayWeather() {
            return dayWeather;
        }

        public String getNightWeather() {
            return nightWeather;
        }

        public int getMinTemp() {
            return minTemp;
        }

        public int getMaxTemp() {
            return maxTemp;
        }

        public String getIconName() {
            return iconName;
        }

        public String getIconUrl() {
            return iconUrl;
        }
    }
}
