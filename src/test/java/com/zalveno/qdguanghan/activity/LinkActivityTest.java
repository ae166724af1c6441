/*
 * Robolectric test of the in-app browser screen opened from a URL tile. PageFactory turns the tile
 * into a page and opens it, and the intent it starts is replayed into LinkActivity. The test then
 * checks the loaded URL and its JavaScript bridge, the loading view around page start and finish,
 * and remote keys turned into script key events. It also checks that links stay inside the same
 * WebView, and the three entries of the menu dialog: back, reload and close.
 */
package com.zalveno.qdguanghan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.browser.jsbridge.JavascriptBridge;
import com.zalveno.qdguanghan.page.item.PageFactory;
import com.zalveno.qdguanghan.ui.LinkMoreDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import app.core.data.net.api.model.content.ContentItem;
import stub.StubServer;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class LinkActivityTest {

    private static LinkMoreDialog menu(LinkActivity link) {
        // Presses MENU and waits 100 ms; the latest dialog must be a LinkMoreDialog and showing.
        Host.press(link, KeyEvent.KEYCODE_MENU, 100);
        LinkMoreDialog dialog = (LinkMoreDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void aUrlTileOpensItsPageWhoseMenuGoesBackReloadsAndCloses() throws Exception {
        StubServer server = Host.server();
        ContentItem tile = Host.tile("u1001");
        PageFactory.getInstance().createPage(tile, RuntimeEnvironment.getApplication()).open();
        // The page opens from the application context, so its intent is read from the
        // application's shadow.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

        ActivityController<LinkActivity> c = Robolectric.buildActivity(LinkActivity.class, intent).setup();
        // Gives the window focus, as a foreground activity has.
        c.windowFocusChanged(true);
        LinkActivity link = c.get();
        WebView browser = link.findViewById(R.id.link_browser);
        String page = server.base() + "member.html";
        assertEquals(page, shadowOf(browser).getLastLoadedUrl());
        // The stub server answers the page URL with 200, so the loaded address is one the server
        // serves.
        assertEquals(200, ((HttpURLConnection) new URL(page).openConnection()).getResponseCode());
        // The page's script reaches the app through the interface named "bridge".
        assertTrue(shadowOf(browser).getJavascriptInterface("bridge") instanceof JavascriptBridge);

        // The loading view shows while the page loads.
        shadowOf(browser).getWebViewClient().onPageStarted(browser, page, null);
        assertEquals(View.VISIBLE, link.findViewById(R.id.link_loading).getVisibility());
        shadowOf(browser).getWebViewClient().onPageFinished(browser, page);
        assertEquals(View.GONE, link.findViewById(R.id.link_loading).getVisibility());

        // The remote's keys reach the page's script as key events (the host's WebView neither
        // takes the focus nor hands keys to onKeyDown: the key goes there directly).
        assertTrue(browser.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        // The key reaches the script as a script loaded into the browser that sets keyCode 40, the
        // DOM key code of the down arrow.
        assertTrue(shadowOf(browser).getLastLoadedUrl().contains("event.keyCode = 40;"));

        // A link followed in the page stays in this browser, which keeps the page history.
        String next = server.base() + "about.html";
        // Returning true means the client handles the link itself by loading it into this WebView.
        assertTrue(shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, next));
        assertEquals(next, shadowOf(browser).getLastLoadedUrl());
        // Both pages are pushed into the shadow's history, so the back entry has a page to return
        // to.
        shadowOf(browser).pushEntryToHistory(page);
        shadowOf(browser).pushEntryToHistory(next);

        LinkMoreDialog dialog = menu(link);
        dialog.findViewById(R.id.link_more_back_btn).performClick();
        // Back calls goBack once and closes the dialog.
        assertEquals(1, shadowOf(browser).getGoBackInvocations());
        assertFalse(dialog.isShowing());

        menu(link).findViewById(R.id.link_more_refresh_btn).performClick();
        assertEquals(1, shadowOf(browser).getReloadInvocations());
        // Reload leaves the screen open; only close finishes it.
        assertFalse(link.isFinishing());

        menu(link).findViewById(R.id.link_more_close_btn).performClick();
        assertTrue(link.isFinishing());
    }
}
