package com.zalveno.qdguanghan.page;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import sdk.common.net.protocol.api.model.CategoryModel;
import testsupport.Installer;
import stub.StubServer;
import testsupport.Host;

/**
 * What the page tests share: the device's apps installed as the start installs them, an activity
 * to hold a page, and the home menus of the stand-in server.
 */
final class PageHost {
    final StubServer server = Host.server();
    final Activity activity;

    PageHost() throws Exception {
        Installer.installDevice();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The page MainActivity makes for the home menu with this id. */
    Page pageForMenu(String id) throws Exception {
        CategoryModel.ContentProvider menu = new CategoryModel.ContentProvider();
        JSONArray menus = server.array("menus");
        for (int i = 0; i < menus.length(); i++) {
            if (id.equals(menus.getJSONObject(i).getString("id"))) {
                menu.readJson(menus.getJSONObject(i));
            }
        }
        return show(PageFactory.getInstance().createPageForAction(activity, menu));
    }

    /** Puts the page on screen as the pager does. */
    Page show(Page page) {
        activity.setContentView(page.getPageView());
        page.onPageShow(true);
        Host.settle(100);
        return page;
    }

    static boolean comingSoonShown() {
        View toast = ShadowToast.getLatestToast() == null ? null : ShadowToast.getLatestToast().getView();
        return toast instanceof TextView && "敬请期待".equals(((TextView) toast).getText().toString());
    }
}
