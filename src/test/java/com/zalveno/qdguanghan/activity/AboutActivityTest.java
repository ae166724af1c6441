/*
 * Checks the about screen: its list of version and device rows, the web view loading the page URL
 * returned by the GetAboutHtml API, the fallback to the configured page when the API fails, and a
 * key sequence that clears caches. Each test builds the activity against the stub server and polls
 * the server's request log and the web view's last loaded URL until the asynchronous answer has
 * arrived.
 */
package com.zalveno.qdguanghan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalveno.bylapps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsVersionAndDeviceAndLoadsTheServersAboutPage() {
        StubServer server = Host.server();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        ViewGroup info = about.findViewById(R.id.infoList);
        // The first row gives the app's name and version; nine rows are expected in all.
        assertEquals("软件版本：应用中心 1.0", ((TextView) info.getChildAt(0)).getText().toString());
        assertEquals(9, info.getChildCount());
        WebView web = about.findViewById(R.id.webview);

        // Polling the request log shows the page asked the server before its URL is checked.
        Host.waitUntil("GetAboutHtml", () -> server.requests().stream().anyMatch(r -> r.contains("api=GetAboutHtml")));
        // The API's answer carries from=api, which tells it apart from the configured fallback
        // page.
        Host.waitUntil("the page from GetAboutHtml", () -> (server.base() + "about.html?from=api").equals(shadowOf(web).getLastLoadedUrl()));
    }

    @Test
    public void aServerFailureLeavesTheConfiguredPage() {
        StubServer server = Host.server();
        // A base path the server does not know: every API answers 404.
        Host.pointAt(server.base() + "gone/");
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        WebView web = about.findViewById(R.id.webview);

        Host.waitUntil("the failed request", () -> server.requests().stream().anyMatch(r -> r.startsWith("/gone/api?api=GetAboutHtml")));
        // settle leaves time for any late answer to replace the URL, so the assertion below shows
        // the fallback stays.
        Host.settle(500);
        // With the API failing, the page is the configured about.html under the moved base path.
        assertEquals(server.base() + "gone/about.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void threeOkPressesClearTheCaches() {
        StubServer server = Host.server();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        WebView web = about.findViewById(R.id.webview);
        // Center and enter both count as presses; two of them show no toast yet.
        about.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        about.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(0, ShadowToast.shownToastCount());
        // The third press is consumed (onKeyDown returns true) and shows the cache toast.
        assertTrue(about.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        assertEquals("缓存已清除！请退出应用后，重新进入。", ShadowToast.getTextOfLatestToast());
        // The page's answer comes before the test ends: a later one would load into the next
        // test's page (the page view is static).
        Host.waitUntil("the page from GetAboutHtml", () -> (server.base() + "about.html?from=api").equals(shadowOf(web).getLastLoadedUrl()));
    }
}
