/*
 * Shows installed apps in a focus grid and keeps the grid in step with package events from the
 * application's PackageReceiver. A full refresh filters the list by the cached black/white list,
 * sorts it, and marks packages found in new ResultContent records; 5 s later it clears those
 * marks. Install, change and uninstall events edit the stored list in place. Newly added apps go
 * to the front and are highlighted.
 */
package com.zalveno.qdguanghan.activity;

import android.content.ComponentName;
import android.os.Bundle;

import com.zalveno.bylapps.R;
import com.zalveno.tvui.widget.FocusGridView;

import app.data.AppGridAdapter;
import app.data.MemoryStore;
import app.storage.ResultContent;
import app.store.core.net.api.response.AppBlackWhiteListResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.wellenia.ui.app.AppInfo;
import net.wellenia.ui.app.PackageReceiver;

public class AllAppActivity extends BaseActivity implements PackageReceiver.Listener {
    private AppGridAdapter adapter;
    /**
     * The list from the last onAppsRefreshed, kept by reference; it stays null until the first
     * refresh, so the add and remove steps do nothing before then.
     */
    private ArrayList<AppInfo> appList;
    private PackageReceiver appManager;
    private FocusGridView gridView;

    /**
     * Inserting each app at index 0 reverses the batch: adding [A, B] to [X] gives [B, A, X].
     */
    private void addNewApps(ArrayList<AppInfo> arrayList) {
        if (this.appList == null) {
            return;
        }
        Iterator<AppInfo> it = arrayList.iterator();
        while (it.hasNext()) {
            AppInfo next = it.next();
            this.appList.add(0, next);
            setHighlighted(next);
        }
    }

    /**
     * Removes disallowed packages from the caller's list in place; nothing is filtered when the
     * list is null or empty, or when no AppBlackWhiteListResult is cached in MemoryStore.
     */
    private void filterByPermission(List<AppInfo> list) {
        AppBlackWhiteListResult appBlackWhiteListResult;
        if (list == null || list.size() <= 0 || (appBlackWhiteListResult = (AppBlackWhiteListResult) MemoryStore.getInstance().get(AppBlackWhiteListResult.class.getName())) == null) {
            return;
        }
        Iterator<AppInfo> it = list.iterator();
        while (it.hasNext()) {
            if (!appBlackWhiteListResult.isAllowed(it.next().component.getPackageName())) {
                it.remove();
            }
        }
    }

