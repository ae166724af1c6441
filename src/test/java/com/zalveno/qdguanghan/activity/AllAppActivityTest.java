/*
 * Tests the all-apps grid: which installed apps it lists under the black and white list, what a
 * click starts and records, and how apps added while the screen is open are marked new and later
 * reordered. setUp installs the device's apps and stores the list parsed from the server's
 * "applists" object in MemoryStore under the class name of AppBlackWhiteListResult; tearDown
 * clears MemoryStore so the next test reads its own list.
 */
package com.zalveno.qdguanghan.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.ui.AppGridItemView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.data.MemoryStore;
import app.data.RecordItem;
import app.data.RecordStore;
import app.store.core.net.api.response.AppBlackWhiteListResult;
import testsupport.Installer;
import stub.StubServer;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class AllAppActivityTest {

    @After
    public void tearDown() {
        // MemoryStore outlives a single test, so without clearing, this test's list would still be
        // there for the next.
        MemoryStore.getInstance().clear();
    }

    @Before
    public void setUp() throws Exception {
        StubServer server = Host.server();
        Installer.installDevice();
        AppBlackWhiteListResult list = new AppBlackWhiteListResult();
        list.readJson(server.object("applists"));
        // The key is the class's name, the same key the grid's list is read under.
        MemoryStore.getInstance().put(AppBlackWhiteListResult.class.getName(), list);
    }

    /** Started as the app page's "all apps" indicator starts it. */
    private static AllAppActivity open() {
        AllAppActivity activity = Robolectric.buildActivity(AllAppActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AllAppActivity.class)).setup().get();
        // settle lets work posted on the main looper finish before the grid is read.
        Host.settle(100);
        return activity;
    }

    /** Title of each cell, with " new" when its new mark shows. */
    private static List<String> cells(AllAppActivity activity) {
        ViewGroup grid = activity.findViewById(R.id.all_app_gridV);
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            AppGridItemView cell = (AppGridItemView) grid.getChildAt(i);
            // The third child of a cell is its new mark; a visible mark adds " new" to the title.
            boolean isNew = cell.getChildAt(2).getVisibility() == View.VISIBLE;
            cells.add(cell.getTitleView().getText() + (isNew ? " new" : ""));
        }
        return cells;
    }

    @Test
    public void listsTheAllowedAppsAndAClickStartsOneAndRecordsIt() {
        AllAppActivity activity = open();
        // Only the two allowed apps are listed, in this order.
        assertEquals(Arrays.asList("天气通", "记事本"), cells(activity));

        ViewGroup grid = activity.findViewById(R.id.all_app_gridV);
        grid.getChildAt(1).performClick();
        // A click starts the app's launcher activity by component with ACTION_MAIN and writes a
        // history record for its package, read back as the first record.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.notes", "com.example.notes.MainActivity"), started.getComponent());
        assertEquals(Intent.ACTION_MAIN, started.getAction());

        RecordItem history = RecordStore.getAllRecords(activity).get(0);
        assertEquals("history", history.getRecordType());
        assertEquals("com.example.notes", history.getPackageName());
    }

    @Test
    public void anAppInstalledMeanwhileIsMarkedNewUntilFiveSecondsHavePassed() {
        Installer.install("com.example.music", "音乐台", 1);
        broadcast("com.example.music");
        AllAppActivity activity = open();
        // The app installed before opening is listed last and marked new.
        assertEquals(Arrays.asList("天气通", "记事本", "音乐台 new"), cells(activity));

        Installer.install("com.example.video", "影院", 1);
        broadcast("com.example.video");
        // An app added while the grid is open goes to the front, marked new, without reopening the
        // screen.
        assertEquals(Arrays.asList("影院 new", "天气通", "记事本", "音乐台 new"), cells(activity));

        // Advancing the main looper by five seconds clears both new marks and keeps the order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(Arrays.asList("影院", "天气通", "记事本", "音乐台"), cells(activity));
        // A freshly opened grid places the later-added video app second, between the two allowed
        // apps.
        assertEquals(Arrays.asList("天气通", "影院", "记事本", "音乐台"), cells(open()));
    }

    private static void broadcast(String pkg) {
        // The package-added broadcast carries the package name in a package: URI, as the system
        // sends it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        Host.settle(100);
    }
}
