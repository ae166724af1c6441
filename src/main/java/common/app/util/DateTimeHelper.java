package common.app.util;

import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps a clock on screen: the bound views show the date, the time and the day of the week, and
 * are brought up to date at the start of every minute while they are attached.
 */
public class DateTimeHelper {
    private static final long MINUTE_MILLIS = 60 * 1000L;

    public static void bindViews(final TextView dateView, final TextView timeView,
            final TextView dayOfWeekView) {
        timeView.post(new Runnable() {
            @Override
            public void run() {
                Date now = new Date();
                dateView.setText(new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA).format(now));
                timeView.setText(new SimpleDateFormat("HH:mm", Locale.CHINA).format(now));
                dayOfWeekView.setText(new SimpleDateFormat("EEEE", Locale.CHINA).format(now));
                timeView.postDelayed(this, MINUTE_MILLIS - now.getTime() % MINUTE_MILLIS);
            }
        });
    }
}
