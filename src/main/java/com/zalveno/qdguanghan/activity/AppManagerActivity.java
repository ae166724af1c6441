/*
 * Shows a four-page app manager: a left catalog switches between an update list, two installed-app
 * lists and a storage list, all stacked in one frame with only the selected page visible. The app
 * lists come from AppManager.getInstalledApps and are reordered or filtered using a batch update
 * result and a black/white list read from MemoryStore. Install, remove and change callbacks reload
 * the three app adapters and post a message that refreshes the storage size labels. The nested
 * ApkDownloader singleton asks the server for a download URL for each DownloadTask and downloads
 * the file to external storage. Each DownloadTask passes the download events on to its callbacks
 * and installs the file when it succeeds.
 */
package com.zalveno.qdguanghan.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalveno.appbase.app.AppManager;
import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.ui.AppManageItemView;
import com.zalveno.qdguanghan.ui.LeftCatalog;
import com.zalveno.qdguanghan.ui.StorageInfoView;

import lib.core.protocol.ApiRequest;
import lib.core.protocol.AppInstallCallback;
import lib.core.protocol.Request;
import com.zalveno.download.FileDownloader;
import d.b.a.http.ResponseListener;
import lib.core.service.storage.StorageInfoProvider;
import app.lib.core.storage.volume.StorageInfo;
import app.store.core.net.api.response.AppBlackWhiteListResult;
import app.store.core.net.api.response.AppDownloadUrlResult;
import lib.base.data.request.market.app.BatchCheckUpdateResult;
import app.api.request.GetAppDownloadUrl;
import app.config.AppConfig;
import app.data.MemoryStore;
import app.dialog.ChildSelectListener;
import tools.device.storage.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppManagerActivity extends BaseActivity implements com.zalveno.appbase.app.OnAppChangedListener {

    /**
     * Set on the first catalog selection so that focus moves into the chosen list only once; later
     * selections just switch the page.
     */
    private boolean categoryInitialized = false;
    /**
     * Order matters: each position matches a catalog label index, and updateAll casts index 0 to
     * UpdateListPage.
     */
    private ArrayList<ListPage> pages = new ArrayList<ListPage>();

    /**
     * The adapters are kept in fields so that the app-change callbacks can replace their data
     * without rebuilding the pages.
     */
    private UpdateAppAdapter updateAdapter;
    private AppListAdapter userAppAdapter;
    private AppListAdapter storageAppAdapter;
    private StorageAdapter storageAdapter;

    /**
     * Returns the installed apps with those that need an update, according to the cached
     * BatchCheckUpdateResult, moved to the front in the order of the update entries, followed by
     * the rest in their original order. Example: installed [A, B, C] and entries [C, A] that both
     * need updates gives [C, A, B]. Without a cached result the installed list is returned as it
     * is.
     */
    private List<ApplicationInfo> loadApps(boolean bReserved) {
        List<ApplicationInfo> appsSource = AppManager.getInstalledApps(this, bReserved);
        BatchCheckUpdateResult resultWhiteList = (BatchCheckUpdateResult) MemoryStore.getInstance().get(
                BatchCheckUpdateResult.class.getName());
        if (resultWhiteList == null) {
            return appsSource;
        }
        List<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();
        for (BatchCheckUpdateResult.BatchCheckUpdateModel entry : resultWhiteList.getUpdates()) {
            for (int i = 0; i < appsSource.size(); ++i) {
                ApplicationInfo ai = appsSource.get(i);
                if (entry.getPackageName().equalsIgnoreCase(ai.packageName) && entry.needsUpdate(this, ai)) {
                    // Moving the item out of appsSource keeps it from being added again by addAll
                    // and means a second matching entry cannot pick it up twice.
                    apps.add(appsSource.remove(i));
                    // The removal shifts the next app into index i, so stepping back keeps that
                    // app from being skipped.
                    --i;
                }
            }
        }
        apps.addAll(appsSource);
        return apps;
    }

    /**
     * Removes, in place, every app the cached black/white list does not allow. The call does
     * nothing when the list is null or empty or when no list is cached, so callers must pass a
     * list they allow to be modified.
     */
    private void filterInstalled(List<ApplicationInfo> apps) {
        if (apps != null && apps.size() > 0) {
            AppBlackWhiteListResult blackWhiteList = (AppBlackWhiteListResult) MemoryStore.getInstance().get(
                    AppBlackWhiteListResult.class.getName());
            if (blackWhiteList == null)
                return;
            Iterator<ApplicationInfo> itrApp = apps.iterator();
            while (itrApp.hasNext()) {
                ApplicationInfo info = itrApp.next();
                if (!blackWhiteList.isAllowed(info.packageName)) {
                    itrApp.remove();
                }
            }
        }
    }

    /**
     * Builds only the apps that need updating. It returns an empty list when no update result is
     * cached, and in that case no broadcast is sent. Unlike loadApps, this does not remove matched
     * apps from the source list, so two entries for the same package add that app twice.
     */
    private List<ApplicationInfo> loadUpdateApps() {
        List<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();
        BatchCheckUpdateResult resultWhiteList = (BatchCheckUpdateResult) MemoryStore.getInstance().get(
                BatchCheckUpdateResult.class.getName());
        List<ApplicationInfo> appsSource = AppManager.getInstalledApps(this, false);
        if (resultWhiteList == null) {
            return apps;
        }
        for (BatchCheckUpdateResult.BatchCheckUpdateModel entry : resultWhiteList.getUpdates()) {
            for (int i = 0; i < appsSource.size(); ++i) {
                ApplicationInfo ai = appsSource.get(i);
                if (entry.getPackageName().equalsIgnoreCase(ai.packageName) && entry.needsUpdate(this, ai)) {
                    apps.add(ai);
                }
            }
        }
        // The flag -1 broadcast is sent only when an update result is cached but none of the
        // installed apps matches an entry that needs updating.
        if (apps.isEmpty()) {
            getBaseContext().sendBroadcast(new Intent("app.manage.nofity.action").putExtra("flag", -1));
        }
        return apps;
    }

    /**
     * Message 20000 triggers refreshStorageSizes. The app-change callbacks post this message
     * instead of calling the method directly, so the refresh runs later on the looper of the
     * thread that built the activity.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 20000) {
                refreshStorageSizes();
            }
        }

    };

    /**
     * Clicks the update control of every row that has update content. The adapter returned by a
     * ListView with a header view wraps that header, so position 0 is the header button and not an
     * AppManageItemView, which the instanceof check skips. The rows are new views built with a
     * null convertView, not the ones on screen.
     */
    private void updateAll(View v) {
        final UpdateListPage updatePage = (UpdateListPage) pages.get(0);
        int itemCount = updatePage.getListView().getAdapter().getCount();
        for (int i = 0; i < itemCount; ++i) {
            View convertView = updatePage.getListView().getAdapter().getView(i, null, null);
            if (convertView instanceof AppManageItemView) {
                AppManageItemView modelView = (AppManageItemView) convertView;
                if (modelView.getUpdateView().getUpdateContent() != null) {
                    modelView.getUpdateView().callOnClick();
                    modelView.setActionsVisibility(true);
                }
            }

        }
        // Passes the current child views back through getView so that the rows on screen are
        // rebound after the updates start.
        final int firstIndex = updatePage.getListView().getLastVisiblePosition();
        for (int i = 0; i <= firstIndex; ++i) {
            View convertView = updatePage.getListView().getChildAt(i);
            updatePage.getListView().getAdapter().getView(i, convertView, updatePage.getListView());
        }
        updateAdapter.notifyDataSetChanged();
        // itemCount includes the header row, so 3 update rows give itemCount 4 and a toast of
        // "更新全部3个应用。".
        Toast.makeText(getBaseContext(), "更新全部" + (itemCount - 1) + "个应用。", Toast.LENGTH_LONG).show();
    }

    /**
     * Shows only the page at index and hides every other page. An index outside the list hides all
     * pages instead of failing.
     */
    private void selectPage(int index) {
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).setVisible(i == index);
        }
    }

    /**
     * Inflates the button layout with no parent and returns the button found in it. The button
     * becomes the header row of the update page.
     */
    private Button createUpdateAllButton() {
        View v = LayoutInflater.from(getBaseContext()).inflate(R.layout.activity_app_manage_allupate_button,
                null);
        Button updateAll = (Button) v.findViewById(R.id.allupdate_button);
        updateAll.setOnClickListener((View view) -> {
            updateAll(view);
        });
        return updateAll;
    }

    /**
     * The four labels (update, uninstall, all, storage) must stay in the same order as the pages
     * built in initPages. The starting page comes from the "Index" intent extra and defaults to 0.
     */
    private void initCategory() {
        LeftCatalog catalog = (LeftCatalog) findViewById(R.id.app_manager_category);
        List<String> catalogDataSource = new ArrayList<String>();
        catalogDataSource.add("更新");
        catalogDataSource.add("卸载");
        catalogDataSource.add("全部");
        catalogDataSource.add("存储");
        catalog.setData(catalogDataSource);
        catalog.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectPage(position);
                if (!categoryInitialized) {
                    categoryInitialized = true;
                    // The bounds check guards only the focus request; selectPage itself accepts
                    // any index.
                    if (position < pages.size()) {
                        pages.get(position).getListView().requestFocus();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        int index = getIntent().getIntExtra("Index", 0);
        catalog.setSelectedIndex(index);
    }

    /**
     * Registers for app changes, which onDestroy undoes, and builds the pages in catalog order.
     * The update page gets the "update all" header. Every list view is added full size to the same
     * FrameLayout, and only their visibility decides which page shows. This runs before
     * initCategory in onCreate because the catalog listener indexes into pages.
     */
    private void initPages() {
        AppManager.addListener(this);
        Button updateAll = createUpdateAllButton();
        updateAdapter = new UpdateAppAdapter(this, loadUpdateApps());
        pages.add(new UpdateListPage(this, updateAdapter, updateAll));
        userAppAdapter = new AppListAdapter(this, loadApps(false));
        pages.add(new AppListPage(this, userAppAdapter));
        storageAppAdapter = new AppListAdapter(this, AppManager.getInstalledApps(this,
                true));
        pages.add(new AppListPage(this, storageAppAdapter));
        storageAdapter = new StorageAdapter(this, StorageInfoProvider.getStorageInfos());
        pages.add(new StorageListPage(this, storageAdapter));

        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.app_manager_lv);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        for (ListPage page : pages) {
            frameLayout.addView(page.getListView(), lp);
        }
    }

    /**
     * Identical to AppListAdapter except that every row shows its action controls.
     */
    class UpdateAppAdapter extends AppListAdapter {
        public UpdateAppAdapter(Context context, List<ApplicationInfo> apps) {
            super(context, apps);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppManageItemView view = (AppManageItemView) super.getView(position, convertView, parent);
            // 更新界面显示更新按钮
            view.setActionsVisibility(true);
            return view;
        }
    }

    /**
     * Holds its own list rather than using ArrayAdapter's storage. The -1 resource is never
     * inflated because getView is overridden. A selectedIndex of -1 means no row is highlighted.
     */
    class AppListAdapter extends ArrayAdapter<ApplicationInfo> {
        List<ApplicationInfo> apps = null;
        int selectedIndex = -1;

        public AppListAdapter(Context context, List<ApplicationInfo> apps) {
            super(context, -1);
            setApps(apps);
        }

        @Override
        public ApplicationInfo getItem(int position) {
            return apps.get(position);
        }

        /**
         * Keeps a reference to the given list, filters it in place through the black/white list,
         * and then asks the list to redraw.
         */
        public void setApps(List<ApplicationInfo> apps) {
            this.apps = apps;
            filterInstalled(apps);
            notifyDataSetChanged();
        }

        public void setSelectedIndex(int position) {
            this.selectedIndex = position;
        }

        @Override
        public int getCount() {
            // A null list gives an empty adapter instead of an exception.
            return apps != null ? apps.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when one is given, which must then be an AppManageItemView. The row
         * at selectedIndex is marked selected again each time it is bound, so the highlight
         * survives recycling.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ApplicationInfo info = getItem(position);
            AppManageItemView view;
            if (convertView == null) {
                view = new AppManageItemView(this.getContext());
            } else {
                view = (AppManageItemView) convertView;
            }
            view.setAppInfo(info);
            if (position == this.selectedIndex) {
                view.onChildViewSelected(view, true);
            }
            return view;
        }
    }

    /**
     * Static because it uses no activity state. It follows the same own-list pattern as
     * AppListAdapter, with StorageInfoView rows.
     */
    static class StorageAdapter extends ArrayAdapter<StorageInfo> {

        List<StorageInfo> storageInfos = null;

        public StorageAdapter(Context context, List<StorageInfo> storageInfos) {
            super(context, -1);
            setStorageInfos(storageInfos);
        }

        @Override
        public StorageInfo getItem(int position) {
            return storageInfos.get(position);
        }

        public void setStorageInfos(List<StorageInfo> storageInfos) {
            this.storageInfos = storageInfos;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return storageInfos != null ? storageInfos.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            StorageInfo info = getItem(position);
            StorageInfoView view;
            if (convertView == null) {
                view = new StorageInfoView(this.getContext());
            } else {
                view = (StorageInfoView) convertView;
            }
            view.setStorageInfo(info);
            return view;
        }
    }

    /**
     * The only operations selectPage and initPages need from a page.
     */
    public interface ListPage {
        public void setVisible(boolean bVisible);

        public ListView getListView();
    }

    /**
     * The page has an optional header and focusable items, and it starts hidden. Selecting a row
     * marks it selected, but the previous row is not deselected here.
     */
    public class UpdateListPage implements ListPage {
        ListView listView;

        UpdateListPage(Context context, AppListAdapter adapter, View header) {
            listView = new ListView(context);
            if (header != null)
                listView.addHeaderView(header);
            listView.setAdapter(adapter);
            listView.setItemsCanFocus(true);
            listView.setVisibility(View.GONE);
            listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (view instanceof ChildSelectListener) {
                        ((ChildSelectListener) view).onChildViewSelected(view, true);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        @Override
        public void setVisible(boolean bVisible) {
            listView.setVisibility(bVisible ? View.VISIBLE : View.GONE);
            for (int i = 0; i < listView.getChildCount(); i++) {
                View view = listView.getChildAt(i);
                if (view instanceof ChildSelectListener) {
                    ((ChildSelectListener) view).onChildViewSelected(view, true);
                }
            }
        }

        @Override
        public ListView getListView() {
            return listView;
        }
    }

    /**
     * Tracks the last selected row so it can be deselected when another row is chosen. The
     * position is also stored in the adapter so the highlight is reapplied when the row is
     * rebound.
     */
    public class AppListPage implements ListPage {
        ListView listView;
        private View selectedView = null;

        AppListPage(Context context, AppListAdapter adapter) {
            this(context, adapter, null);
        }

        AppListPage(Context context, AppListAdapter adapter, View header) {
            listView = new ListView(context);
            if (header != null)
                listView.addHeaderView(header);
            listView.setAdapter(adapter);
            listView.setItemsCanFocus(true);
            listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (selectedView != null && selectedView instanceof ChildSelectListener) {
                        ((ChildSelectListener) selectedView).onChildViewSelected(view, false);
                    }
                    if (view instanceof ChildSelectListener) {
                        ((ChildSelectListener) view).onChildViewSelected(view, true);
                    }
                    ((AppListAdapter) listView.getAdapter()).setSelectedIndex(position);
                    selectedView = view;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Only deselects; selectedView keeps its reference so setVisible can mark it
                    // selected again later.
                    if (selectedView != null && selectedView instanceof ChildSelectListener) {
                        ((ChildSelectListener) selectedView).onChildViewSelected(selectedView, false);
                    }
                }
            });
            listView.setVisibility(View.GONE);
        }

        @Override
        public void setVisible(boolean bVisible) {
            listView.setVisibility(bVisible ? View.VISIBLE : View.GONE);
            if (selectedView != null && selectedView instanceof ChildSelectListener) {
                ((ChildSelectListener) selectedView).onChildViewSelected(selectedView, true);
            }
        }

        @Override
        public ListView getListView() {
            return listView;
        }
    }

    /**
     * Shows the storage entries. The list itself cannot take focus, while its items can.
     */
    public class StorageListPage implements ListPage {
        ListView listView;

        StorageListPage(Context context, StorageAdapter adapter) {
            this(context, adapter, null);
        }

        StorageListPage(Context context, StorageAdapter adapter, View header) {
            listView = new ListView(context);
            if (header != null)
                listView.addHeaderView(header);
            listView.setAdapter(adapter);
            listView.setItemsCanFocus(true);
            listView.setVisibility(View.GONE);
            listView.setFocusable(false);
        }

        @Override
        public void setVisible(boolean bVisible) {
            listView.setVisibility(bVisible ? View.VISIBLE : View.GONE);
        }

        @Override
        public ListView getListView() {
            return listView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_manager);
        initPages();
        initCategory();
        refreshStorageSizes();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        AppManager.removeListener(this);
        super.onDestroy();
    }

    @Override
    protected String getPageName() {
        return "AppManagerActivity";
    }

    /**
     * A singleton bound to the context given on the first getInstance call; contexts passed later
     * are ignored. startDownload registers a task and sends a GetAppDownloadUrl request tagged
     * with it. onDataLoaded reads the tag back and starts the file download with the task as its
     * listener. A failed request reports status 0 to the task.
     */
    public static class ApkDownloader implements AppInstallCallback {
        @SuppressLint("StaticFieldLeak")
        private static ApkDownloader instance = null;
        private final List<DownloadTask> pendingTasks = new ArrayList<DownloadTask>();
        private final FileDownloader downloader = new FileDownloader();
        private final Context appContext;
        private final ApiRequest downloadListener;

        private ApkDownloader(Context context) {
            appContext = context;
            downloadListener = new ApiRequest(this);
        }

        public static ApkDownloader getInstance(Context context) {
            if (instance == null) {
                instance = new ApkDownloader(context);
            }
            return instance;
        }

        /**
         * Uses the last path segment of the URL when it ends in ".apk". Otherwise it makes a
         * "<millis>_<0..9999>.apk" name. For example, ".../a.apk?x=1" has the segment "a.apk?x=1",
         * which does not end in ".apk", so a generated name is used. An empty or null URL gives
         * "".
         */
        private String fileNameFrom(String url) {
            if (TextUtils.isEmpty(url)) {
                return "";
            }
            String name = url.substring(url.lastIndexOf("/") + 1);
            if (!name.endsWith(".apk")) {
                name = System.currentTimeMillis() + "_" + (int) (Math.random() * 10000.0) + ".apk";
            }
            return name;
        }

        @Override
        public void onHttpFailed(Request ar) {
            onProtocolFailed(ar);
        }

        /**
         * DownloadTask calls this when it finishes, so the same task object can be started again.
         */
        public void removeTask(DownloadTask downloadTask) {
            pendingTasks.remove(downloadTask);
        }

        /**
         * A task already pending is not requested twice. DownloadTask does not override equals, so
         * the check compares objects, and a second task object for the same package would still be
         * sent.
         */
        public void startDownload(DownloadTask task) {
            if (!pendingTasks.contains(task)) {
                pendingTasks.add(task);
                GetAppDownloadUrl getAppDownloadUrl = new GetAppDownloadUrl(appContext, AppConfig.getInstance());
                getAppDownloadUrl.withTag(task);
                getAppDownloadUrl.setContentId(task.getPackageName());
                getAppDownloadUrl.execute(downloadListener);
            }
        }

        /**
         * Matches package names without regard to case. Callers can use it to attach callbacks to
         * a download that is already running instead of starting a new one.
         */
        public DownloadTask findTask(String packageName) {
            for (DownloadTask task : pendingTasks) {
                if (task.getPackageName().equalsIgnoreCase(packageName)) {
                    return task;
                }
            }
            return null;
        }

        @Override
        public void onDataLoaded(Request ar) {
            GetAppDownloadUrl getAppDownloadUrl = (GetAppDownloadUrl) ar;
            AppDownloadUrlResult result = getAppDownloadUrl.getResult();
            DownloadTask downloadTask = (DownloadTask) getAppDownloadUrl.getTag();
            String localPath = Environment.getExternalStorageDirectory().getPath() + File.separator
                    + fileNameFrom(result.getDownloadUrl());
            downloader.download(result.getDownloadUrl(), localPath, downloadTask);
        }

        @Override
        public void onProtocolFailed(Request ar) {
            if (ar instanceof GetAppDownloadUrl) {
                DownloadTask downloadTask = (DownloadTask) ((GetAppDownloadUrl) ar).getTag();
                if (downloadTask != null) {
                    downloadTask.onStatus(0, "下载协议出错");
                }
            }
        }
    }

    /**
     * Passes download events to every registered callback. On success or failure it removes itself
     * from ApkDownloader's pending list and clears its callbacks, so each callback hears about the
     * outcome only once.
     */
    public static class DownloadTask implements ResponseListener {

        private final Context context;
        private final List<ResponseListener> callbacks;
        private final String packageName;

        public DownloadTask(Context context, String packageName) {
            this.context = context;
            this.packageName = packageName;
            this.callbacks = new ArrayList<ResponseListener>();
        }

        @Override
        public void onStatus(int status, String responseText) {
            ApkDownloader.getInstance(context).removeTask(this);
            synchronized (callbacks) {
                for (ResponseListener callback : callbacks) {
                    callback.onStatus(status, responseText);
                }
                callbacks.clear();
            }
            Toast.makeText(context, "下载出错了", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onBody(String responseText) {
            ApkDownloader.getInstance(context).removeTask(this);
            AppManager.installApk(context, responseText);
            synchronized (callbacks) {
                for (ResponseListener callback : callbacks) {
                    callback.onBody(responseText);
                }
                callbacks.clear();
            }
        }

        @Override
        public void onProgress(long totalSize, long downloadSize) {
            synchronized (callbacks) {
                long progress = 100L * downloadSize / totalSize;
                for (ResponseListener callback : callbacks) {
                    callback.onProgress(totalSize, downloadSize);
                }
            }
        }

        /**
         * A duplicate, as judged by equals, is ignored, so one listener is never called twice for
         * the same event.
         */
        public void addCallback(ResponseListener callback) {
            synchronized (callbacks) {
                if (!callbacks.contains(callback)) {
                    callbacks.add(callback);
                }
            }
        }

        public String getPackageName() {
            return this.packageName;
        }
    }

    @Override
    public void onAppRemoved(Intent intent, String str) {
        storageAppAdapter.setApps(AppManager.getInstalledApps(this,
                true));
        userAppAdapter.setApps(loadApps(false));
        updateAdapter.setApps(loadUpdateApps());
        handler.sendEmptyMessage(20000);
    }

    @Override
    public void onAppInstalled(Intent intent, String str) {
        storageAppAdapter.setApps(AppManager.getInstalledApps(this,
                true));
        userAppAdapter.setApps(loadApps(false));
        updateAdapter.setApps(loadUpdateApps());
        handler.sendEmptyMessage(20000);
    }

    @Override
    public void onAppChanged(Intent intent, String str) {
        storageAppAdapter.setApps(AppManager.getInstalledApps(this,
                true));
        userAppAdapter.setApps(loadApps(false));
        updateAdapter.setApps(loadUpdateApps());
        handler.sendEmptyMessage(20000);
    }

    /**
     * Fills the data partition labels from StorageUtils, keeping the used-size label hidden and
     * the available-size label shown. The SD labels are touched only when the SD total is above
     * zero; otherwise they keep their layout state. availableDataSize is reused for the SD
     * available label.
     */
    protected void refreshStorageSizes() {
        TextView usedDataSize = (TextView) findViewById(R.id.data_usedsize);
        String text = StorageUtils.getDataUsedSize();
        usedDataSize.setText(text);
        usedDataSize.setVisibility(View.GONE);

        TextView availableDataSize = (TextView) findViewById(R.id.data_availablesize);
        text = StorageUtils.getDataAvailableSize();
        availableDataSize.setText(text);
        availableDataSize.setVisibility(View.VISIBLE);
        if (StorageUtils.getSdTotalSize() > 0) {
            TextView usedSdSize = (TextView) findViewById(R.id.sd_usedsize);
            text = StorageUtils.getSdUsedSize();
            usedSdSize.setText(text);
            usedSdSize.setVisibility(View.GONE);

            availableDataSize = (TextView) findViewById(R.id.sd_availablesize);
            text = StorageUtils.getSdAvailableSize();
            availableDataSize.setText(text);
            availableDataSize.setVisibility(View.VISIBLE);
        }
    }
}
