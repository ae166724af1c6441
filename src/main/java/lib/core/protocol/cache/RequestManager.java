package lib.core.protocol.cache;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley request queue of the app, with its disk cache.
 */
public class RequestManager {
    private static final RequestManager instance = new RequestManager();
    private RequestQueue requestQueue;
    private Context appContext;

    public static RequestManager getInstance() {
        return instance;
    }

    public synchronized RequestQueue getRequestQueue(Context context) {
        // One queue per application (a new process gets its own, with its own cache folder).
        if (requestQueue == null || appContext != context.getApplicationContext()) {
            appContext = context.getApplicationContext();
            requestQueue = Volley.newRequestQueue(appContext, new HurlStack());
        }
        return requestQueue;
    }

    /**
     * True when the cache holds an entry for the key that has not expired.
     */
    public boolean isCached(String key) {
        if (requestQueue == null || key == null) {
            return false;
        }
        Cache.Entry entry = requestQueue.getCache().get(key);
        return entry != null && !entry.isExpired();
    }

    public void clearCache() {
        if (requestQueue != null) {
            requestQueue.getCache().clear();
        }
    }
}