    /**
     * Matches on the launch intent's component and returns the first matching index, or -1 when
     * none matches.
     */
    private int indexOfComponent(List<AppInfo> list, AppInfo appInfo) {
        ComponentName component = appInfo.intent.getComponent();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            if (list.get(i).intent.getComponent().equals(component)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Checks every new record against every app, so an app that matches several records is simply
     * marked again.
     */
    private void highlightPackages(ArrayList<AppInfo> arrayList) {
        if (arrayList != null && !arrayList.isEmpty()) {
            List<ResultContent> findNewRecords = ResultContent.findNewRecords();
            if (findNewRecords == null || findNewRecords.isEmpty()) {
                return;
            }
            for (ResultContent resultContent : findNewRecords) {
                Iterator<AppInfo> it = arrayList.iterator();
                while (it.hasNext()) {
                    AppInfo next = it.next();
                    if (resultContent.getPackName().equals(next.component.getPackageName())) {
                        setHighlighted(next);
                    }
                }
            }
        }
    }

    private void initAppManager() {
        // The receiver comes from the application object once this activity is registered as its
        // listener, and is then asked to load apps.
        PackageReceiver manager = ((Wellenia) getApplication()).registerListener(this);
        this.appManager = manager;
        manager.loadApps(getBaseContext(), true);
    }

    private void refreshAdapter(ArrayList<AppInfo> arrayList) {
        this.adapter.setApps(arrayList);
        this.adapter.notifyDataSetChanged();
        this.gridView.refreshFocus();
    }

    private void removeApps(ArrayList<AppInfo> arrayList) {
        if (this.appList == null) {
            return;
        }
        int size = arrayList.size();
        // Each app in the batch removes only the first entry with the same component; apps not in
        // the list are skipped.
        for (int i = 0; i < size; i++) {
            AppInfo appInfo = arrayList.get(i);
            int index = indexOfComponent(this.appList, appInfo);
            if (index > -1) {
                this.appList.remove(index);
            }
        }
    }

    private void setSortedList(ArrayList<AppInfo> arrayList) {
        this.appList = arrayList;
        // Sorting works in place on the list the listener passed in, and that list is now also the
        // stored list.
        Collections.sort(arrayList, PackageReceiver.APP_COMPARATOR);
    }

    private void setHighlighted(AppInfo appInfo) {
        appInfo.setNew(true);
    }

    private void initGridView() {
        AppGridAdapter appGridAdapter = new AppGridAdapter(getBaseContext());
        this.adapter = appGridAdapter;
        FocusGridView focusGridView = (FocusGridView) findViewById(R.id.all_app_gridV);
        this.gridView = focusGridView;
        focusGridView.setFocusHighlightDrawable(R.drawable.newui_fucus_highlight);
        // Focused cells scale up by 10 percent, and the focus frame moves in 100 ms.
        this.gridView.setFocusShadowDrawable(R.drawable.newui_focus_shadow);
        this.gridView.setFocusScale(1.1f, 1.1f);
        this.gridView.setFocusMovingDuration(100L);
        this.gridView.setAdapter(this.adapter);
    }

    @Override // net.wellenia.ui.app.AppManager.AppListener
    public boolean isEnabled() {
        return true;
    }

    public void onAppsReset(ArrayList<AppInfo> arrayList) {
    }

    public void onAppsCleared() {
    }

    @Override // net.wellenia.ui.app.AppManager.AppListener
    public void onAppsRefreshed(ArrayList<AppInfo> arrayList) {
        // Filtering runs before sorting and highlighting, so disallowed apps never reach the
        // stored list.
        filterByPermission(arrayList);
        setSortedList(arrayList);
        highlightPackages(arrayList);
        refreshAdapter(this.appList);
        // Drop the "new" highlight after a few seconds
        this.gridView.postDelayed(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                // Reads appList only when the task fires, so apps added during the 5 s wait also
                // lose their mark.
                Iterator it = AllAppActivity.this.appList.iterator();
                while (it.hasNext()) {
                    ((AppInfo) it.next()).setNew(false);
                }
                ResultContent.updateAllIsNew(0);
                AllAppActivity.this.adapter.notifyDataSetChanged();
            }
        }, 5000L);
    }

    @Override // net.wellenia.ui.app.AppManager.AppListener
    public void onAppsChanged(ArrayList<AppInfo> arrayList) {
        filterByPermission(arrayList);
        // Removing first and then adding puts each changed app back at the front, highlighted,
        // without a duplicate entry.
        removeApps(arrayList);
        addNewApps(arrayList);
        refreshAdapter(this.appList);
    }

    @Override // com.zalveno.qdguanghan.activity.BaseActivity
    protected String getPageName() {
        return "AllAppActivity";
    }

    @Override // net.wellenia.ui.app.AppManager.AppListener
    public void onAppsInstalled(ArrayList<AppInfo> arrayList) {
        filterByPermission(arrayList);
        addNewApps(arrayList);
        refreshAdapter(this.appList);
    }

    public void onAppsProgress(ArrayList<AppInfo> arrayList, int i, int i2) {
    }

    @Override // android.app.Activity
    protected void onCreate(Bundle bundle) {
        // The layout is set before the grid is looked up, and the grid and adapter exist before
        // the receiver can deliver events.
        setContentView(R.layout.activity_all_app);
        initGridView();
        initAppManager();
        super.onCreate(bundle);
    }

    @Override // net.wellenia.ui.app.AppManager.AppListener
    public void onAppsLoaded() {
    }

    @Override // net.wellenia.ui.app.AppManager.AppListener
    public void onAppsUpdated(ArrayList<AppInfo> arrayList) {
    }

    @Override // net.wellenia.ui.app.AppManager.AppListener
    public void onAppsUninstalled(ArrayList<AppInfo> arrayList) {
        filterByPermission(arrayList);
        removeApps(arrayList);
        refreshAdapter(this.appList);
    }
}
