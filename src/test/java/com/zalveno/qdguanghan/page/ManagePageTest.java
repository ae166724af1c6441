/*
 * Builds the page from createMetro5Page, a ManagePage with three tiles. The first two tiles start
 * AppManagerActivity with an Index extra of 0 and 1. The third starts nothing and shows the
 * coming-soon toast.
 */
package com.zalveno.qdguanghan.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalveno.qdguanghan.activity.AppManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManagePageTest {

    @Test
    public void theTilesOpenTheAppManagerAtUpdatesOrUninstall() throws Exception {
        PageHost host = new PageHost();
        ManagePage page = (ManagePage) host.show(PageFactory.getInstance().createMetro5Page(host.activity));
        assertEquals(3, page.getWin8().getChildCount());

        page.getWin8().getChildAt(0).performClick();
        Intent updates = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(AppManagerActivity.class.getName(), updates.getComponent().getClassName());
        // The default of -1 tells a missing extra apart from index 0.
        assertEquals(0, updates.getIntExtra("Index", -1));
        page.getWin8().getChildAt(1).performClick();
        assertEquals(1, shadowOf(host.activity).getNextStartedActivity().getIntExtra("Index", -1));

        page.getWin8().getChildAt(2).performClick();
        // Null here means the third click started nothing, since the two earlier intents were
        // already taken off the queue.
        assertNull(shadowOf(host.activity).getNextStartedActivity());
        assertTrue(PageHost.comingSoonShown());
    }
}
