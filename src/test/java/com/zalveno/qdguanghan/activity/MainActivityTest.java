/*
 * Robolectric tests that start the home-screen activity on a 1280x720 landscape TV configuration
 * against a stub server and check what it builds. They cover the order of the start-up server
 * calls, the pages and tabs built from the menu, the offline fallbacks, D-pad navigation, the exit
 * and update dialogs, the app-manager dot and the new-version dot of a menu. Each test starts an
 * activity, waits until the view pager's adapter holds the expected page count, then inspects
 * views, started intents, dialogs or the server's request log. The server's log can already hold
 * earlier requests, so setUp records its size and apisAsked reads only what follows. Private page
 * lists are read by reflection.
 */
package com.zalveno.qdguanghan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.page.AppPageEx;
import com.zalveno.qdguanghan.page.ContentPage;
import com.zalveno.qdguanghan.page.Page;
import com.zalveno.qdguanghan.page.UserAppPage;
import com.zalveno.qdguanghan.page.UserCenterPage;
import com.zalveno.qdguanghan.page.item.MenuItem;
import com.zalveno.qdguanghan.ui.PosterItemView2;
import com.zalveno.tvui.widget.Win8Layout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.core.framework.db.ContentTable;
import app.data.MemoryStore;
import app.store.core.net.api.response.AppBlackWhiteListResult;
import base.app.api.protocol.common.model.AdProvider;
import lib.core.protocol.cache.RequestManager;
import sdk.common.net.protocol.api.model.CategoryModel;
import stub.StubServer;
import testsupport.Host;
import testsupport.Installer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class MainActivityTest {
    private StubServer server;
    /**
     * Size of the server's request log when this test began; apisAsked starts reading at this
     * index so calls from earlier tests are left out.
     */
    private int firstRequest;

    @Before
    public void setUp() {
        server = Host.server();
        firstRequest = server.requests().size();
        // A TV has no touch screen; each test starts without a cached menu.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        RequestManager.getInstance().clearCache();
        MemoryStore.getInstance().clear();
    }

    @After
    public void tearDown() {
        // Tests that steer the channel or the home page type set these properties, so they are
        // removed after every test to keep them from leaking into the next one; clearing an unset
        // property does nothing.
        System.clearProperty("zalveno.sub_channel");
        System.clearProperty("zalveno.home_page_type");
    }

    @Test
    public void theLoadChainBuildsAPagePerMenuProviderWithItsTiles() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.view_pager);
        // The adapter stays null until the menu is loaded, so it is checked before its count; five
        // pages are expected from menu 0.
        Host.waitUntil("the pages of menu 0", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 5);

        List<String> apis = apisAsked();
        // indexOf gives the first call of each API and -1 for one never asked, so a missing later
        // API fails its comparison; for example, no GetAreaList makes the right side -1.
        assertTrue(apis.toString(), apis.indexOf("TVRegistration") < apis.indexOf("GetAreaList"));
        assertTrue(apis.toString(), apis.indexOf("GetAreaList") < apis.indexOf("GetWeather"));
        // Each of these five calls must come after the weather request, but their order among
        // themselves is not checked.
        for (String next : new String[] {"GetADs", "GetBatchCheckUpdate", "GetAppBlackWhiteList", "CheckUpdate", "GetMenu"}) {
            assertTrue(apis.toString(), apis.indexOf("GetWeather") < apis.indexOf(next));
        }
        assertEquals("[推荐, 应用, 影视, 购物, 用户大厅]", tabTitles(main).toString());
        List<Page> pages = pages(main);
        // By tab, pages 0, 2 and 3 must be content pages, page 1 the app page and page 4 the user
        // centre.
        assertTrue(pages.get(0) instanceof ContentPage && pages.get(1) instanceof AppPageEx && pages.get(2) instanceof ContentPage
                && pages.get(3) instanceof ContentPage && pages.get(4) instanceof UserCenterPage);
        // The load chain must have put an ad provider into the memory store under its class name.
        assertTrue(MemoryStore.getInstance().get(AdProvider.class.getName()) != null);

        // The first page shows the server's tiles for menu 100 and takes the focus.
        Win8Layout win8 = ((ContentPage) pages.get(0)).getWin8();
        Host.waitUntil("the tiles of menu 100", () -> win8.getChildCount() == 10);
        assertTrue(win8.hasFocus());
        assertEquals("星际归途", ((PosterItemView2) win8.getChildAt(0)).getTitleView().getText().toString());
    }

    @Test
    public void okOnATileStartsTheScreenItNames() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.view_pager);
        Host.waitUntil("the pages", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 5);
        Win8Layout win8 = ((ContentPage) pages(main).get(0)).getWin8();
        Host.waitUntil("the tiles", () -> win8.getChildCount() == 10 && win8.hasFocus());

        // OK acts on the focused first tile, and the started intent must carry its content id
        // v1001.
        press(main, KeyEvent.KEYCODE_DPAD_CENTER);

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("v1001", started.getStringExtra("contentid"));
    }

    @Test
    public void withoutANetworkTheHomePageOfTheSettingsIsBuilt() {
        // Home page type 2 with no active network must give a single user-app page without any
        // server call.
        System.setProperty("zalveno.home_page_type", "2");
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.view_pager);
        Host.waitUntil("the offline page", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 1);

        assertTrue(pages(main).get(0) instanceof UserAppPage);
        assertEquals(View.GONE, main.findViewById(R.id.main_progress_LinLay).getVisibility());
        assertTrue(apisAsked().isEmpty());
    }

    @Test
    public void aMenuWhoseStoredVersionIsOlderShowsTheNewDotUntilItsTabIsSelected() throws Exception {
        // A stored row for menu 300 with version 1 is older than the server's copy, which the last
        // check shows to be version 2.
        CategoryModel.ContentProvider seen = new CategoryModel.ContentProvider();
        seen.readJson(new JSONObject("{\"id\": \"300\", \"parentId\": \"0\", \"title\": \"影视\", \"version\": 1}"));
        menuTable().save(seen, "menuid=?", new String[] {"300"});
        MainActivity main = loaded();

        assertEquals(View.VISIBLE, newDot(main, 2).getVisibility());
        // Tab 3 has no older stored row, so its dot stays hidden.
        assertEquals(View.GONE, newDot(main, 3).getVisibility());

        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(2);
        // After tab 2 is selected and time passes, its dot must be hidden and the stored row
        // raised to the server's version.
        Host.settle(5500);
        assertEquals(View.GONE, newDot(main, 2).getVisibility());
        assertEquals(2, ((CategoryModel.ContentProvider) menuTable().query("menuid=?", new String[] {"300"}).get(0)).getVersion());
    }

    @Test
    public void aRestartRestoresTheStoredBlackAndWhiteListAndTheCachedMenuBeforeTheNetwork() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // The first run must have fetched and stored the list before it is torn down.
        Host.waitUntil("the black and white list", () -> MemoryStore.getInstance().get(AppBlackWhiteListResult.class.getName()) != null);
        ViewPager firstPager = first.get().findViewById(R.id.view_pager);
        Host.waitUntil("the pages of menu 0", () -> firstPager.getAdapter() != null && firstPager.getAdapter().getCount() == 5);
        first.pause().stop().destroy();
        // Destroying the activity removes the list from the memory store, so a list seen after the
        // restart has to come from storage.
        assertNull(MemoryStore.getInstance().get(AppBlackWhiteListResult.class.getName()));
        // Log size at the restart; the final check looks only at requests after it.
        int asked = server.requests().size();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppBlackWhiteListResult list = (AppBlackWhiteListResult) MemoryStore.getInstance().get(AppBlackWhiteListResult.class.getName());
        // The restored list must still block and allow the same packages the server sent.
        assertFalse(list.isAllowed("com.example.blocked"));
        assertTrue(list.isAllowed("com.example.notes"));
        // The pages come from the cached menu: the server is not asked for menu 0 again.
        ViewPager pager = main.findViewById(R.id.view_pager);
        Host.waitUntil("the pages of the cached menu", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 5);
        // The "&" after GetMenu keeps the match to the menu API name itself.
        assertTrue(server.requests().stream().skip(asked).noneMatch(r -> r.contains("api=GetMenu&")));
    }

    @Test
    public void leftFromTheTopBarReachesTheLogoAndOkOpensAbout() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The window is marked as focused before focus and keys are checked.
        controller.windowFocusChanged(true);
        MainActivity main = controller.get();
        Host.waitUntil("the tiles' focus", () -> main.findViewById(R.id.view_pager).hasFocus());
        // The top bar takes the focus at its search item; LEFT goes over its weather item to the logo.
        main.findViewById(R.id.top_bar).requestFocus();
        Host.settle(300);
        // The visible search text shows the top bar holds the focus at its search item.
        assertEquals(View.VISIBLE, main.findViewById(R.id.activity_main_search_txt).getVisibility());
        Host.press(main, KeyEvent.KEYCODE_DPAD_LEFT, 100);
        Host.press(main, KeyEvent.KEYCODE_DPAD_LEFT, 100);
        assertTrue(main.findViewById(R.id.logo).isFocused());
        Host.press(main, KeyEvent.KEYCODE_DPAD_CENTER, 100);
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAsksWhetherToExitWithAd50UnlessThisIsTheDefaultHome() {
        MainActivity main = loaded();
        press(main, KeyEvent.KEYCODE_BACK);
        // With no other home app installed, BACK shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        // Another home screen on the device, none chosen as the default.
        Installer.installSystemLauncher();
        press(main, KeyEvent.KEYCODE_BACK);

        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // The exit dialog's web view must load the ad50 image from the stub server's base.
        assertEquals(server.base() + "img/ad50.png", shadowOf((WebView) exit.findViewById(R.id.webview_dialog_ad)).getLastLoadedUrl());
        // The cancel button carries the exit label; the OK button closes the dialog and leaves the
        // activity running.
        TextView confirm = exit.findViewById(R.id.button_cancel);
        assertEquals("退出", confirm.getText().toString());
        exit.findViewById(R.id.button_ok).performClick();
        assertFalse(exit.isShowing() || main.isFinishing());
        // A second BACK opens the dialog again, and its cancel button finishes the activity.
        press(main, KeyEvent.KEYCODE_BACK);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_cancel).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aNewerVersionOnTheServerBringsTheUpdateDialog() {
        // Sub channel beta gets an optional update, whose negative button only closes the dialog.
        System.setProperty("zalveno.sub_channel", "beta");
        MainActivity main = loaded();
        Host.waitUntil("the update dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals("发现新版本，是否更新？", ((TextView) update.findViewById(R.id.custom_dialog_title)).getText().toString());
        assertEquals("新版本 2.0：\n首页更流畅", ((TextView) update.findViewById(R.id.custom_dialog_message)).getText().toString());
        update.findViewById(R.id.custom_dialog_negative).performClick();
        assertFalse(update.isShowing() || main.isFinishing());

        // A forced update cannot be declined: its negative button exits.
        System.setProperty("zalveno.sub_channel", "required");
        MainActivity again = loaded();
        // getLatestDialog would still return the first dialog, so the wait is for a different one.
        Host.waitUntil("the forced update dialog", () -> ShadowDialog.getLatestDialog() != update);
        TextView exit = ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_negative);
        assertEquals("退出", exit.getText().toString());
        exit.performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void theAppManagerDotFollowsTheBroadcastFlag() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View dot = main.findViewById(R.id.app_manage_notifyIcon);
        // Flag 1 must show the app-manager dot and flag -1 hide it; each settle gives the receiver
        // time to run.
        main.sendBroadcast(new Intent("app.manage.nofity.action").putExtra("flag", 1));
        Host.settle(100);
        assertEquals(View.VISIBLE, dot.getVisibility());
        main.sendBroadcast(new Intent("app.manage.nofity.action").putExtra("flag", -1));
        Host.settle(100);
        assertEquals(View.GONE, dot.getVisibility());
    }

    @Test
    public void whenTheServerDoesNotAnswerTheOfflineHomePageIsBuilt() {
        // An unknown base path makes the server calls fail, so only TVRegistration appears and the
        // offline page is a single AppPageEx.
        Host.pointAt(server.base() + "gone/");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.view_pager);
        Host.waitUntil("the offline page", () -> pager.getAdapter() != null);
        // One more second lets any later call show up in the log before it is checked.
        Host.settle(1000);

        assertEquals(1, pager.getAdapter().getCount());
        assertTrue(pages(main).get(0) instanceof AppPageEx);
        assertEquals("[TVRegistration]", apisAsked().toString());
    }

    private MainActivity loaded() {
        // Starts the activity and returns it once menu 0 has given its five pages.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.view_pager);
        Host.waitUntil("the pages of menu 0", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 5);
        return main;
    }

    private static ContentTable menuTable() {
        // Table named "Menu" of the app's data helper, where menu rows and their versions are
        // kept.
        return Wellenia.getInstance().getDataHelper().getTable("Menu");
    }

    private static View newDot(MainActivity main, int tab) {
        // Builds the indicator view for the given tab with position -1 and no view to reuse, then
        // finds its notification icon.
        return pages(main).get(tab).getPageIndicatorItem().getView(-1, null).findViewById(R.id.notifyIcon);
    }

    private List<String> apisAsked() {
        List<String> apis = new ArrayList<>();
        List<String> all = server.requests();
        // Only requests logged since setUp are read; those without "api=" are skipped.
        for (String r : all.subList(firstRequest, all.size())) {
            int at = r.indexOf("api=");
            if (at >= 0) {
                // The API name is the text after "api=" up to the next "&":
                // "/api?api=GetMenu&id=0" gives "GetMenu", and a name with no "&" after it is kept
                // whole.
                apis.add(r.substring(at + 4).split("&")[0]);
            }
        }
        return apis;
    }

    @SuppressWarnings("unchecked")
    static List<Page> pages(MainActivity main) {
        try {
            // The activity's private "pages" field is read by reflection.
            Field f = MainActivity.class.getDeclaredField("pages");
            f.setAccessible(true);
            return (List<Page>) f.get(main);
        } catch (ReflectiveOperationException e) {
            // A missing or unreadable field fails the test as an assertion rather than as an
            // error.
            throw new AssertionError(e);
        }
    }

    static List<String> tabTitles(MainActivity main) {
        List<String> titles = new ArrayList<>();
        for (Page page : pages(main)) {
            // Each tab title is the text view of the page's indicator view, built the same way as
            // in newDot.
            titles.add(((MenuItem.MenuItemView) page.getPageIndicatorItem().getView(-1, null)).getTextView().getText().toString());
        }
        return titles;
    }

    static void press(MainActivity main, int keyCode) {
        // A key press is sent as down then up, followed by a short settle so the handlers can run.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        Host.settle(100);
    }
}
