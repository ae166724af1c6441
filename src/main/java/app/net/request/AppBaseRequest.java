/*
 * Wraps a Volley string request whose URL, method, headers, form params and body all come from
 * abstract hooks a subclass fills in. execute clears the status code, resets the retry policy and
 * adds the request to the queue from RequestManager. On success the subclass's onResponse runs
 * first; then, if a Handler was passed, it gets a Message with what 1 for success or 0 for error,
 * and obj set to this request. statusCode stays -1 until a response, or an error carrying a
 * network response, arrives.
 */
package app.net.request;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.android.volley.toolbox.HttpHeaderParser;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import d.b.a.http.HttpMethod;
import app.net.util.LogUtils;
import lib.core.protocol.cache.RequestManager;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public abstract class AppBaseRequest extends Request<String> {
	private Context context = null;
	private Handler handler = null;
	private BackoffRetryPolicy retryPolicy;
	protected int statusCode = -1;

	public AppBaseRequest(Context context) {
		// Method 0 and a null URL are placeholders; Volley reads the real values through the
		// getMethod and getUrl overrides below.
		super(0, null, null);
		this.context = context;
		// 10 s first timeout, 3 retries, multiplier 2.
		retryPolicy = new BackoffRetryPolicy(10000, 3, 2f);
		this.setRetryPolicy(retryPolicy);
	}

	@Override
	public String getUrl() {
		return getApiPath();
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String parsed;
		try {
			// Decodes with Volley's params encoding and falls back to the platform default charset
			// if that name is unsupported.
			parsed = new String(response.data, getParamsEncoding());
		} catch (UnsupportedEncodingException e) {
			parsed = new String(response.data);
		}
		this.statusCode = response.statusCode;
		return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(String result) {
		// The subclass sees the body before any Handler message is sent, so a Handler can rely on
		// the result being processed.
		this.onResponse(result);
		if (handler == null) {
			return;
		}
		Message msg = new Message();
		msg.what = 1;
		msg.obj = this;
		handler.sendMessage(msg);
	}

	protected int getStatusCode() {
		return this.statusCode;
	}

	protected boolean isCached(String key) {
		RequestManager.getInstance().getRequestQueue(this.context);
		return RequestManager.getInstance().isCached(key);
	}

	public abstract void onResponse(String str);

	public abstract byte[] getRequestBody();

	public abstract Map<String, String> getCustomHeaders();

	public abstract Map<String, String> getRequestParams();

	protected abstract String getApiPath();

	public void execute(Handler handler) {
		// Clearing the status and retry state lets a repeated execute start from -1 and the first
		// 10 s timeout.
		this.statusCode = -1;
		this.handler = handler;
		retryPolicy.reset();
		RequestManager.getInstance().getRequestQueue(this.context).add(this);
		LogUtils.log("AppBaseReq", this.getUrl());
	}

	public abstract HttpMethod getRequestMethod();

	@Override
	public void deliverError(VolleyError volleyError) {
		super.deliverError(volleyError);
		if (volleyError == null) {
			return;
		}
		// Without a Handler, errors are only passed to Volley's base handling, because no error
		// hook is declared for subclasses.
		if (handler == null) {
			return;
		}
		if (volleyError.getMessage() != null) {
			LogUtils.log("AppBaseReq", volleyError.getMessage());
		}
		volleyError.printStackTrace();
		NetworkResponse networkResponse = volleyError.networkResponse;
		if (networkResponse != null) {
			// With no network response, for example a timeout, the status keeps its earlier value,
			// normally -1 from execute.
			this.statusCode = networkResponse.statusCode;
		}
		Message msg = new Message();
		msg.what = 0;
		msg.obj = this;
		handler.sendMessage(msg);
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		byte[] body = this.getRequestBody();
		// A null body makes Volley build a form-encoded body from getParams instead.
		if (body != null) {
			return body;
		}
		return super.getBody();
	}

	@Override
	public Map<String, String> getHeaders() {
		Map<String, String> headers = this.getCustomHeaders();
		if (headers == null) {
			headers = new HashMap<String, String>();
		}
		String value = Build.VERSION.SDK;
		// Build.VERSION.SDK is the API level as a string, e.g. "14" parses to 14, which adds the
		// header.
		if (value != null && Integer.parseInt(value) > 13) {
			// disable connection reuse above API level 13
			headers.put("Connection", "close");
		}
		return headers;
	}

	@Override
	public int getMethod() {
		// Only POST maps to Volley's method 1; every other HttpMethod is sent as GET (0).
		if (HttpMethod.POST == this.getRequestMethod()) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	protected Map<String, String> getParams() {
		// The params are logged each time Volley asks for them, including when it builds the body.
		Map<String, String> params = this.getRequestParams();
		LogUtils.logParams("AppBaseReq", params);
		return params;
	}
}
