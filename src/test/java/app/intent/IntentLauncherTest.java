/*
 * Tests how start descriptions from content tiles and JSON text become Android starts under
 * Robolectric: an activity start that leads to playback, a service start with extras, a broadcast
 * for other start types, and inputs that start nothing. The first test follows the intent from the
 * page's open() into a built player activity and checks the media source it played. The second
 * calls IntentLauncher.startFromJson directly and reads the shadow application's queues of started
 * services, sent broadcasts and started activities.
 */
package app.intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;

import com.zalveno.qdguanghan.page.item.PageFactory;
import com.zalveno.qdguanghan.player.ZalvenoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import app.core.data.net.api.model.content.ContentItem;
import stub.StubServer;
import testsupport.Host;
import testsupport.Playback;

/**
 * The television landscape qualifiers and the playback shadows from testsupport let the player
 * activity get a surface and a media player inside the JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi", shadows = {Playback.SurfaceViewWithSurface.class, Playback.VideoViewWithPlayer.class,
        Playback.TextureViewWithSurface.class})
public class IntentLauncherTest {

    // Robolectric's application for the current test; every launch and every shadow queue read
    // here goes through it.
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void aTileWithAnActionStartsThePlayerOnItsUrl() throws Exception {
        StubServer server = Host.server();
        Playback.serveMedia(server);
        List<MediaPlayer> players = new ArrayList<>();
        // Each MediaPlayer that Robolectric creates is kept, so the last one can be asked which
        // data source the player set.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ContentItem tile = Host.tile("v3002");

        // The tile's action is a start description: the player's URL action, its extras and flags.
        assertTrue(PageFactory.getInstance().createPage(tile, app()).open());
        // getNextStartedActivity removes the intent from the shadow queue, so it is read once here
        // and then reused to build the player.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(ZalvenoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.zalveno.action.player", intent.getStringExtra("action"));
        assertTrue(intent.getBooleanExtra("showToastOnExit", false));
        assertEquals("v3002", intent.getStringExtra("from"));
        // assertEquals on getFlags demands exactly these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());

        // setup() runs create, start and resume; the wait below is needed because playback starts
        // asynchronously.
        ZalvenoPlayerActivity player = Robolectric.buildActivity(ZalvenoPlayerActivity.class, intent).setup().get();
        Host.waitUntil("playing", () -> player.getPlayer().isPlaying());
        // The last created player is the one the activity used; the expected source is the
        // server's URL for the first media of v3002.
        assertEquals(DataSource.toDataSource(server.base() + "media/v3002-1-1.mp4"),
                shadowOf(players.get(players.size() - 1)).getDataSource());
        assertEquals("精彩片花", player.getPlayer().getCurrentItem().getName());
    }

    @Test
    public void servicesBroadcastsAndDescriptionsThatStartNothing() {
        // A start_service description names its component by package and class, and each extras
        // entry gives one string extra from key_name and key_value.
        assertTrue(IntentLauncher.startFromJson(app(), "{\"start_type\":\"start_service\",\"package_name\":\"com.example.weather\","
                + "\"class_name\":\"com.example.weather.SyncService\",\"extras\":[{\"key_name\":\"city\",\"key_value\":\"101010100\"}]}"));
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals("com.example.weather.SyncService", service.getComponent().getClassName());
        assertEquals("101010100", service.getStringExtra("city"));

        // Any other start type is a broadcast, here of the channel list's action: extras only.
        assertTrue(IntentLauncher.startFromJson(app(), "{\"start_type\":\"notify\",\"action_name\":\"com.zalveno.action.refresh\","
                + "\"flags\":[{\"key_value\":\"32\"}]}"));
        // The last entry is taken because the shadow list holds every broadcast sent so far in the
        // test.
        Intent broadcast = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
        assertEquals("com.zalveno.action.refresh", broadcast.getAction());
        // Only the stopped-packages bit is checked, so other bits in the flags do not fail the
        // test.
        assertEquals(Intent.FLAG_INCLUDE_STOPPED_PACKAGES, broadcast.getFlags() & Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        // A play info without a start type, and text that is not JSON, start nothing.
        assertFalse(IntentLauncher.startFromJson(app(), "{\"playUrl\":\"http://127.0.0.1/media/x.mp4\"}"));
        assertFalse(IntentLauncher.startFromJson(app(), "playUrl"));
        // After the two refused calls, no activity may have been started; the earlier service and
        // broadcast sit in other queues and do not count.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
