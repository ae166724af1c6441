/*
 * Drives the full-screen player end to end with the TV remote. A tile or a built intent starts
 * ZalvenoPlayerActivity, which fetches play information from the test server, plays through
 * Robolectric's MediaPlayer shadow, and answers keys with dialogs, a seek bar, a menu and toasts.
 * setUp records how many requests the shared server has already served, so requests() counts only
 * this test's traffic. It also collects every created MediaPlayer, so player() returns the newest
 * one after a rate change or a replay. Keys go through Remote to the front window, so an open
 * dialog receives them. Favourites and history are read back from RecordStore.
 */
package com.zalveno.qdguanghan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TextView;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.page.item.PageFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import app.core.data.net.api.model.content.ContentItem;
import app.data.RecordItem;
import app.data.RecordStore;
import stub.StubServer;
import testsupport.Host;
import testsupport.Playback;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi", shadows = {Playback.SurfaceViewWithSurface.class, Playback.VideoViewWithPlayer.class,
        Playback.TextureViewWithSurface.class})
public class ZalvenoPlayerActivityTest {
    // Kept in creation order. A rate change or a replay creates a new player, so the last entry is
    // the current one.
    private final List<MediaPlayer> players = new ArrayList<>();
    private StubServer server;
    // The number of requests made by earlier tests on the shared server; requests() skips this
    // many.
    private int served;

    @Before
    public void setUp() {
        server = Host.server();
        served = server.requests().size();
        Playback.serveMedia(server);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Touch mode is off, so DPAD keys move focus as they would on a TV.
        Host.noTouch();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private MediaPlayer player() {
        // Fails with IndexOutOfBoundsException if no player exists yet, so call it only after
        // playback has started.
        return players.get(players.size() - 1);
    }

    private DataSource media(String name) {
        // Builds the server base followed by media/ and the file name, e.g. media/v4001-1-2.mp4,
        // in the form the player's data source is compared against.
        return DataSource.toDataSource(server.base() + "media/" + name);
    }

    private RecordItem record(String type, String id) {
        // A linear scan that returns the first record matching both type and content id, or null
        // if none matches.
        for (RecordItem r : RecordStore.getAllRecords(app())) {
            if (r.getRecordType().equals(type) && r.getContentId().equals(id)) {
                return r;
            }
        }
        return null;
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns "" when no dialog is showing, so a wait on dialogText only succeeds against a
        // dialog that is actually open. The dialog's texts are joined as the expected strings
        // show.
        return d != null && d.isShowing() ? Host.texts(d.getWindow().getDecorView()) : "";
    }

    @Test
    public void aVideoTilePlaysPausesKeepsAFavouriteSeeksChangesQualityAndExitsIntoHistory() throws Exception {
        // open() must return true and start the player on the application context. The test then
        // hands that started intent to the activity controller itself.
        assertTrue(PageFactory.getInstance().createPage(Host.tile("v4001"), app()).open());
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(ZalvenoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        ZalvenoPlayerActivity player = Robolectric.buildActivity(ZalvenoPlayerActivity.class, intent).setup().get();

        // SeriesRequest, then PlayRequest: the stored rate (0) is not offered, so the server's first.
        Host.waitUntil("playing", () -> player.getPlayer().isPlaying());
        assertEquals(media("v4001-1-1.mp4"), shadowOf(player()).getDataSource());

        // CENTER pauses playback and opens the pause dialog. Its title comes first in the text,
        // followed by the buttons in order.
        Remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(player.getPlayer().isPlaying());
        assertEquals("播放已暂停 | 收藏 | 继续 | 退出", dialogText());
        // The dialog's first button keeps the item as a favourite; 继续 resumes.
        Remote.press(KeyEvent.KEYCODE_DPAD_LEFT);
        // Focus starts on the resume button, so one LEFT reaches the favourite button. Pressing it
        // changes that button's label and stores a favourite record.
        Remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("播放已暂停 | 已收藏 | 继续 | 退出", dialogText());
        assertNotNull(record("favorite", "v4001"));
        // RIGHT returns focus to the resume button before CENTER resumes playback.
        Remote.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        Remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(player.getPlayer().isPlaying());

        // The first RIGHT shows the seek bar and the header, which names the programme by its id;
        // the next moves it 30 s on, and the seek follows.
        Remote.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("v4001", ((TextView) player.findViewById(R.id.promptTitle1)).getText().toString());
        Remote.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // The seek completes later, so the test waits for the new position rather than asserting
        // it at once.
        Host.waitUntil("the seek", () -> player().getCurrentPosition() >= 30000);

        // BACK closes the seek bar; MENU opens the menu, whose first row lists the rates.
        Remote.press(KeyEvent.KEYCODE_BACK);
        Remote.press(KeyEvent.KEYCODE_MENU);
        Remote.press(KeyEvent.KEYCODE_DPAD_DOWN);
        // The front window's text is used as the failure message, so a missing rate row reports
        // what was actually shown.
        assertTrue(Host.texts(Remote.front()), Host.texts(Remote.front()).contains("视频质量 | 清晰 | 高清"));
        // RIGHT moves from the current rate to the second. The new player must both use the -2
        // file and keep the position past 30 s.
        Remote.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        Remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        Host.waitUntil("the other rate", () -> media("v4001-1-2.mp4").equals(shadowOf(player()).getDataSource())
                && player.getPlayer().isPlaying());
        assertTrue(player().getCurrentPosition() >= 30000);

        // The first BACK only shows the toast and leaves the activity running; the second BACK
        // finishes it.
        Remote.press(KeyEvent.KEYCODE_BACK);
        assertFalse(player.isFinishing());
        assertEquals("再按一次退出播放", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message_tv)).getText().toString());
        Remote.press(KeyEvent.KEYCODE_BACK);
        assertTrue(player.isFinishing());

        RecordItem history = record("history", "v4001");
        // Duration and position are stored as strings in the same milliseconds as
        // getCurrentPosition, so the position must be at least the 30000 reached by the seek.
        assertEquals("3600000", history.getDuration());
        assertTrue(history.getPosition(), Integer.parseInt(history.getPosition()) >= 30000);
    }

