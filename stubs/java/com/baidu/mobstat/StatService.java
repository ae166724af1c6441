// Stand-in for the Baidu mobile statistics SDK (not served by any registry): only the members
// that com.zalveno.utils.TongJi calls. It sends nothing; each call is written to the log.
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {
    private static final String TAG = "StatService";

    public static void setForTv(Context context, boolean forTv) {
    }

    public static void onEvent(Context context, String eventId, String label) {
        Log.d(TAG, "onEvent " + eventId + " " + label);
    }

    public static void onEventStart(Context context, String eventId, String label) {
        Log.d(TAG, "onEventStart " + eventId + " " + label);
    }

    public static void onEventEnd(Context context, String eventId, String label) {
        Log.d(TAG, "onEventEnd " + eventId + " " + label);
    }

    public static void onEventDuration(Context context, String eventId, String label, long millis) {
        Log.d(TAG, "onEventDuration " + eventId + " " + label + " " + millis);
    }

    public static void onPause(Context context) {
    }

    public static void onResume(Context context) {
    }
}
