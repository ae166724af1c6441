/*
 * Checks the location-and-weather widget against the test server. It asks GetCity for the device's
 * city, then GetWeatherInfo with that city's name, and shows the city, a weather text and an icon
 * loaded from a URL, refreshing every 8 s. Each test starts with LocationActivityTest.newProcess
 * so that no earlier state carries over. Requests are counted from the server's size before the
 * test. The second test points the API at an unknown path so every call fails, and checks that
 * GetCity is not asked more than three times.
 */
package com.zalveno.qdguanghan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.activity.LocationActivityTest;
import com.zalveno.qdguanghan.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import stub.StubServer;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class AnimLocationWeatherTest {
    private StubServer server;
    private AnimLocationWeather widget;

    @Before
    public void newProcess() throws Exception {
        LocationActivityTest.newProcess();
        server = Host.server();
    }

    @Test
    public void aNewUserSeesTheWeatherOfTheCityTheServerFinds() {
        // Requests before this point belong to earlier tests and are skipped.
        int before = server.requests().size();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        widget = new AnimLocationWeather(host, null);
        host.setContentView(widget);
        // As the home screen does once the server has registered the device.
        widget.startWeatherTimer();
        Host.waitUntil("the located city's weather", () -> "北京市".equals(text(R.id.weather_city)));
        assertEquals("晴转多云 -3~6", text(R.id.weather_text));
        ImageView icon = widget.findViewById(R.id.weather_icon);
        Host.waitUntil("the icon from its URL", () -> icon.getDrawable() instanceof BitmapDrawable);

        // Keeps only the GetCity and GetWeatherInfo calls and reduces each one to its api name.
        // The cityname parameter is kept when it ends the request, giving entries such as
        // GetWeatherInfo&cityname= followed by the encoded name.
        List<String> asked = server.requests().stream().skip(before).filter(r -> r.matches(".*api=(GetCity|GetWeatherInfo)&.*"))
                .map(r -> r.replaceAll(".*api=(\\w+)&.*?(&cityname=.*)?$", "$1$2")).collect(Collectors.toList());
        // The city first, then its weather (by its name).
        int city = asked.indexOf("GetCity");
        // Passes only if GetCity was asked and a weather request for the located name came after
        // it. The list of requests serves as the failure message.
        assertTrue(asked.toString(), city >= 0 && asked.indexOf("GetWeatherInfo&cityname=%E5%8C%97%E4%BA%AC%E5%B8%82") > city);

        // Every 8 s the weather is shown again.
        ((TextView) widget.findViewById(R.id.weather_city)).setText("");
        // Advances the main looper's clock by 8 s without real waiting, which runs the timer's
        // posted work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals("北京市", text(R.id.weather_city));
    }

    @Test
    public void withoutAnAnswerTheCityIsAskedThreeTimesAtMost() {
        int before = server.requests().size();
        // A base path the server does not know: every API answers 404.
        Host.pointAt(server.base() + "gone/");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        widget = home.findViewById(R.id.locationWeather);
        // Each return from the picker asks for the weather again.
        for (int i = 0; i < 4; i++) {
            widget.performClick();
            IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
            // A cancelled result with no data, as when the picker is left without a choice.
            shadowOf(home).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
            Host.settle(300);
        }
        Host.settle(500);
        // There were four returns from the picker, yet only three GetCity requests under /gone/,
        // so the asks stop at three.
        assertEquals(3, server.requests().stream().skip(before).filter(r -> r.startsWith("/gone/api?api=GetCity&")).count());
        assertTrue(text(R.id.weather_city).isEmpty());
    }

    private String text(int id) {
        // Reads through the widget field, so each test must assign widget before calling this.
        return ((TextView) widget.findViewById(id)).getText().toString();
    }
}
