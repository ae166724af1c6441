/*
 * Sets the home page type property to "0" so that home menu 200 yields an AllAppPage. It then
 * checks the labels of the first three cells, the total cell count, and what a click on an app
 * cell and on the all-apps cell starts. tearDown clears the property so that other tests build
 * their own page type.
 */
package com.zalveno.qdguanghan.page;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.activity.AllAppActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AllAppPageTest {

    @After
    public void tearDown() {
        System.clearProperty("zalveno.home_page_type");
    }

    @Test
    public void showsTheAppsThenTheAllAppsCellAndTheCellsStartThem() throws Exception {
        System.setProperty("zalveno.home_page_type", "0");
        PageHost host = new PageHost();
        AllAppPage page = (AllAppPage) host.pageForMenu("200");
        ViewGroup cells = page.getWin8();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            labels.add(((TextView) cells.getChildAt(i).findViewById(R.id.all_app_gv_item_TV)).getText().toString());
        }
        assertEquals(Arrays.asList("不允许的应用", "天气通", "记事本"), labels);
        assertEquals(10, cells.getChildCount());

        // On an app cell the click goes to the icon view inside it, while the all-apps cell at
        // index 3 takes the click itself.
        cells.getChildAt(2).findViewById(R.id.all_app_gv_item_imgV).performClick();
        assertEquals(new ComponentName("com.example.notes", "com.example.notes.MainActivity"),
                shadowOf(host.activity).getNextStartedActivity().getComponent());
        cells.getChildAt(3).performClick();
        assertEquals(AllAppActivity.class.getName(), shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());
    }
}
