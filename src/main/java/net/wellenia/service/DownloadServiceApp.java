/*
 * A download service that writes a log line on each lifecycle callback and then defers to the base
 * download service, so the base class keeps control of binding, starting and shutdown. Only the
 * start callback adds a rule of its own, filtering out null intents.
 */
package net.wellenia.service;

import android.content.Intent;
import android.os.IBinder;

import com.downloader.lib.core.base.service.BaseDownloadService;

import net.wellenia.util.Logger;

public class DownloadServiceApp extends BaseDownloadService {
	/**
	 * The fully qualified class name serves as the log tag.
	 */
	private static final String TAG = DownloadServiceApp.class.getName();
	
	@Override
	public IBinder onBind(Intent intent) {
		Logger.log(TAG, "DownloadServiceApp...........................onBind()");
		return super.onBind(intent);
	}
	
	@Override
	public void onCreate() {
		Logger.log(TAG, "DownloadServiceApp...........................onCreate()");
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		Logger.log(TAG, "DownloadServiceApp...........................onDestroy()");
		super.onDestroy();
	}
	
	@Override
	public void onRebind(Intent intent) {
		Logger.log(TAG, "DownloadServiceApp...........................onRebind()");
		super.onRebind(intent);
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		Logger.log(TAG, "DownloadServiceApp...........................onStart()");
		// Android can pass a null intent when it restarts the service. Such a call is logged but
		// never forwarded, so the base class only sees real start requests.
		if (intent != null) super.onStart(intent, startId);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Logger.log(TAG, "DownloadServiceApp...........................onUnbind()");
		return super.onUnbind(intent);
	}
}
