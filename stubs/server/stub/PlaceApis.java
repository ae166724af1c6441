// Stand-in server's location and weather APIs (see StubServer): the city of the asking client's
// address, the area list, and each city's weather, from stubs/data/places.json.
package stub;

import org.json.JSONObject;

final class PlaceApis {
    private PlaceApis() {
    }

    static void register(StubServer s) {
        s.register("GetCity", q -> {
            String city = s.object("places").getJSONObject("clients").optString(q.client, "");
            if (city.isEmpty()) {
                throw new StubServer.Status(404, "no city for " + q.client);
            }
            return new JSONObject().put("cityName", city);
        });
        s.register("GetWeatherInfo", q -> weather(s, q.get("cityname")));
        s.register("GetWeather", q -> weather(s, s.object("places").getJSONObject("clients").optString(q.client, "")));
        s.register("GetAreaList", q -> new JSONObject());
        s.register("GetUserInfo", q -> new JSONObject().put("tvid", q.get("tvid")));
    }

    private static JSONObject weather(StubServer s, String city) throws Exception {
        JSONObject w = s.object("places").getJSONObject("weather").optJSONObject(city);
        if (w == null) {
            throw new StubServer.Status(404, "no weather for " + city);
        }
        JSONObject location = new JSONObject(w.toString()).put("cityName", city);
        return new JSONObject().put("location", location);
    }
}
