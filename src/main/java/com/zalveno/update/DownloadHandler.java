package com.zalveno.update;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zalveno.appbase.app.AppManager;

/**
 * ZLDownloadServices' messages: 2 asks the server for an update; UPDATE_INFO brings its answer
 * (obj the result, null when the check failed) and starts the download of a newer apk on a worker
 * thread; 0 and 1 end that download (0: installs update.apk). The service stops when done.
 */
class DownloadHandler extends Handler {
	static final int UPDATE_INFO = 3;

	private final ZLDownloadServices service;

	DownloadHandler(ZLDownloadServices service) {
		super(Looper.getMainLooper());
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 2:
			service.checkUpdate();
			break;
		case UPDATE_INFO:
			UpdateRequester.Result result = (UpdateRequester.Result) msg.obj;
			final String url = result == null ? null : result.getDownloadUrl();
			if (TextUtils.isEmpty(url)) {
				Log.v(ZLDownloadServices.logTag, result == null ? "update check failed" : "no update");
				service.stopSelf();
				break;
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					service.downloadApk(url);
				}
			}).start();
			break;
		case 0:
			service.downloadStatus = msg.what;
			AppManager.installApk(service, service.savePath + service.fileName);
			service.stopSelf();
			break;
		case 1:
			service.downloadStatus = msg.what;
			Log.w(ZLDownloadServices.logTag, "update download failed");
			service.stopSelf();
			break;
		}
	}
}
