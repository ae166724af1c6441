/*
 * Checks the user-center page that PageHost builds for menu "500". Its Win8 grid holds seven
 * tiles: the tiles at index 2 and 6 start an activity, and the tile at index 0 starts none and
 * sets the coming-soon flag instead. Each click is followed by exactly one getNextStartedActivity
 * on the host activity's shadow, which keeps the queue of started intents in step with the clicks.
 */
package com.zalveno.qdguanghan.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class UserCenterPageTest {

    @Test
    public void theSettingsTilesOpenTheSystemSettings() throws Exception {
        PageHost host = new PageHost();
        UserCenterPage page = (UserCenterPage) host.pageForMenu("500");
        assertEquals(7, page.getWin8().getChildCount());

        page.getWin8().getChildAt(2).performClick();
        assertEquals(new ComponentName("com.android.settings", "com.android.settings.Settings"),
                shadowOf(host.activity).getNextStartedActivity().getComponent());
        page.getWin8().getChildAt(6).performClick();
        assertEquals(new ComponentName("com.android.settings", "com.android.settings.Settings"),
                shadowOf(host.activity).getNextStartedActivity().getComponent());

        page.getWin8().getChildAt(0).performClick();
        assertNull(shadowOf(host.activity).getNextStartedActivity());
        assertTrue(PageHost.comingSoonShown());
    }

    @Test
    public void onTheSwBoxTheSettingsTilesAskTheVendorScreenForNetworkOrSystem() throws Exception {
        // The model has to be set before PageHost is created, so that the page it builds sees it.
        // The expected index extra is 1 for tile 2 and 0 for tile 6. The default of -1 would show
        // that the extra is missing.
        ShadowBuild.setModel("sw-8120");
        PageHost host = new PageHost();
        UserCenterPage page = (UserCenterPage) host.pageForMenu("500");

        page.getWin8().getChildAt(2).performClick();
        Intent network = shadowOf(host.activity).getNextStartedActivity();
        assertEquals("net.sunniwell.action.SWSETTINGS", network.getAction());
        assertEquals(1, network.getIntExtra("index", -1));
        page.getWin8().getChildAt(6).performClick();
        Intent system = shadowOf(host.activity).getNextStartedActivity();
        assertEquals("net.sunniwell.action.SWSETTINGS", system.getAction());
        assertEquals(0, system.getIntExtra("index", -1));
    }
}
