/*
 * Starts ZLDownloadServices with Ethernet as the only connected network and checks the whole run.
 * HostServices creates the service and runs onStartCommand on the paused main looper, and
 * Host.waitUntil drives that looper until an activity is started. The test then checks three
 * things: the server saw a TVCheckUpdate request, the started intent views a file named update.apk
 * holding the same bytes as the server's APK, and downloadStatus is back to 0. The network helper
 * builds each NetworkInfo that the connectivity shadow reports.
 */
package com.zalveno.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import stub.StubServer;
import testsupport.Host;
import testsupport.HostServices;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = {HostServices.class, HostServices.HostService.class})
public class ZLDownloadServicesTest {

    @Test
    public void aStartedServiceFindsTheUpdateDownloadsItAndHandsItToTheInstaller() throws Exception {
        // Host.server also points the app's server URL properties at the server's base, so it runs
        // before the service is started.
        StubServer server = Host.server();
        Application app = RuntimeEnvironment.getApplication();
        // The TV's network: Ethernet connected, Wi-Fi and mobile not (Robolectric's default
        // networks have no type names).
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", false));
        NetworkInfo ethernet = network(ConnectivityManager.TYPE_ETHERNET, "ETHERNET", true);
        cm.setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, ethernet);
        cm.setActiveNetworkInfo(ethernet);

        // This only posts the start to the main looper; none of the service's code runs until the
        // looper is idled.
        app.startService(new Intent(app, ZLDownloadServices.class));

        // Peeking leaves the intent in place for getNextStartedActivity below; the wait fails
        // after ten seconds.
        Host.waitUntil("the installer", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("api=TVCheckUpdate")));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        File apk = new File(install.getData().getPath());
        assertEquals("update.apk", apk.getName());
        assertArrayEquals(Files.readAllBytes(server.file("/apk/com.zalveno.bylapps.apk").toPath()),
                Files.readAllBytes(apk.toPath()));
        assertEquals(0, ZLDownloadServices.instance.downloadStatus);
    }

    private static NetworkInfo network(int type, String name, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
        // ShadowNetworkInfo.newInstance takes no type name, so the name is written into the
        // private field.
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }
}