    private ZalvenoPlayerActivity play(String id, ContentItem.ContentType type) {
        // Builds the intent through PlayInfoFactory with the id passed as both of its first two
        // values and the remaining numbers and strings fixed.
        Intent intent = PlayInfoFactory.getInstance().buildIntent(app(), id, id, type, 1, 0, 0, "", "", "");
        return Robolectric.buildActivity(ZalvenoPlayerActivity.class, intent).setup().get();
    }

    /** How many of this test's requests contain the text. */
    private long requests(String line) {
        List<String> all = server.requests();
        // Matches by substring, so a short text such as api=GetPlayInfo counts every play-info
        // request for any content.
        return all.subList(served, all.size()).stream().filter(r -> r.contains(line)).count();
    }

    @Test
    public void aUrlTheServerDoesNotServeEndsInTheLoadFailureDialogAndItsReload() {
        // The server hands out the URL of a clip it does not have.
        ZalvenoPlayerActivity player = play("v1003", ContentItem.ContentType.MOVIE);
        Host.waitUntil("the load-failure dialog", () -> dialogText().equals("播放加载失败 | 重新加载 | 取消"));
        // Only one play-info request was made before the dialog, so the URL was fetched and it was
        // the clip itself that failed to load.
        assertEquals(1, requests("api=GetPlayInfo&tvid=&deviceid=&version=1.0&contentid=v1003"));

        // CENTER presses reload, which asks for play info again and ends in the same dialog, so
        // two requests are expected.
        Remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        Host.waitUntil("the reload", () -> requests("api=GetPlayInfo&tvid=&deviceid=&version=1.0&contentid=v1003") == 2
                && dialogText().startsWith("播放加载失败"));
        assertFalse(player.getPlayer().isPlaying());

        // RIGHT moves to cancel, and pressing it finishes the activity.
        Remote.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        Remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(player.isFinishing());
    }

