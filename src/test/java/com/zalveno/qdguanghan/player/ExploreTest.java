package com.zalveno.qdguanghan.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.core.data.net.api.model.content.ContentItem;
import app.data.RecordItem;
import app.data.RecordStore;
import stub.StubServer;
import testsupport.Host;
import testsupport.Playback;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi", shadows = {Playback.SurfaceViewWithSurface.class, Playback.VideoViewWithPlayer.class,
        Playback.TextureViewWithSurface.class})
public class ExploreTest {
    @Test
    public void explore() {
        StubServer server = Host.server();
        Playback.serveMedia(server);
        Remote.noTouch();
        Intent intent = PlayInfoFactory.getInstance().buildIntent(RuntimeEnvironment.getApplication(), System.getProperty("cid", "v4001"), "x",
                ContentItem.ContentType.fromCode(System.getProperty("ctype", "4")), 1, 0, 0, "", "", "");
        ZalvenoPlayerActivity a = Robolectric.buildActivity(ZalvenoPlayerActivity.class, intent).setup().get();
        Host.waitUntil("playing", () -> a.getPlayer().isPlaying());
        for (String k : System.getProperty("keys", "").split(" ")) {
            if (k.isEmpty()) continue;
            int code = k.equals("C") ? KeyEvent.KEYCODE_DPAD_CENTER : k.equals("R") ? KeyEvent.KEYCODE_DPAD_RIGHT : k.equals("L") ? KeyEvent.KEYCODE_DPAD_LEFT : k.equals("U") ? KeyEvent.KEYCODE_DPAD_UP : k.equals("D") ? KeyEvent.KEYCODE_DPAD_DOWN : k.equals("M") ? KeyEvent.KEYCODE_MENU : k.equals("B") ? KeyEvent.KEYCODE_BACK : k.equals("P") ? KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE : k.equals("F") ? KeyEvent.KEYCODE_MEDIA_FAST_FORWARD : KeyEvent.KEYCODE_VOLUME_UP;
            Remote.press(code);
            Host.settle(1000);
            StringBuilder recs = new StringBuilder();
            for (RecordItem r : RecordStore.getAllRecords(a)) recs.append(r.getRecordType()).append(":").append(r.getContentId()).append(" ");
            System.out.println("KEY " + k + " playing=" + a.getPlayer().isPlaying() + " focus=" + Remote.front().findFocus() + " finishing=" + a.isFinishing() + " recs=" + recs + "\n   " + Remote.texts(Remote.front()));
        }
    }
}
