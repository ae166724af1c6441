/*
 * A service that downloads APK files through the zalveno DownloadManager, follows their progress,
 * and installs them once they finish. A bound client uses DownloadBinder to start a download,
 * re-sync an existing one by URL, and register one DownloadStatusListener, which receives progress
 * percentages and result codes. A started download is recorded in AppItem storage, its id is saved
 * in default SharedPreferences, and one long-lived thread polls its progress every second. A
 * completion broadcast leads, on a fresh thread, to an MD5 check, a record update and the install
 * call, with results passed on only for the saved id. When a package is installed, its saved files
 * and records are removed and the install success is reported.
 */
package net.wellenia.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.zalveno.appbase.app.AppManager;
import com.zalveno.appbase.app.OnAppChangedListener;
import com.zalveno.download.DownloadManager;
import com.zalveno.qdguanghan.activity.Wellenia;
import com.zalveno.utils.FileUtils;
import com.zalveno.utils.TongJi;

import lib.core.protocol.ApiRequest;
import lib.core.protocol.AppInstallCallback;
import lib.core.protocol.Request;
import app.core.protocol.util.Md5Utils;
import app.store.core.net.api.response.InstallStatus;
import app.api.request.ReportStatus;
import app.config.AppConfig;
import app.storage.AppItem;

