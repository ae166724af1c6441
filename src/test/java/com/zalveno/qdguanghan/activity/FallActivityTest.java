/*
 * Tests for FallActivity, which is opened with a package name in its "pkgName" extra. One test
 * installs a package through the test support and checks two things: no sooner than 500 ms after
 * creation, the activity starts that package's main activity in a new task, and it then finishes.
 * The other test opens a package that was never installed and checks that nothing is started,
 * though the activity still finishes.
 */
package com.zalveno.qdguanghan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Installer;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class FallActivityTest {

    /** Started as an installed app's poster starts it (InstalledAppItem). */
    private static FallActivity open(String pkgName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FallActivity.class);
        intent.putExtra("pkgName", pkgName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup() drives the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(FallActivity.class, intent).setup().get();
    }

    @Test
    public void startsThePackageAfterHalfASecondThenFinishes() {
        Installer.install("com.example.weather", "天气通", 1);
        long created = System.currentTimeMillis();
        FallActivity fall = open("com.example.weather");
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity below
        // still returns it.
        Host.waitUntil("the app's start", () -> shadowOf(fall).peekNextStartedActivity() != null);
        // The clock was read before the activity was built, so the elapsed time measured here is
        // at least the delay under test.
        assertTrue(System.currentTimeMillis() - created >= 500);
        Intent started = shadowOf(fall).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.weather", "com.example.weather.MainActivity"), started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Host.waitUntil("the finish", fall::isFinishing);
    }

    @Test
    public void aPackageWithoutLauncherStartsNothingAndStillFinishes() {
        // No package is installed under this name, so there is nothing to launch.
        FallActivity fall = open("com.example.gone");
        Host.waitUntil("the finish", fall::isFinishing);
        assertNull(shadowOf(fall).getNextStartedActivity());
    }
}
