/*
 * Runs as a started service that gathers device and usage details for an update check and
 * downloads an update package. onCreate records the static instance, the creation time and a
 * FileDownloader. Each onStart refreshes the static UpdateInfo fields and posts message 2 to
 * DownloadHandler. downloadApk and checkUpdate report back through that same handler, downloadApk
 * with what 0 for success and 1 otherwise. Login end time and duration come from the "LOGIN_LOG"
 * preferences and default to 0 when never written.
 */
package com.zalveno.update;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;

import com.zalveno.download.FileDownloader;
import com.zalveno.utils.AndroidNetUtils;

import java.io.File;

public class ZLDownloadServices extends Service {
	static final String logTag = ZLDownloadServices.class.getSimpleName();
	/**
	 * Set in onCreate so other code can reach the running service.
	 */
	public static ZLDownloadServices instance;
	FileDownloader downloader; // 下载器
	String savePath; // 本地保存路径
	String fileName; // 本地保存名称
	int downloadStatus;


	// 升级和下载相关
	private long lastUpdateTime = 0;

	private UpdateInfo updateInfo = null;


	// 处理下载结果等消息
	final Handler handler = new DownloadHandler(this);

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public void onCreate() {
		Log.v(logTag, "Download services onCreate()");

		super.onCreate();
		instance = this;

		updateInfo = new UpdateInfo(this);

		// Because this is set at creation, fillUserInfo always sees a value above 0 and reports
		// the service start time.
		lastUpdateTime = System.currentTimeMillis();

		downloader = new FileDownloader();

	}	

	@Override
	public void onStart(Intent intent, int startId) {

		fillUserInfo();
		// fillUserInfo runs first so the UpdateInfo fields are current when the handler processes
		// message 2.
		handler.sendEmptyMessage(2);


	}

	/**
	 * 下载文件，结果通过handler发送：成功为0，否则为1
	 * 
	 * @param url
	 */
	void downloadApk(String url){
		// Starts as failure, so both an unavailable network and a non-zero downloader result send
		// what 1.
		int result = 1;
		if (NetworkChecker.isAvailable()) {
			// The file goes to the root of external storage under the fixed name "update.apk".
			savePath = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separatorChar;
			fileName = "update.apk";
			Log.v(logTag, "url:" + url + " path:" + savePath + " fileName:"+fileName);
			int tempResult = downloader.download(url, savePath, fileName);
			if (tempResult == 0) {
				result = 0;
			}
		}
		Message message = new Message();
		message.what = result; // 0：成功
		handler.sendMessage(message);
	}

	// 用于判断当前网络是否已经连接，已经连接则返回true,否则返回false
	final boolean isNetworkConnected() {
		ConnectivityManager manager = (ConnectivityManager) this
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);

		if (manager != null) {
			NetworkInfo info = manager.getActiveNetworkInfo();
			if (info != null) {
				// Only the CONNECTED state counts; a missing manager, missing network info or any
				// other state returns false.
				if (info.getState() == NetworkInfo.State.CONNECTED)
					return true;
			}
		}
		return false;
	}

	/**
	 * @Description 读出退出时间
	 * @param ctx
	 * @return
	 */
	public static long getLoginEndTime(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("LOGIN_LOG", 
				Context.MODE_PRIVATE);
		return sp.getLong("EndTime", 0);
	}

	/**
	 * 请求升级检查, 把当前软件信息，设备信息发送给服务器
	 */
	final void checkUpdate() {
		Log.v(logTag, "getUpdateInfo");


		UpdateRequester.request(UpdateCommand.TVCheckUpdate, handler,
				UpdateUrlBuilder.build(updateInfo.toString(),
				new AndroidNetUtils().getMacFromJNI()));
	}

	/**
	 * @Description 读开机时长
	 * @param ctx
	 * @return
	 */
	public static long getLoginDuration(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("LOGIN_LOG", 
				Context.MODE_PRIVATE);
		return sp.getLong("Duration", 0);
	}

	/*
	 * 填充用户信息
	 */
	private void fillUserInfo(){
		UpdateInfo.networkType = getNetworkType(this);
		if (lastUpdateTime > 0) {
			// DateFormat's "kk" pattern gives hours 1 to 24, so midnight shows as 24.
			UpdateInfo.lastUpdateTimeText = DateFormat.format("yyyy-MM-dd kk:mm:ss", lastUpdateTime).toString();
		}
		long endTime = ZLDownloadServices.getLoginEndTime(this);
		if (endTime > 0) {
			UpdateInfo.loginEndTime = DateFormat.format("yyyy-MM-dd kk:mm:ss", endTime).toString();
		}
		long longinDuration = ZLDownloadServices.getLoginDuration(this);
		if (longinDuration > 0) {
			// The stored value is divided by 1000, so 90500 becomes "90".
			UpdateInfo.loginDuration = String.valueOf(longinDuration/1000);
		}
	}
	/**
	 * 判断当前网络类型： 0 有线  1 无线 2 无网络
	 */
	public String getNetworkType(Context context) {
		String type;
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (manager == null) {
			type = "2";
		} else {
			// Takes the first connected network in the returned order; a type name of "wifi" in
			// any case gives "1", and any other type gives "0".
			NetworkInfo netinfo[] = manager.getAllNetworkInfo();
			if (netinfo != null) {
				for (int i = 0; i < netinfo.length; i++) {
					if (netinfo[i].isConnected()) {
						if (netinfo[i].getTypeName().toLowerCase().equals("wifi")) {
							type = "1";
						} else {
							type = "0";
						}
						return type;
					}
				}
			}
			// Reached when the array is null or no network is connected.
			type = "2";
		}
		return type;
	}
}
