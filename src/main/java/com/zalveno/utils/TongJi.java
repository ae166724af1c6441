/*
 * Forwards custom events and page lifecycle calls to two analytics libraries, Baidu StatService
 * and Umeng MobclickAgent. Each Baidu call runs only when AppConfig reports stats as enabled, and
 * it is wrapped so that exceptions are printed, not thrown. Most Umeng calls run unconditionally,
 * while onEventStart and onEventEnd reach Baidu only. init configures both libraries. LongEvent
 * times a span between start and end and reports the duration together with its properties.
 */
package com.zalveno.utils;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import app.config.AppConfig;
import app.net.util.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TongJi {
    public static final String TAG = "TongJi";

    // 启动
    public final static String EVENT_ID_START_APP = "startApp";

    // 云标
    public final static String EVENT_ID_DISPLAY_QRCODE = "displayQRCode";
    public final static String EVENT_ID_DISPLAY_QRCODE_AT_PLAYING = "displayQRCodeAtPlaying";
    public final static String EVENT_ENTER_LIVE = "enterLive";
    public final static String EVENT_CHANGE_LIVE = "changeLive";
    public final static String EVENT_ID_BACK_FROM_LIVE = "backFromLive";

    public final static String EVENT_ID_CLICK_MENU_KEY_FROM_PLAYER = "clickMenuKeyFromPlayer";
    public final static String EVENT_ID_CLICK_MENU_KEY_FROM_LIVE = "clickMenuKeyFromLive";

    // 购物
    public final static String EVENT_ID_CLICK_BUY_FROM_PLAYER    = "clickBuyFromPlayer";
    public final static String EVENT_ID_BUY_SUCCESS_FROM_PLAYER  = "BuySuccessFromPlayer";
    public final static String EVENT_ID_INPUT_MOBILE_NO_FROM_PLAYER = "inputMobileNoFromPlayer";

    public final static String EVENT_ID_CLICK_BUY_FROM_DETAIL    = "clickBuyFromDetail";
    public final static String EVENT_ID_BUY_SUCCESS_FROM_DETAIL  = "BuySuccessFromDetail";

    public final static String EVENT_ID_SHOW_RECOMMEND_FROM_PLAYER = "showRecommendFromPlayer";

    public final static String EVENT_ID_INPUT_MOBILE_NO_FROM_HOME = "inputMobileNoFromHome";
    public final static String EVENT_ID_LOGIN_SUCCESS_FROM_HOME =   "loginSuccessFromHome";
    public final static String EVENT_ID_INPUT_MOBILE_NO_FROM_DETAIL = "inputMobileNoFromDetail";

    // 下载
    public final static String EVENT_ID_INSTALL_APP_COMPLETE = "installAppComplete";
    public final static String EVENT_ID_ADD_APP_TO_DESKTOP = "addAppToDesktop";
    public final static String EVENT_ID_UNINSTALL_APP = "uninstallApp";
    public final static String EVENT_ID_DOWNLOAD_COMPLETE = "downloadComplete";
    public final static String EVENT_ID_OPEN_WEBVIEW = "openWebview";

    // 播放
    public final static String EVENT_ID_OPEN_DETAIL_PAGE = "openDetailPage";
    public final static String EVENT_ID_FROM_HISTORY = "fromHistory";
    public final static String EVENT_ID_FROM_SEARCH = "fromSearch";
    public final static String EVENT_ID_PLAY_VIDEO = "playVideo";

    // 店铺
    public final static String EVENT_ID_OPEN_SHOP_DETAIL = "openShopDetail";
    public final static String EVENT_ID_VIEWSHOPPICS = "viewShopPics";
    public final static String EVENT_ID_VIEWSHOPDETAIL = "viewShopDetail";
    public final static String EVENT_ID_VIEWCATALOG =   "viewCatalog";

    // 收藏
    public final static String EVENT_ID_ADDFAVORITE = "addFavorite";

    // 搜索
    public final static String EVENT_ID_OPENSEARCH = "openSearch";
    public final static String EVENT_ID_SEARCH = "search";

    // 历史
    public final static String EVENT_ID_OPENHISTORY = "openHistory";

    // 收藏
    public final static String EVENT_ID_OPENFAVORITE = "openFavorite";

    // 目录
    public final static String EVENT_ID_OPEN_CATALOG = "openCatalog";
    public final static String EVENT_ID_PLAYPOINT = "playPoint";
    public final static String EVENT_ID_PLAYATWINDOW = "playAtWindow";

    // 我的
    public final static String EVENT_ID_OPEN_PERSON_CENTER = "openPersonCenter";
    public final static String EVENT_ID_OPEN_ADDRESS_MANAGE = "openPersonCenter";

    private TongJi() {
        // Throwing here prevents instantiation, including through reflection, because only the
        // static members are meant to be used.
        throw new IllegalStateException("Tongji class");
    }

    public static void init(Context context) {
        StatService.setForTv(context, true);
        // Umeng is initialized with the configured token as app key, the configured channel, the
        // box device type and no push secret.
        UMConfigure.init(context, AppConfig.getInstance().getToken(), AppConfig.getInstance().getChannel(), UMConfigure.DEVICE_TYPE_BOX, null);
        // LEGACY_MANUAL means pages are recorded only through the explicit onResume, onPause,
        // onPageStart and onPageEnd calls made below.
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.LEGACY_MANUAL);
        // 开启友盟日志
        UMConfigure.setLogEnabled(true);
    }

    public static void onEvent(Context context, String eventId) {
        LogUtils.log(TAG, "onEvent( eventID " + eventId + ")");
        if (AppConfig.getInstance().isStatEnabled()) {
            try {
                // Baidu gets an empty label when none is given.
                StatService.onEvent(context, eventId, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Umeng receives the event even when stats are disabled.
        MobclickAgent.onEvent(context, eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        LogUtils.log(TAG, "onEvent( eventID " + eventId + " label:" + label +")");
        if (AppConfig.getInstance().isStatEnabled()) {
            try {
                StatService.onEvent(context, eventId, label);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        MobclickAgent.onEvent(context, eventId, label);
    }

    public static void onEvent(Context context, String eventId, String product, String title)    {
        // product and title are joined with an underscore. For example, "tv" and "news" become the
        // label "tv_news".
        onEvent(context, eventId, product + "_" + title);
    }

    public static void onEventEnd(Context context, String eventId, String product, String title) {
        if (AppConfig.getInstance().isStatEnabled()) {
            try {
                // Only Baidu is told, and the eventId and label must match those of the earlier
                // onEventStart call for the pair to be recognized.
                StatService.onEventEnd(context, eventId, product + "_" + title);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void onEventStart(Context context, String eventId, String product, String title)  {
        if (AppConfig.getInstance().isStatEnabled()) {
            try {
                StatService.onEventStart(context, eventId, product + "_" + title);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void onPause(Activity activity, String pageName)    {
        LogUtils.log(TAG, "onPause(Activity activity, String " + pageName + ")");
        if (AppConfig.getInstance().isStatEnabled()) {
            try {
                StatService.onPause(activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // For an activity, Umeng gets onPause(activity), not a named page end, so pageName is used
        // only in the log.
        MobclickAgent.onPause(activity);
    }

    public static void onPause(Fragment fragment, String pageName)  {
        LogUtils.log(TAG, "onPause(Fragment fragment, String " + pageName + ")");
        if (AppConfig.getInstance().isStatEnabled()) {
            try {
                // Baidu receives fragment.getActivity(), while Umeng records the page only by pageName
                // through onPageEnd.
                StatService.onPause(fragment.getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        MobclickAgent.onPageEnd(pageName);
    }

    public static void onResume(Activity activity, String pageName) {
        LogUtils.log(TAG, "onResume(Activity activity, String " + pageName + ")");
        if (AppConfig.getInstance().isStatEnabled()) {
            try {
                StatService.onResume(activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        MobclickAgent.onResume(activity);
    }

    public static void onResume(Fragment fragment, String pageName) {
        LogUtils.log(TAG, "onResume(Fragment fragment, String " + pageName + ")");
        if (AppConfig.getInstance().isStatEnabled()) {
            try {
                StatService.onResume(fragment.getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This page start must be matched by onPageEnd with the same pageName, which
        // onPause(Fragment) sends.
        MobclickAgent.onPageStart(pageName);
    }

    /**
     * Holds one timed event: start stores the current time, and end reports the elapsed time with
     * the property map, then resets. A single instance can be reused, and props persist across
     * runs until they are removed or cleared.
     */
    public static class LongEvent {

        /**
         * A value of 0 marks "not started", so end without start yields a duration of 0.
         */
        private long startTime = 0l;
        private String eventId;
        private Context context;
        private Map<String, String> props;

        public LongEvent(Context context, String eventId) {
            this.context = context;
            this.eventId = eventId;
            props = new HashMap<String, String>();
        }

        public void addProp(String key, String value) {
            props.put(key, value);
        }

        public void changeEventId(String eventId) {
            this.eventId = eventId;
        }

        public void clearProp() {
            props.clear();
        }

        public void delProp(String key) {
            props.remove(key);
        }

        public void end() {
            long duration = startTime == 0l ? 0l : System.currentTimeMillis() - startTime;
            // The reset makes a second end without a new start report a duration of 0, which is
            // then dropped.
            startTime = 0l;
            // Spans under 2000 ms reach neither library. For example, start at 10,000 ms and end
            // at 11,500 ms gives 1,500 ms, which is discarded.
            if(duration < 2000){
                return;
            }
            Iterator iter = props.entrySet().iterator();
            // Baidu is called only when stats are enabled and at least one property exists,
            // because a property key serves as its label.
            if (AppConfig.getInstance().isStatEnabled() && iter.hasNext()) {
                try {
                    iter.next();
                    String key = "";
                    // A fresh iterator restarts the scan. The first non-null key in HashMap
                    // iteration order is used, and that order is unspecified when there are
                    // several properties.
                    iter = props.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry value = (Map.Entry) iter.next();
                        key = (String)value.getKey();
                        if (key != null){
                            break;
                        }
                    }
                    StatService.onEventDuration(context, eventId, key, duration);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Umeng gets every property and whole seconds, truncated, even when stats are
            // disabled. For example, 3,500 ms is sent as 3.
            MobclickAgent.onEventValue(context, eventId, props, (int) (duration / 1000));
        }

        public void start() {
            startTime = System.currentTimeMillis();
        }
    }
}
