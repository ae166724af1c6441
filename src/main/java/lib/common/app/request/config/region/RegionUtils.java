package lib.common.app.request.config.region;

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
     * The city part of the saved region, or null when none was saved.
     */
    public static String getCityName() {
        String[] parts = region.split("\\|");
        return parts.length > 1 && !parts[1].isEmpty() ? parts[1] : null;
    }
}
