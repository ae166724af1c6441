/*
 * Runs the app detail screen against the stub server: loading the page, downloading and checking
 * the file, handing it to the installer, reacting to the install, finding an earlier download
 * again, rejecting a file with a wrong MD5, ending on an unknown app, and reloading for a
 * recommended app. The looper is paused, so every step that waits on network or service work polls
 * through Host.waitUntil. Package events reach the screen as broadcasts, and the AppItem rows
 * written for a download are queried directly.
 */
package com.zalveno.qdguanghan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.page.ScreenShotPage;
import com.zalveno.qdguanghan.ui.ScreenshotsPopupWindow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import app.storage.AppItem;
import stub.StubServer;
import testsupport.Host;
import testsupport.HostServices;
import testsupport.HostTv;
import testsupport.Installer;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi",
        shadows = {HostServices.class, HostServices.HostService.class, HostTv.class})
public class AppDetailActivityTest {
    // The detail is started through this application, so started activities are read from its
    // shadow.
    private final Application app = RuntimeEnvironment.getApplication();
    // Set by start; every test calls start or open, so destroy always has a controller to end.
    private ActivityController<AppDetailActivity> controller;

    /** Ends the page, so that it stops listening to package events (the listeners are static). */
    @After
    public void destroy() {
        controller.pause().stop().destroy();
    }

    /** Starts the detail as its callers do (AppDetailActivity.start). */
    private AppDetailActivity start(String contentId) {
        AppDetailActivity.start(app, contentId, Intent.FLAG_ACTIVITY_NEW_TASK);
        // AppDetailActivity.start queues its intent on the shadow application; building from that
        // intent keeps the extras and flags exactly as the caller set them.
        controller = Robolectric.buildActivity(AppDetailActivity.class, shadowOf(app).getNextStartedActivity());
        return controller.setup().get();
    }

    /** Starts the detail and waits for the page. */
    private AppDetailActivity open(String contentId) {
        AppDetailActivity detail = start(contentId);
        // The root becomes visible once the detail data has arrived, which is the signal that the
        // page is loaded.
        Host.waitUntil("the detail page", () -> detail.findViewById(R.id.app_detail_root_relaL).getVisibility() == View.VISIBLE);
        return detail;
    }

