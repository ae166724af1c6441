package com.zalveno.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the update check tells the server about this software and device. toString() gives it as
 * JSON text: packageName, versionName, versionCode, model, androidVersion, then the user fields
 * ZLDownloadServices fills in (those still null are left out).
 */
public class UpdateInfo {
	/** 0 wired, 1 wireless, 2 no network. */
	public static String networkType;
	public static String lastUpdateTimeText;
	public static String loginEndTime;
	/** Seconds. */
	public static String loginDuration;

	private final String packageName;
	private String versionName;
	private int versionCode;

	public UpdateInfo(Context context) {
		packageName = context.getPackageName();
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			versionName = info.versionName;
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put("packageName", packageName);
			json.put("versionName", versionName);
			json.put("versionCode", versionCode);
			json.put("model", Build.MODEL);
			json.put("androidVersion", Build.VERSION.RELEASE);
			json.put("networkType", networkType);
			json.put("lastUpdateTime", lastUpdateTimeText);
			json.put("loginEndTime", loginEndTime);
			json.put("loginDuration", loginDuration);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
