/*
 * Builds the page from createMetro4Page, a TaobaoShortcutPage of ten image cells, each with a
 * drawable and a click listener. With activity checks on, a click on cell 0 while its package is
 * missing starts nothing and shows the coming-soon toast. Once the package is installed, the same
 * click opens its launcher activity.
 */
package com.zalveno.qdguanghan.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Installer;

@RunWith(RobolectricTestRunner.class)
public class TaobaoShortcutPageTest {

    @Test
    public void eachCellShowsItsShortcutAndAClickOpensItsApp() throws Exception {
        PageHost host = new PageHost();
        TaobaoShortcutPage page = (TaobaoShortcutPage) host.show(PageFactory.getInstance().createMetro4Page(host.activity));
        assertEquals(10, page.getWin8().getChildCount());
        for (int i = 0; i < 10; i++) {
            ImageView cell = (ImageView) page.getWin8().getChildAt(i);
            assertNotNull(cell.getDrawable());
            assertTrue(cell.hasOnClickListeners());
        }

        // With checks on, Robolectric throws for an activity it cannot resolve instead of
        // recording it, so the null below means nothing was started.
        shadowOf(host.activity.getApplication()).checkActivities(true);
        page.getWin8().getChildAt(0).performClick();
        assertNull(shadowOf(host.activity).getNextStartedActivity());
        assertTrue(PageHost.comingSoonShown());

        // Installed, the app opens at its launcher activity when the named one is not there.
        Installer.install("com.yunos.juhuasuan", "聚划算", 1);
        page.getWin8().getChildAt(0).performClick();
        assertEquals(new ComponentName("com.yunos.juhuasuan", "com.yunos.juhuasuan.MainActivity"),
                shadowOf(host.activity).getNextStartedActivity().getComponent());
    }
}
