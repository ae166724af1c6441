/*
 * Loads a page into LinkActivity's WebView and calls the JavascriptBridge registered as "bridge"
 * straight from Java, checking the intent each call starts. getNextStartedActivity removes the
 * intent it returns, so each call must be followed by exactly one check, in this order. Before
 * startApp can resolve a package, the package must be registered in ShadowPackageManager with a
 * MAIN/LAUNCHER filter, which is done first. The catalog part builds CatalogActivity from the
 * started intent and waits for its grid to load.
 */
package com.zalveno.qdguanghan.browser.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.GridView;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.activity.AppDetailActivity;
import com.zalveno.qdguanghan.activity.CatalogActivity;
import com.zalveno.qdguanghan.activity.ContentActivity;
import com.zalveno.qdguanghan.activity.LinkActivity;
import com.zalveno.qdguanghan.activity.SearchActivity;
import com.zalveno.qdguanghan.activity.ShopDetailActivityV2;
import com.zalveno.qdguanghan.player.ZalvenoPlayerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import app.data.MemoryStore;
import sdk.common.net.protocol.api.model.CategoryModel;
import stub.StubServer;
import testsupport.Host;

/**
 * The qualifiers select a 1280x720 dp landscape television configuration, so the resources for
 * that screen are used.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class JavascriptBridgeTest {

    @Test
    public void thePagesCallsOpenTheScreensTheyNameAndTheCatalogTheMenuAsked() throws Exception {
        StubServer server = Host.server();
        MemoryStore.getInstance().clear();
        LinkActivity link = Robolectric.buildActivity(LinkActivity.class,
                new Intent().putExtra("linkUrl", server.base() + "member.html")).setup().get();
        WebView browser = link.findViewById(R.id.link_browser);
        // The interface is taken from the WebView's shadow, so its methods run on the test thread
        // and not from page script.
        JavascriptBridge bridge = (JavascriptBridge) shadowOf(browser).getJavascriptInterface("bridge");
        // An app installed on the device.
        ShadowPackageManager pm = shadowOf(link.getPackageManager());
        PackageInfo weather = new PackageInfo();
        weather.packageName = "com.example.weather";
        pm.installPackage(weather);
        ComponentName weatherMain = new ComponentName("com.example.weather", "com.example.weather.MainActivity");
        pm.addActivityIfNotPresent(weatherMain);
        // Without this launcher filter the package has no entry activity for startApp to resolve.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(weatherMain, launcher);

        bridge.openVideoDetail("v2001");
        Intent video = shadowOf(link).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("v2001", video.getStringExtra("contentid"));

        // The four trailing arguments are given as "0" and empty strings, and only the content id
        // is checked.
        bridge.openShopDetail("s8002", "0", "", "", "");
        Intent shop = shadowOf(link).getNextStartedActivity();
        assertEquals(ShopDetailActivityV2.class.getName(), shop.getComponent().getClassName());
        assertEquals("s8002", shop.getStringExtra("contentid"));

        bridge.openAppDetail("a7002");
        assertEquals(AppDetailActivity.class.getName(), shadowOf(link).getNextStartedActivity().getComponent().getClassName());

        bridge.openPlayer("6", "l6001", "新闻直播", "member");
        Intent player = shadowOf(link).getNextStartedActivity();
        assertEquals(ZalvenoPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player receives its data as a single JSON string extra, which is parsed here to
        // check the id and type passed to the call.
        JSONObject playInfo = new JSONObject(player.getStringExtra("playInfo"));
        assertEquals("l6001", playInfo.getString("contentId"));
        assertEquals("6", playInfo.getString("contentType"));

        bridge.startApp("com.example.weather");
        assertEquals(weatherMain, shadowOf(link).getNextStartedActivity().getComponent());

        bridge.openSearch();
        assertEquals(SearchActivity.class.getName(), shadowOf(link).getNextStartedActivity().getComponent().getClassName());

        // The catalog opens on the menu asked for: 电影 (301) under 影视 (300), with its children.
        bridge.openCatalog("300", "301");
        Intent intent = shadowOf(link).getNextStartedActivity();
        // Robolectric records the started intent but does not run it, so the catalog is built from
        // that intent by hand.
        CatalogActivity catalog = Robolectric.buildActivity(CatalogActivity.class, intent).setup().get();
        GridView grid = catalog.findViewById(R.id.rightGridView);
        // The wait ends when the grid holds 20 items, loaded for the first child of menu 301.
        Host.waitUntil("the menu's first child", () -> grid.getCount() == 20);
        ExpandableListView menus = catalog.findViewById(R.id.expandlist);
        // Four groups, the first with id 3011, show that the menu list holds the children of 301
        // and not the top-level menus.
        assertEquals(4, menus.getExpandableListAdapter().getGroupCount());
        assertEquals("3011", ((CategoryModel.ContentProvider) menus.getExpandableListAdapter().getGroup(0)).getId());
    }
}
