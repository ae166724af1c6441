/*
 * Robolectric tests of the search screen on a TV configuration that type by clicking keys of the
 * on-screen board and check the results grid, the type tabs, the server's request log and the
 * record store. setUp marks the user as logged in, prepares installed apps with Installer, starts
 * the activity and waits until the hot words show, so each test begins on the recommendations.
 * Results come from installed apps and from the server's search answer; the tests cover both
 * sources, a failing server and a reply that arrives while the activity is stopped. tearDown
 * removes the login property.
 */
package com.zalveno.qdguanghan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Host.find;
import static testsupport.Host.texts;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalveno.bylapps.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import app.data.RecordItem;
import app.data.RecordStore;
import stub.StubServer;
import testsupport.Host;
import testsupport.Installer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class SearchActivityTest {
    private StubServer server;
    /**
     * Kept so a test can pause, stop, start and resume the activity.
     */
    private ActivityController<SearchActivity> controller;
    private SearchActivity search;

    @Before
    public void setUp() throws Exception {
        // Installed apps are searched only for a logged-in user.
        System.setProperty("zalveno.logged_in", "true");
        server = Host.server();
        Installer.installDevice();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class);
        controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        search = controller.get();
        // The hot word "欢乐周末" on screen marks that the recommendations have loaded.
        Host.waitUntil("the hot words", () -> shown("欢乐周末"));
    }

    @After
    public void tearDown() {
        System.clearProperty("zalveno.logged_in");
    }

    @Test
    public void typedInitialsFindServerContentAndInstalledAppsAndAnOpenedOneGoesToHistory() {
        // The recommendations above leave the hot words on screen (once laid out).
        Host.settle(200);
        // getGlobalVisibleRect returns true only when some part of the view is visible on screen,
        // not merely laid out.
        assertTrue("hot words on screen", find(search.getWindow().getDecorView(), "欢乐周末").getGlobalVisibleRect(new Rect()));

        type("TQT");
        Host.waitUntil("the results", () -> shown("在线应用"));
        // Typed initials are sent as searchtype=1 with page size 50.
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("keyword=TQT&searchtype=1&pagesize=50")));
        // The texts of the wrapper's views joined with " | ": three type tabs.
        assertEquals("全部 | 本地应用 | 在线应用", texts(search.findViewById(R.id.search_result_frag_type_wrapper_linLay)));
        // The installed app (label "应用") comes before the server's app, which is installed too.
        View grid = search.findViewById(R.id.search_result_frag_fgv);
        // Four texts: the installed app's name and its label, then the server's app and its
        // installed mark.
        assertEquals("天气通 | 应用 | 天气通 | 已安装", texts(grid));

        find(grid, "天气通").performClick();
        // The app is started through the application, so the intent is read from its shadow.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.weather", "com.example.weather.MainActivity"), started.getComponent());
        // Opening the app must leave exactly one record, of type history, with its name and
        // package.
        List<RecordItem> records = RecordStore.getAllRecords(search);
        assertEquals(1, records.size());
        assertTrue(records.get(0).isRecordType("history"));
        assertEquals("天气通", records.get(0).getName());
        assertEquals("com.example.weather", records.get(0).getPackageName());

        // An empty keyword brings the hot words back.
        find(search.findViewById(R.id.search_activity_imeBoard), "清空").performClick();
        Host.waitUntil("the hot words again", () -> shown("欢乐周末") && !shown("在线应用"));
    }

    @Test
    public void aHotWordFillsTheInputAndSearchesByName() {
        // The five words take one row, and the row is as high as a word.
        ViewGroup words = search.findViewById(R.id.search_recommend_frag_hotword_wrap);
        // Five words, the first and the last at the same top, and a wrap as high as one word, make
        // a single row.
        assertEquals(5, words.getChildCount());
        assertEquals(words.getChildAt(0).getTop(), words.getChildAt(4).getTop());
        assertEquals(words.getChildAt(0).getHeight(), words.getHeight());
        find(search.getWindow().getDecorView(), "空气炸锅").performClick();
        Host.waitUntil("the results", () -> shown("购物"));
        assertEquals("空气炸锅", ((TextView) ((ViewGroup) search.findViewById(R.id.search_activity_imeBoard)).getChildAt(0)).getText().toString());
        // A hot word is searched by name, with searchtype=0.
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("&searchtype=0&")));
        assertEquals("空气炸锅 | 购物", texts(search.findViewById(R.id.search_result_frag_fgv)));
    }

    @Test
    public void installedMatchesShowWhenTheServerFindsNothingOrFails() {
        // JSB matches only an installed app, so the grid shows its name and label.
        type("JSB");
        Host.waitUntil("the results", () -> shown("本地应用"));
        assertEquals("记事本 | 应用", texts(search.findViewById(R.id.search_result_frag_fgv)));

        // A base path the server does not know: SearchContent answers 404.
        Host.pointAt(server.base() + "gone/");
        // The key labelled 删除 changes the keyword and so sends a new search, now to the unknown
        // path.
        find(search.findViewById(R.id.search_activity_imeBoard), "删除").performClick();
        Host.waitUntil("the failed search", () -> server.requests().stream().anyMatch(r -> r.startsWith("/gone/api?api=SearchContent")));
        // The hidden progress bar marks that the failed search is over.
        Host.waitUntil("the results", () -> search.findViewById(R.id.search_activity_progressBar).getVisibility() == View.GONE);
        // The installed match stays in the grid after the server fails.
        assertEquals("记事本 | 应用", texts(search.findViewById(R.id.search_result_frag_fgv)));
    }

    @Test
    public void aReplyThatComesWhileTheScreenIsAwayIsShownOnItsReturn() {
        type("TQT");
        controller.pause().stop();
        // The reply is awaited while the activity is stopped; the settle lets it be handled before
        // the activity comes back.
        Host.waitUntil("the reply", () -> server.requests().stream().anyMatch(r -> r.contains("keyword=TQT&")));
        Host.settle(500);
        controller.start().resume();
        // The results held back while stopped must show after resume.
        Host.waitUntil("the results", () -> shown("在线应用"));
    }

    private void type(String keys) {
        // Each character's key is found by its text on the board and clicked; no settle follows,
        // so callers wait for results themselves.
        View board = search.findViewById(R.id.search_activity_imeBoard);
        for (char c : keys.toCharArray()) {
            find(board, String.valueOf(c)).performClick();
        }
    }

    private boolean shown(String text) {
        TextView v = find(search.getWindow().getDecorView(), text);
        // A null from find counts as not shown; isShown also needs the view and all its ancestors
        // to be visible.
        return v != null && v.isShown();
    }
}
