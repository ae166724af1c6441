package lib.common.app.request.config.region;

import base.app.net.request.city.data.CityData;

/**
 * The region last saved (Wellenia.saveRegion): names joined by "|" as "province|city|district",
 * or "|city" without a province.
 */
public class RegionUtils {
    private static String region = "";

    public static void setRegion(String value) {
        region = value == null ? "" : value;
    }

    /**
     * The city part of the saved region; without one (nothing saved, or the "自动" choice) the
     * city found from the device's address, or null while that is not known.
     */
    public static String getCityName() {
        String[] parts = region.split("\\|");
        return parts.length > 1 && !parts[1].isEmpty() ? parts[1] : CityData.getCityName();
    }
}
