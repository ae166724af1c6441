/*
 * Checks the hand-over between a small preview and ZalvenoPlayerActivityV2. The full screen reuses
 * the preview's player controller and the global SurfaceTexture instead of making new ones, and on
 * exit gives them back so that the preview keeps playing. The lifecycle is driven by hand with
 * ActivityControllers in the order a device uses: screen-off, detail paused, full screen set up,
 * detail stopped, and on return the detail resumed before the full screen is stopped and
 * destroyed.
 */
package com.zalveno.qdguanghan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.TextureView;
import android.widget.TextView;

import com.zalveno.bylapps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.core.data.net.api.model.content.ContentItem;
import app.player.PlayItem;
import app.player.PlayViewBase;
import stub.StubServer;
import testsupport.Host;
import testsupport.Playback;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi", shadows = {Playback.SurfaceViewWithSurface.class, Playback.VideoViewWithPlayer.class,
        Playback.TextureViewWithSurface.class})
public class ZalvenoPlayerActivityV2Test {

    @Test
    public void theFullScreenTakesOverThePreviewsPlayerAndSurfaceAndGivesThemBack() {
        StubServer server = Host.server();
        Playback.serveMedia(server);
        // Holds one entry per created MediaPlayer. The count must stay at 1 across both screens,
        // which shows the player is shared.
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Host.noTouch();

        // A detail screen with the small preview playing.
        ActivityController<Activity> detail = Robolectric.buildActivity(Activity.class).setup();
        PlayViewV2 preview = new PlayViewV2(detail.get(), null);
        detail.get().setContentView(preview);
        // The preview's surface must exist before playback is started on it.
        Host.waitUntil("the preview's surface", () -> preview.getPlayController().getSurface() != null);
        PlayItem item = PlayInfoFactory.getInstance().createFromAction(detail.get(), "com.zalveno.action.content",
                PlayInfoFactory.getInstance().buildContentJson("v4001", "欢乐周末", ContentItem.ContentType.SHOW, 1, 0, 0, "", "", "").toString());
        assertTrue(preview.startPlayback(item));
        Host.waitUntil("the preview playing", () -> preview.getPlayController().isPlaying());

        // Its click: the full screen is started and the preview goes into screen-off.
        Intent intent = new Intent(detail.get(), ZalvenoPlayerActivityV2.class);
        intent.putExtra("showToastOnExit", true);
        intent.putExtra("smallToLarge", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        preview.enterScreenOff();
        detail.pause();
        ActivityController<ZalvenoPlayerActivityV2> fullScreen = Robolectric.buildActivity(ZalvenoPlayerActivityV2.class, intent).setup();
        detail.stop();
        ZalvenoPlayerActivityV2 full = fullScreen.get();

        // assertSame requires the very same controller object, not an equal copy.
        assertSame(preview.getPlayController(), full.getPlayer());
        TextureView texture = full.findViewById(R.id.surfaceView);
        // The full screen's TextureView displays the SurfaceTexture held globally by PlayViewBase.
        assertSame(PlayViewBase.getGlobalSurfaceTexture(), texture.getSurfaceTexture());
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());

        // The first RIGHT shows the seek bar and the second moves playback 30 s on.
        Remote.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        Remote.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        Host.waitUntil("the seek", () -> players.get(0).getCurrentPosition() >= 30000);

        // BACK closes the seek bar, then asks for a second BACK, which leaves the full screen.
        Remote.press(KeyEvent.KEYCODE_BACK);
        Remote.press(KeyEvent.KEYCODE_BACK);
        assertEquals("再按一次退出全屏播放", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message_tv)).getText().toString());
        Remote.press(KeyEvent.KEYCODE_BACK);
        assertTrue(full.isFinishing());
        // On exit the TextureView has been removed from its parent.
        assertEquals(null, texture.getParent());

        // Back on the detail screen, in a device's order: it resumes before the full screen goes.
        fullScreen.pause();
        detail.restart().start().resume();
        // onActivityResumed with the same item hands the player back to the preview. The full
        // screen is destroyed only after this, and playback must not stop in between.
        preview.onActivityResumed(detail.get(), item);
        fullScreen.stop().destroy();
        assertTrue(players.get(0).isPlaying());
        // Still one player, so nothing new was created on the way back.
        assertEquals(1, players.size());
    }
}
