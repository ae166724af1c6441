// Stand-in for the statistics SDK's agent that the home screen registers with (not served by any
// registry): only the members MainActivity calls. It sends nothing; each call is written to the log.
package common.app.stat;

import android.app.Activity;
import android.util.Log;

public class StatAgent {
    private static final String TAG = "StatAgent";

    public static void register(Activity activity) {
        Log.d(TAG, "register " + activity.getClass().getName());
    }

    public static void unregister() {
        Log.d(TAG, "unregister");
    }
}
