/*
 * Exposes methods that script in a WebView can call through @JavascriptInterface. Each call
 * becomes a screen launch from the held Context: content and menu ids go in as intent extras or as
 * arguments to activity starter helpers, and app or player requests go to AnimationFactory.
 */
package com.zalveno.qdguanghan.browser.jsbridge;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.zalveno.qdguanghan.activity.AppDetailActivity;
import com.zalveno.qdguanghan.activity.CatalogActivity;
import com.zalveno.qdguanghan.activity.ContentActivity;
import com.zalveno.qdguanghan.activity.SearchActivity;
import com.zalveno.qdguanghan.activity.ShopDetailActivityV2;

import common.app.util.AnimationFactory;

public class JavascriptBridge {
	private Context context;

	public JavascriptBridge(Context context) {
		super();
		this.context = context;
	}

	// 商品详情
	@JavascriptInterface
	public void openShopDetail(String contentId, String index, String backgroundImage, String videoName, String videoUrl) {
		Intent intent = new Intent();
		// Only contentId reaches the detail screen, under the "contentid" extra key that the
		// screen reads back.
		intent.setClass(this.context, ShopDetailActivityV2.class);
		intent.putExtra("contentid", contentId);
		this.context.startActivity(intent);
	}

	// 应用详情
	@JavascriptInterface
	public void openAppDetail(String contentid) {
		AppDetailActivity.start(this.context, contentid, -1);
	}

	// 视频详情页
	@JavascriptInterface
	public void openVideoDetail(String contentid) {
		ContentActivity.launch(this.context, contentid);
	}

	// 打开二维码
	@JavascriptInterface
	public void openQRCode() {
	}

	// 打开第三方应用
	@JavascriptInterface
	public void startApp(String uri) {
		// The uri string is handed over as is; how it resolves to an app is left to
		// AnimationFactory.
		AnimationFactory.startApp(this.context, uri);
	}

	// 播放内容
	@JavascriptInterface
	public void openPlayer(String type, String featureId, String title, String from) {
		// The argument order differs from this method's own: title is passed before featureId.
		AnimationFactory.openPlayer(this.context, type, title, featureId, from);
	}

	// 目录
	@JavascriptInterface
	public void openCatalog(String parent, String curr) {
		// Parent and current menu ids travel under fully qualified extra keys, so CatalogActivity
		// must read them with exactly these strings.
		Intent intent = new Intent(this.context, CatalogActivity.class);
		intent.putExtra("com.zalveno.qdguanghan.activity.MENU.PARENTID", parent);
		intent.putExtra("com.zalveno.qdguanghan.activity.MENU.ID", curr);
		this.context.startActivity(intent);
	}

	@JavascriptInterface
	public void openSearch() {
		Intent intent = new Intent(this.context, SearchActivity.class);
		this.context.startActivity(intent);
	}

}
