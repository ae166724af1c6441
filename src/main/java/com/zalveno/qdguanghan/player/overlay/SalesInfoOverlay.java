/*
 * Shows a web page from the ad item keyed "52" in a WebView at the top of the play mask. Each
 * onLoadingChanged reads the AdProvider from MemoryStore. If none is there, a GetAds request is
 * issued and its result comes back through onDataLoaded; both paths end in loadSalesInfo. The
 * overlay asks the mask to show it 10000 ms after the media is prepared and hides it at
 * completion, and a WebView error loads the configured sales URL instead.
 */
package com.zalveno.qdguanghan.player.overlay;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.zalveno.tvui.widget.mask.MaskAnimDirection;

import app.api.request.GetAds;
import app.config.AppConfig;
import app.data.MemoryStore;
import app.player.PlayMaskChild;
import lib.core.protocol.ApiRequest;
import lib.core.protocol.AppInstallCallback;
import lib.core.protocol.Request;
import base.app.api.protocol.common.model.AdProvider;

/**
 * 自定义推广信息展示界面(接口数据加载)
 * 
 *
 */
public class SalesInfoOverlay extends PlayMaskChild implements AppInstallCallback {
    private View salesLayout;
    private WebView webView;
    /**
     * Receives GetAds results and failures through this class's AppInstallCallback methods.
     */
    private ApiRequest salesCallback;
    /**
     * Read once when the overlay is built. This page is loaded after a WebView error on the ad page.
     */
    private String salesUrl = AppConfig.getInstance().getSalesUrl();
    /** True once salesUrl has been loaded in place of the current ad page. */
    private boolean fallbackLoaded;

    public SalesInfoOverlay(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // Created before anything else, because loadSalesInfo may start a GetAds request with it
        // on any later onLoadingChanged.
        this.salesCallback = new ApiRequest(this);

        this.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT));
        LayoutInflater.from(context).inflate(com.zalveno.bylapps.R.layout.layout_sales_info, this);
        salesLayout = findViewById(com.zalveno.bylapps.R.id.layout_sales);
        
        webView = (WebView) findViewById(com.zalveno.bylapps.R.id.webview);
        // A color of 0 makes the WebView background transparent.
        webView.setBackgroundColor(0);
        // 初始缩放比例取 d_100dp 像素值的 74%
        int defaultInitialScale = getResources().getDimensionPixelSize(com.zalveno.bylapps.R.dimen.d_100dp) * 74 / 100;
        webView.setInitialScale(defaultInitialScale);
        // Not focusable, so remote keys never move focus into the page.
        webView.setFocusable(false);
        webView.setWebViewClient(new WebViewClient() {
            // This override serves releases before Lollipop, and the two below serve API 21 and
            // later. An error loads salesUrl in place of the failed page, once per ad page.
            @Override
            public void onReceivedError(WebView wv, int errorCode, String description, String failingUrl) {
                if (!fallbackLoaded) {
                    fallbackLoaded = true;
                    wv.loadUrl(salesUrl);
                }
            }
            
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (!fallbackLoaded) {
                    fallbackLoaded = true;
                    view.loadUrl(salesUrl);
                }
            }
            
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                if (!fallbackLoaded) {
                    fallbackLoaded = true;
                    view.loadUrl(salesUrl);
                }
            }
        });
    }

    /**
     * With no provider, ads are requested and onDataLoaded calls back in with the result. With a
     * provider, the URL of item "52" is loaded only when the active network is CONNECTED.
     * Otherwise salesLayout is hidden.
     */
    private void loadSalesInfo(AdProvider adProvider) {
        if (adProvider != null) {
            AdProvider.AdItem perAdItem = adProvider.getAdItem("52");
            if (perAdItem != null && !TextUtils.isEmpty(perAdItem.getUrl())) {
                ConnectivityManager conn = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (conn != null) {
                    NetworkInfo networkInfo = conn.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        // Cleared before each ad load, so a failure of this page can trigger the
                        // fallback again.
                        fallbackLoaded = false;
                        webView.loadUrl(perAdItem.getUrl());
                        return;
                    }
                }
            }
            // Reached when item "52" is missing, its URL is empty, or no active network is
            // CONNECTED.
            salesLayout.setVisibility(GONE);
        } else {
            // The result returns through onDataLoaded, which calls this method again with it. A
            // null result starts another request.
            GetAds getAds = new GetAds(getContext(), AppConfig.getInstance());
            getAds.execute(salesCallback);
        }
    }

    @Override
    public void onPrepared2(MediaPlayer mp) {
        super.onPrepared2(mp);
        // The mask is asked to show this child 10000 ms after prepare, whatever the visibility of
        // salesLayout is.
        scheduleRunnable(new Runnable() {
            
            @Override
            public void run() {
                getPlayMask().showChild(getId());
            }
        }, 10000);
    }
    
    @Override
    public void hide() {

    }

    @Override
    public void onProtocolFailed(Request request) {}

    @Override
    public boolean onMenuKey(KeyEvent event) {
        return false;
    }

    @Override
    public void onLoadingChanged(MediaPlayer mp, boolean isLoading) {
        super.onLoadingChanged(mp, isLoading);

        AdProvider adProvider = (AdProvider) MemoryStore.getInstance().get(AdProvider.class.getName());
        loadSalesInfo(adProvider);
    }

    @Override
    public void show2() {
    }

    @Override
    public boolean isControllerShowing() {
        return false;
    }

    @Override
    public MaskAnimDirection getMaskAnimDirection() {
        return MaskAnimDirection.DOWN;
    }

    @Override
    public int getMaskGravity() {
        return Gravity.TOP;
    }

    @Override
    public boolean onInteractionKey(KeyEvent e) {
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        super.onCompletion(mp);
        // Playback ending takes the overlay off the mask.
        getPlayMask().hideChild(getId());
    }

    @Override
    public void onDataLoaded(Request request) {
        // Only GetAds results are handled here. onProtocolFailed and onHttpFailed do nothing, so a
        // failed request leaves the overlay as it was.
        if (request instanceof GetAds) {
            GetAds getAds = (GetAds) request;
            loadSalesInfo((AdProvider)getAds.getResult());
        }
    }

    @Override
    public void onHttpFailed(Request request) {}
}
