/*
 * Robolectric tests for the content detail screen, opened with ContentActivity.launch from a plain
 * home Activity and run against the stub server. open() builds the detail from the launched
 * Intent, gives it window focus and waits until its progress layout is gone. The tests read
 * titles, prices and recommendation cards, then use clicks or remote keys on the play buttons and
 * the episode dialog. They check the Intent started for ZalvenoPlayerActivity by its "playInfo"
 * JSON. press() sends keys straight into a window's ViewRootImpl, so the episode dialog's window
 * can receive keys as well.
 */
package com.zalveno.qdguanghan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.GridView;
import android.widget.TextView;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.player.ZalvenoPlayerActivity;
import com.zalveno.qdguanghan.ui.SeriesDialog;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadow.api.Shadow;

import app.api.request.GetAds;
import app.config.AppConfig;
import app.data.MemoryStore;
import base.app.api.protocol.common.model.AdProvider;
import lib.core.protocol.ApiRequest;
import lib.core.protocol.AppInstallCallback;
import lib.core.protocol.Request;
import stub.StubServer;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class ContentActivityTest {
    private StubServer server;
    private Activity home;

    @Before
    public void setUp() {
        server = Host.server();
        // A TV's windows are not in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // Empty memory means no ads unless a test loads them, as the series test does.
        MemoryStore.getInstance().clear();
        // A plain activity acting as the launching screen, whose shadow records the detail Intent.
        home = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private ContentActivity open(String contentId) {
        // launch() only starts the Intent from home; the detail is built from it on the next line.
        ContentActivity.launch(home, contentId);
        ActivityController<ContentActivity> c = Robolectric.buildActivity(ContentActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        c.windowFocusChanged(true);
        ContentActivity detail = c.get();
        // The progress layout is GONE both after a good load and after the failed load of v9999,
        // so open() returns in both cases.
        Host.waitUntil("the detail", () -> detail.findViewById(R.id.detail_play_progress_LinLay).getVisibility() == View.GONE);
        return detail;
    }

    /** A remote key, as the window manager hands it to the focused window. */
    private static void press(View window, int code) {
        // Keys are dispatched into the window's root so they reach its focused view, whether that
        // window belongs to the activity or to a dialog.
        ViewRootImpl root = window.getViewRootImpl();
        if (!window.hasWindowFocus()) {
            ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(true);
        }
        // DOWN and UP share a down time; the UP event is timed 50 ms later, and 100 ms are then
        // settled so the key's effects are applied.
        long now = SystemClock.uptimeMillis();
        root.dispatchInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        root.dispatchInputEvent(new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, code, 0));
        Host.settle(100);
    }

    private static String text(Activity a, int id) {
        // Looks the id up from the activity's decor view; the View overload serves lookups inside
        // a single recommendation card.
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Asserts that the recommendation layout holds exactly one child and returns it; the cards are
     * that child's children.
     */
    private static ViewGroup recommendations(ContentActivity detail) {
        ViewGroup layout = detail.findViewById(R.id.recommed);
        assertEquals(1, layout.getChildCount());
        return (ViewGroup) layout.getChildAt(0);
    }

    /**
     * Asserts the Intent targets the player, then parses its "playInfo" string extra.
     */
    private static JSONObject playInfo(Intent player) throws Exception {
        assertEquals(ZalvenoPlayerActivity.class.getName(), player.getComponent().getClassName());
        return new JSONObject(player.getStringExtra("playInfo"));
    }

    @Test
    public void aSeriesShowsItsDetailAndPlaysTheEpisodePickedAtTheClarityChosen() throws Exception {
        // The ads the home screen keeps in memory.
        new GetAds(home, AppConfig.getInstance()).execute(new ApiRequest(new AppInstallCallback() {
            public void onDataLoaded(Request r) {
                MemoryStore.getInstance().put(AdProvider.class.getName(), r.getResult());
            }

            public void onProtocolFailed(Request r) {
            }

            public void onHttpFailed(Request r) {
            }
        }));
        // The detail is opened only after this, so the ad reads the stored ads when the page is
        // built.
        Host.waitUntil("the ads", () -> MemoryStore.getInstance().get(AdProvider.class.getName()) != null);

        ContentActivity detail = open("v2001");
        assertEquals("长安人家", text(detail, R.id.title_dec));
        // The series has 12 episodes, and the hint shows the twelfth.
        assertEquals("第12集 / 共12集", text(detail, R.id.detailplay_series_hint_tv));
        assertEquals("主演：刘洋, 何琳", text(detail, R.id.detail_play_actor_tv));
        assertEquals("导演：郑和平", text(detail, R.id.detail_play_director_tv));
        assertEquals("免费", text(detail, R.id.detail_play_hd_price_tv));
        // Each clarity has its own price; the first reads 免费.
        assertEquals("1.50元", text(detail, R.id.detail_play_cd_price_tv));
        assertEquals(4, recommendations(detail).getChildCount());

        // The right-hand image is the ad. It opens LinkActivity with the stub server's member page
        // and v2002 as its content id.
        detail.findViewById(R.id.rightImage).performClick();
        Intent ad = shadowOf(detail).getNextStartedActivity();
        assertEquals(LinkActivity.class.getName(), ad.getComponent().getClassName());
        assertEquals(server.base() + "member.html", ad.getStringExtra("linkUrl"));
        assertEquals("v2002", ad.getStringExtra("contentID"));

        // The play buttons hold the focus, on the first (流畅); the third (高清) is chosen.
        press(detail.getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_RIGHT);
        press(detail.getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_RIGHT);
        // For a series, the centre key opens the episode dialog instead of playing.
        press(detail.getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_CENTER);
        SeriesDialog episodes = (SeriesDialog) ShadowDialog.getLatestDialog();
        assertTrue(episodes.isShowing());
        GridView grid = episodes.findViewById(R.id.series_dialog_gridv);
        assertEquals(12, grid.getAdapter().getCount());
        // Two RIGHT presses move from the first episode cell to the third, and the centre key
        // plays it and closes the dialog.
        press(episodes.getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_RIGHT);
        press(episodes.getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_RIGHT);
        press(episodes.getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(episodes.isShowing());
        JSONObject play = playInfo(shadowOf(detail).getNextStartedActivity());
        assertEquals("v2001", play.getString("contentId"));
        // The third episode plays with sourceIndex 3, at the tagRate 2 of the chosen button.
        assertEquals(3, play.getInt("sourceIndex"));
        assertEquals(2, play.getInt("tagRate"));
    }

    @Test
    public void aMoviePlaysAtOnceAndARecommendationReloadsThePageInFull() throws Exception {
        ContentActivity detail = open("v1001");
        assertEquals("3.00元", text(detail, R.id.detail_play_hd_price_tv));
        // The price unit shows for a priced movie and hides for a free one, as checked after the
        // switch below.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.detail_play_hd_price_unit_tv).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.detailplay_series_hint_tv).getVisibility());
        // Eight recommended, six shown.
        assertEquals(6, recommendations(detail).getChildCount());

        // A movie opens no episode dialog; it plays at once with sourceIndex 0.
        detail.findViewById(R.id.detail_play_cd_linLay).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        JSONObject play = playInfo(shadowOf(detail).getNextStartedActivity());
        assertEquals("v1001", play.getString("contentId"));
        assertEquals(0, play.getInt("sourceIndex"));
        assertEquals(3, play.getInt("tagRate"));

        // 长安人家, a series with its own prices and recommendations, replaces what was shown.
        recommendations(detail).getChildAt(2).findViewById(R.id.recomm).performClick();
        Host.waitUntil("the recommended detail", () -> "长安人家".equals(text(detail, R.id.title_dec)));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.detailplay_series_hint_tv).getVisibility());
        assertEquals("免费", text(detail, R.id.detail_play_hd_price_tv));
        assertEquals(View.GONE, detail.findViewById(R.id.detail_play_hd_price_unit_tv).getVisibility());
        assertEquals(4, recommendations(detail).getChildCount());
        // The new page's first recommendation is 青春协奏曲.
        assertEquals("青春协奏曲", text(recommendations(detail).getChildAt(0), R.id.retitle));

        // and a movie after it shows no episode count.
        recommendations(detail).getChildAt(1).findViewById(R.id.recomm).performClick();
        Host.waitUntil("the movie", () -> "父亲的船".equals(text(detail, R.id.title_dec)));
        assertEquals(View.GONE, detail.findViewById(R.id.detailplay_series_hint_tv).getVisibility());
        // Two reloads in a row leave the activity open.
        assertFalse(detail.isFinishing());
    }

    @Test
    public void aClarityButtonPlaysTheRateOfItsOwnPriceItem() throws Exception {
        // 山海之间 is offered at 清晰 only, the first and only item of its price list.
        ContentActivity detail = open("v1002");
        // With a single price item, the fd button is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.detail_play_fd_linLay).getVisibility());
        detail.findViewById(R.id.detail_play_sd_linLay).performClick();
        // The sd button plays tagRate 1, the rate of its own price item.
        assertEquals(1, playInfo(shadowOf(detail).getNextStartedActivity()).getInt("tagRate"));
    }

    @Test
    public void anUnknownContentEndsInTheFailureToast() {
        ContentActivity detail = open("v9999");
        // The detail request was sent with GetSeriesDetail and this content id, so the failure
        // comes from the answer.
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("api=GetSeriesDetail") && r.contains("contentid=v9999")));
        // The toast uses a custom view, and its text is read from R.id.message_tv.
        assertEquals("数据解析错误", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message_tv)).getText().toString());
        // No data was shown, so the title stays empty.
        assertEquals("", text(detail, R.id.title_dec));
    }
}
