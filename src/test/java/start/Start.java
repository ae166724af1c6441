/*
 * Drives the app's activities by hand on the paused main looper, with a stack of
 * ActivityControllers as the back stack and requestCodes recording how each was started. The run
 * launches the home activity, then settle repeatedly steps the looper and turns newly started
 * intents into launches or host actions. It also pops finished activities while resuming the one
 * below, gives window focus to the top focusable window and draws each shown window. Each key goes
 * through press, which sends it to that window's ViewRootImpl, settles and calls report. Report
 * numbers the step, prints the state and composes the shown windows into one image.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stub.StubServer;
import testsupport.Host;
import testsupport.HostServices;
import testsupport.HostTv;
import testsupport.Installer;
import testsupport.Playback;

/**
 * The program's start (see README): Robolectric, the host here, runs the Application and the
 * launcher against the stand-in server, then takes remote-control keys from the "keys" property
 * (e.g. -Dkeys="RIGHT DOWN CENTER BACK"), sends each to the foreground activity, follows each
 * activity that gets started, and after each key prints the foreground activity, the focused
 * view and the texts on screen and writes a PNG of the window to target/start/. Where the code
 * hands over to the system (package installer, uninstaller, settings, other apps), it does the
 * host's part and no more. -Dlog=true also prints the program's log.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi", shadows = {Playback.SurfaceViewWithSurface.class, Playback.VideoViewWithPlayer.class,
        Playback.TextureViewWithSurface.class, HostServices.class, HostServices.HostService.class, HostTv.class})
public class Start {
    // Names are matched after upper-casing, so "ok" and "OK" both give DPAD_CENTER, as CENTER
    // does. The digit loop relies on KEYCODE_0 to KEYCODE_9 being consecutive, so "7" maps to
    // KEYCODE_0 + 7.
    private static final Map<String, Integer> KEYS = new LinkedHashMap<>();

    static {
        KEYS.put("UP", KeyEvent.KEYCODE_DPAD_UP);
        KEYS.put("DOWN", KeyEvent.KEYCODE_DPAD_DOWN);
        KEYS.put("LEFT", KeyEvent.KEYCODE_DPAD_LEFT);
        KEYS.put("RIGHT", KeyEvent.KEYCODE_DPAD_RIGHT);
        KEYS.put("CENTER", KeyEvent.KEYCODE_DPAD_CENTER);
        KEYS.put("OK", KeyEvent.KEYCODE_DPAD_CENTER);
        KEYS.put("ENTER", KeyEvent.KEYCODE_ENTER);
        KEYS.put("BACK", KeyEvent.KEYCODE_BACK);
        KEYS.put("MENU", KeyEvent.KEYCODE_MENU);
        KEYS.put("PLAY", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        KEYS.put("VOLUP", KeyEvent.KEYCODE_VOLUME_UP);
        KEYS.put("VOLDOWN", KeyEvent.KEYCODE_VOLUME_DOWN);
        for (int i = 0; i <= 9; i++) {
            KEYS.put(String.valueOf(i), KeyEvent.KEYCODE_0 + i);
        }
    }

    // Controllers of the app's own activities, with the front one on top; launch pushes, and
    // followFinishes and restart pop.
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    // Request code per activity instance, -1 when it was not started for a result; read when it
    // finishes to decide whether the one below gets a result.
    private final Map<Activity, Integer> requestCodes = new LinkedHashMap<>();
    private StubServer server;
    // Scratch bitmap that drawFrame draws into only to make drawing run; it is only ever grown.
    private Bitmap frame;
    // Counts reports; it numbers both the printed steps and the PNG files.
    private int step;

    @Test
    public void run() throws Exception {
        // Boolean.getBoolean is true only when the system property reads "true", ignoring case.
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.out;
        }
        server = Host.server();
        // A TV has no touch screen: its windows are never in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        installDevicePackages();
        Playback.serveMedia(server);
        System.out.println("stand-in server: " + server.base());

        // The program's own home screen (the TV's own launcher is installed too, none chosen as default).
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // Restricting the query to the app's package keeps the other installed HOME activity out;
        // get(0) fails if the app declares none.
        ResolveInfo ri = app().getPackageManager().queryIntentActivities(new Intent(home).setPackage(app().getPackageName()), 0).get(0);
        // Request code -1 means the home activity was not started for a result, so its finishing
        // sends none.
        launch(Class.forName(ri.activityInfo.name).asSubclass(Activity.class), home, -1);
        settle(5000);
        report("start");

        String keys = System.getProperty("keys", "").trim();
        // Splits on whitespace or commas. An empty property gives no keys, where splitting ""
        // would give one empty, unknown key.
        for (String key : keys.isEmpty() ? new String[0] : keys.split("[\\s,]+")) {
            press(key);
        }
        // Reads further lines from standard input until end of input or an empty line.
        if ("true".equals(System.getProperty("interactive"))) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            System.out.println("keys> (UP DOWN LEFT RIGHT CENTER BACK MENU 0-9, empty line to stop)");
            while ((line = in.readLine()) != null && !line.trim().isEmpty()) {
                for (String key : line.trim().split("[\\s,]+")) {
                    press(key);
                }
            }
        }
    }

    private void press(String name) throws Exception {
        // RESTART is checked before the key table, so it is matched in any case and makes its own
        // report.
        if ("RESTART".equalsIgnoreCase(name)) {
            restart();
            return;
        }
        Integer code = KEYS.get(name.toUpperCase());
        // An unknown name gets no report and does not advance the step count.
        if (code == null) {
            System.out.println("unknown key " + name);
            return;
        }
        Activity top = top();
        // Window focus is settled and the looper idled first, so focus callbacks have run before
        // the key arrives.
        focusWindow();
        shadowOf(Looper.getMainLooper()).idle();
        View window = focusedWindow();
        // With no activity or no focusable window the key is dropped and nothing is reported.
        if (top == null || window == null) {
            return;
        }
        // As the system does: the key goes through the input stages of the focused window, which
        // also move the focus when no view takes an arrow key.
        long now = SystemClock.uptimeMillis();
        window.getViewRootImpl().enqueueInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        // The down key can finish the activity or take its window away, as BACK on a dialog does;
        // in that case no up key is sent.
        if (!top.isFinishing() && window.getViewRootImpl() != null) {
            window.getViewRootImpl().enqueueInputEvent(new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, code, 0));
        }
        settle(1500);
        report(name.toUpperCase());
    }

    /**
     * The pseudo-key RESTART: every activity is closed and the home screen is started again, as
     * when the program is started anew; what it stored (settings, databases) stays. Static fields
     * stay too: Robolectric keeps the one process.
     */
    private void restart() throws Exception {
        // Only the front activity is resumed, so only it needs pausing and stopping; launch
        // already stopped those below.
        if (!stack.isEmpty()) {
            stack.pop().pause().stop().destroy();
        }
        while (!stack.isEmpty()) {
            stack.pop().destroy();
        }
        // Cleared so that no entry for a destroyed activity stays behind.
        requestCodes.clear();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo ri = app().getPackageManager().queryIntentActivities(new Intent(home).setPackage(app().getPackageName()), 0).get(0);
        launch(Class.forName(ri.activityInfo.name).asSubclass(Activity.class), home, -1);
        settle(3000);
        report("RESTART");
    }

    /** Runs the main looper for a while, following started and finished activities. */
    private void settle(long millis) throws Exception {
        // Real time and looper time are both recorded at the start, so the lag below can be
        // measured between them.
        long start = System.currentTimeMillis();
        long clock = SystemClock.uptimeMillis();
        do {
            Host.step();
            followStarts();
            followFinishes();
            focusWindow();
            drawFrame();
            // The clock keeps up with the time that drawing took.
            long behind = (System.currentTimeMillis() - start) - (SystemClock.uptimeMillis() - clock);
            // Host.step moves the looper 20 ms while sleeping 20 ms, and the rest of the loop
            // costs extra real time. After 100 ms real and 80 ms on the looper, behind is 20 and
            // the looper is idled 20 ms more.
            if (behind > 0) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(behind));
            }
        } while (System.currentTimeMillis() < start + millis);
        // A last idle runs whatever is due at the final clock without moving it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown windows of the activity in front (its own, its dialogs' and their popups'), bottom to top. */
    private List<View> windows() {
        List<View> shown = new ArrayList<>();
        Activity top = top();
        if (top == null) {
            return shown;
        }
        // Starting from the activity's window token, each matching window adds its own token, so a
        // popup anchored in a dialog is caught, but only when its parent comes earlier in the
        // window list.
        Set<IBinder> tokens = new HashSet<>();
        tokens.add(((WindowManager.LayoutParams) top.getWindow().getAttributes()).token);
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            // isShown leaves out the decor views that launch hid for stopped activities.
            if (v.isShown() && v.getViewRootImpl() != null
                    && tokens.contains(((WindowManager.LayoutParams) v.getLayoutParams()).token)) {
                shown.add(v);
                tokens.add(v.getWindowToken());
            }
        }
        return shown;
    }

    /** Where the window manager puts a window on the screen of the given full-screen window. */
    private static Rect placeOf(View w, View screen) {
        Rect at = new Rect();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
        // Gravity 0 counts as top-start. A centred 600 by 400 dialog on a 1280 by 720 screen with
        // x and y 0 lands at (340, 160, 940, 560).
        Gravity.apply(lp.gravity == 0 ? Gravity.TOP | Gravity.START : lp.gravity, w.getWidth(), w.getHeight(),
                new Rect(0, 0, screen.getWidth(), screen.getHeight()), lp.x, lp.y, at);
        return at;
    }

    /** The top window that takes keys. */
    private View focusedWindow() {
        List<View> shown = windows();
        // Searched from the top; windows with FLAG_NOT_FOCUSABLE are passed over, and null means
        // no shown window can take keys.
        for (int i = shown.size() - 1; i >= 0; i--) {
            ViewGroup.LayoutParams lp = shown.get(i).getLayoutParams();
            if (!(lp instanceof WindowManager.LayoutParams)
                    || (((WindowManager.LayoutParams) lp).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The window manager's part: the top window that takes keys has the window focus. */
    private void focusWindow() {
        View front = focusedWindow();
        // Every window of the process is visited, not only the front activity's, so windows of
        // hidden activities lose focus too; only changes are delivered.
        for (View w : WindowManagerGlobal.getInstance().getWindowViews()) {
            boolean focused = w == front;
            if (w.getViewRootImpl() != null && w.hasWindowFocus() != focused) {
                ShadowViewRootImpl root = Shadow.extract(w.getViewRootImpl());
                root.callWindowFocusChanged(focused);
            }
        }
    }

    /** The display's part: each window is drawn frame by frame, which runs view animations and scrolls. */
    private void drawFrame() {
        for (View w : windows()) {
            if (w.getWidth() > 0 && w.getHeight() > 0) {
                // Grown only when a window is larger, to at least 1280 by 720; its pixels are
                // overwritten, never cleared or read.
                if (frame == null || frame.getWidth() < w.getWidth() || frame.getHeight() < w.getHeight()) {
                    frame = Bitmap.createBitmap(Math.max(w.getWidth(), 1280), Math.max(w.getHeight(), 720), Bitmap.Config.ARGB_8888);
                }
                w.draw(new Canvas(frame));
            }
        }
    }

    private void followStarts() throws Exception {
        Intent next;
        // Loops until no started intent is left, since a launch can start further activities.
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            int requestCode = -1;
            Activity top = top();
            if (top != null) {
                org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(top).peekNextStartedActivityForResult();
                // The for-result record is matched by identity with this intent and consumed, so a
                // later plain start does not take its request code.
                if (r != null && r.intent == next) {
                    shadowOf(top).getNextStartedActivityForResult();
                    requestCode = r.requestCode;
                }
            }
            ComponentName cn = next.getComponent();
            // Implicit intents are resolved through the package manager; an unresolved one keeps a
            // null component and goes to hostPart.
            if (cn == null) {
                ResolveInfo ri = app().getPackageManager().resolveActivity(next, 0);
                if (ri != null) {
                    cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
                }
            }
            if (cn != null && cn.getPackageName().equals(app().getPackageName())) {
                launch(Class.forName(cn.getClassName()).asSubclass(Activity.class), next, requestCode);
            } else {
                hostPart(next, cn);
            }
        }
    }

    private void launch(Class<? extends Activity> cls, Intent intent, int requestCode) {
        if (!stack.isEmpty()) {
            stack.peek().pause().stop();
            // As the system does, a stopped activity's window is hidden.
            stack.peek().get().getWindow().getDecorView().setVisibility(View.INVISIBLE);
        }
        // setup runs create, start, postCreate, resume and visible, so the new activity is in
        // front before the next settle step.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        stack.push(c);
        requestCodes.put(c.get(), requestCode);
        System.out.println("started " + cls.getName());
    }

    private void followFinishes() {
        // Loops because finishing one activity can reveal another below it that is already
        // finishing; it stops at the first one still running.
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            ActivityController<? extends Activity> done = stack.pop();
            Activity finished = done.get();
            // In a device's order: the one below resumes before the finished one stops.
            done.pause();
            if (!stack.isEmpty()) {
                ActivityController<? extends Activity> below = stack.peek();
                Integer rc = requestCodes.remove(finished);
                // Only an activity started for a result (code 0 or above) sends its result code
                // and data to the one below, tagged with its component.
                if (rc != null && rc >= 0) {
                    shadowOf(below.get()).receiveResult(new Intent().setComponent(finished.getComponentName()),
                            shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                }
                // The one below was stopped by launch, so it goes through restart, start and
                // resume, and its window is shown again for windows().
                below.restart().start().resume();
                below.get().getWindow().getDecorView().setVisibility(View.VISIBLE);
            }
            // The finished activity is stopped and destroyed only now, after the one below has
            // resumed.
            done.stop().destroy();
            System.out.println("finished " + finished.getClass().getName());
        }
    }

    /** What the system would do for an Intent this program hands over to it. */
    private void hostPart(Intent intent, ComponentName target) throws Exception {
        String action = String.valueOf(intent.getAction());
        Uri data = intent.getData();
        // Any intent whose data path ends in .apk is taken as an install, whatever its action,
        // e.g. ACTION_VIEW on a file named update.apk.
        if (data != null && data.getPath() != null && data.getPath().endsWith(".apk")) {
            install(new File(data.getPath()));
        } else if (Intent.ACTION_DELETE.equals(action) || Intent.ACTION_UNINSTALL_PACKAGE.equals(action)) {
            // The scheme-specific part of a package: URI is the package name.
            String pkg = data.getSchemeSpecificPart();
            Installer.uninstall(pkg);
            System.out.println("host: uninstalled " + pkg);
        } else if (target != null) {
            System.out.println("host: started " + target.flattenToShortString() + " (another program)");
        } else {
            System.out.println("host: " + action + " is the system's own screen (not part of this program)");
        }
    }

    /** The package installer's part: reads the APK's package with aapt and installs it. */
    private void install(File apk) throws Exception {
        System.out.println("host: installed " + Installer.install(apk) + " from " + apk.getName());
    }

    private void installDevicePackages() throws Exception {
        Installer.installSystemLauncher();
        Installer.installDevice();
    }

    private void broadcast(String action, String pkg) {
        broadcast(action, pkg, false);
    }

    private void broadcast(String action, String pkg, boolean replacing) {
        Intent i = new Intent(action, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_REPLACING, replacing);
        app().sendBroadcast(i);
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private void report(String key) throws Exception {
        Activity top = top();
        // The step is advanced before the null check, so the report of an exited program still
        // takes a number.
        step++;
        System.out.println("---- " + step + ". " + key);
        if (top == null) {
            System.out.println("no activity in front (the program has exited)");
            return;
        }
        System.out.println("activity: " + top.getClass().getName());
        View window = focusedWindow();
        if (window != null && window != top.getWindow().getDecorView()) {
            int type = ((WindowManager.LayoutParams) window.getLayoutParams()).type;
            // A dialog's window is TYPE_APPLICATION; any other type is printed as a number.
            System.out.println("window in front: " + (type == WindowManager.LayoutParams.TYPE_APPLICATION ? "a dialog" : "a popup (window type " + type + ")"));
        }
        View focus = window != null ? window.findFocus() : null;
        System.out.println("focus: " + describe(focus));
        StringBuilder texts = new StringBuilder();
        for (View w : windows()) {
            String t = Host.texts(w).replace('\n', ' ');
            // Texts of all shown windows, with newlines flattened, are joined with " | "; a window
            // without text adds no separator.
            texts.append(texts.length() > 0 && !t.isEmpty() ? " | " : "").append(t);
        }
        System.out.println("texts: " + texts);
        View root = top.getWindow().getDecorView();
        // A decor view that has no size yet gets no image.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b);
            for (View w : windows()) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
                // A dimming window first darkens everything drawn so far with black at its
                // dimAmount; for example, 0.6 gives alpha 153.
                if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
                }
                // Each window is drawn at its placeOf position, bottom to top, so dialogs and
                // popups cover the activity.
                Rect at = placeOf(w, root);
                canvas.save();
                canvas.translate(at.left, at.top);
                w.draw(canvas);
                canvas.restore();
            }
            File dir = new File("target/start");
            dir.mkdirs();
            // Step 3 with key DOWN is written as 03-DOWN.png, and a later run overwrites files of
            // the same name.
            File png = new File(dir, String.format("%02d-%s.png", step, key));
            try (FileOutputStream os = new FileOutputStream(png)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("screen: " + png.getPath());
        }
    }

    private static String describe(View v) {
        if (v == null) {
            return "none";
        }
        String id = "";
        if (v.getId() != View.NO_ID) {
            try {
                // Ids without a resource entry fall back to their number.
                id = " #" + v.getResources().getResourceEntryName(v.getId());
            } catch (Exception e) {
                id = " #" + v.getId();
            }
        }
        String t = Host.texts(v).replace('\n', ' ');
        return v.getClass().getSimpleName() + id + (t.length() > 0 ? " \"" + t + "\"" : "");
    }
}
