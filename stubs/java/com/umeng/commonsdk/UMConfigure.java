// Stand-in for the Umeng common SDK (not served by any registry): only the members that
// com.zalveno.utils.TongJi calls. It keeps nothing and sends nothing.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    public static final int DEVICE_TYPE_BOX = 2;

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        Log.d("UMConfigure", "init " + channel + " type " + deviceType);
    }

    public static void setLogEnabled(boolean enabled) {
    }
}
