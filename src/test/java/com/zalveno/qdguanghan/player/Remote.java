package com.zalveno.qdguanghan.player;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;


import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.util.List;

import testsupport.Host;

/**
 * A TV remote for the player's tests: keys go, as the system sends them, through the input
 * stages of the top window that takes keys (an activity or a dialog over it), which has the window
 * focus; a TV is never in touch mode.
 */
public final class Remote {
    private Remote() {
    }

    /** The top shown window that takes keys. */
    public static View front() {
        List<View> views = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = views.size() - 1; i >= 0; i--) {
            View w = views.get(i);
            ViewGroup.LayoutParams lp = w.getLayoutParams();
            if (w.isShown() && w.getViewRootImpl() != null && (!(lp instanceof WindowManager.LayoutParams)
                    || (((WindowManager.LayoutParams) lp).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0)) {
                return w;
            }
        }
        return null;
    }

    /** Presses and releases a key on the front window, then lets 300 ms pass. */
    public static void press(int code) {
        View front = front();
        for (View w : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (w.getViewRootImpl() != null && w.hasWindowFocus() != (w == front)) {
                ShadowViewRootImpl root = Shadow.extract(w.getViewRootImpl());
                root.callWindowFocusChanged(w == front);
            }
        }
        long now = SystemClock.uptimeMillis();
        front.getViewRootImpl().enqueueInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        Host.settle(50);
        if (front.getViewRootImpl() != null) {
            front.getViewRootImpl().enqueueInputEvent(new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, code, 0));
        }
        Host.settle(300);
    }
}
