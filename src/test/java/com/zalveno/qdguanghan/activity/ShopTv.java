package com.zalveno.qdguanghan.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManagerGlobal;


import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.util.function.BooleanSupplier;

import testsupport.Host;

/**
 * The TV around the shopping screens' tests: no touch mode, keys sent through the input stages of
 * the activity's window (which has the window focus, and moves the focus when no view takes an
 * arrow key), and the display's part: windows drawn frame by frame while time passes, which runs
 * view animations, and a surface for each video texture.
 */
final class ShopTv {
    private static Bitmap frame;

    private ShopTv() {
    }

    /** Presses and releases a key on the window of root's activity, then lets 400 ms pass. */
    static void press(View root, int code) {
        ShadowViewRootImpl shadow = Shadow.extract(root.getViewRootImpl());
        if (!root.hasWindowFocus()) {
            shadow.callWindowFocusChanged(true);
        }
        long now = SystemClock.uptimeMillis();
        root.getViewRootImpl().enqueueInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        settle(50);
        if (root.getViewRootImpl() != null) {
            root.getViewRootImpl().enqueueInputEvent(new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, code, 0));
        }
        settle(400);
    }

    /** Lets the time pass with the shown windows drawn every step. */
    static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Host.step();
            draw();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the looper, drawing, until the condition holds; fails after ten seconds. */
    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Host.step();
            draw();
        }
    }

    private static void draw() {
        for (View w : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (w.isShown() && w.getWidth() > 0 && w.getHeight() > 0) {
                if (frame == null || frame.getWidth() < w.getWidth() || frame.getHeight() < w.getHeight()) {
                    frame = Bitmap.createBitmap(Math.max(w.getWidth(), 1280), Math.max(w.getHeight(), 720), Bitmap.Config.ARGB_8888);
                }
                w.draw(new Canvas(frame));
            }
        }
    }
}
