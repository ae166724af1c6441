/*
 * Robolectric tests for the catalog screen reached from the home screen's menu tile, run against
 * the stub server. setUp notes how many requests the server already holds, clears MemoryStore and
 * leaves touch mode so D-pad focus moves as on a TV. Each test gets the tile's Intent from
 * menuTileIntent(), starts the catalog with window focus through start(), and waits for the grid
 * before pressing keys with Host.press. The tests check grid counts, which page requests were
 * sent, the Intents started, stored history and Menu table rows, and that closing a detail page
 * leaves the cards' bitmaps unrecycled.
 */
package com.zalveno.qdguanghan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.ui.DetailItemView;
import com.zalveno.qdguanghan.page.item.PageFactory;
import com.zalveno.tvui.volley.RecyclingBitmapDrawable;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.core.data.net.api.model.content.ContentItem;
import app.core.framework.db.ContentTable;
import app.data.MemoryStore;
import app.data.RecordStore;
import sdk.common.net.protocol.api.model.CategoryModel;
import stub.StubServer;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class CatalogActivityTest {
    private StubServer server;
    private Application app;
    /**
     * The server's request count before this test; requests() skips that many, so it counts only
     * this test's requests.
     */
    private int seen;

    @Before
    public void setUp() {
        server = Host.server();
        seen = server.requests().size();
        app = RuntimeEnvironment.getApplication();
        MemoryStore.getInstance().clear();
        // A TV's windows are not in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    /** The Intent the home's "电影频道" menu tile starts, taken from the tile's own open(). */
    private Intent menuTileIntent() throws Exception {
        // The page built from the tile starts the catalog through its own open(); the test keeps
        // that Intent instead of letting it launch.
        PageFactory.getInstance().createPage(Host.tile("m9001"), app).open();
        return shadowOf(app).getNextStartedActivity();
    }

    private static CatalogActivity start(Intent intent) {
        // Focus moves from keys depend on the window having focus, so start() gives it focus right
        // after setup.
        ActivityController<CatalogActivity> c = Robolectric.buildActivity(CatalogActivity.class, intent).setup();
        c.windowFocusChanged(true);
        return c.get();
    }

    /** A remote key as the window delivers it (arrow keys no view takes move the focus). */
    private long requests(String part) {
        // Counts this test's requests whose text contains part. For example, requests("pageno=3")
        // equal to 0 means no third page was asked for.
        return server.requests().stream().skip(seen).filter(r -> r.contains(part)).count();
    }

    @Test
    public void aMenuTileOpensTheCatalogItsChildMenusPageAndACardOpensItsDetail() throws Exception {
        CatalogActivity catalog = start(menuTileIntent());
        ExpandableListView menus = catalog.findViewById(R.id.expandlist);
        GridView grid = catalog.findViewById(R.id.rightGridView);
        // The first child menu fills one page of 20 items.
        Host.waitUntil("the first child menu's page", () -> grid.getCount() == 20);
        assertEquals("电影", ((TextView) catalog.findViewById(R.id.catalog_title_name)).getText().toString());
        assertEquals(4, menus.getExpandableListAdapter().getGroupCount());
        assertEquals("全部", ((TextView) menus.getChildAt(0).findViewById(R.id.title)).getText().toString());

        // DOWN moves from the first child menu to the second, 科幻, whose list has 7 items.
        Host.press(catalog, KeyEvent.KEYCODE_DPAD_DOWN, 300);
        Host.waitUntil("科幻's items", () -> grid.getCount() == 7);
        // Its first card shows the same film as before the switch, with its picture again.
        Host.waitUntil("the first card's picture", () -> ((DetailItemView) grid.getChildAt(0)).getForegroundView().getDrawable() != null);
        Host.press(catalog, KeyEvent.KEYCODE_DPAD_UP, 300);
        // Checked straight after the press with no wait, so the first menu's 20 items come back at
        // once.
        assertEquals(20, grid.getCount());

        // RIGHT moves the focus from the menu list into the grid.
        Host.press(catalog, KeyEvent.KEYCODE_DPAD_RIGHT, 300);
        assertTrue(grid.hasFocus());
        // Three DOWN presses reach the last loaded rows, which asks for page 2. The grid then
        // grows from 20 to 21.
        for (int i = 0; i < 3; i++) {
            Host.press(catalog, KeyEvent.KEYCODE_DPAD_DOWN, 300);
        }
        Host.waitUntil("the next page", () -> grid.getCount() == 21);
        // Exactly one request for page 2 of menu 3011 and none for page 3, so reaching the end
        // loads each page only once.
        assertEquals(1, requests("pageno=2&pagesize=20&menuid=3011"));
        assertEquals(0, requests("pageno=3"));

        // Captured before the press, because the detail Intent and the history record must carry
        // this card's id.
        ContentItem card = (ContentItem) grid.getSelectedItem();
        Host.press(catalog, KeyEvent.KEYCODE_DPAD_CENTER, 300);
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(card.getContentId(), detail.getStringExtra("contentid"));
        assertTrue(RecordStore.hasRecord(app, "history", card.getContentId()));

        // The search icon opens SearchActivity.
        catalog.findViewById(R.id.activity_main_search_img).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aClosedDetailPageLeavesTheCardsPicturesToTheCatalog() throws Exception {
        CatalogActivity catalog = start(menuTileIntent());
        GridView grid = catalog.findViewById(R.id.rightGridView);
        // The wait is on the last visible card, so the cards' pictures are loaded before the
        // detail opens.
        Host.waitUntil("the cards' pictures", () -> cardPicture(grid, grid.getChildCount() - 1) != null);
        Host.press(catalog, KeyEvent.KEYCODE_DPAD_RIGHT, 300);
        Host.press(catalog, KeyEvent.KEYCODE_DPAD_CENTER, 300);
        // The detail is built from the Intent the centre key started and runs in the same process
        // as the catalog.
        ActivityController<ContentActivity> detail = Robolectric.buildActivity(ContentActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ViewGroup recommended = detail.get().findViewById(R.id.recommed);
        Host.waitUntil("the recommendations' pictures", () -> recommended.getChildCount() == 1
                && ((ImageView) recommended.findViewById(R.id.reimage)).getDrawable() != null);
        // The detail's teardown must not recycle the bitmaps the catalog's cards still draw, and
        // the loop below checks each one.
        detail.pause().stop().destroy();
        for (int i = 0; i < grid.getChildCount(); i++) {
            assertFalse("card " + i, cardPicture(grid, i).isRecycled());
        }
    }

    /**
     * Returns the bitmap only when the foreground is a RecyclingBitmapDrawable, and null for no
     * picture or any other drawable.
     */
    private static Bitmap cardPicture(GridView grid, int i) {
        Drawable d = ((DetailItemView) grid.getChildAt(i)).getForegroundView().getDrawable();
        return d instanceof RecyclingBitmapDrawable ? ((RecyclingBitmapDrawable) d).getBitmap() : null;
    }

    @Test
    public void aChildMenuNewerThanTheStoredOneShowsTheNewBadgeUntilSeen() throws Exception {
        // 科幻 was stored when its timestamp was 0; the server's is 1. 剧情 was never stored.
        CategoryModel.ContentProvider seen = new CategoryModel.ContentProvider();
        // The stored row has id 3012 and timestamp 0, older than the server's 1.
        seen.readJson(new JSONObject().put("id", "3012").put("parentId", "301").put("title", "科幻").put("timestamp", 0));
        ContentTable menuTable = Wellenia.getInstance().getDatabase().getTable("Menu");
        // Saved under the condition menuid=?, keyed on the same id the catalog reads.
        menuTable.save(seen, "menuid=?", new String[]{"3012"});

        CatalogActivity catalog = start(menuTileIntent());
        ExpandableListView menus = catalog.findViewById(R.id.expandlist);
        GridView grid = catalog.findViewById(R.id.rightGridView);
        Host.waitUntil("the child menus", () -> grid.getCount() == 20);
        // Child 0 shows no badge, child 1 (科幻, stored with an older timestamp) shows one, and
        // child 2 shows none even though it was never stored.
        assertEquals(View.GONE, menus.getChildAt(0).findViewById(R.id.notifyIcon).getVisibility());
        assertEquals(View.VISIBLE, menus.getChildAt(1).findViewById(R.id.notifyIcon).getVisibility());
        assertEquals(View.GONE, menus.getChildAt(2).findViewById(R.id.notifyIcon).getVisibility());
        // Menu 3013 had no row before the catalog opened and has one now, so showing the menus
        // stores it.
        assertEquals(1, menuTable.query("menuid=?", new String[]{"3013"}).size());

        // Selecting 科幻 marks it seen: its current timestamp is stored and the badge goes.
        Host.press(catalog, KeyEvent.KEYCODE_DPAD_DOWN, 300);
        // The newer timestamp is stored as soon as the selection moves, before any wait.
        assertEquals(1, ((CategoryModel.ContentProvider) menuTable.query("menuid=?", new String[]{"3012"}).get(0)).getTimestamp());
        // The badge is checked only after 5200 ms of settled time.
        Host.settle(5200);
        assertEquals(View.GONE, menus.getChildAt(1).findViewById(R.id.notifyIcon).getVisibility());
    }
}
