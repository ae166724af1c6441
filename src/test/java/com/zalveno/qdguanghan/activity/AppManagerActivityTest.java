/*
 * Robolectric tests for the app manager screen on a landscape TV configuration, run against the
 * stub server from Host.server() with the HostServices and HostTv shadows. Each test installs fake
 * packages through Installer, then opens the activity on one page index with open(). It reads that
 * page's ListView from R.id.app_manager_lv and checks its rows, started Intents and broadcasts.
 * The update tests run checkUpdates() before open(), because the updates page is built from the
 * answer that call stores in MemoryStore. The @After method needs the controller that open() sets,
 * so every test opens the screen once.
 */
package com.zalveno.qdguanghan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.ui.AppManageItemView;
import com.zalveno.qdguanghan.ui.StorageInfoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.config.AppConfig;
import app.data.MemoryStore;
import core.base.net.protocol.launcher.request.GetBatchCheckUpdate;
import lib.base.data.request.market.app.BatchCheckUpdateResult;
import lib.core.protocol.ApiRequest;
import lib.core.protocol.AppInstallCallback;
import lib.core.protocol.Request;
import stub.StubServer;
import testsupport.Host;
import testsupport.HostServices;
import testsupport.HostTv;
import testsupport.Installer;

/**
 * With the looper paused, posted work does not run straight after a click, so results that arrive
 * later are awaited with Host.waitUntil instead of asserted at once.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi",
        shadows = {HostServices.class, HostServices.HostService.class, HostTv.class})
public class AppManagerActivityTest {
    // The application whose shadow records the Intents and broadcasts the screen sends.
    private final Application app = RuntimeEnvironment.getApplication();
    // Set by open(); destroy() calls through it, so a test that never calls open() would fail in
    // teardown.
    private ActivityController<AppManagerActivity> controller;

    /** Ends the screen (package listeners are static) and forgets the launcher's lists. */
    @After
    public void destroy() {
        // The steps run in lifecycle order, so the activity's teardown callbacks run as they would
        // on a device.
        controller.pause().stop().destroy();
        MemoryStore.getInstance().clear();
    }

    /** Opens the manager on page index, as the launcher's manage page does. */
    private AppManagerActivity open(int index) {
        // The "Index" extra picks the page that is shown. The new-task flag is set because the
        // Intent is started from the application context, not from an activity.
        Intent i = new Intent().setClass(app, AppManagerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("Index", index);
        controller = Robolectric.buildActivity(AppManagerActivity.class, i);
        // setup() runs create, start, resume and makes the window visible, so the page's rows
        // exist when this returns.
        return controller.setup().get();
    }

    /** The launcher's update check at its start, which puts the server's updates in MemoryStore. */
    private void checkUpdates() {
        // Only this check's answer counts (another test's home screen may have stored its own).
        MemoryStore.getInstance().clear();
        // Only a successful answer stores anything. Both failure callbacks are empty, so a failed
        // check leaves the key unset and the wait below never sees it.
        new GetBatchCheckUpdate(app, AppConfig.getInstance()).execute(new ApiRequest(new AppInstallCallback() {
            @Override
            public void onDataLoaded(Request request) {
                MemoryStore.getInstance().put(BatchCheckUpdateResult.class.getName(), request.getResult());
            }

            @Override
            public void onProtocolFailed(Request request) {
            }

            @Override
            public void onHttpFailed(Request request) {
            }
        }));
        // Blocks until the answer is in MemoryStore, so the activity opened next reads it.
        Host.waitUntil("the update check", () -> MemoryStore.getInstance().get(BatchCheckUpdateResult.class.getName()) != null);
    }

    // The container holds one ListView per page, and the child index matches the Intent's Index:
    // open(1) shows child 1 and hides child 0.
    private static ListView page(AppManagerActivity manager, int index) {
        return (ListView) ((ViewGroup) manager.findViewById(R.id.app_manager_lv)).getChildAt(index);
    }

    // Joins the labels of the AppManageItemView rows in child order with commas, skipping any
    // other child. Two rows give "天气通,记事本"; a page with no rows gives "", which the update test
    // waits for.
    private static String labels(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof AppManageItemView) {
                AppManageItemView row = (AppManageItemView) list.getChildAt(i);
                // The comma is added only once something is already in the builder, so there is no
                // leading separator.
                sb.append(sb.length() > 0 ? "," : "").append(row.getAppView().getTextView().getText());
            }
        }
        return sb.toString();
    }

    @Test
    public void listsTheInstalledAppsAndUninstallsOne() {
        Host.server();
        Installer.install("com.example.weather", "天气通", 1);
        Installer.install("com.example.notes", "记事本", 1);
        // Page 1 lists the installed apps, both packages in install order.
        AppManagerActivity manager = open(1);
        ListView list = page(manager, 1);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, page(manager, 0).getVisibility());
        assertEquals("天气通,记事本", labels(list));

        // The row's last action is its uninstall button.
        AppManageItemView notes = (AppManageItemView) list.getChildAt(1);
        // The click does not remove the package itself; it only starts the system uninstall Intent
        // checked below.
        notes.getChildAt(notes.getChildCount() - 1).performClick();
        Intent delete = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.example.notes", delete.getDataString());
        // Installer.uninstall does the system's part. The wait then needs the row for the removed
        // package to leave the live list.
        Installer.uninstall("com.example.notes");
        Host.waitUntil("the list without it", () -> "天气通".equals(labels(list)));
    }

    @Test
    public void updatesAnAppFromTheServersList() throws Exception {
        Host.server();
        Installer.install("com.example.weather", "天气通", 1);
        Installer.install("com.example.notes", "记事本", 1);
        // Must run before open(0), since the updates page reads the stored result when it is
        // built.
        checkUpdates();
        AppManagerActivity manager = open(0);
        ListView updates = page(manager, 0);
        // Only the weather app has an update on the server; notes at version 1 does not appear.
        assertEquals("天气通", labels(updates));

        // On this page child 0 is not a row (labels() skips it), so the weather row is child 1.
        AppManageItemView weather = (AppManageItemView) updates.getChildAt(1);
        weather.getUpdateView().performClick();
        // The download finishes in the background; the installer Intent that follows carries the
        // downloaded APK's path as its data.
        Host.waitUntil("the installer", () -> shadowOf(app).peekNextStartedActivity() != null);
        File apk = new File(shadowOf(app).getNextStartedActivity().getData().getPath());
        // Installing the downloaded file stands in for the package installer, and the updates page
        // then drops the app.
        Installer.install(apk);
        Host.waitUntil("no update left", () -> labels(updates).isEmpty());
        // The downloaded APK carries version 3, replacing the installed version 1.
        assertEquals(3, app.getPackageManager().getPackageInfo("com.example.weather", 0).versionCode);
        // getIntExtra defaults to 0, so a broadcast without a "flag" extra does not match the -1
        // checked here.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "app.manage.nofity.action".equals(i.getAction())
                && i.getIntExtra("flag", 0) == -1));
    }

    @Test
    public void anUpdateTheServerCannotServeShowsTheErrorAndKeepsTheButton() {
        // Kept so the base URL can be moved away and back below.
        StubServer server = Host.server();
        Installer.install("com.example.weather", "天气通", 1);
        checkUpdates();
        AppManagerActivity manager = open(0);
        AppManageItemView weather = (AppManageItemView) page(manager, 0).getChildAt(1);
        // The server stops answering its APIs.
        Host.pointAt(server.base() + "gone/");
        weather.getUpdateView().performClick();
        // A failed download shows this toast text.
        Host.waitUntil("the error toast", () -> "下载出错了".equals(ShadowToast.getTextOfLatestToast()));
        // The button stays visible and still offers "更新", so the app can be updated again.
        assertEquals(View.VISIBLE, weather.getUpdateView().getVisibility());
        assertEquals("更新", weather.getUpdateView().getTextExView().getText().toString());
        // A second click asks again: the failed task was let go.
        Host.pointAt(server.base());
        // The server base is restored, so this click has to start a new download; reaching the
        // installer shows it does.
        weather.getUpdateView().performClick();
        Host.waitUntil("the installer", () -> shadowOf(app).peekNextStartedActivity() != null);
    }

    @Test
    public void choosingAStorageRootSetsTheDownloadFolder() {
        Host.server();
        // The host's storage card, mounted: a root that exists on any build machine (/data may not).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The folder the chosen root should lead to, read from the shadowed environment.
        String card = Environment.getExternalStorageDirectory().getPath();
        // Page 3 is the storage page.
        AppManagerActivity manager = open(3);
        StorageInfoView row = (StorageInfoView) page(manager, 3).getChildAt(1);
        TextView choice = ((StorageInfoView.StorageChoiceView) row.getChildAt(0)).getTextView();
        assertEquals("选择", choice.getText().toString());
        // Clicking the choice view opens a confirmation dialog, and its "确定" button is clicked
        // below.
        row.getChildAt(0).performClick();
        clickButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        assertEquals("已选择", choice.getText().toString());
        // The download folder is the chosen root followed by the separator and "Download".
        assertEquals(card + File.separator + "Download", Wellenia.getInstance().getDownloadDir(manager));
    }

    // Depth-first search from v. It clicks the first clickable TextView whose text equals text and
    // returns true to stop the search, or false if none is found. Dialog buttons are TextViews, so
    // they match.
    private static boolean clickButton(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isClickable()) {
            return v.performClick();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (clickButton(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
