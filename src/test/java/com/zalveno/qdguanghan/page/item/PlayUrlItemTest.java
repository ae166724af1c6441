/*
 * Checks the caching auto-play tile. A clip named by a tile is downloaded into the app's cache
 * directory and recorded with a status in the videoCache database, then played from the cached
 * file in a loop. setUp takes the shared test server, makes it serve media, and collects every
 * MediaPlayer that Robolectric creates, so the tests can count players and read their data
 * sources. cacheRows reads the database directly and autoPlayTile walks the view tree, so caching
 * and display are observed from outside. tearDown clears MemoryStore so that home-screen lists do
 * not leak between tests.
 */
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
import android.view.View;
import android.view.ViewGroup;

import com.zalveno.qdguanghan.activity.MainActivity;
import com.zalveno.qdguanghan.ui.CachedVideoView;

import org.junit.After;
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
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.data.MemoryStore;
import stub.StubServer;
import testsupport.Host;
import testsupport.Playback;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi", shadows = {Playback.SurfaceViewWithSurface.class, Playback.VideoViewWithPlayer.class,
        Playback.TextureViewWithSurface.class})
public class PlayUrlItemTest {
    // Filled by the create listener in creation order. A loop that makes a new player for each
    // pass therefore shows up as a second entry.
    private final List<MediaPlayer> players = new ArrayList<>();
    private StubServer server;
    private Activity page;

    @Before
    public void setUp() {
        server = Host.server();
        Playback.serveMedia(server);
        // Registered before any page is built, so no player escapes the list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        page = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The home screen's lists stay out of later tests. */
    @After
    public void tearDown() {
        MemoryStore.getInstance().clear();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** url=status of each row in the videoCache database. */
    private static List<String> cacheRows() {
        List<String> rows = new ArrayList<>();
        // Before any download has been recorded the database file may not exist, and opening it
        // read-only would fail, so an empty list is returned instead.
        if (!app().getDatabasePath("videoCache").exists()) {
            return rows;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("videoCache").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT url, status FROM videoCache", null)) {
            while (c.moveToNext()) {
                // Each row becomes url=status. The tests then search for the clip's URL followed
                // by =1 once it is cached, or by =-2 once the download is given up.
                rows.add(c.getString(0) + "=" + c.getInt(1));
            }
        } finally {
            db.close();
        }
        return rows;
    }

    /** The shown auto-play tile under v, or null. */
    private static CachedVideoView autoPlayTile(View v) {
        // Only a shown CachedVideoView counts. The search is depth-first and returns the first
        // match in child order, or null once every branch is exhausted.
        if (v instanceof CachedVideoView && v.isShown()) {
            return (CachedVideoView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            CachedVideoView found = autoPlayTile(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theHomePagesAutoPlayTileCachesItsClipAndPlaysItInALoop() throws Exception {
        // A new process, whose first home page has not been built yet (other tests share this one).
        Field shown = PageFactory.class.getDeclaredField("menuShown");
        shown.setAccessible(true);
        shown.setBoolean(PageFactory.getInstance(), false);
        // The stand-in's 推荐 menu lists v3001, the first content marked auto-play.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.waitUntil("the auto-play tile", () -> autoPlayTile(home.getWindow().getDecorView()) != null);

        String url = server.base() + "media/v3001-1-1.mp4";
        // The status-1 row appears only once the download is recorded. The byte comparison that
        // follows proves the cache file is a complete copy of the served one.
        Host.waitUntil("the clip cached", () -> cacheRows().contains(url + "=1"));
        assertArrayEquals(Files.readAllBytes(new File("stubs/www/media/v3001-1-1.mp4").toPath()),
                Files.readAllBytes(new File(app().getCacheDir(), "v3001-1-1.mp4").toPath()));

        // It plays the cached copy.
        DataSource cached = DataSource.toDataSource(new File(app().getCacheDir(), "v3001-1-1.mp4").getAbsolutePath());
        // Exactly one player must exist and be playing, and its data source is the absolute path
        // of the cached file, not the server URL.
        Host.waitUntil("playing", () -> players.size() == 1 && players.get(0).isPlaying());
        assertEquals(cached, shadowOf(players.get(0)).getDataSource());
        // The clip lasts 5 s; at its end it starts again.
        Host.waitUntil("played again", () -> players.size() == 2 && players.get(1).isPlaying());
        // The second player is given the same cached path as the first.
        assertEquals(cached, shadowOf(players.get(1)).getDataSource());
    }

    @Test
    public void aClipTheServerDoesNotServeIsMarkedFailedAndNeverPlayed() throws Exception {
        // The item gets position 0 and a null recycled view, so it builds its own view, which
        // becomes the whole content of the activity.
        page.setContentView(new PlayUrlItem(Host.tile("v1003"), page).getView(0, null));

        String url = server.base() + "media/v1003-1-0.mp4";
        Host.waitUntil("the download given up", () -> cacheRows().contains(url + "=-2"));
        // After the -2 row appears, six more seconds pass so that a late start would show up. No
        // player may have been created and no file may be left in the cache.
        Host.settle(6000);
        assertTrue(players.isEmpty());
        assertFalse(new File(app().getCacheDir(), "v1003-1-0.mp4").exists());
    }
}
