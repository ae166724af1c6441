package com.zalveno.qdguanghan.page.item;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stub.StubServer;
import testsupport.Host;
import testsupport.Playback;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi", shadows = {Playback.SurfaceViewWithSurface.class, Playback.VideoViewWithPlayer.class,
        Playback.TextureViewWithSurface.class})
public class PlayUrlItemTest {
    private final List<MediaPlayer> players = new ArrayList<>();
    private StubServer server;
    private Activity page;

    @Before
    public void setUp() {
        server = Host.server();
        Playback.serveMedia(server);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        page = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** url=status of each row in the videoCache database. */
    private static List<String> cacheRows() {
        List<String> rows = new ArrayList<>();
        if (!app().getDatabasePath("videoCache").exists()) {
            return rows;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("videoCache").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT url, status FROM videoCache", null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + "=" + c.getInt(1));
            }
        } finally {
            db.close();
        }
        return rows;
    }

    @Test
    public void theAutoPlayTileCachesItsClipAndPlaysItInALoop() throws Exception {
        Item tile = PageFactory.getInstance().createPage(Host.tile("v3001"), page);
        assertTrue(tile instanceof PlayUrlItem);
        page.setContentView(tile.getView(0, null));

        String url = server.base() + "media/v3001-1-1.mp4";
        Host.waitUntil("the clip cached", () -> cacheRows().contains(url + "=1"));
        assertArrayEquals(Files.readAllBytes(new File("stubs/www/media/v3001-1-1.mp4").toPath()),
                Files.readAllBytes(new File(app().getCacheDir(), "v3001-1-1.mp4").toPath()));

        Host.waitUntil("playing", () -> players.size() == 1 && players.get(0).isPlaying());
        assertEquals(DataSource.toDataSource(url), shadowOf(players.get(0)).getDataSource());
        // The clip lasts 5 s; at its end it starts again.
        Host.waitUntil("played again", () -> players.size() == 2 && players.get(1).isPlaying());
        assertEquals(DataSource.toDataSource(url), shadowOf(players.get(1)).getDataSource());
    }

    @Test
    public void aClipTheServerDoesNotServeIsMarkedFailedAndNeverPlayed() throws Exception {
        page.setContentView(new PlayUrlItem(Host.tile("v1003"), page).getView(0, null));

        String url = server.base() + "media/v1003-1-0.mp4";
        Host.waitUntil("the download given up", () -> cacheRows().contains(url + "=-2"));
        Host.settle(6000);
        assertTrue(players.isEmpty());
        assertFalse(new File(app().getCacheDir(), "v1003-1-0.mp4").exists());
    }
}