    @Test
    public void theEndOfAClipOffersTheReplayFromTheStart() {
        ZalvenoPlayerActivity player = play("v5001", ContentItem.ContentType.NEWS);
        Host.waitUntil("playing", () -> player.getPlayer().isPlaying());
        // Kept to tell players apart: the replay must create a new MediaPlayer rather than restart
        // this one.
        MediaPlayer first = player();
        Host.waitUntil("the replay dialog", () -> dialogText().endsWith("重播 | 退出"));
        assertFalse(player.getPlayer().isPlaying());

        Remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        Host.waitUntil("playing again", () -> player.getPlayer().isPlaying() && player() != first);
        assertEquals(media("v5001-1-1.mp4"), shadowOf(player()).getDataSource());
        // A position under 2 s shows that the replay starts from the beginning, not from where the
        // clip ended.
        assertTrue(player().getCurrentPosition() < 2000);
    }

    @Test
    public void errorsShowTheirDialogs() {
        // No play info in the intent: no item, so the play-info error, without a reload.
        Intent bare = new Intent(app(), ZalvenoPlayerActivity.class).putExtra("action", "com.zalveno.action.content");
        // The action extra is present but carries no content, so there is no item to play.
        Robolectric.buildActivity(ZalvenoPlayerActivity.class, bare).setup();
        Host.waitUntil("the play-info error", () -> dialogText().equals("播放信息出错 | 取消"));

        // A channel whose programme has no lines (no gallery list): the load-failure dialog.
        play("v5001", ContentItem.ContentType.LIVE);
        Host.waitUntil("the load-failure dialog", () -> dialogText().equals("播放加载失败 | 重新加载 | 取消"));
        Remote.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        Remote.press(KeyEvent.KEYCODE_DPAD_CENTER);

        // No answer from the server: the network error, whose first button opens the settings.
        Host.pointAt(server.base() + "gone/");
        // After pointAt, API calls go under gone/, a path the server does not know, so the
        // play-info request gets no usable answer.
        ZalvenoPlayerActivity player = play("v4001", ContentItem.ContentType.SHOW);
        Host.waitUntil("the network error", () -> dialogText().endsWith("设置 | 退出"));
        Remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        // The wireless-settings intent is started from the application context, and the player
        // finishes along with it.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
        assertTrue(player.isFinishing());
    }

    @Test
    public void aLiveTilePlaysTheChannelLineOfTheChosenRate() throws Exception {
        assertTrue(PageFactory.getInstance().createPage(Host.tile("l6001"), app()).open());
        ZalvenoPlayerActivity player = Robolectric.buildActivity(ZalvenoPlayerActivity.class,
                shadowOf(app()).getNextStartedActivity()).setup().get();
        // The channel's lines come with its detail (no PlayRequest): rate 0, line 1.
        Host.waitUntil("playing", () -> player.getPlayer().isPlaying());
        assertEquals(media("l6001-1-0.mp4"), shadowOf(player()).getDataSource());
        // Zero play-info requests shows that the line's URL came with the channel detail.
        assertEquals(0, requests("api=GetPlayInfo"));

        // A live channel does not seek.
        Remote.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        Host.settle(1500);
        // Position is still under 10 s 1.5 s after RIGHT, whereas a 30 s seek would have put it
        // past 30 s.
        assertTrue(player().getCurrentPosition() < 10000);

        Remote.press(KeyEvent.KEYCODE_MENU);
        Remote.press(KeyEvent.KEYCODE_DPAD_DOWN);
        // The live channel offers a different pair of rates from the video above.
        assertTrue(Host.texts(Remote.front()), Host.texts(Remote.front()).contains("视频质量 | 流畅 | 高清"));
        Remote.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        Remote.press(KeyEvent.KEYCODE_DPAD_CENTER);
        // The channel keeps playing, now from the -2 file.
        Host.waitUntil("the line at the other rate", () -> media("l6001-1-2.mp4").equals(shadowOf(player()).getDataSource())
                && player.getPlayer().isPlaying());
    }
}
