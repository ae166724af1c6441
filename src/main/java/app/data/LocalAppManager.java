/*
 * Mirrors installed launcher apps into ResultContent storage and starts apps by package name.
 * insertApps builds one record per launcher activity, replaces the stored set, then sets a flag in
 * the "localApp" preferences so initIfNeeded runs the full scan only while that flag is unset;
 * insertApp2 and removeApp keep single entries in step afterwards. Each stored record carries the
 * label, a pinyin form of it, the package name, the type code "333" and the package's last update
 * time.
 */
package app.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import app.config.AppConfig;
import app.storage.ResultContent;

import com.zalveno.qdguanghan.activity.Wellenia;

import support.common.utils.PackageUtils;
import support.common.utils.PinyinUtils;

import java.util.ArrayList;
import java.util.List;

public class LocalAppManager {

	/**
	 * Checks against the application instance from Wellenia, so no Context argument is needed.
	 */
	public static boolean isAppInstalled(String pack) {
		return PackageUtils.isInstalled(Wellenia.getInstance(), pack);
	}
	
	private List<ResultContent> buildAppInfos(
			List<ResolveInfo> resolveList,
			PackageManager packageManager) {
		
		// Returns null rather than an empty list; insertApps only calls through here when the
		// query found at least one activity.
		if (resolveList == null || resolveList.isEmpty())
			return null;
		
		List<ResultContent> results = new ArrayList<ResultContent>();
		int ListSize = resolveList.size();

		for (int i = 0; i < ListSize; i++) {
			ResultContent appInfo = null;
			appInfo = new ResultContent();
			
			appInfo.setName(
					resolveList.get(i).loadLabel(packageManager)
							.toString());
			appInfo.setShowType(
					AppConfig.getInstance().getShowType());
			// Type "333" is the code RecordItem.fromLocalApp maps to ContentType.APP.
			appInfo.setType("333");
			String pack_url = resolveList.get(i).activityInfo.packageName;
			appInfo.setPackName(pack_url);

			// The label is loaded a second time here and turned into pinyin parts joined into one
			// string.
			appInfo.setPinyin(
					PinyinUtils.joinParts(
							PinyinUtils.toPinyinParts(resolveList.get(i)
									.loadLabel(packageManager).toString())));
			
			// If the package lookup fails, the time stays 0 and is stored as "0" rather than
			// dropping the app.
			long LastUpdateTime = 0;
			try {
				LastUpdateTime = packageManager
						.getPackageInfo(
                                pack_url, 1).lastUpdateTime;
			} catch (Exception nf) {
				nf.printStackTrace();
			}
			
			appInfo.setLastUpdateTime(String.valueOf(LastUpdateTime));

			results.add(appInfo);
		}
		return results;
	}

    /**
     * Builds the same fields as buildAppInfos for one package, plus the isNew value, and hands the
     * record to ResultContent.saveOne.
     */
    private void saveApp(CharSequence defaultName, String packageName,
                         long lastUpdate, int isNew) {

        ResultContent appInfo = null;
        appInfo = new ResultContent();
        appInfo.setName(defaultName.toString());
        appInfo.setShowType(AppConfig.getInstance()
                .getShowType());
        appInfo.setType("333");
        String pack_url = packageName;
        appInfo.setPackName(pack_url);

        appInfo.setPinyin(PinyinUtils.joinParts(PinyinUtils.toPinyinParts(defaultName
                .toString())));
        appInfo.setLastUpdateTime(String.valueOf(lastUpdate));
        appInfo.setIsNew(isNew);

        ResultContent.saveOne(appInfo);

    }

	/**
	 * Always reports true, so insertApps sets its done flag whenever the query was non-empty.
	 */
	private boolean saveApps(List<ResolveInfo> resolveList,
							 PackageManager packageManager) {

		List<ResultContent> apps = buildAppInfos(resolveList, packageManager);
		ResultContent.replaceAll(apps);
		return true;
	}


	/**
	 * A missing launch intent is ignored silently; any exception from the lookup or startActivity
	 * is caught and logged as a warning.
	 */
	public static void launchApp(Context context,String packName){
        try {
            Intent it = context
                    .getPackageManager().getLaunchIntentForPackage(packName);
            if (it != null) {
                context.startActivity(it);
            }
        } catch (Exception e) {
            Log.w("LocalAppManager","应用未安装...");
        }

	}

    // Caution, the function can throw an exception.
    public static void launchAppOrThrow(Context context, String packName) throws Exception {
        // Unlike launchApp, both a missing launch intent and any startActivity failure reach the
        // caller.
        Intent it = context
                .getPackageManager().getLaunchIntentForPackage(packName);
        if (it != null) {
            context.startActivity(it);
        } else {
            // The intent could not be found.
            throw new Exception("应用未安装");

        }
    }

    public void removeApp(String packName) {
        ResultContent.deleteByPackName(packName);
    }

    /**
     * Queries every activity with ACTION_MAIN and CATEGORY_LAUNCHER; a package with two launcher
     * activities yields two records.
     */
    public void insertApps(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> resolveList = packageManager.queryIntentActivities(
				intent, 0);
		if (resolveList.size() > 0) {
			if (saveApps(resolveList, packageManager)) {
				// ISCREATE in the "localApp" preferences is the flag initIfNeeded reads; commit
				// writes it synchronously before returning.
				SharedPreferences creat = context.getSharedPreferences("localApp",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor		editor = creat.edit();
				editor.putBoolean("ISCREATE", true);
				editor.commit();
			}
		} else {
			Log.w("LocalAppManager", "insertApp() there are no app?");
		}

	}

    public void insertApp2(Context context, String packageName, int needToCopy ){
        CharSequence defaultName = null;
        long LastUpdateTime = 0;

        PackageManager packageManager = context.getPackageManager();

        // If the label lookup throws, defaultName stays null and nothing is saved; if only
        // getPackageInfo throws, the app is still saved with update time 0.
        try {
            defaultName = packageManager
                    .getApplicationLabel(packageManager
                            .getApplicationInfo(packageName,
                                    PackageManager.GET_META_DATA));

            LastUpdateTime = packageManager.getPackageInfo(
                    packageName, 1).lastUpdateTime;

        } catch (Exception nf) {
            nf.printStackTrace();
            LastUpdateTime = 0;
        }

        if (defaultName == null) {
            return;
        }

        // needToCopy is stored as the record's isNew value.
        saveApp(defaultName, packageName, LastUpdateTime,needToCopy);
    }

    public void initIfNeeded(Context context) {
        SharedPreferences creat = context.getSharedPreferences("localApp",
                Context.MODE_PRIVATE);
        // Defaults to false, so the first call before any successful scan triggers insertApps.
        boolean f = creat.getBoolean("ISCREATE", false);
        if (!f) {
            insertApps(context);
        }
    }


}
