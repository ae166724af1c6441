/*
 * A single Robolectric test follows the 购物 page's "查看更多" tile into the category screen and drives
 * it with the remote. A MoreItem built on a plain Activity supplies the Intent, and
 * CategoryActivity is started from it with window focus. D-pad presses then move across the label
 * strip, the product grid and its counter, and the right-edge prompt. The test also checks the one
 * extra page request, the product detail Intent, and that a recreated activity shows the same menu
 * again.
 */
package com.zalveno.qdguanghan.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.page.item.MoreItem;
import com.zalveno.qdguanghan.ui.CategoryRecyclerView;
import com.zalveno.qdguanghan.ui.LabelContainer;
import com.zalveno.qdguanghan.ui.PagesContainer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.data.MemoryStore;
import sdk.common.net.protocol.api.model.CategoryModel;
import stub.StubServer;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class CategoryActivityTest {

    private static String text(CategoryActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void moreOpensTheCategoryPagesThatPageCountAndOpenAProductDetail() throws Exception {
        StubServer server = Host.server();
        // Requests before this point are skipped when page requests are counted below.
        int seen = server.requests().size();
        MemoryStore.getInstance().clear();
        // A TV's windows are not in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Application app = RuntimeEnvironment.getApplication();
        CategoryModel.ContentProvider shopping = new CategoryModel.ContentProvider();
        // A top-level category (parent "0") with id 400, as the home page would pass it to its
        // tile.
        shopping.readJson(new JSONObject().put("id", "400").put("parentId", "0").put("title", "购物"));
        // The home screen's "查看更多" tile of the 购物 page, on the home activity.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // open() starts the category screen from the home activity; its Intent is taken from that
        // activity's shadow.
        new MoreItem(shopping, home, 0, 0).open();
        Intent intent = shadowOf(home).getNextStartedActivity();

        ActivityController<CategoryActivity> c = Robolectric.buildActivity(CategoryActivity.class, intent).setup();
        // Without window focus the label strip would not take the focus that the wait below needs.
        c.windowFocusChanged(true);
        CategoryActivity category = c.get();
        LabelContainer labels = category.findViewById(R.id.category_page_indicator);
        PagesContainer pages = category.findViewById(R.id.category_page_container);
        // Waits for three labels and for the focus to be inside the strip, so the key presses that
        // follow land there.
        Host.waitUntil("the pages", () -> labels.getChildCount() == 3 && labels.hasFocus());
        assertEquals("购物", text(category, R.id.category_title));
        assertEquals("全部商品", ((TextView) labels.getChildAt(1)).getText().toString());

        // RIGHT moves to label 1, and the pages follow it to index 1.
        Host.press(category, KeyEvent.KEYCODE_DPAD_RIGHT, 600);
        assertEquals(1, pages.getCurrentItem());
        CategoryRecyclerView grid = pages.getCurrentChild().findViewById(R.id.category_recycler_view);
        Host.waitUntil("the first 20 products", () -> grid.getItemCount() == 20);
        Host.press(category, KeyEvent.KEYCODE_DPAD_DOWN, 600);
        // The counter reads position over total: the first product of 22, though only 20 are
        // loaded.
        assertEquals("1/22", text(category, R.id.category_product_count));

        // At the last column the prompt names the next page.
        for (int i = 0; i < 4; i++) {
            Host.press(category, KeyEvent.KEYCODE_DPAD_RIGHT, 600);
        }
        assertEquals("5/22", text(category, R.id.category_product_count));
        assertEquals(View.VISIBLE, category.findViewById(R.id.category_right_prompt).getVisibility());
        // The regex puts a newline after every character except the last, so the prompt reads one
        // character per line; "按右键" becomes "按\n右\n键".
        assertEquals("按右键调至厨房电器".replaceAll("(.)(?!$)", "$1\n"), text(category, R.id.category_right_text));

        // Three DOWN presses go from position 5 down to 20 in rows of five, the last loaded
        // product, which loads page 2.
        for (int i = 0; i < 3; i++) {
            Host.press(category, KeyEvent.KEYCODE_DPAD_DOWN, 600);
        }
        Host.waitUntil("the next page", () -> grid.getItemCount() == 22);
        // Page 2 of menu 420 is asked for exactly once, and it brings the total loaded to 22.
        assertEquals(1, server.requests().stream().skip(seen).filter(r -> r.contains("pageno=2&pagesize=20&menuid=420")).count());
        assertEquals("20/22", text(category, R.id.category_product_count));

        // Product 20 opens ShopDetailActivityV2 with contentid s8020.
        Host.press(category, KeyEvent.KEYCODE_DPAD_CENTER, 600);
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(ShopDetailActivityV2.class.getName(), detail.getComponent().getClassName());
        assertEquals("s8020", detail.getStringExtra("contentid"));

        // Made again from its saved state (as after a configuration change), it shows the same menu.
        CategoryActivity again = c.recreate().get();
        LabelContainer labelsAgain = again.findViewById(R.id.category_page_indicator);
        Host.waitUntil("the pages again", () -> labelsAgain.getChildCount() == 3);
        assertEquals("购物", text(again, R.id.category_title));
    }
}
