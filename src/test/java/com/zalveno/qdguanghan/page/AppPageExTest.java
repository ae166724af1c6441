/*
 * Checks the AppPageEx page that menu 200 yields. Tiles are added through an AppChooserDialog and
 * removed by choosing them again, reordered in an AppReorderDialog, and changed by package
 * broadcasts. setUp puts a black/white list parsed from the server's "applists" object into
 * MemoryStore, and tearDown clears it. Persistence is checked by building a fresh page with
 * appPage() and comparing its tiles with the changed page. The dialog helpers read the latest
 * dialog, so each one works on whatever the last click opened.
 */
package com.zalveno.qdguanghan.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.page.item.ResolveInfoItem;
import com.zalveno.qdguanghan.ui.AppChooserDialog;
import com.zalveno.qdguanghan.ui.AppReorderDialog;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.data.MemoryStore;
import app.store.core.net.api.response.AppBlackWhiteListResult;
import testsupport.Installer;
import testsupport.Host;
import testsupport.HostTv;

@RunWith(RobolectricTestRunner.class)
public class AppPageExTest {
    private PageHost host;

    @Before
    public void setUp() throws Exception {
        host = new PageHost();
        AppBlackWhiteListResult list = new AppBlackWhiteListResult();
        // The list is stored before any page is built, so the chooser can leave listed apps out
        // from the start.
        list.readJson(host.server.object("applists"));
        MemoryStore.getInstance().put(AppBlackWhiteListResult.class.getName(), list);
    }

    @After
    public void tearDown() {
        MemoryStore.getInstance().clear();
    }

    /** The "应用" page as MainActivity builds it from menu 200 (actionType LocalApps). */
    private AppPageEx appPage() throws Exception {
        return (AppPageEx) host.pageForMenu("200");
    }

