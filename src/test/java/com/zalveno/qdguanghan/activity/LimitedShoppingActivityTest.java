/*
 * Robolectric tests of the flash-sale screen on a 1280x720 television configuration, driven
 * through the stub server and simulated remote keys. The screen is reached either from a catalog
 * tile whose menu has the FlashSale type, or from an intent carrying menu id, parent id and title
 * extras. It loads its sessions, labels each one as ended, running or coming, and shows a page of
 * product tiles per session. The tests check the labels and countdowns, that only tiles of a
 * running session open a product, the countdown overlay of a session about to start, paging of a
 * session's grid, and closing when a menu has no sessions.
 */
package com.zalveno.qdguanghan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.page.item.CatalogPageItem;
import com.zalveno.qdguanghan.ui.FlashSaleItemView2;
import com.zalveno.qdguanghan.ui.FlashSaleWideItemView;
import com.zalveno.qdguanghan.ui.LimitedShoppingContainerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.core.data.net.api.model.content.ContentItem;
import app.data.MemoryStore;
import sdk.common.net.protocol.api.model.CategoryModel;
import stub.StubServer;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class LimitedShoppingActivityTest {

    @After
    public void forgetTheMenus() {
        // Removes the menus one test puts into MemoryStore, so they do not supply the sessions of
        // another test.
        MemoryStore.getInstance().clear();
    }

    /** Whether the server was asked for this since its request number `from`. */
    private static boolean asked(StubServer server, int from, String what) {
        // Requests before index from belong to earlier steps and are skipped; a match is a plain
        // substring test on each logged request.
        return server.requests().subList(from, server.requests().size()).stream().anyMatch(r -> r.contains(what));
    }

    private static String labels(Activity a) {
        return Host.texts(a.findViewById(R.id.limited_shopping_label));
    }

    /** The tiles of the session page in front, once they are bound. */
    private static ViewGroup tiles(Activity a) {
        LimitedShoppingContainerView pages = a.findViewById(R.id.limited_shopping_content);
        // A page counts as bound only once it has children and a price mark in its text, so an
        // empty or still-loading page is not returned.
        ShopTv.waitUntil("the session's tiles", () -> {
            View page = pages.findFirstFocusable();
            return page instanceof ViewGroup && ((ViewGroup) page).getChildCount() > 0
                    && Host.texts(page).contains("¥");
        });
        return (ViewGroup) pages.findFirstFocusable();
    }

    @Test
    public void aFlashSaleMenuShowsItsSessionsAndOpensProductsOfTheRunningOneOnly() throws Exception {
        StubServer server = Host.server();
        Host.noTouch();
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ContentItem tile = new ContentItem();
        // A tile of type 9 whose menu has menuType FlashSale; its background URL points at the
        // stub server, so the image load can be observed.
        tile.readJson(new JSONObject("{\"contentId\": \"m9002\", \"title\": \"限时抢购\", \"type\": \"9\", \"menu\": {\"id\": \"410\","
                + " \"parentId\": \"400\", \"title\": \"限时抢购\", \"type\": \"SubContent\", \"menuType\": \"FlashSale\","
                + " \"background\": \"" + server.base() + "img/flash-bg.png\"}}"));
        // open() starts the next screen from the home activity; that intent, read back from the
        // home's shadow, is what launches the flash-sale screen.
        new CatalogPageItem(tile, home).open();
        Activity flash = Robolectric.buildActivity(LimitedShoppingActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        View root = flash.getWindow().getDecorView();
        // The background counts as loaded once the frame's background has become a BitmapDrawable.
        ShopTv.waitUntil("the menu's background", () -> flash.findViewById(R.id.limited_shopping_frame).getBackground() instanceof BitmapDrawable);

        // Ended and coming sessions show their time range, the running one counts down to its end.
        ShopTv.waitUntil("the sessions", () -> labels(flash).contains("夜场"));
        String range = "\\d\\d日 \\d\\d:\\d\\d - \\d\\d日 \\d\\d:\\d\\d";
        assertTrue(labels(flash), labels(flash).matches(".*早场 \\| \\(已完结\\) \\| " + range + ".*"));
        // The pattern accepts any remaining time from 1时20分 to 1时29分 with any seconds, so the
        // check holds while the countdown runs.
        assertTrue(labels(flash), labels(flash).matches(".*午场 \\| \\(疯抢中\\) \\| 距结束：1时2\\d分\\d+秒.*"));
        assertTrue(labels(flash), labels(flash).matches(".*夜场 \\| \\(未开场\\) \\| " + range + ".*"));

        // The running session is in front: a wide first tile, then the others; OK opens one.
        ViewGroup running = tiles(flash);
        // The first tile of a page is a wide FlashSaleWideItemView, and the ones after it are
        // FlashSaleItemView2.
        assertTrue(running.getChildAt(0) instanceof FlashSaleWideItemView);
        assertTrue(running.getChildAt(1) instanceof FlashSaleItemView2);
        assertTrue(Host.texts(running).startsWith("多功能破壁料理机 | ¥399.00"));
        // DOWN moves the focus from the session labels into the tiles, as checked next, and CENTER
        // opens the focused tile.
        ShopTv.press(root, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(running.hasFocus());
        ShopTv.press(root, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent opened = shadowOf(flash).getNextStartedActivity();
        assertEquals(ShopDetailActivityV2.class.getName(), opened.getComponent().getClassName());
        assertEquals("s8103", opened.getStringExtra("contentid"));

        // A tile of the session that has not started stays shut.
        ShopTv.press(root, KeyEvent.KEYCODE_DPAD_UP);
        ShopTv.press(root, KeyEvent.KEYCODE_DPAD_RIGHT);
        ShopTv.press(root, KeyEvent.KEYCODE_DPAD_RIGHT);
        ViewGroup coming = tiles(flash);
        assertTrue(Host.texts(coming).startsWith("智能扫地机器人"));
        ShopTv.press(root, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(coming.hasFocus());
        ShopTv.press(root, KeyEvent.KEYCODE_DPAD_CENTER);
        // A coming session's tile takes the focus, but CENTER starts no activity.
        assertNull(shadowOf(flash).getNextStartedActivity());
    }

    @Test
    public void aSessionAboutToStartCountsDownFromTenThenOpens() throws Exception {
        StubServer server = Host.server();
        Host.noTouch();
        // The menus the launcher keeps: the sessions come from there, not from GetMenu.
        long now = System.currentTimeMillis();
        JSONArray sessions = new JSONArray()
                .put(new JSONObject().put("id", "412").put("parentId", "410").put("title", "午场")
                        .put("startTime", now - 60000).put("endTime", now + 3600000))
                .put(new JSONObject().put("id", "413").put("parentId", "410").put("title", "晚场")
                        .put("startTime", now + 4000).put("endTime", now + 3600000));
        CategoryModel menus = new CategoryModel();
        menus.readJson(new JSONObject().put("providers", new JSONArray().put(new JSONObject().put("id", "410")
                .put("parentId", "400").put("title", "限时抢购").put("menuType", "FlashSale").put("children", sessions))));
        // Stored under CategoryModel's class name, the key under which the screen finds these
        // menus instead of asking the server.
        MemoryStore.getInstance().put(CategoryModel.class.getName(), menus);
        Intent intent = new Intent().putExtra("com.zalveno.qdguanghan.activity.MENU.ID", "410")
                .putExtra("com.zalveno.qdguanghan.activity.MENU.PARENTID", "400")
                .putExtra("com.zalveno.qdguanghan.activity.MENU.TITLE", "限时抢购");
        // Only requests from here on are checked for GetMenu.
        int from = server.requests().size();
        Activity flash = Robolectric.buildActivity(LimitedShoppingActivity.class, intent).setup().get();
        View root = flash.getWindow().getDecorView();
        View overlay = flash.findViewById(R.id.limited_shopping_full_layout);

        // With 晚场 seconds from its start, the screen shows a countdown overlay for it, with its
        // button focused.
        ShopTv.waitUntil("the countdown overlay", () -> overlay.getVisibility() == View.VISIBLE);
        assertTrue(Host.texts(overlay).startsWith("晚场"));
        assertTrue(flash.findViewById(R.id.limited_shopping_countdown_button).hasFocus());
        assertTrue(labels(flash).contains("晚场 | (未开场) | 距开场："));
        // Once the start time passes, the overlay goes away and the same label switches from 距开场
        // to 距结束.
        ShopTv.waitUntil("the start", () -> overlay.getVisibility() == View.GONE);
        assertTrue(labels(flash).contains("晚场 | (疯抢中) | 距结束："));
        // The sessions came from MemoryStore, so no GetMenu request was made.
        assertFalse(asked(server, from, "api=GetMenu"));

        ShopTv.press(root, KeyEvent.KEYCODE_DPAD_RIGHT);
        tiles(flash);
        ShopTv.press(root, KeyEvent.KEYCODE_DPAD_DOWN);
        ShopTv.press(root, KeyEvent.KEYCODE_DPAD_CENTER);
        // After RIGHT and DOWN, the focused tile on the page in front is product s8108.
        assertEquals("s8108", shadowOf(flash).getNextStartedActivity().getStringExtra("contentid"));
    }

    @Test
    public void aSessionsGridAsksForItsNextPageNearItsLastRowsOnly() {
        StubServer server = Host.server();
        Host.noTouch();
        int from = server.requests().size();
        Activity flash = Robolectric.buildActivity(LimitedShoppingActivity.class,
                new Intent().putExtra("com.zalveno.qdguanghan.activity.MENU.ID", "410")).setup().get();
        View root = flash.getWindow().getDecorView();
        // The running session's page in front is a RecyclerView grid.
        RecyclerView grid = (RecyclerView) tiles(flash);
        // The running session sells 23 products, 20 to a page: rows of 4, 5, 5, 5 and 1.
        assertEquals(20, grid.getAdapter().getItemCount());
        ShopTv.press(root, KeyEvent.KEYCODE_DPAD_DOWN);
        ShopTv.press(root, KeyEvent.KEYCODE_DPAD_DOWN);
        // After two DOWN presses the focus is still short of the last rows, and page 2 has not
        // been requested.
        assertFalse(asked(server, from, "pageno=2&pagesize=20&menuid=412"));
        ShopTv.press(root, KeyEvent.KEYCODE_DPAD_DOWN);
        // The third DOWN is the first that brings the request for page 2, whose 3 products make 23
        // in all.
        ShopTv.waitUntil("the second page", () -> grid.getAdapter().getItemCount() == 23);
        ShopTv.press(root, KeyEvent.KEYCODE_DPAD_DOWN);
        ShopTv.press(root, KeyEvent.KEYCODE_DPAD_DOWN);
        // Gives any further page request time to be sent before checking that none was; 23
        // products fill only two pages.
        ShopTv.settle(500);
        assertFalse(asked(server, from, "pageno=3&pagesize=20&menuid=412"));
        // A product from page 2 is now bound in the grid.
        assertTrue(Host.texts(grid).contains("负离子吹风机 | ¥129.00"));
    }

    @Test
    public void aMenuWithoutSessionsClosesTheScreen() {
        Host.server();
        Activity flash = Robolectric.buildActivity(LimitedShoppingActivity.class,
                new Intent().putExtra("com.zalveno.qdguanghan.activity.MENU.ID", "304")).setup().get();
        Host.waitUntil("the screen closed", flash::isFinishing);
        // The toast text is compared exactly as the screen shows it.
        assertEquals("没用可显示数据", ShadowToast.getTextOfLatestToast());
    }
}
