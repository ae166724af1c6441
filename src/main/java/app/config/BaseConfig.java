/*
 * Serves the app's settings through typed getters over one lazily loaded Properties. get does the
 * lookup, and getInt and getBoolean parse its string and fall back to the default. As a
 * RequestConfig it supplies the tvid, deviceid and version of requests, with the tv id falling
 * back to the device id and that to ANDROID_ID. It also opens the system settings screens.
 */
package app.config;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.zalveno.qdguanghan.activity.Wellenia;

import app.api.request.RequestConfig;

import java.io.InputStream;
import java.util.Properties;

/**
 * The app's settings: read from assets/config.properties, which ships with the app. A run may
 * override any key with the system property "zalveno.&lt;key&gt;" (for instance
 * -Dzalveno.server_url=http://127.0.0.1:8080/ to use a server on this machine).
 */
public class BaseConfig implements RequestConfig {
    /**
     * Null until the first get, then kept for the object's life, so the file is read once and
     * later changes to it are not seen.
     */
    private Properties properties;
    private String heartbeatUrl;

    protected String get(String key, String def) {
        if (properties == null) {
            Properties loaded = new Properties();
            try (InputStream in = Wellenia.getInstance().getAssets().open("config.properties")) {
                loaded.load(new java.io.InputStreamReader(in, "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            properties = loaded;
        }
        // A system property beats the file, which beats def: with style=2 in the file getStyle()
        // gives 2, and -Dzalveno.style=3 makes it 3. An empty value counts as set.
        return System.getProperty("zalveno." + key, properties.getProperty(key, def));
    }

    protected int getInt(String key, int def) {
        try {
            // Trimmed first, so " 2 " reads 2; a non-number such as "two" or an empty value gives
            // def instead of throwing.
            return Integer.parseInt(get(key, String.valueOf(def)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    protected boolean getBoolean(String key, boolean def) {
        // Only "true", in any case, reads true; "1" or "yes" read false even where def is true.
        return Boolean.parseBoolean(get(key, String.valueOf(def)).trim());
    }

    public String getServerUrl() {
        return get("server_url", "");
    }

    public String getAboutUrl() {
        return get("about_url", "");
    }

    public String getDefaultUrl() {
        return get("default_url", "");
    }

    public String getSalesUrl() {
        return get("sales_url", "");
    }

    public void setHeartbeatUrl(String url) {
        this.heartbeatUrl = url;
    }

    @Override
    public String getDeviceId() {
        // Takes device_id from the settings, else the platform's ANDROID_ID, else "". A null from
        // getString becomes "", so this method never returns null.
        String id = get("device_id", "");
        if (id.isEmpty()) {
            id = Settings.Secure.getString(Wellenia.getInstance().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return id == null ? "" : id;
    }

    @Override
    public String getAppVersion() {
        Context ctx = Wellenia.getInstance();
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    @Override
    public String getTvId() {
        String id = get("tv_id", "");
        // With no tv_id set, tvid equals the device id, so a request built with this config
        // carries the same value for tvid and deviceid.
        return id.isEmpty() ? getDeviceId() : id;
    }

    public String getUserId() {
        return getTvId();
    }

    public String getChannel() {
        return get("channel", "");
    }

    public String getSubChannel() {
        return get("sub_channel", "");
    }

    public boolean hasSubChannel() {
        return !getSubChannel().isEmpty();
    }

    public String getProductId() {
        return get("product_id", "");
    }

    public String getAppId() {
        return get("app_id", "");
    }

    public int getHomePageType() {
        return getInt("home_page_type", 1);
    }

    public int getStartPageIndex() {
        return getInt("start_page_index", 0);
    }

    public int getStyle() {
        return getInt("style", 0);
    }

    public int getUiStyle() {
        return getInt("ui_style", 0);
    }

    public int getLayoutStyle() {
        return getInt("layout_style", 0);
    }

    public int getHomeStyle() {
        return getInt("home_style", 0);
    }

    /**
     * The type label that search results show for installed apps.
     */
    public String getShowType() {
        return get("show_type", "应用");
    }

    public String getAppPageName() {
        return get("app_page_name", "");
    }

    public String getAllAppPageName() {
        return get("all_app_page_name", "");
    }

    public String getTaobaoPageName() {
        return get("taobao_page_name", "");
    }

    public boolean hasMetro5Page() {
        return getBoolean("metro5_page", false);
    }

    public boolean isAppPageEnabled() {
        return getBoolean("app_page_enabled", true);
    }

    public boolean isExitDirect() {
        return getBoolean("exit_direct", false);
    }

    public boolean isFocusHighlightEnabled() {
        return getBoolean("focus_highlight", true);
    }

    public boolean isHighResolution() {
        return getBoolean("high_resolution", false);
    }

    public boolean isLoggedIn() {
        return getBoolean("logged_in", false);
    }

    public boolean isNetSettingsEnabled() {
        return getBoolean("net_settings", true);
    }

    public boolean isNoMore() {
        return getBoolean("no_more", false);
    }

    public boolean isRecommendEnabled() {
        return getBoolean("recommend", true);
    }

    public boolean isSearchEnabled() {
        return getBoolean("search", true);
    }

    /**
     * HistoryAndFavoriteActivity uses its shop layout (one list, no category submenu) when this
     * is false.
     */
    public boolean isShopMode() {
        return getBoolean("shop_mode", true);
    }

    public boolean isStatEnabled() {
        return getBoolean("stat", false);
    }

    public boolean isStatisticsEnabled() {
        return getBoolean("statistics", false);
    }

    public boolean isWeatherEnabled() {
        return getBoolean("weather", true);
    }

    public boolean showAppManager() {
        return getBoolean("app_manager", true);
    }

    public boolean useAppSettings() {
        return getBoolean("app_settings", false);
    }

    public boolean useNewLayout() {
        return getBoolean("new_layout", true);
    }

    public void openNetworkSettings(Context context) {
        openSettings(context, Settings.ACTION_WIRELESS_SETTINGS);
    }

    public boolean openSystemSettings(Context context) {
        return openSettings(context, Settings.ACTION_SETTINGS);
    }

    private boolean openSettings(Context context, String action) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets a Context that is not an activity start the screen. A
            // failure, such as no app handling the action, returns false instead of throwing, and
            // openNetworkSettings ignores that result.
            context.startActivity(new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
