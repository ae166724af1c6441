/*
 * Base for Volley string requests whose text body is parsed into the AppListResult that getResult
 * returns. execute records the start time and decides caching from the cache URL and expiry;
 * parseNetworkResponse stamps that expiry onto the cache entry. onResponse logs the elapsed time,
 * gives the raw text to a BaseModel result and parses it as a JSON object, XML or a JSON array by
 * response type. isSuccess reports the outcome of the latest onResponse.
 */
package d.b.a.request;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import d.b.a.AppListResult;
import lib.core.protocol.Request;
import d.b.a.http.HttpMethod;
import app.net.request.AppBaseRequest;
import app.net.util.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public abstract class ApiRequest extends AppBaseRequest implements Request {
    /**
     * Checked in execute; true alone does not turn caching on, because a cache URL and a positive
     * expiry are also needed.
     */
    private boolean cacheEnabled = true;
    private Context context = null;
    private boolean succeeded = false;
    /**
     * Set by execute; onResponse subtracts it to log the round-trip time.
     */
    private long startTime = 0;
    private Object tag = null;

    /**
     * The default of -1 fails the positive-expiry check in execute, so caching stays off unless a
     * subclass overrides this and getCacheUrl.
     */
    public long getCacheExpiry() {
        return -1;
    }

    /**
     * Also serves as the key through getKey; null or empty makes execute turn caching off.
     */
    public String getCacheUrl() {
        return null;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse networkResponse) {
        Response<String> response = super.parseNetworkResponse(networkResponse);
        Cache.Entry entry = response.cacheEntry;
        if (null != entry) {
            // Hard and soft TTL get the same value unchanged, so the entry needs a refresh at the
            // same moment it expires.
            entry.softTtl = entry.ttl = getCacheExpiry();
        }
        return response;
    }

    /**
     * The three parse helpers are overridable hooks used by onResponse; a malformed body throws
     * here, and onResponse records that as a failure.
     */
    public JSONArray parseJsonArray(String text) throws JSONException {
        return new JSONArray(text);
    }

    public JSONObject parseJsonObject(String text) throws JSONException {
        return new JSONObject(text);
    }

    public XmlParser parseXml(String text) throws XmlPullParserException {
        return new XmlParser(text);
    }

    public ApiRequest(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Copies tag, context, success flag and cache switch from another request; startTime is not
     * copied, and execute sets it again.
     */
    public ApiRequest(ApiRequest other) {
        super(other.context);
        this.tag = other.tag;
        this.context = other.context;
        this.succeeded = other.succeeded;
        this.cacheEnabled = other.cacheEnabled;
    }

    @Override
    public void onResponse(String response) {
        String tag = "Response";
        String format = "time cost:%dms, %s";
        // If execute never ran, startTime is 0 and the logged cost is the whole epoch time in
        // milliseconds.
        Object[] args = new Object[]{Long.valueOf(System.currentTimeMillis() - startTime), response};
        LogUtils.log(tag, String.format(format, args));
        // Cleared before parsing, so a null result or an unknown response type leaves the request
        // reported as failed.
        succeeded = false;
        final AppListResult t = getResult();
        if (null == t) {
            return;
        }

        // BaseModel results keep the raw text alongside the parsed data.
        if (t instanceof BaseModel) {
            ((BaseModel) t).setResponseText(response);
        }

        int type = getResponseType();
        // Type 0 parses a JSON object, 1 parses XML and 2 parses a JSON array; any other value
        // skips parsing, and succeeded stays false.
        if (0 == type) {
            try {
                // Success is whatever the result's reader returns; BaseModel's reader returns true
                // for any non-null object.
                boolean readJson = t.readJson(parseJsonObject(response));
                succeeded = readJson;
            } catch (JSONException ex) {
                ex.printStackTrace();
                succeeded = false;
            }
        } else if (1 == type) {
            try {
                // With BaseModel's shouldProcess this succeeds whenever the parser accepts the
                // text as input, before any element is read.
                boolean shouldProcess = t.shouldProcess(parseXml(response));
                succeeded = shouldProcess;
            } catch (XmlPullParserException ex) {
                ex.printStackTrace();
                succeeded = false;
            }
        } else if (2 == type) {
            try {
                // BaseModel's readJsonArray returns false, so type 2 succeeds only when a subclass
                // overrides it.
                boolean readJsonArray = t.readJsonArray(parseJsonArray(response));
                succeeded = readJsonArray;
            } catch (JSONException ex) {
                ex.printStackTrace();
                succeeded = false;
            }
        }
    }

    @Override
    public boolean isSuccess() {
        return succeeded;
    }

    @Override
    public void execute(Handler handler) {
        startTime = System.currentTimeMillis();
        // Cache only when enabled, keyed and with a positive expiry
        boolean shouldCache = cacheEnabled && !TextUtils.isEmpty(getCacheUrl());
        // Example: enabled, URL "a" and expiry -1 give false; the same values with expiry 5000
        // give true.
        if (shouldCache && 0 < getCacheExpiry()) {
            shouldCache = true;
        } else {
            shouldCache = false;
        }
        // The decision is stored before super.execute, so it applies to this dispatch.
        setShouldCache(shouldCache);
        super.execute(handler);
    }

    @Override
    public String getKey() {
        // Returns the cache URL, so isCached() looks up that same URL.
        return getCacheUrl();
    }

    @Override
    public HttpMethod getRequestMethod() {
        return HttpMethod.GET;
    }

    @Override
    public int getType() {
        // Reports the superclass's HTTP status code as the request type.
        return getStatusCode();
    }

    public Context getContext() {
        return this.context;
    }

    public Object getTag() {
        return this.tag;
    }

    public boolean isCached() {
        return isCached(getKey());
    }

    public void setCacheEnabled(boolean enabled) {
        this.cacheEnabled = enabled;
    }

    /**
     * Returns this, so the tag can be set inside a call chain.
     */
    public ApiRequest withTag(Object tag) {
        this.tag = tag;
        return this;
    }
}
