/*
 * Robolectric tests, on a 1280x720 television configuration, of choosing the weather location from
 * the home screen. The home screen's weather widget starts LocationActivity for a result. The
 * picker's three wheels for province, city and district are moved with remote keys, and its finish
 * button returns RESULT_OK. The tests hand that result back to the home screen, which saves the
 * region and fetches the city's weather from the stub server. Before each test and each simulated
 * restart, newProcess clears the static state a fresh process would lack, so only persisted
 * choices carry over.
 */
package com.zalveno.qdguanghan.activity;

import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewRootImpl;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.ui.AnimLocationWeather;
import com.zalveno.qdguanghan.ui.kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Field;

import app.core.framework.request.api.data.AreasModel;
import base.app.net.request.city.data.CityData;
import lib.common.app.request.config.region.RegionUtils;
import stub.StubServer;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class LocationActivityTest {
    private StubServer server;
    /**
     * The home screen's controller, kept so a test can destroy it to simulate a restart.
     */
    private ActivityController<MainActivity> started;
    private MainActivity home;
    /**
     * The weather item on the home screen; clicking it opens the picker, and its text views show
     * the city, the weather and the location label.
     */
    private AnimLocationWeather widget;

    @Before
    public void setUp() throws Exception {
        // Static state is reset before the stub server is set up, so no area map or region from an
        // earlier test remains.
        newProcess();
        server = Host.server();
    }

    /** What a new process starts without: the area map, the saved region, the located city. */
    public static void newProcess() throws Exception {
        // Static fields outlive an activity, so each one is reset: the area map keyed by parent,
        // the region RegionUtils holds, and the located city name. The city name is a private
        // static field reached by reflection, which is why set takes null as its target.
        LocationActivity.regionsByParent.clear();
        RegionUtils.setRegion(null);
        Field located = CityData.class.getDeclaredField("cityName");
        located.setAccessible(true);
        located.set(null, null);
    }

    @Test
    public void aNewUserPicksACityFromTheWeatherItemAndKeepsItAfterARestart() throws Exception {
        startHome();
        ActivityController<LocationActivity> picker = openPicker();
        // From "自动" down to 北京市, 上海市, 浙江省; city 宁波市; district 江北区.
        press(picker, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN,
                KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN);
        int before = server.requests().size();
        // Requests before this point are excluded from the weather check below.
        finish(picker);

        // The choice reaches the widget only after finish delivers the result and the weather is
        // fetched.
        Host.waitUntil("宁波市's weather", () -> "宁波市".equals(text(R.id.weather_city)));
        assertEquals("多云 7~13", text(R.id.weather_text));
        // Without an icon URL the icon is the app's own drawable of the forecast's icon name.
        ImageView icon = widget.findViewById(R.id.weather_icon);
        // getCreatedFromResId gives the resource the drawable was built from.
        assertEquals(R.drawable.weather_cloudy, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertTrue(server.requests().stream().skip(before)
                .anyMatch(r -> r.contains("api=GetWeatherInfo&") && r.endsWith("&cityname=%E5%AE%81%E6%B3%A2%E5%B8%82")));

        // The program started anew keeps the choice.
        started.pause().stop().destroy();
        // Statics are cleared as in a new process, so the city read next must have been kept
        // outside them.
        newProcess();
        startHome();
        assertEquals("宁波市", Wellenia.getInstance().getStoredCityName());
        picker = openPicker();
        // Province 3, city 1 and district 1 are the positions the key presses reached: three
        // DOWNs, then RIGHT and one DOWN on each of the next two wheels.
        assertWheels(picker, 3, 1, 1);
    }

    @Test
    public void theAutomaticChoiceFollowsTheLocatedCity() {
        // Saved before the home screen starts, as a choice left from an earlier run.
        Wellenia.getInstance().saveRegion(area(310000, "上海市"), area(310100, "上海市"), area(310104, "徐汇区"));
        startHome();
        ActivityController<LocationActivity> picker = openPicker();
        // 上海市 is position 2 on the province wheel, after 自动 and 北京市, and 徐汇区 is district 1.
        assertWheels(picker, 2, 0, 1);
        // Up to "自动", the first province.
        press(picker, KEYCODE_DPAD_UP, KEYCODE_DPAD_UP);
        assertEquals(0, ((WheelView) picker.get().findViewById(R.id.wheel_province)).getCurrentItem());
        int before = server.requests().size();
        finish(picker);

        // The automatic choice stores no city name.
        assertNull(Wellenia.getInstance().getCityName());
        // The label reads 自动 until a city is located, then the located city.
        Host.waitUntil("the label of the automatic choice", () -> "自动".equals(text(R.id.setting_location_txt)) || "北京市".equals(text(R.id.setting_location_txt)));
        Host.waitUntil("the located city's weather", () -> "北京市".equals(text(R.id.weather_city)));
        // The GetCity request made after the choice is what locates the city.
        assertTrue(server.requests().stream().skip(before).anyMatch(r -> r.contains("api=GetCity&")));
    }

    @Test
    public void aSavedCityWithoutADistrictIsShownAgain() {
        // 东莞市 has no districts: none is saved.
        startHome();
        ActivityController<LocationActivity> picker = openPicker();
        // Four DOWNs reach province 4; RIGHT and two DOWNs reach city 2, 东莞市.
        press(picker, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN,
                KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN);
        finish(picker);
        assertEquals("东莞市", Wellenia.getInstance().getCityName());
        assertEquals(-1, Wellenia.getInstance().getDistrictId());
        picker = openPicker();
        assertWheels(picker, 4, 2, 0);
        // With no districts, the district wheel cannot take the focus.
        assertFalse(picker.get().findViewById(R.id.wheel_district).isFocusable());

        // A city with districts saved without one (no district id > 0) opens at its first district.
        Wellenia.getInstance().saveRegion(area(330000, "浙江省"), area(330100, "杭州市"), null);
        picker = openPicker();
        // No district is saved, so the picker opens on the city's first district, position 0.
        assertWheels(picker, 3, 0, 0);
    }

    private void startHome() {
        started = Robolectric.buildActivity(MainActivity.class).setup();
        home = started.get();
        widget = home.findViewById(R.id.locationWeather);
        // The map of areas by parent is filled asynchronously; waiting for key 330200 makes sure
        // the picker has its areas before the tests use it.
        Host.waitUntil("the area tree", () -> LocationActivity.regionsByParent.containsKey(330200));
    }

    /** Clicks the weather item; the picker is started for result 100. */
    private ActivityController<LocationActivity> openPicker() {
        widget.performClick();
        IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // 100 is the request code the home screen starts the picker with.
        assertEquals(100, started.requestCode);
        assertEquals(LocationActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(LocationActivity.class, started.intent).setup();
    }

    /** Presses "finish" and hands the result back to the home screen. */
    private void finish(ActivityController<LocationActivity> picker) {
        LocationActivity activity = picker.get();
        activity.findViewById(R.id.location_finish).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The picker is torn down, then its result code and data are handed to the home screen as
        // its onActivityResult would receive them.
        picker.pause().stop().destroy();
        shadowOf(home).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
    }

    /** Presses the keys on the window, as the remote control does: unhandled D-pad keys move the focus. */
    private static void press(ActivityController<?> activity, int... keys) {
        // Window focus lets the key events reach the focused view through the view root.
        activity.windowFocusChanged(true);
        ViewRootImpl window = activity.get().getWindow().getDecorView().getViewRootImpl();
        for (int key : keys) {
            window.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            window.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            // Each key is followed by running the main looper's queued work, so focus moves and
            // wheel updates take effect before the next key.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void assertWheels(ActivityController<LocationActivity> picker, int province, int city, int district) {
        LocationActivity activity = picker.get();
        // Positions count from 0 on each wheel.
        assertEquals("province", province, ((WheelView) activity.findViewById(R.id.wheel_province)).getCurrentItem());
        assertEquals("city", city, ((WheelView) activity.findViewById(R.id.wheel_city)).getCurrentItem());
        assertEquals("district", district, ((WheelView) activity.findViewById(R.id.wheel_district)).getCurrentItem());
    }

    private String text(int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private static AreasModel area(int id, String name) {
        // Only id and name are set, which is all saveRegion is given here.
        AreasModel area = new AreasModel();
        area.setId(id);
        area.setName(name);
        return area;
    }
}
