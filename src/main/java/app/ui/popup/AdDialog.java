/*
 * Shows a dialog that pairs OK, cancel and favorite buttons with a WebView ad page. Field
 * initializers read the default URL from AppConfig first. Then initViews looks up the AdProvider
 * in MemoryStore, picks the ad item for the position and loads its URL. It falls back to the
 * default URL when there is no ad URL, no connection or a load error. A FocusLinearLayout
 * highlights the focused button, callers attach their own button listeners, and cancelling is
 * turned into a button click.
 */
package app.ui.popup;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.zalveno.bylapps.R;
import com.zalveno.tvui.widget.FocusLinearLayout;

import app.config.AppConfig;
import app.data.MemoryStore;
import base.app.api.protocol.common.model.AdProvider;
import app.dialog.ChildSelectListener;

public class AdDialog extends Dialog implements DialogInterface.OnShowListener, DialogInterface.OnCancelListener {

	private Button okButton;
	private Button cancelButton;
	private Button favoriteButton;
	private ViewStub viewStub;
	private FocusLinearLayout focusLayout;
	private WebView webView;

	private Context context;
	/**
	 * Static, so all dialogs share it; each construction overwrites it with whatever MemoryStore
	 * holds at that moment.
	 */
	private static AdProvider adProvider = null;

	/**
	 * Key passed to getAdItem; initViews replaces a null or empty value with "51" when a provider
	 * exists.
	 */
	private String adPosition = null;

	public AdDialog(Context context) {
		super(context);
		initViews(context);
	}

	public AdDialog(Context context, String adPosition) {
		super(context);
		this.adPosition = adPosition;
		initViews(context);
	}

	private void initViews(Context context) {
		this.context = context;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_with_ad);

		okButton = (Button)findViewById(R.id.button_ok);
		cancelButton = (Button)findViewById(R.id.button_cancel);
		favoriteButton = (Button)findViewById(R.id.button_favorite);
		viewStub = (ViewStub)findViewById(R.id.view_stub);

		webView = (WebView) findViewById(R.id.webview_dialog_ad);
		webView.setBackgroundColor(Color.TRANSPARENT);
		// Not focusable, so D-pad focus stays on the buttons rather than entering the page.
		webView.setFocusable(false);
		// setInitialScale takes a percentage; 100dp in pixels gives 100 at density 1.0 and 200 at
		// density 2.0, so the page scales with the screen.
		webView.setInitialScale(context.getResources().getDimensionPixelSize(R.dimen.d_100dp));
		String url = null;
		adProvider = (AdProvider)MemoryStore.getInstance().get(AdProvider.class.getName());
		if (adProvider != null) {
			if(TextUtils.isEmpty(adPosition)) {
				adPosition = "51";
			}
			AdProvider.AdItem adItem = adProvider.getAdItem(adPosition);
			if(adItem != null) {
				url = adItem.getUrl();
			}
		}
		// Every page, resource or HTTP error swaps the page for the default URL, unless that page is
		// the one shown.
		webView.setWebViewClient(new WebViewClient(){
			// The four-argument form is the callback used on older API levels; the request-based
			// form below covers newer ones.
			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				// Comparing with the current URL stops an endless reload when the default page
				// itself fails.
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
		// A missing or empty ad URL falls back to the default, and loadAdUrl may still switch to
		// the default when offline.
		loadAdUrl(TextUtils.isEmpty(url) ? defaultUrl : url);

		focusLayout = (FocusLinearLayout) findViewById(R.id.dialog_focus_layout);
		focusLayout.setFocusShadowDrawable(R.drawable.button_focus_highlight);
		focusLayout.setFocusMovingDuration(0L);
		focusLayout.setOnChildViewSelectedListener(new ChildSelectListener() {

			@Override
			public void onChildViewSelected(View view, boolean hasFocus) {
				if (view instanceof Button) {
					Button b = ((Button) view);
					if (hasFocus) {
						b.setShadowLayer(20, 0, 0, Color.BLUE);
						b.setTextColor(Color.WHITE);
					} else {
						b.setShadowLayer(0, 0, 0, Color.WHITE);
						b.setTextColor(Color.DKGRAY);
					}
				}
			}
		});
		// Child index 1 starts selected, the same index focusDefaultButton restores.
		focusLayout.setSelectedViewIndex(1);

		// Routes back-key or outside-touch cancels to onCancel below.
		setOnCancelListener(this);
	}

	/**
	 * Field initializers run before the constructor body, so this is already set when initViews
	 * and the error callbacks read it, even though it is declared below them.
	 */
	private String defaultUrl = AppConfig.getInstance().getDefaultUrl();
	private void loadAdUrl(String url) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without a ConnectivityManager the given URL loads unchecked; with no active network, or
		// one in any state but CONNECTED, the default URL is loaded instead.
		if (cm != null) {
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info == null || info.getState() != NetworkInfo.State.CONNECTED) {
				url = defaultUrl;
			}
		}
		Log.i("DialogWithAd", "url: " + url);
		webView.loadUrl(url);
	}

	public Button getCancelButton() {
		return cancelButton;
	}

	public Button getFavoriteButton() {
		return favoriteButton;
	}

	public Button getOkButton() {
		return okButton;
	}

	public void focusFavoriteButton() {
		// Selects child index 2; requestLayout and invalidate make the layout measure and redraw
		// for the new selection.
		focusLayout.setSelectedViewIndex(2);
		focusLayout.requestLayout();
		focusLayout.invalidate();
	}

	/**
	 * A ViewStub replaces itself when inflated, so this can succeed only once per dialog.
	 */
	public void inflateViewStub(int layoutRes) {
		viewStub.setLayoutResource(layoutRes);
		viewStub.inflate();
	}

	public void focusDefaultButton() {
		focusLayout.setSelectedViewIndex(1);
		focusLayout.requestLayout();
		focusLayout.invalidate();

	}
	/**
	 * 取消对话框时，模拟触发用户按钮点击事件
	 */
	View cancelTargetView = null;

	public void setCancelTargetView(View cancelTargetView) {
		this.cancelTargetView = cancelTargetView;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Clicking the chosen view runs the caller's own handler, so cancelling acts like pressing
		// that view or, by default, the cancel button.
		if(null != cancelTargetView) {
			cancelTargetView.performClick();
		}else {
			getCancelButton().performClick();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed here and never reach the base dialog's key handling.
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public Bundle onSaveInstanceState() {
		focusLayout.requestFocus();
		return super.onSaveInstanceState();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onShow(DialogInterface dialog) {
	}
}
