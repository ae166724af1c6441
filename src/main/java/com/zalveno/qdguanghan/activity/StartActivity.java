/*
 * Launch flow that opens one content item handed in as a JSON extra. Requests run as a chain on
 * one callback: session registration, then user info, then the content and ad requests together.
 * The content result becomes a page through PageFactory, which is opened before this activity
 * finishes. Any failure along the way shows a dialog whose close button finishes the activity.
 */
package com.zalveno.qdguanghan.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zalveno.qdguanghan.page.item.PageFactory;
import com.zalveno.qdguanghan.page.item.PageItem;
import com.zalveno.qdguanghan.page.item.Item;

import lib.core.protocol.ApiRequest;
import lib.core.protocol.AppInstallCallback;
import lib.core.protocol.Request;
import base.app.api.protocol.common.model.AdProvider;
import sdk.common.net.protocol.api.model.ContentResult;
import app.core.data.net.api.model.content.ContentItem;
import app.api.request.ContentSource;
import app.api.request.GetAds;
import lib.core.protocol.request.service.api.GetUserInfo;
import app.api.request.TvRegistration;
import app.config.AppConfig;
import app.data.MemoryStore;
import app.dialog.CustomDialog;

import org.json.JSONObject;

public class StartActivity extends BaseActivity implements AppInstallCallback{
	
	private ApiRequest callback;

	/**
	 * Parsed in onCreate and read only after user info arrives, when the content request is sent.
	 */
	private String contentId;


	private void requestConfig(){
		GetAds request = new GetAds(getBaseContext(), AppConfig.getInstance());		
		request.execute(callback);
	}
	
	private void requestContent(String contentid){
		ContentSource request = new ContentSource(getBaseContext(), AppConfig.getInstance());
		request.setContentId(contentid);
		request.setPageNo(1);
		request.execute(callback);
	}

	private void requestUserInfo(){
		GetUserInfo request = new GetUserInfo(getBaseContext(), AppConfig.getInstance());
		request.execute(callback);
	}

	private void requestSession() {
		TvRegistration request = new TvRegistration(getBaseContext(),
				AppConfig.getInstance());

		request.execute(callback);
	}
	
	private void startup(Context context) {
		initSession();
	}

	private void initSession() {
		// The shared memory store is cleared before a new session is registered, so no entries
		// remain from an earlier run.
		MemoryStore.getInstance().clear();
		requestSession();
	}
	
	private void showErrorDialog(String msg) {
		// No dialog is built once the activity is finishing, which is why failures after finish()
		// stay silent.
		if (isFinishing())
			return;
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage(msg);
		builder.setNegativeButton("关闭",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						StartActivity.this.finish();
					}
				});
		builder.create().show();
	}

	
	@Override
	public void onProtocolFailed(Request request) {
		showErrorDialog("数据异常，请检查数据");
		Log.e("StartActivity", "onProtocolFailed");
	}
	
	
	@Override
	protected String getPageName() {
		return "StartActivity";
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("StartActivity", "StartActivity onCreate");
		super.onCreate(savedInstanceState);
		callback = new ApiRequest(this);
		try {
			Intent intent = getIntent();
			// A missing or malformed "data" extra, or one without "contentid", throws here and is
			// caught below, so registration never starts.
			JSONObject root = new JSONObject(intent.getStringExtra("data"));
			contentId = root.getString("contentid");
			
			startup(this);
		} catch (Exception e) {
			e.printStackTrace();
			showErrorDialog("数据异常，请检查数据");
		}
	}




	@Override
	protected void onStart() {
		super.onStart();
		setVisible(true);
	}

	@Override
	public void onDataLoaded(Request request) {
		
		// Each result starts the next step: registration leads to user info, which leads to the
		// content and ad requests.
		if (request instanceof TvRegistration) {
			((TvRegistration) request).getResult();
			requestUserInfo();
		}else if(request instanceof GetUserInfo) {
			requestContent(contentId);
			requestConfig();
		}else if (request instanceof ContentSource) {
			try {
				ContentResult presenter = (ContentResult) request.getResult();
				// Only the first item is used; an empty list throws and lands in the error dialog.
				ContentItem item = (ContentItem) presenter.getItems().get(0);
				Item i = PageFactory.getInstance().createPage(item, this);
				// Pages made here are marked as opened by recommendation.
				if(i instanceof PageItem)
					((PageItem) i).setByRecommend(true);
				i.open();
				finish();
			} catch (Exception e) {
				Log.e("StartActivity", e.getMessage(), e);
				showErrorDialog("数据异常，请检查数据");
			}
		}else if(request instanceof GetAds) {
			// Ad results are cached under the AdProvider class name for other screens to read.
			MemoryStore.getInstance().put(AdProvider.class.getName(), request.getResult());
		}
	}

	@Override
	public void onHttpFailed(Request request) {
		showErrorDialog("网络不通，请检查网络");
		Log.e("StartActivity", "onHttpFailed");
	}

}
