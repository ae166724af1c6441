/*
 * Abstract footer overlay holding a web page, a subclass layout inflated into a view stub, and a
 * status line. The page URL comes from the ad item "52" of the AdProvider in MemoryStore, or from
 * the configured default when that URL is missing or empty. The default is also loaded when no
 * connected network is active, and after any load or HTTP error unless the default page is the one
 * already shown. show2 sets the status line according to whether the current play item is
 * seekable.
 */
package com.zalveno.qdguanghan.player.overlay;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewStub;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalveno.bylapps.R;

import app.config.AppConfig;
import app.data.MemoryStore;
import base.app.api.protocol.common.model.AdProvider;
import base.app.api.protocol.common.model.AdProvider.AdItem;
import app.player.PlayItem;
import app.player.PlayMaskChild;
import app.player.PlayerControl;

public abstract class WebFooterView extends PlayMaskChild {

	private WebView webView;
	private ViewStub viewStub;
	/**
	 * Read from AppConfig when each instance is created; it is the fallback in initView,
	 * loadPageUrl and all three error handlers.
	 */
	private String defaultUrl = AppConfig.getInstance().getDefaultUrl();
	private TextView statusText;
	private String seekableText;
	private String noSeekText;
	private Context context;
	/**
	 * Static, so it is shared by all instances and reassigned whenever one is constructed.
	 */
	private static AdProvider config;

	public WebFooterView(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		setLayoutParams(lp);
		setPadding(0, 0, 0, getContext().getResources().getDimensionPixelSize(R.dimen.d_25dp));
		LayoutInflater.from(context).inflate(R.layout.view_controller_footer, this, true);

		webView = (WebView) findViewById(R.id.webview);
		webView.setBackgroundColor(0);
		// Integer arithmetic: if d_100dp is 150 px, the initial scale is 150 × 74 / 100 = 111.
		webView.setInitialScale(getResources().getDimensionPixelSize(R.dimen.d_100dp) * 74 / 100);
		webView.setFocusable(false);

		String url = null;
		config = (AdProvider) MemoryStore.getInstance().get(AdProvider.class.getName());
		if (config != null) {
			AdItem item = config.getAdItem("52");
			if (item != null) {
				url = item.getUrl();
			}
		}
		// fall back to the default page whenever loading fails, unless that page is the one shown
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Comparing with the page now shown stops a failing default page from reloading
				// itself repeatedly.
				if (!TextUtils.equals(defaultUrl, view.getUrl())) {
					view.loadUrl(defaultUrl);
				}
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
				if (!TextUtils.equals(defaultUrl, view.getUrl())) {
					view.loadUrl(defaultUrl);
				}
			}

			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
				super.onReceivedHttpError(view, request, errorResponse);
				if (!TextUtils.equals(defaultUrl, view.getUrl())) {
					view.loadUrl(defaultUrl);
				}
			}

		});

		viewStub = (ViewStub) findViewById(R.id.view_stub);
		// This runs inside the constructor, so a subclass's getViewStubResId cannot rely on that
		// subclass's own fields, which are not yet initialized.
		viewStub.setLayoutResource(getViewStubResId());
		viewStub.inflate();

		statusText = (TextView) findViewById(R.id.text);
		this.context = context;
		seekableText = context.getResources().getString(R.string.prompt_player_seekable);
		noSeekText = context.getResources().getString(R.string.prompt_player_noseek);

		if (url == null || TextUtils.isEmpty(url)) {
			url = defaultUrl;
		}
		loadPageUrl(url);
	}

	private void loadPageUrl(String url) {

		// Without a connectivity service, the given URL is kept; with no active network or a state
		// other than CONNECTED, the default page is loaded instead.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info == null || info.getState() != NetworkInfo.State.CONNECTED) {
				url = defaultUrl;
			}
		}

		webView.loadUrl(url);
	}

	@Override
	public void show2() {
		PlayerControl controller = getPlayController();
		PlayItem current = controller == null ? null : controller.getCurrentItem();
		// A missing controller or current item counts as not seekable and shows the no-seek
		// prompt.
		statusText.setText(current != null && current.isSeekable() ? seekableText : noSeekText);
	}

	/**
	 * Called once during construction; it must return a layout that the view stub can inflate.
	 */
	public abstract int getViewStubResId();

}
