package testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.data.net.api.model.content.ContentItem;
import stub.StubServer;

/**
 * The host's part for tests: the stand-in server on this machine, the app's settings pointed at
 * it, and waiting for work that crosses threads (network, timers) to reach the main looper.
 */
public final class Host {
    private Host() {
    }

    /** Starts the stand-in server (once per JVM) and points the app's settings at it. */
    public static StubServer server() {
        StubServer s = StubServer.get();
        pointAt(s.base());
        return s;
    }

    /** Points the app's server settings at the given base URL (ending in '/'). */
    public static void pointAt(String base) {
        System.setProperty("zalveno.server_url", base);
        System.setProperty("zalveno.about_url", base + "about.html");
        System.setProperty("zalveno.default_url", base + "index.html");
        System.setProperty("zalveno.sales_url", base + "sales.html");
    }

    /**
     * Lets the given time pass: the main looper's clock moves on with real time (so delayed
     * messages run) while answers from other threads arrive.
     */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main looper's clock on by 20 ms, running what falls due, and waits as long. */
    public static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            step();
        }
    }

    /** The tile the stand-in server lists under this content id, with its addresses filled in. */
    public static ContentItem tile(String id) throws JSONException {
        JSONArray all = server().array("contents");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("contentId").equals(id)) {
                ContentItem item = new ContentItem();
                item.readJson(new JSONObject(all.getJSONObject(i).toString().replace("{base}", server().base())));
                return item;
            }
        }
        throw new AssertionError("no content " + id);
    }

    /** A TV has no touch screen: its windows are not in touch mode. */
    public static void noTouch() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    /** Presses and releases a key on the activity's window, then lets the given time pass. */
    public static void press(Activity a, int code, long millis) {
        long now = SystemClock.uptimeMillis();
        a.getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        a.getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, code, 0));
        settle(millis);
    }

    /** The shown TextView under v that reads text, or null. */
    public static TextView find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts shown under v, joined with " | ". */
    public static String texts(View v) {
        StringBuilder out = new StringBuilder();
        collect(v, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