    private static String text(AppDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    @Test
    public void downloadsChecksInstallsAndOpensTheApp() throws Exception {
        StubServer server = Host.server();
        AppDetailActivity detail = open("a7002");
        Button button = detail.findViewById(R.id.app_detail_download_btn);
        assertEquals("家庭相册", text(detail, R.id.app_detail_title_tv));
        assertEquals("版本： 2.0", text(detail, R.id.app_detail_version_tv));
        assertEquals("开发商： 光影工作室", text(detail, R.id.app_detail_developer_tv));
        assertEquals("免费下载", button.getText().toString());

        button.performClick();
        // The click switches the button to the downloading text at once; the wait below then lasts
        // until the install text shows.
        assertEquals("下载中…", button.getText().toString());
        Host.waitUntil("the download", () -> "安装".contentEquals(button.getText()));
        // The percent label reads 100% when the download is complete.
        assertEquals("100%", text(detail, R.id.app_detail_percent_tv));
        // The service records the checked file and hands it to the installer; 安装 does again.
        Host.waitUntil("the installer", () -> shadowOf(app).peekNextStartedActivity() != null);
        // The installer intent's data path is the saved APK file.
        File apk = new File(shadowOf(app).getNextStartedActivity().getData().getPath());
        String url = server.base() + "apk/com.example.album.apk";
        List<AppItem> rows = AppItem.findByDownloadUrl(url);
        // Exactly one AppItem row exists for the download URL, for a7002, with status 2 and a save
        // place equal to the file handed to the installer.
        assertEquals(1, rows.size());
        assertEquals("a7002", rows.get(0).getContentId());
        assertEquals(2, rows.get(0).getDownloadStatus());
        assertEquals(rows.get(0).getSavePlace(), apk.getPath());
        // A second click on the install button starts the installer again with the same file.
        button.performClick();
        assertEquals("安装中…", button.getText().toString());
        assertEquals(apk.getPath(), shadowOf(app).getNextStartedActivity().getData().getPath());

        // Installing the file makes the button offer to open the app, sends an InstallSucc report
        // for a7002, and deletes the row for the URL.
        Installer.install(apk);
        Host.waitUntil("打开", () -> "打开".contentEquals(button.getText()));
        Host.waitUntil("the install report", () -> server.reports().contains("ReportStatus a7002 InstallSucc"));
        Host.waitUntil("the row deleted", () -> AppItem.findByDownloadUrl(url).isEmpty());
        button.performClick();
        // The open button starts an intent addressed to the installed app's package.
        assertEquals("com.example.album", shadowOf(app).getNextStartedActivity().getPackage());
    }

    @Test
    public void anAppInstalledWhileThePageLoadsLeavesThePageToLoad() {
        Host.server();
        AppDetailActivity detail = start("a7002");
        // A package event for another app while the page loads must not disturb it; the page still
        // ends in the free-download state.
        Installer.install("com.example.other", "其他", 1);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
        Host.waitUntil("the detail page", () -> detail.findViewById(R.id.app_detail_root_relaL).getVisibility() == View.VISIBLE);
        assertEquals("免费下载", text(detail, R.id.app_detail_download_btn));
    }

    @Test
    public void aDownloadLeftUninstalledIsFoundAgainWhenThePageReturns() {
        Host.server();
        AppDetailActivity detail = open("a7002");
        Button button = detail.findViewById(R.id.app_detail_download_btn);
        button.performClick();
        // getNextStartedActivity consumes the installer intent, so the later wait sees only a
        // newly started one.
        Host.waitUntil("the installer", () -> shadowOf(app).getNextStartedActivity() != null);
        // Destroying here ends the first screen; the After method later destroys the second one
        // built by open.
        destroy();

        // The installer was left without installing; the AppItem row still names the file.
        Button again = open("a7002").findViewById(R.id.app_detail_download_btn);
        // The reopened page shows install straight away and starts the installer again with no new
        // click.
        assertEquals("安装", again.getText().toString());
        Host.waitUntil("the installer again", () -> shadowOf(app).getNextStartedActivity() != null);
    }

    @Test
    public void aWrongMd5ShowsTheCorruptFileToastAndOffersTheDownloadAgain() {
        Host.server();
        AppDetailActivity detail = open("a7003");
        Button button = detail.findViewById(R.id.app_detail_download_btn);
        button.performClick();
        // The file for a7003 fails the MD5 check: the toast shows, the button returns to the
        // download text, and after settling no installer has been started.
        Host.waitUntil("the corrupt-file toast", () -> "文件损坏，请重新下载！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("免费下载", button.getText().toString());
        Host.settle(300);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anAppTheServerDoesNotKnowEndsThePage() {
        StubServer server = Host.server();
        AppDetailActivity detail = start("a9999");
        // a9999 is unknown to the server: the page finishes with the network-failure toast and
        // never asks for a download URL for it.
        Host.waitUntil("the page to end", detail::isFinishing);
        assertEquals("网络请求失败，请检测网络！", ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests().stream().noneMatch(r -> r.contains("api=GetAppDownloadUrl") && r.contains("a9999")));
    }

    @Test
    public void aRecommendationReloadsThePageWithItsOwnScreenshots() {
        Host.server();
        AppDetailActivity detail = open("a7002");
        ViewGroup shots = ((ScreenShotPage) detail.findViewById(R.id.app_detail_screenshots_view)).getWin8();
        // Four screenshot cells; clicking the fourth opens the screenshots popup, which is
        // dismissed before the recommendation step.
        assertEquals(4, shots.getChildCount());
        shots.getChildAt(3).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup instanceof ScreenshotsPopupWindow && popup.isShowing());
        popup.dismiss();

        ViewGroup row = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.recommend)).getChildAt(0);
        // The first recommendation row holds two apps; clicking the first reloads this same
        // activity with that app's title.
        assertEquals(2, row.getChildCount());
        row.getChildAt(0).performClick();
        Host.waitUntil("the recommended app", () -> "天气通".equals(text(detail, R.id.app_detail_title_tv)));
        // The same screenshot view is reused, now holding the recommended app's two screenshots,
        // and the recommendation area shrinks to one child.
        Host.waitUntil("its screenshots alone", () -> shots.getChildCount() == 2);
        assertEquals(1, ((ViewGroup) detail.findViewById(R.id.recommend)).getChildCount());
    }
}
