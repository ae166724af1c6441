/*
 * Sets the home page type property to "2" so that menu 200 yields a UserAppPage. It checks that
 * the page lists only apps without FLAG_SYSTEM, followed by a 全部 tile. It also checks that tiles
 * start their app or AllAppActivity, and that a package-added broadcast brings a new app in.
 * tearDown clears the property.
 */
package com.zalveno.qdguanghan.page;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import com.zalveno.qdguanghan.activity.AllAppActivity;
import com.zalveno.qdguanghan.page.item.ResolveInfoItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testsupport.Installer;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class UserAppPageTest {

    @After
    public void tearDown() {
        System.clearProperty("zalveno.home_page_type");
    }

    private static List<String> tiles(UserAppPage page) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < page.getWin8().getChildCount(); i++) {
            // Every child, including the final 全部 tile, is cast to ColorItemView.
            titles.add(((ResolveInfoItem.ColorItemView) page.getWin8().getChildAt(i)).getTitleView().getText().toString());
        }
        return titles;
    }

    @Test
    public void showsTheUserAppsThenAllAndTheTilesStartThem() throws Exception {
        System.setProperty("zalveno.home_page_type", "2");
        PageHost host = new PageHost();
        Installer.install("com.example.system", "系统工具", 1);
        // The flag is set on the package manager's stored PackageInfo after install, marking the
        // package as a system app, which is why it is missing from the list below.
        shadowOf(host.activity.getPackageManager()).getInternalMutablePackageInfo("com.example.system").applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        UserAppPage page = (UserAppPage) host.pageForMenu("200");
        assertEquals(Arrays.asList("不允许的应用", "记事本", "天气通", "全部"), tiles(page));

        page.getWin8().getChildAt(1).performClick();
        assertEquals(new ComponentName("com.example.notes", "com.example.notes.MainActivity"),
                shadowOf(host.activity).getNextStartedActivity().getComponent());
        // Index 3 is the 全部 tile, which opens AllAppActivity rather than an app.
        page.getWin8().getChildAt(3).performClick();
        assertEquals(AllAppActivity.class.getName(), shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());

        Installer.install("com.example.music", "音乐台", 1);
        host.activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.music")));
        Host.settle(100);
        // The new app enters second, ahead of 记事本, and 全部 stays last.
        assertEquals(Arrays.asList("不允许的应用", "音乐台", "记事本", "天气通", "全部"), tiles(page));
    }
}