    /** The app tiles on the page, in order. */
    private static List<String> tiles(AppPageEx page) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < page.getWin8().getChildCount(); i++) {
            View child = page.getWin8().getChildAt(i);
            // Only children tagged with a ResolveInfo count as app tiles, so other cells are
            // skipped and an empty result can still come from a page that has children.
            if (child.getTag() instanceof ResolveInfo) {
                titles.add(((ResolveInfoItem.ColorItemView) child).getTitleView().getText().toString());
            }
        }
        return titles;
    }

    /** Clicks the tile titled label in the grid of the dialog shown last. */
    private static void choose(String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup grid = dialog.findViewById(R.id.grid);
        // The settle lets the dialog's grid lay out its children before they are searched.
        Host.settle(100);
        for (int i = 0; i < grid.getChildCount(); i++) {
            ResolveInfoItem.SelectItemView item = (ResolveInfoItem.SelectItemView) grid.getChildAt(i);
            if (label.equals(item.getTitleView().getText().toString())) {
                item.performClick();
                Host.settle(100);
                return;
            }
        }
        // A label missing from the grid fails the test here instead of letting it go on with
        // nothing chosen.
        throw new AssertionError(label + " is not in the dialog");
    }

    private static List<String> dialogApps() {
        ViewGroup grid = ShadowDialog.getLatestDialog().findViewById(R.id.grid);
        Host.settle(100);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((ResolveInfoItem.SelectItemView) grid.getChildAt(i)).getTitleView().getText().toString());
        }
        return titles;
    }

    @Test
    public void addAndRemoveThroughTheTilesAndTheChoiceStaysAfterARestart() throws Exception {
        AppPageEx page = appPage();
        // A fresh page has no chosen apps, so child 0 is the cell that opens the chooser.
        assertEquals(Arrays.asList(), tiles(page));

        page.getWin8().getChildAt(0).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AppChooserDialog);
        assertEquals(Arrays.asList("天气通", "记事本"), dialogApps());
        choose("记事本");
        page.getWin8().getChildAt(0).performClick();
        // An app already on the page drops out of the chooser, so after 记事本 is added only 天气通 is
        // offered.
        assertEquals(Arrays.asList("天气通"), dialogApps());
        choose("天气通");
        // 记事本 was picked first but ends second, so tile order does not follow the order of
        // picking.
        assertEquals(Arrays.asList("天气通", "记事本"), tiles(page));

        // A newly built page shows the same two tiles, so the choice outlives this page object.
        assertEquals(Arrays.asList("天气通", "记事本"), tiles(appPage()));

        page = appPage();
        // Clicking an existing tile reopens the chooser with both apps listed, and choosing one
        // that is already on the page removes it.
        page.getWin8().getChildAt(1).performClick();
        assertEquals(Arrays.asList("天气通", "记事本"), dialogApps());
        choose("天气通");
        assertEquals(Arrays.asList("记事本"), tiles(page));
        assertEquals(Arrays.asList("记事本"), tiles(appPage()));
    }

    @Test
    @Config(shadows = HostTv.class)
    public void aLongPressOpensTheReorderDialogAtTheFirstAppAndAMoveByKeysStays() throws Exception {
        // a TV: not in touch mode
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        AppPageEx page = appPage();
        page.getWin8().getChildAt(0).performClick();
        choose("记事本");
        page.getWin8().getChildAt(0).performClick();
        choose("天气通");
        assertEquals(Arrays.asList("天气通", "记事本"), tiles(page));

        // A long press on child 3 opens the reorder dialog with the first app selected.
        page.getWin8().getChildAt(3).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AppReorderDialog);
        Host.settle(100);
        // Center picks up the first app, right moves it one place, and center drops it. The wait
        // covers the move being applied some time after the key.
        press(dialog, KeyEvent.KEYCODE_DPAD_CENTER);
        press(dialog, KeyEvent.KEYCODE_DPAD_RIGHT);
        Host.waitUntil("the move", () -> dialogApps().equals(Arrays.asList("记事本", "天气通")));
        press(dialog, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(Arrays.asList("记事本", "天气通"), tiles(page));
        assertEquals(Arrays.asList("记事本", "天气通"), tiles(appPage()));
    }

    /**
     * Keys go straight to the decor view as a down/up pair, without passing through the window's
     * input stages, and then 100 ms are allowed to pass.
     */
    private static void press(Dialog dialog, int code) {
        dialog.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        dialog.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        Host.settle(100);
    }

    @Test
    public void anInstalledAppJoinsThePageAtTheEndUnlessItIsBlockedAndLeavesItWhenRemoved() throws Exception {
        AppPageEx page = appPage();
        page.getWin8().getChildAt(0).performClick();
        choose("记事本");

        // The app is installed and the package-added broadcast is sent, and the new app lands
        // after the existing tile.
        Installer.install("com.example.music", "音乐台", 1);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.music");
        assertEquals(Arrays.asList("记事本", "音乐台"), tiles(page));
        assertEquals(Arrays.asList("记事本", "音乐台"), tiles(appPage()));

        page = appPage();
        // The blocked package is reinstalled and announced, but the list from setUp keeps it off
        // the page.
        Installer.uninstall("com.example.blocked");
        Installer.install("com.example.blocked", "不允许的应用", 2);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.blocked");
        assertEquals(Arrays.asList("记事本", "音乐台"), tiles(page));

        // This test sends no broadcast for these removals, yet after the settle both tiles are
        // gone.
        Installer.uninstall("com.example.music");
        Installer.uninstall("com.example.notes");
        Host.settle(100);
        assertEquals(Arrays.asList(), tiles(page));
        assertEquals(Arrays.asList(), tiles(appPage()));
        // With no tiles left, child 3 is a TextView.
        assertTrue(page.getWin8().getChildAt(3) instanceof TextView);
    }

    @Test
    public void aBlackListArrivingAfterThePageIsBuiltStillKeepsItsAppsOutOfTheChooser() throws Exception {
        // The list is taken out before the page is built and put back afterwards, so the chooser
        // only has it when it opens. Even so, the blocked app is not offered.
        Object list = MemoryStore.getInstance().get(AppBlackWhiteListResult.class.getName());
        MemoryStore.getInstance().clear();
        AppPageEx page = appPage();
        MemoryStore.getInstance().put(AppBlackWhiteListResult.class.getName(), list);

        page.getWin8().getChildAt(0).performClick();
        assertEquals(Arrays.asList("天气通", "记事本"), dialogApps());
    }

    private void broadcast(String action, String pkg) {
        // The "package:" URI carries the package name as the intent's data.
        host.activity.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
        Host.settle(100);
    }
}
