/*
 * Product detail page shown in a lazily created WebView, with a focusable tip layer whose D-pad
 * keys page the WebView up and down. The WebView is created on the first loadUrl2 call. Its
 * progress callbacks drive a rotating loading indicator, and load errors fall back to the
 * configured default URL. Enter, center or back resets the scroll and calls movePrevious on the
 * view pager, so setViewPager must be called before those keys arrive.
 */
package com.zalveno.qdguanghan.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalveno.bylapps.R;
import com.zalveno.tvui.widget.FocusFrameLayout;

import app.config.AppConfig;

public class WebDetailView extends RelativeLayout{

	private FrameLayout webContainer;
	private WebView webView;
	private ImageView loadingView;
	private FocusFrameLayout shopTipLayout;
	private ExViewPager viewPager;
	/**
	 * Target scroll position for key paging, kept apart from the WebView's own scrollY.
	 */
	private int scrollOffset = 0;
	private ValueAnimator scrollAnimator = null;
	/**
	 * Starts at construction time, so the first paging animation lasts the time since the view was
	 * built, capped at one second.
	 */
	private long lastScrollTime = System.currentTimeMillis();
	
	public WebDetailView(Context context) {
		super(context);
		initView();
	}

	/**
	 * Creates the WebView once and adds it to the container; later calls return the same instance.
	 */
	private WebView getWebView(){
		if(webView == null){
			webView = new WebView(getContext());
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
			webView.getSettings().setLoadWithOverviewMode(true);
			// The WebView never takes focus itself; paging keys are handled by the tip layout's
			// key listener.
			webView.setFocusable(false);
			webView.setFocusableInTouchMode(false);
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			
			webView.setWebViewClient(new WebViewClient(){
				@Override
				public void onReceivedError(WebView view, int errorCode, String description,
						String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
					
					// On a load error the page is replaced by the configured default URL, unless it is
					// that page that failed.
					if (!TextUtils.equals(AppConfig.getInstance().getDefaultUrl(), view.getUrl())) {
						view.loadUrl(AppConfig.getInstance().getDefaultUrl());
					}
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {					
					// Every navigation loads in this same WebView; returning true marks the
					// request as handled here.
					view.loadUrl(url);	
					return true;
				}
			});
			
			webView.setWebChromeClient(new WebChromeClient(){
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					super.onProgressChanged(view, newProgress);
					updateLoading(newProgress);
				}
			});
			
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			webContainer.addView(webView, lp);
		}
		return webView;
	}
	
	private void initView() {
		setBackgroundColor(Color.TRANSPARENT);
		inflate(getContext(), R.layout.view_detail_product, this);
		webContainer = (FrameLayout)findViewById(R.id.webview_placeholder);
		loadingView = (ImageView)findViewById(R.id.loading);
		shopTipLayout = (FocusFrameLayout)findViewById(R.id.detail_shop_tip_layout);
		shopTipLayout.setExcludePadding(true);
		shopTipLayout.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The tip fades in over 300 ms on focus and fades out fully when focus leaves.
				shopTipLayout.animate().setDuration(300).alpha(hasFocus ? 1.0f : 0.0f);
			}
		});
		
		shopTipLayout.setOnKeyListener(new OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {				
				int action = event.getAction();
				if( action == KeyEvent.ACTION_DOWN ){
					//上下
					if (KeyEvent.KEYCODE_DPAD_UP == keyCode ){
						//已在顶部 不消化按键
						if( scrollOffset <= 0 ){
							// Returning false leaves the up key unconsumed when already at the
							// top.
							return false;
						}
						
						// Pages back one WebView height. A negative result scrolls to 0 but stays
						// stored, so the next up press is not consumed.
						scrollOffset -= webView.getHeight();
						scrollWebViewTo(scrollOffset >= 0 ? scrollOffset : 0);
						
						return true;
					}else if (KeyEvent.KEYCODE_DPAD_DOWN == keyCode ){							
						int sh = webView.getHeight();
						// Content height in pixels: the WebView's content height times its scale.
						int wh = (int)(webView.getContentHeight() * webView.getScale());

						// Advances one viewport while content remains below, otherwise snaps to
						// the last full page; e.g. content 900, view 500 and offset 500 give 900 -
						// 500 = 400.
						if( wh > scrollOffset + sh){
							scrollOffset += sh;
						}else{
							scrollOffset = wh - sh;
						}
						
						scrollWebViewTo(scrollOffset >= 0 ? scrollOffset : 0);
						return true;
					//确认或返回
					}else if( KeyEvent.KEYCODE_ENTER == keyCode || KeyEvent.KEYCODE_DPAD_CENTER == keyCode || KeyEvent.KEYCODE_BACK == keyCode ){
						//复位滚动
						scrollOffset = 0;
						webView.scrollTo(0, 0);
						viewPager.movePrevious();
						return true;
					}
				}
				return false;
			}
		});
	}
	
	private void updateLoading(int newProgress){
		if( 100 <= newProgress ){
			loadingView.clearAnimation();
			loadingView.setVisibility(View.GONE);
			return;
		}
		// Rotation starts only when the indicator is hidden, so repeated progress updates do not
		// restart it.
		if( View.GONE == loadingView.getVisibility()){
			loadingView.setVisibility(View.VISIBLE);
			Animation anima = AnimationUtils.loadAnimation(getContext(), R.anim.clockwise_rotation);
			anima.setRepeatCount(Animation.INFINITE);
			loadingView.startAnimation(anima);
		}
	}
	
	private void scrollWebViewTo(int y){
		long currentTime = System.currentTimeMillis();
		long dt = currentTime - lastScrollTime;
		lastScrollTime = System.currentTimeMillis();
		
		// Duration follows key repeat speed: presses 250 ms apart give 250 ms animations, and any
		// longer gap is capped at 1000 ms.
		long duration = Math.min(1000, dt);
		
		int fromY = webView.getScrollY();
		// Cancels a running animation so the new one starts from the current scroll position
		// without two animators competing.
		if(scrollAnimator != null){
			scrollAnimator.cancel();
		}
		
		scrollAnimator = ValueAnimator.ofInt(fromY, y);
		scrollAnimator.setDuration(duration);
		scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (Integer)(animation.getAnimatedValue());
				webView.scrollTo(0, value);
			}
		});
		
		scrollAnimator.start();
	}
	
	public boolean isAtBottom(){
		// With no WebView created yet, it counts as being at the bottom.
		if( webView == null){
			return true;
		}
		
		int wh = (int)(webView.getContentHeight() * webView.getScale());
		int sh = webView.getHeight();
		
		// At the bottom once the visible bottom edge reaches the scaled content height; e.g.
		// scrollY 400, height 500 and content 900 give true.
		if( webView.getScrollY() + sh < wh){
			return false;
		}
		
		return true;
	}

	public void loadUrl2(String url){
		getWebView().loadUrl(url);
	}
	
	public void focusShopTip(){
		shopTipLayout.requestFocus();
		shopTipLayout.refreshFocus();
	}
	
	public void setViewPager(ExViewPager viewPager){
		this.viewPager = viewPager;
	}
}