import java.io.File;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class AppDownloadService extends Service implements OnAppChangedListener,
		AppInstallCallback {
	private DownloadManager downloadManager;
	private Context context;
	 /**
	  * Shared by binder callers, download threads and completion threads; the write lock wraps
	  * adding, updating and deleting records, and the read lock wraps lookups.
	  */
	 private ReentrantReadWriteLock dbLock = new ReentrantReadWriteLock();
	private DownloadStatusListener statusListener;
	/**
	 * Static cache for isLetvDevice: -1 not yet checked, 0 property absent, 1 present, so the
	 * system property is read at most once per process.
	 */
	private static int hwVersionState = -1;
	private ApiRequest statusNotifier;
	/**
	 * From API 26 the service is started as a foreground service, which obliges onStartCommand to
	 * call startForeground.
	 */
	public static void launch(Context cxt, Bundle paramBundle) {
		Intent intent = new Intent(cxt, AppDownloadService.class);
		if (paramBundle != null) {
			intent.putExtras(paramBundle);
		}
		if (Build.VERSION.SDK_INT >= 26) {
			cxt.startForegroundService(intent);
		} else {
			 cxt.startService(intent);
		}
	}

	public static void bindToService(Context context, ServiceConnection conn) {
		Intent intent = new Intent(context, AppDownloadService.class);
		context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return new DownloadBinder();
	}
	
	@Override
	public void onCreate() {
		// The receiver registered here is unregistered in onDestroy, and the progress thread
		// started here is stopped there, so the two methods must stay paired.
		this.context = getBaseContext();
		this.downloadManager = new DownloadManager(this.getContentResolver(),
				getPackageName());
		this.registerReceiver(downloadCompleteReceiver,
				new IntentFilter("com.zalveno.action.DOWNLOAD_COMPLETE"));
		ensureProgressThread();
		AppManager.addListener(this);
		statusNotifier = new ApiRequest(this);
		
		super.onCreate();
		
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// launch() starts it as a foreground service from Android 8 on, which must then show itself.
		if (Build.VERSION.SDK_INT >= 26) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel("download", "应用下载", NotificationManager.IMPORTANCE_LOW));
			// The channel is created on every start; Android ignores a repeat creation of an
			// existing channel, so the call can run more than once.
			startForeground(1, new Notification.Builder(this, "download")
					.setSmallIcon(getApplicationInfo().icon).setContentTitle("应用下载").build());
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	private boolean isLetvDevice() {
		if (hwVersionState < 0) {

			String letvHwVersion = AppManager.getSystemProperty("letv.hw.ver");
			if (TextUtils.isEmpty(letvHwVersion)) {
				hwVersionState = 0;
			} else {
				hwVersionState = 1;
			}
		}

		return (hwVersionState <= 0) ? false : true;
	}

	/**
	 * Clearing running before interrupting means a thread woken from wait or sleep by the
	 * interrupt sees false and leaves its loop.
	 */
	public void onDestroy() {
		AppManager.removeListener(this);
		if (this.progressThread != null) {
			this.progressThread.setRunning(false);
			this.progressThread.interrupt();
			this.progressThread = null;
		}
		unregisterReceiver(downloadCompleteReceiver);

		super.onDestroy();
	}

	/**
	 * Only one download is followed at a time: a new id replaces the previous filter, and wakeUp
	 * releases the thread if it is waiting.
	 */
	private void trackProgress(long downloadId) {
		ensureProgressThread();
		progressThread.setTargetId(downloadId);
		progressThread.wakeUp();
	}

	/**
	 * Loop that queries the followed download about once a second while a target id is set, and
	 * otherwise waits on its own monitor until wakeUp or an interrupt.
	 */
	class DownloadProgressThread extends Thread {
		private long currentTargetId = -1;
		private boolean running = true;
		int totalBytes = -1;
		int currentBytes = 0;
		int percent = 0;
		DownloadManager.Query query = null;
		Cursor cursor = null;

		public DownloadProgressThread() {
			query = new DownloadManager.Query();
		}

		private void setTargetId(long id) {
			this.currentTargetId = id;
			// Setting -1 leaves the old filter in place; the loop then takes the waiting branch on
			// its next pass.
			if (id != -1)
				query.setFilterById(id);
		}

		private void setRunning(boolean running) {
			this.running = running;
		}

		public void wakeUp() {
			synchronized (this) {
				notifyAll();
			}
		}

		@Override
		public void run() {
			while (running) {

				try {
					if (this.currentTargetId != -1) {
						cursor = downloadManager.query(query);
						if (cursor != null && cursor.moveToFirst()) {
							currentBytes = cursor
									.getInt(cursor
											.getColumnIndex("current_bytes"));
							totalBytes = cursor.getInt(cursor
									.getColumnIndex("total_bytes"));
							// The float cast avoids integer division: 2,500,000 of 10,000,000
							// bytes gives 0.25 times 100, which is 25. A total of 0 leaves the
							// previous percent unchanged.
							if (totalBytes != 0)
								percent = (int) (((float) currentBytes / totalBytes) * 100);
							// Reading the field into a local keeps the null check and the call on
							// the same listener, even if the binder swaps it in between.
							DownloadStatusListener listener = statusListener;
							if (percent >= 0 && listener != null) {
								listener.onDownloadProgress(percent);
							}
							sleep(1000);
						}

					} else {
						if (cursor != null) {
							cursor.close();
							cursor = null;
						}

						synchronized (this) {
							// wait releases the monitor that wakeUp's notifyAll needs. An
							// interrupt ends the wait with InterruptedException, which is caught
							// so the loop can recheck running.
							wait();
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					// The cursor is closed after every pass, so each iteration runs a fresh query.
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
				}

			}

			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}

	private DownloadProgressThread progressThread;

	private void ensureProgressThread() {
		if (this.progressThread == null) {
			this.progressThread = new DownloadProgressThread();
			this.progressThread.start();
		}
	}

	/**
	 * commit writes synchronously, so a completion thread that later calls getCurrentDownloadId
	 * sees this id.
	 */
	private void saveCurrentDownloadId(long id) {
		SharedPreferences prefferen = PreferenceManager
				.getDefaultSharedPreferences(context);
		Editor edit = prefferen.edit();
		edit.putLong("currentDownloadID", id);
		edit.commit();
	}

	private void clearSavedDownloadId() {
		dbLock.writeLock().lock();
		SharedPreferences prefferen = PreferenceManager
				.getDefaultSharedPreferences(context);
		prefferen.edit().remove("currentDownloadID").commit();
		dbLock.writeLock().unlock();
	}

	private long getCurrentDownloadId() {
		SharedPreferences prefferen = PreferenceManager
				.getDefaultSharedPreferences(context);
		// -1 when no id is stored.
		long currentDownloadID = prefferen.getLong("currentDownloadID", -1);
		return currentDownloadID;
	}

	public class DownloadBinder extends Binder {
		/**
		 * The package name argument is passed through as the download URL that refreshDownloads
		 * looks up.
		 */
		public void syncDownloads(String packageName,String old_package_name) {
			refreshDownloads(packageName);
		}

		public void clearCurrentDownloadId() {
			clearSavedDownloadId();
		}

		public void setStatusListener(DownloadStatusListener l) {
			statusListener = l;
		}

		public void startDownloadTask(final String url, final String name,
				final String md5, final String filename) {
			if (!TextUtils.isEmpty(url)) {
				AppDownloadService.this.startDownloadTask(url, name, md5,
						filename);
			} else {
				Log.w("AppDownloadService", "下载url 为空");
			}
		}

		/**
		 * The thread stays alive and goes to waiting on its next pass instead of polling.
		 */
		public void cancelProgressTracking() {
			if (AppDownloadService.this.progressThread != null) {
				AppDownloadService.this.progressThread.setTargetId(-1);
			}
		}
	}

	/**
	 * Runs on a new thread. The destination is the app download directory when it exists and is
	 * writable, and setDownloadPath otherwise. After enqueueing, the record, the saved id and the
	 * progress target are set together.
	 */
	private void startDownloadTask(final String url, final String appName,
			final String md5, final String savePlace) {
		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					DownloadManager.Request request = new DownloadManager.Request(
							url);
					request.addRequestHeader("zalveno_tvid", AppConfig
							.getInstance().getTvId());
					File downLoadFile = null;
					String location = Wellenia.getInstance().getDownloadDir(context);
					Log.i("AppDownloadService", "location: "+location);
					if (location == null) {
						setDownloadPath(url, request);

					} else {
						File f = new File(location);
						Log.i("AppDownloadService", "location: "+location+" f.extists() : "+f.exists()+" f.canWrite()"+f.canWrite());
						if (location != null && f.exists() && f.canWrite()) {
							downLoadFile = new File(location + File.separator + buildApkName(url));
							request.setDestinationUri(Uri
									.fromFile(downLoadFile));
							Log.i("AppDownloadService", "downloadpath: "
									+ downLoadFile.getAbsolutePath());

						} else {
							setDownloadPath(url, request);
						}
					}

					// The extras start with needmove false. Only the SecurityException retry sets
					// needmove true and targetPath to the intended file, so that the file can be
					// moved there after downloading to the fallback path.
					JSONObject extra = new JSONObject();
					long enqueue = 0;

					try {
						extra.put("needmove", false);
						extra.put("targetPath", "");
						request.setExtras(extra.toString());
						enqueue = downloadManager.enqueue(request);
					} catch (SecurityException se) {
						se.printStackTrace();
						// The retry overwrites the rejected destination with the fallback path
						// before enqueueing again.
						setDownloadPath(url, request);
						extra.put("needmove", downLoadFile != null);
						extra.put("targetPath", downLoadFile != null ? downLoadFile
								.getAbsolutePath() : "");
						request.setExtras(extra.toString());
						enqueue = downloadManager.enqueue(request);

					}
					// Holding the write lock keeps the new record and the saved current id
					// consistent for completion threads that read both.
					dbLock.writeLock().lock();
					try {
						AppItem.addDownload(enqueue, 1, url, null,
								appName, md5, savePlace);
						saveCurrentDownloadId(enqueue);
						trackProgress(enqueue);
					} finally {
						dbLock.writeLock().unlock();
					}

				} catch (Exception e) {
					e.printStackTrace();

				}

			}

		}).start();

	}
	/**
	 * Uses the last URL path segment when it ends in ".apk", so a path ending "/files/app.apk"
	 * gives "app.apk". Otherwise the name is the current millis, an underscore, a random number
	 * below 10000 and ".apk". Without any slash, lastIndexOf gives -1 and the whole URL is kept.
	 */
	private String buildApkName(String url) {
		String substring = url.substring(url
				.lastIndexOf("/") + 1, url.length());
		if(!substring.endsWith(".apk")) {
			substring = System.currentTimeMillis() + "_" + (int)(Math.random()*10000) + ".apk";
		}
		return substring;
	}
	/**
	 * From API 19 the file goes to a "location" folder under external storage, which is created if
	 * missing. On older versions the destination is set in the public Downloads directory only
	 * when that directory exists or can be made and is writable, and the device is not a Letv
	 * device. In every other case the request's destination is left as it was.
	 */
	private void setDownloadPath(final String url, DownloadManager.Request request) {
		if (Build.VERSION.SDK_INT >= 19) {
			String location2 = Environment.getExternalStorageDirectory().getPath() + "/location";
			File file = new File(location2);
			if (!file.exists())
				file.mkdirs();
			File pathFile = new File(location2
					+ File.separator + buildApkName(url));
			request.setDestinationUri(Uri.fromFile(pathFile));

		} else {
			File downloadPath = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			if (!downloadPath.exists()) {
				if (!downloadPath.mkdir()) {
					return;
				}
			}
			if (downloadPath.canWrite()) {
				if (!isLetvDevice()) {
					request.setDestinationInExternalPublicDir(
							Environment.DIRECTORY_DOWNLOADS, buildApkName(url));
					Log.i("AppDownloadService",
							" downloadpath :Environment.DIRECTORY_DOWNLOADS "
									+ buildApkName(url));
				}
			}
		}
	}

	/**
	 * For each record with this URL, the DownloadManager status decides the step: -1 removes the
	 * records, 2 completes the download on a new thread, and anything else keeps it in progress.
	 */
	private void refreshDownloads(String packageName) {
		dbLock.readLock().lock();
		int status_code = -1;
		String savePlace = null;
		try {
			List<AppItem> items = AppItem.findByDownloadUrl(packageName);
			if (items != null) {
				for (int i = 0; i < items.size(); i++) {
					AppItem item = items.get(i);
					if (item != null) {
						long downloadId = item.getDownloadId();
						status_code = checkDownloadStatus(downloadId);
						if (-1 == status_code) {
							AppItem.deleteByDownloadUrl(packageName);
						} else if (2 == status_code) {
							saveCurrentDownloadId(downloadId);
							scheduleCompletion(downloadId);
						} else {
							// For a download still in progress, the stored record status and save
							// path replace the DownloadManager result in what the listener
							// receives.
							status_code = item.getDownloadStatus();
							savePlace = item.getSavePlace();
							saveCurrentDownloadId(downloadId);
							trackProgress(downloadId);
						}

					}

				}
			}
			
		} finally {
			dbLock.readLock().unlock();
		}
		
		// The listener receives the values from the last record processed, or -1 and null when
		// there were none.
		if(statusListener != null) {
			statusListener.onDownloadResult(status_code, savePlace);
		}
	}

	/**
	 * Completion does file copying, hashing and database work, so it runs off the caller's thread;
	 * the broadcast receiver calls this on the main thread.
	 */
	private void scheduleCompletion(long downloadId) {
		new Thread(() -> handleCompletedDownload(downloadId)).start();
	}

	/**
	 * Reads the file path and status for the id. Status 198 is reported as is and ends the
	 * handling; any other status goes on to completeDownload without a move.
	 */
	private void handleCompletedDownload(long downloadId) {
		Cursor cursor = null;
		String filePath;
		try {
			final DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadId);
			cursor = downloadManager.query(query);
			cursor.moveToFirst();
			filePath = cursor.getString(cursor
					.getColumnIndex("_data"));
			final String status = cursor.getString(cursor.getColumnIndex("status"));
			if (!TextUtils.isEmpty(status)
					&& 198 == (Integer.parseInt(status))) {
				if(statusListener != null && downloadId == getCurrentDownloadId()) {
					statusListener.onDownloadResult(198, filePath);
				}
				return;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		completeDownload(downloadId, filePath, false, null);
	}

	/**
	 * Runs under the write lock. If needMove is set, the file is first copied to targetPath and
	 * the original deleted. The MD5 is then checked against the first record for the id: a
	 * mismatch reports -2 and stops before the install, while a match reports 2, updates the
	 * record and starts the install.
	 */
	private void completeDownload(final long downloadId,
			final String filePath, boolean needMove, String targetPath) {
		dbLock.writeLock().lock();
		try {
			String szFilePathForInstall = filePath;
			if (needMove) {
				FileUtils.copyFile(szFilePathForInstall, targetPath);
				new File(szFilePathForInstall).delete();
				szFilePathForInstall = targetPath;
			}
			List<AppItem> appItems = AppItem.findByDownloadId(downloadId);
			// A download with no record skips the MD5 check.
			if(appItems != null && appItems.size() > 0 && !verifyMd5(appItems.get(0).getMd5(), szFilePathForInstall)) {
				if(statusListener != null && downloadId == getCurrentDownloadId()) {
					statusListener.onDownloadResult(-2, szFilePathForInstall);
				}
				
				Log.w("AppDownloadService", szFilePathForInstall+" download file md5 不一致,下载失败");
				return;
			}
			if(statusListener != null && downloadId == getCurrentDownloadId()) {
				statusListener.onDownloadResult(2, szFilePathForInstall);
			}
			
			// onDownloadComplete calls run() directly rather than start(), so it finishes on this
			// thread before the install begins. Its read lock succeeds because a
			// ReentrantReadWriteLock lets the write-lock holder also take the read lock.
			onDownloadComplete(downloadId, szFilePathForInstall, 2);
			AppManager.installApk(this, szFilePathForInstall);
			
		} finally {
			dbLock.writeLock().unlock();
		}

		
	}

	/**
	 * Reads the package name from the APK, updates the record with the result, path and that name,
	 * and, when statistics are enabled, logs a downloadComplete event for the first record with
	 * that package.
	 */
	private void onDownloadComplete(final long dowaloadId,
			final String filePath, final int result) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				dbLock.readLock().lock();
				String packageName = "";
				try {
					PackageManager packMgr = Wellenia.getInstance()
							.getApplicationContext().getPackageManager();
					PackageInfo packageInfo = null;
					try {
						packageInfo = packMgr.getPackageArchiveInfo(filePath,
								(PackageManager.GET_ACTIVITIES));
						// If the archive cannot be parsed, the exception is caught and packageName
						// stays "", and the record is updated with that.
						packageName = packageInfo.packageName;

					} catch (Exception e) {
						e.printStackTrace();
					}
					AppItem.updateDownload(dowaloadId, result, filePath,
							packageName);

					if (AppConfig.getInstance().isStatisticsEnabled()) {
						List<AppItem> items = AppItem.findByPackageName(packageName);
						if (items!= null && !items.isEmpty()) {
							AppItem item = items.get(0);
							if (item != null) {
								TongJi.onEvent(getBaseContext(),
										"downloadComplete",
										item.getAppName(),
										item.getContentId());
							}
						}
					}
					
				} finally {
					dbLock.readLock().unlock();
				}
			}
		}).run();

		
	}
	
	/**
	 * Returns false for a null or empty path, a missing path or a directory. It returns true when
	 * no MD5 is expected; otherwise it compares the computed hash with the expected one, ignoring
	 * case.
	 */
	private boolean verifyMd5(String md5, String filePath) {
		//true 校验ok 
		
		Log.i("AppDownloadService", "checkMd5 filePath= "+filePath);
		if(filePath == null || "".equals(filePath)) {
			return false;
		}
		File file = new File(filePath);
		
		if(!file.exists()) {
			return false;
		}
		
		if(!file.isFile()) {
			return false;
		}
		
		if(md5 == null || md5.equals("")) {
			return true;
		}
		
		if(Md5Utils.computeMd5(new File(filePath)).equalsIgnoreCase(md5)) {
			return true;
		}
		
		return false;
	}

	@Override
	public void onAppRemoved(Intent pakageInfo, String packageName) {
		
	}

	@Override
	public void onProtocolFailed(Request request) {
		
	}

	@Override
	public void onAppChanged(Intent pakageInfo, String packageName) {
		
	}

	/**
	 * For each record of the installed package, deletes the saved file, reports InstallSucc and
	 * removes the records for its URL on a background thread.
	 */
	@Override
	public void onAppInstalled(Intent pakageInfo, String packageName) {
		List<AppItem> list = AppItem.findByPackageName(packageName);
		for(AppItem item : list) {
			// The catch sits inside the loop, so a failure on one record does not skip the rest.
			try {
				File fileT = new File(item.getSavePlace());
				if(fileT.exists()) {
					fileT.delete();
				}
				reportInstallStatus(item.getContentId(), InstallStatus.OperType.InstallSucc);
				deleteDownloadRecord(item.getDownloadUrl());
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	@Override
	public void onDataLoaded(Request request) {
		
	}

	@Override
	public void onHttpFailed(Request request) {
		
	}

	/**
	 * The report runs through statusNotifier, whose callbacks in this class do nothing.
	 */
	private void reportInstallStatus(String contentId, InstallStatus.OperType status) {
		ReportStatus reportInstallstatus = new ReportStatus(this, AppConfig.getInstance());
		reportInstallstatus.setReport(contentId, status);
		reportInstallstatus.execute(statusNotifier);
	}
	
	public interface DownloadStatusListener {
		public void onDownloadProgress(int progress);
		
		public void onDownloadResult(int result, String filePath);
	}
	
	
	private void deleteDownloadRecord(final String downloadUrl) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				dbLock.writeLock().lock();
				try {
					AppItem.deleteByDownloadUrl(downloadUrl);
				} finally {
					dbLock.writeLock().unlock();
				}
			}
		}).start();

	}
	/**
	 * Registered in onCreate for the DOWNLOAD_COMPLETE action; each broadcast hands its download
	 * id to a completion thread.
	 */
	private final BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
		public void onReceive(Context c, Intent i) {
			// The id is 0 when the extra is missing.
			long downloadId = i
					.getLongExtra(
							"zalveno_extra_download_id",
							0);
			String action = i.getAction();

			if ("com.zalveno.action.DOWNLOAD_COMPLETE".equals(action)) {
				scheduleCompletion(downloadId);
			}
		}
	};
	
	/**
	 * Maps the DownloadManager status column to 1, 2 or -1. A null cursor or a missing row leaves
	 * the result at 1.
	 */
	private int checkDownloadStatus(long downloadId) {
		//-1 失败
		//1 继续
		//2 成功
		
		int result = 1;
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);
		Cursor c = downloadManager.query(query);
		if (c != null && c.moveToFirst()) {
			int status = c.getInt(c.getColumnIndex("status"));
			switch (status) {
			case 192:
			case 193:
			case 194:
			case 195:
			case 196:
			case 190:
				result = 1;
				break;
			case 200:
				result = 2;;
				break;
			// Any status not listed removes the download from DownloadManager before returning -1.
			default:
				downloadManager.remove(downloadId);
				result = -1;
			}
		}
		if (c != null) {
			c.close();
		}

		return result;
	}
	
}
