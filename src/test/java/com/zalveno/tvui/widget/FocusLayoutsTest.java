/*
 * Checks DPAD focus in Win8Layout and FocusLinearLayout with touch mode off. The first test lays
 * out a grid whose first cell spans both rows and moves focus by calling onKeyDown directly. It
 * identifies the focused cell by its scale, since the layout scales the focused cell. The second
 * test checks that focus coming from outside a FocusLinearLayout lands on the layout itself and
 * keeps its selected index, rather than jumping to the child nearest the source.
 */
package com.zalveno.tvui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FocusLayoutsTest {
    private Activity activity;

    @Before
    public void setUp() {
        // Set before the activity is built, so focus requests behave as they would on a TV.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void theDpadMovesToTheCellBeyondTheEdgeOfATallCell() throws Exception {
        Win8Layout win8 = new Win8Layout(activity);
        win8.setFocusScale(1.1f, 1.1f);
        // A zero duration lets focus moves and scale changes finish as soon as the looper idles.
        win8.setFocusMovingDuration(0);
        // The first cell's row value of 2 makes it the tall cell. The factory sizes each view from
        // the row argument it receives.
        win8.setLayout(new JSONObject("{\"rows\": 2, \"cells\": [{\"row\": 2}, {}, {}]}"),
                (position, row, col, cell) -> {
                    View v = new View(activity);
                    v.setFocusable(true);
                    v.setLayoutParams(new FrameLayout.LayoutParams(100, 100 * row));
                    return v;
                });
        activity.setContentView(win8, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Lets layout run so that the cells have positions before any focus search.
        ShadowLooper.idleMainLooper();
        assertTrue(win8.requestFocus());
        View tall = win8.getChildAt(0);

        // The top right cell lies beside the tall cell, not above it.
        assertFalse(win8.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        assertSame(tall, focusedCell(win8));
        // RIGHT reaches the top cell beside the tall one and DOWN the cell below it. LEFT must
        // then come back to the tall cell, because it spans both rows.
        press(win8, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(win8, KeyEvent.KEYCODE_DPAD_DOWN);
        press(win8, KeyEvent.KEYCODE_DPAD_LEFT);
        assertSame(tall, focusedCell(win8));
    }

    @Test
    public void focusFromOutsideEntersTheLayoutAtItsSelectedChild() {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Above the last tab, while the first tab is the selected one.
        Button above = new Button(activity);
        LinearLayout.LayoutParams aboveParams = new LinearLayout.LayoutParams(100, 50);
        // A 200 px left margin puts the button over the third tab, since 100 px tabs start at 0,
        // 100 and 200.
        aboveParams.leftMargin = 200;
        root.addView(above, aboveParams);
        FocusLinearLayout tabs = new FocusLinearLayout(activity);
        for (int i = 0; i < 3; i++) {
            Button tab = new Button(activity);
            tab.setFocusable(true);
            tabs.addView(tab, new LinearLayout.LayoutParams(100, 50));
        }
        root.addView(tabs, new LinearLayout.LayoutParams(300, 50));
        activity.setContentView(root);
        ShadowLooper.idleMainLooper();
        // Selecting index 0 after layout sets the child that focus should enter at.
        tabs.setSelectedViewIndex(0);
        above.requestFocus();

        // The nearest child below the button would be the third tab, but the search returns the
        // layout itself.
        View next = above.focusSearch(View.FOCUS_DOWN);
        assertSame(tabs, next);
        next.requestFocus(View.FOCUS_DOWN);
        assertTrue(tabs.isFocused());
        // Entering the layout keeps the selected index at 0 instead of moving it to the tab under
        // the button.
        assertEquals(0, tabs.getSelectedViewIndex());
    }

    private static void press(ViewGroup host, int keyCode) {
        // Asserts that the key was consumed, so a blocked move fails the test here.
        assertTrue(host.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
    }

    /** The cell drawn with the focus scale. */
    private static View focusedCell(Win8Layout win8) {
        // Idles first so that the focus scale has been applied.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < win8.getChildCount(); i++) {
            // Any scale other than 1.0 marks the focused cell; null is returned if no cell is
            // scaled.
            if (win8.getChildAt(i).getScaleX() != 1.0f) {
                return win8.getChildAt(i);
            }
        }
        return null;
    }
}
