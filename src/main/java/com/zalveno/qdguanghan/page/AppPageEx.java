/*
 * Runs a launcher page that shows three fixed action views followed by user-pinned app icons, and
 * saves the pinned set and its order in the "LocalApp" database table. init loads the installed
 * launcher apps, drops any the cached allow/deny list rejects, rebuilds the icons from saved rows,
 * then registers for package events. Install, change and removal callbacks keep the icons, the
 * in-memory lists apps and addedApps, and the table in step. When no icon is pinned, a help text
 * view fills the first slot after the fixed views. Only the most recently initialised instance
 * stays registered for app events.
 */
package com.zalveno.qdguanghan.page;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalveno.appbase.app.AppManager;
import com.zalveno.appbase.app.OnAppChangedListener;
import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.activity.AllAppActivity;
import com.zalveno.qdguanghan.activity.Wellenia;
import com.zalveno.qdguanghan.page.item.AddItem;
import com.zalveno.qdguanghan.page.item.Item;
import com.zalveno.qdguanghan.page.item.MenuItem;
import com.zalveno.qdguanghan.page.item.RemoveItem;
import com.zalveno.qdguanghan.page.item.ReorderItem;
import com.zalveno.qdguanghan.page.item.ResolveInfoItem;
import com.zalveno.tvui.widget.win8.ChildSpec;
import com.zalveno.tvui.widget.win8.FixedMode;
import com.zalveno.utils.TongJi;

import app.config.AppConfig;
import app.data.MemoryStore;
import app.storage.LocalApp;
import app.store.core.net.api.response.AppBlackWhiteListResult;
import lib.base.data.request.market.app.BatchCheckUpdateResult;
import sdk.common.net.protocol.api.model.CategoryModel;
import app.core.framework.db.ContentTable;
import app.dialog.ChildSelectListener;
import app.core.dialog.widget.PageTitles;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class AppPageEx extends BaseCellPage implements
        OnAppChangedListener {

    /**
     * The three fixed views are created in initPages and added by populateItems as the first three
     * grid children, which is why other methods start scanning at index 3.
     */
    private AddItem shortcutItems;
    private RemoveItem addItems;
    private ReorderItem moreItems;
    private AllAppsIndicator indicatorItem;
    /**
     * Installed launcher apps after allow-list filtering; it is replaced wholesale on install,
     * change and init.
     */
    private List<ResolveInfo> apps = new ArrayList<ResolveInfo>();
    /**
     * Pinned apps in on-screen order; each entry has a matching icon view tagged with that
     * ResolveInfo.
     */
    private List<ResolveInfo> addedApps = new ArrayList<ResolveInfo>();
    /**
     * The most recently initialised page, so that init can unregister the previous listener before
     * registering itself.
     */
    private static AppPageEx sInstance;
    private TextView helpMsgView;

    public AppPageEx(Context context) {
        super(context);
        // 初始化页面
        initPages(context);
        inflateHelpMsgView(context);
    }

    /**
     * 判断是否还能添加按钮（总共不超过20个图标）
     */
    private boolean canAddMoreItems() {
        // With the three fixed views counted, this allows at most 18 further children: at 20
        // children it returns true, and after one more add the count of 21 returns false.
        return getWin8().getChildCount() < 21;
    }

    /**
     * 过滤所安装得应用是否在白名单之内
     */
    private void filterInstalledApps(List<ResolveInfo> apps2) {
        // Works in place through the iterator, so the caller's list shrinks; without a cached list
        // nothing is removed.
        if (null == apps2 || apps2.isEmpty()) {
            return;
        }
        AppBlackWhiteListResult whiteListResult = (AppBlackWhiteListResult) MemoryStore
                .getInstance().get(AppBlackWhiteListResult.class.getName());
        if (null == whiteListResult) {
            return;
        }
        for (Iterator<ResolveInfo> iterator = apps2.iterator(); iterator
                .hasNext();) {
            ResolveInfo info = iterator.next();
            if (!whiteListResult.isAllowed(info.activityInfo.packageName)) {
                iterator.remove();
            }
        }
    }

    /**
     * 根据包名来查找APP
     */
    private ResolveInfo findAppByPackage(String pkgName) {
        // Matches the package name case-insensitively and returns the first activity of that
        // package, or null, which addAppToLast treats as nothing to add.
        for (ResolveInfo info : apps) {
            if (pkgName.equalsIgnoreCase(info.activityInfo.packageName)) {
                return info;
            }
        }
        return null;
    }

    /**
     * 判断图标是否已经添加
     */
    private boolean isAdded(ResolveInfo resolveInfo) {
        return findViewFor(resolveInfo) != null ? true : false;
    }

    /**
     * 去除帮助
     */
    private void removeHelpMsgView() {
        // The help view only ever sits at child index 3, the first slot after the fixed views. The
        // identity check keeps an app icon in that slot from being removed.
        if (getWin8().getChildCount() > 3) {
            View view = getWin8().getChildAt(3);
            if (view instanceof TextView && view == helpMsgView) {
                // 移除帮助指导信息View
                getWin8().removeChild(view);
            }
        }
    }

    /**
     * Requires apps to be loaded first. Saved rows are read by orderNum, then newest dateAdded
     * first, and a view is added for each installed activity matching a row's package and activity
     * name. Rows whose app is gone add nothing.
     */
    private void populateItems() {
        getWin8().addFixedView(shortcutItems.getView(0, null), 1, 1);
        getWin8().addFixedView(addItems.getView(0, null), 1, 1);
        getWin8().addFixedView(moreItems.getView(0, null), 1, 1);
        getWin8().setOnChildViewSelectedListener(new ChildSelectListener() {

            @Override
            public void onChildViewSelected(View view, boolean gainFocus) {
                onChildSelected(view, gainFocus);
            }
        });
        getWin8().setOnFocusChangeListener(new OnFocusChangeListener() {            

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                onFocusChanged(v, hasFocus);                    
            }
        });
        // Table rows drive the icon order here, while addedApps is filled in the same order as the
        // views are added.
        List<LocalApp> shortcuts = Wellenia.getInstance().getDatabase()
                .getTable("LocalApp")
                .queryAll("orderNum ASC , dateAdded DESC");
        boolean found = false;
        for (LocalApp shortcut : shortcuts) {
            for (ResolveInfo info : apps) {
                if (info.activityInfo.packageName
                        .equalsIgnoreCase(shortcut.getPackageName())
                        && info.activityInfo.name
                                .equalsIgnoreCase(shortcut.getActivityName())) {

                    View childView = new ResolveInfoItem(info, getContext()).getView(0,
                            null);
                    childView.setTag(info);

                    addedApps.add(info);
                    getWin8().addView(childView, 1, 1);
                    found = true;
                }
            }
        }
        RelativeLayout win8 = getWin8();
        // Focus goes to the grid only when at least one icon exists; otherwise focus is cleared so
        // the help view is not entered.
        if (found) {
            win8.requestFocus();
            getWin8().selectDefault();
        } else {
            win8.clearFocus();
        }
    }

    /**
     * 应用主界面的帮助指引
     */
    private void inflateHelpMsgView(Context context) {
        // Inflates a shared layout without a parent just to take the help TextView out of it. The
        // view is added to the grid later by ensureHelpMsgShown or selectHelpMsg.
        View parentView = LayoutInflater.from(context).inflate(
                R.layout.common_items, null);
        helpMsgView = (TextView) parentView
                .findViewById(R.id.apppageex_helpMsg);
    }

    /**
     * 在相应位置添加应用
     */
    private void addAppViewAt(ResolveInfo app, int index) {
        // The index counts positions among the added children, so addAppToLast passes the current
        // pinned count to append after existing icons. The new icon always shows its notify badge.
        View childView = new ResolveInfoItem(app, getContext()).getView(0,
                null);
        //将APP对象创建给图标
        childView.setTag(app);
        // 第index个位置，开始一个位置，占1列
        getWin8().addViewAt(index, childView, 1, 1);
        getWin8().refreshDrawableState();
        ((ResolveInfoItem.ColorItemView) childView).setNotifyIconVisible(true);
    }

    private void updateIndicatorChecked() {
        // Position -1 is passed to fetch the indicator's view, and its badge is switched on to
        // flag a newly installed app.
        MenuItem.MenuItemView view = (MenuItem.MenuItemView) getPageIndicatorItem()
                .getView(-1, null);
        view.setNotifyIconVisible(true);
    }

    /**
     * Orders by lastUpdateTime, newest first, and breaks ties with a locale Collator on the
     * labels. If the first lookup throws, both times stay 0 and only labels decide. If only the
     * second throws, b stays 0, so ra sorts first.
     */
    private int compareByInstallTime(ResolveInfo ra, ResolveInfo rb) {
        PackageManager pm = getContext().getPackageManager();
        long a = 0L;
        long b = 0L;
        try {
            a = pm.getPackageInfo(ra.activityInfo.packageName, 0).lastUpdateTime;
            b = pm.getPackageInfo(rb.activityInfo.packageName, 0).lastUpdateTime;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (a < b) {
            return 1;
        } else if (a > b) {
            return -1;
        }
        String sa = ra.loadLabel(pm).toString();
        String sb = rb.loadLabel(pm).toString();
        return Collator.getInstance().compare(sa, sb);
    }

    /**
     * A child with no tag is one of the fixed views or the help view. When one of those gains
     * focus, all three fixed views are told they are selected; when an app icon gains focus, they
     * are told they are not.
     */
    private void onChildSelected(View view, boolean gainFocus) {
        if (view instanceof ChildSelectListener) {
            ((ChildSelectListener) view).onChildViewSelected(view, gainFocus);
        }
        
        if (gainFocus) {
            if (view.getTag() == null) {
                ((ChildSelectListener) shortcutItems.getView(0, null)).onChildViewSelected(view, true);
                ((ChildSelectListener) addItems.getView(0, null)).onChildViewSelected(view, true);
                ((ChildSelectListener) moreItems.getView(0, null)).onChildViewSelected(view, true);
            } else {
                ((ChildSelectListener) shortcutItems.getView(0, null)).onChildViewSelected(view, false);
                ((ChildSelectListener) addItems.getView(0, null)).onChildViewSelected(view, false);
                ((ChildSelectListener) moreItems.getView(0, null)).onChildViewSelected(view, false);
            }
        }
    }

    /**
     * Only loss of grid focus is handled, clearing the selected state of the three fixed views;
     * gaining focus is left to onChildSelected.
     */
    private void onFocusChanged(View v, boolean f) {
        if (!f) {
            ((ChildSelectListener) shortcutItems.getView(0, null)).onChildViewSelected(v, false);
            ((ChildSelectListener) addItems.getView(0, null)).onChildViewSelected(v, false);
            ((ChildSelectListener) moreItems.getView(0, null)).onChildViewSelected(v, false);            
        }        
    }

    /**
     * Compares only package names, ignoring the activity, so any saved row for the package counts.
     */
    private boolean containsPackage(String pkgName, List<LocalApp> list) {
        for (LocalApp shortcut : list) {
            if (pkgName.equalsIgnoreCase(shortcut.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    private void ensureHelpMsgShown() {
        // A count below 4 means only the three fixed views remain, so the help view is put back in
        // the first free slot, spanning 3 by 5 cells.
        if (getWin8().getChildCount() < 4) {
            getWin8().addViewAt(0, helpMsgView, 3, 5);
        }
    }

    /**
     * The same as ensureHelpMsgShown, except that when other children exist the selection moves to
     * index 3, the first slot after the fixed views.
     */
    private void selectHelpMsg() {
        if (getWin8().getChildCount() < 4) {
            getWin8().addViewAt(0, helpMsgView, 3, 5);
        } else {
            getWin8().setSelectedViewIndex(3);
        }
    }

    /**
     * 初始化主页
     */
    private void initPages(Context context) {
        // The fixed views receive this page so they can act on it; the cells are square, with
        // width and height both set to d_100dp.
        shortcutItems = new AddItem(this, context);
        addItems = new RemoveItem(this, context);
        moreItems = new ReorderItem(this, context);
        int cx = getResources().getDimensionPixelSize(R.dimen.d_100dp);
        int cy = cx;
        setCellSize(cx, cy);
        indicatorItem = new AllAppsIndicator(null, getContext());
    }

    /**
     * 添加APP到主页面
     */
    public void addAppToDesktop(ResolveInfo info) {
        // Duplicates are ignored. When the page is full, the last pinned app is removed first,
        // both its view and its saved row, to make room.
        if (isAdded(info)) {
            return;
        }
        if (!canAddMoreItems()) {
            removeAppFromDesktop(addedApps.get(addedApps.size() - 1));
        }
        // The help view must leave before the icon goes to slot 0, or the icon would sit beside
        // the help text.
        removeHelpMsgView();
        View childView = new ResolveInfoItem(info, getContext()).getView(0,
                null);
        childView.setTag(info);
        //添加至第一个位置
        getWin8().addViewAt(0, childView, 1, 1);
        ContentTable addedTable = Wellenia.getInstance().getDatabase()
                .getTable("LocalApp");
        LocalApp shortcut = new LocalApp();
        shortcut.setActivityName(info.activityInfo.name);
        shortcut.setPackageName(info.activityInfo.packageName);
        shortcut.setTitle(info.loadLabel(getContext()
                .getPackageManager()).toString());
        // Order number 1 together with the newest dateAdded makes populateItems put this app first
        // on the next load.
        shortcut.setOrderNum(1);
        addedTable.insert(shortcut);
        // addedApps is kept in the same front-first order as the views.
        addedApps.add(0, info);
        TongJi.onEvent(
                getContext(),
                "addAppToDesktop",
                info.loadLabel(getContext().getPackageManager())
                        .toString(), info.activityInfo.packageName);
    }

    /**
     * 添加应用到末尾
     */
    public void addAppToLast(ResolveInfo app, long pinYinIndex) {
        Log.d("AppPageEx", "addAppViewToLast start");
        // A null app comes from findAppByPackage when the package has no launcher activity; the
        // method also does nothing when the app is already shown or the page is full.
        if (null == app) {
            return;
        }
        if (isAdded(app)) {
            return;
        }
        if (!canAddMoreItems()) {
            return;
        }
        removeHelpMsgView();
        // The index is taken before the posted view insertion runs, while addedApps and the table
        // are updated right away.
        final int childCount = addedApps.size();
        post(new Runnable() {
            @Override
            public void run() {
                addAppViewAt(app, childCount);
            }
        });
        LocalApp shortcut = new LocalApp();
        ContentTable addedTable = Wellenia.getInstance().getDatabase().getTable("LocalApp");
        // Taking the earliest row and subtracting 1 makes this row the oldest, so among equal
        // order numbers it sorts after the rest under populateItems' dateAdded DESC ordering.
        List<LocalApp> result = addedTable.queryAll("date_created ASC");
        if (result != null && !result.isEmpty()) {
            LocalApp first = result.get(0);
            shortcut.setDateAdded(first.getDateAdded() - 1L);
        }            
        shortcut.setActivityName(app.activityInfo.name);
        shortcut.setPackageName(app.activityInfo.packageName);
        shortcut.setTitle(app.loadLabel(getContext()
                .getPackageManager()).toString());
        // addPackageIfNeeded passes the pinned count plus one, for example 5 with four pinned
        // apps, which places the app after the existing icons.
        shortcut.setOrderNum(pinYinIndex);
        shortcut.setShowNotifyIcon(true);

        addedTable.insert(shortcut);
        addedApps.add(childCount, app);
        Log.d("AppPageEx", "addAppViewToLast end");        
    }

    /**
     * 应用安装回调函数
     */
    @Override
    public void onAppInstalled(Intent intent, String pkgName) {
        // The list is refreshed before lookup so findAppByPackage can see the new package.
        apps = AppManager.getLauncherApps(getContext());
        filterInstalledApps(apps);
        addPackageIfNeeded(pkgName);
    }

    /**
     * 安装的应用，不超过18个图标
     */
    public void addPackageIfNeeded(String pkgName) {
        // A new package is pinned automatically only while fewer than 18 rows are saved and no row
        // holds that package. The indicator badge is set in every case.
        List<LocalApp> result = Wellenia.getInstance().getDatabase()
                .getTable("LocalApp")
                .queryAll("orderNum ASC , dateAdded DESC");
        if (result.size() < 18) {
            if (!containsPackage(pkgName, result)) {
                addAppToLast(findAppByPackage(pkgName),
                        addedApps.size() + 1L);
            }
        }

        // Posted so it runs on the view's message queue after the posted icon insertion queued by
        // addAppToLast.
        post(new Runnable() {
            @Override
            public void run() {

                updateIndicatorChecked();
            }
        });
    }

    /**
     * 在首页根据ResolveInfo的包名来查找相应的图标View
     */
    public View findViewFor(ResolveInfo resolveInfo) {
        // Children with a null tag, the fixed and help views, are skipped. A match needs both
        // package and activity name to be equal ignoring case, and the first match wins.
        View view = null;
        for (int i = 0; i < getWin8().getChildCount(); i++) {
            View child = getWin8().getChildAt(i);
            ResolveInfo childInfo = (ResolveInfo) child
                    .getTag();
            if (childInfo != null
                    && childInfo.activityInfo.packageName
                            .equalsIgnoreCase(resolveInfo.activityInfo.packageName)
                    && childInfo.activityInfo.name
                            .equalsIgnoreCase(resolveInfo.activityInfo.name)) {
                view = child;
                break;
            }
        }
        return view;
    }

    /**
     * 根据包名来查找PageEX的Add类型的应用， 首页的快捷App
     */
    public List<View> findViewsByPackage(String pkgName) {
        // Unlike findViewFor, this matches the package name exactly, including case, and collects
        // every activity of that package.
        List<View> views = new ArrayList<View>();
        for (int i = 0; i < getWin8().getChildCount(); i++) {
            View child = getWin8().getChildAt(i);
            ResolveInfo childInfo = (ResolveInfo) child
                    .getTag();
            if (childInfo != null
                    && childInfo.activityInfo.packageName.compareTo(pkgName) == 0) {
                views.add(child);
            }
        }
        return views;
    }

    @Override
    public void release() {
        AppManager.removeListener(this);
    }

    /**
     * 重排应用
     */
    public void reorderAddedApps(List<ResolveInfo> newAddedList) {
        List<ChildSpec> views = new ArrayList<ChildSpec>();
        // Scanning starts past the three fixed views, and only children that are PageTitles are
        // collected for removal before the new list is appended.
        for (int i = 3; i < getWin8().getChildCount(); i++) {
            View child = getWin8().getChildAt(i);
            if (child instanceof PageTitles) {
                views.add(new ChildSpec(child, 0, 0, 0));
            }
        }
        getWin8().removeChildren(null,
                (ChildSpec[]) views.toArray(new ChildSpec[0]));
        // The caller's list becomes addedApps itself, so later changes through either reference
        // affect both.
        this.addedApps = newAddedList;
        for (ResolveInfo info : newAddedList) {
            View childView = new ResolveInfoItem(info, getContext()).getView(0,
                    null);
            childView.setTag(info);
            getWin8().addView(childView, 1, 1);
        }

        ContentTable addedTable = Wellenia.getInstance().getDatabase()
                .getTable("LocalApp");
        // Order numbers start at 1 and follow list position, for example [A, B] gives A 1 and B 2.
        // Every saved row of the package is updated, and null entries are skipped without shifting
        // the numbers.
        for (int i = 0; i < addedApps.size(); ++i) {
            ResolveInfo ri = addedApps.get(i);
            if (ri == null) {
                continue;
            }
            List<LocalApp> items = addedTable
                    .query(
                            "packageName=?",
                            new String[] { ri.activityInfo.packageName });
            for (LocalApp item : items) {
                item.setOrderNum(i + 1L);
                addedTable.update(item);
            }
        }
    }

    /**
     * 移除主页面上的某个APP
     */
    public void removeAppFromDesktop(ResolveInfo resolveInfo) {
        // Nothing changes unless a view for the exact activity is on screen; after removal the
        // help view returns if no icon is left.
        View target = findViewFor(resolveInfo);
        if (target != null) {
            getWin8().removeChild(target);

            ContentTable addedTable = Wellenia.getInstance().getDatabase()
                    .getTable("LocalApp");
            LocalApp shortcut = new LocalApp();
            shortcut.setActivityName(resolveInfo.activityInfo.name);
            shortcut.setPackageName(resolveInfo.activityInfo.packageName);
            // The row is built from package and activity name only, and is handed to saveTo with
            // the table.
            shortcut.saveTo(addedTable);

            addedApps.remove(resolveInfo);

            ensureHelpMsgShown();
        }
    }

    public void removePackageViews(String pkgName) {
        // The result is never null, so with no match the block still runs, removing nothing and
        // passing a row holding only the package name to saveTo.
        List<View> targets = findViewsByPackage(pkgName);
        if (targets != null) {
            List<ChildSpec> views = new ArrayList<ChildSpec>();
            for (View view : targets) {
                views.add(new ChildSpec(view, 0, 0, 0));
            }
            getWin8().removeChildren(null,
                    (ChildSpec[]) views.toArray(new ChildSpec[0]));

            ContentTable addedTable = Wellenia.getInstance().getDatabase()
                    .getTable("LocalApp");
            LocalApp app = new LocalApp();
            app.setPackageName(pkgName);
            app.saveTo(addedTable);

            // Walking backwards means remove(i) never shifts an unvisited entry; each removed
            // entry calls selectHelpMsg.
            for (int i = addedApps.size() - 1, size = 0; i >= size; --i) {
                if (addedApps.get(i).activityInfo.packageName
                        .compareToIgnoreCase(pkgName) == 0) {
                    addedApps.remove(i);
                    selectHelpMsg();
                }
            }
        }
    }

    /**
     * 可见性发生改变回调
     */
    @Override
    public void onPageShow(boolean isVisible) {
        super.onPageShow(isVisible);
        requestLayout();
    }

    /**
     * 应用卸载回调函数
     */
    @Override
    public void onAppRemoved(Intent intent, String pkgName) {
        removePackageViews(pkgName);
        // Stepping i back after a removal re-checks the slot the next entry moved into, so
        // consecutive matches are all removed.
        for (int i = 0; i < apps.size(); ++i) {
            ResolveInfo app = apps.get(i);
            if (app.activityInfo.packageName.compareToIgnoreCase(pkgName) == 0) {
                apps.remove(i);
                i--;
            }
        }
    }

    /**
     * 有应用改变
     */
    @Override
    public void onAppChanged(Intent intent, String pkgName) {
        // Pinned apps are matched against the fresh list by package and activity. A match is
        // re-tagged with the new ResolveInfo object and kept in order; an app no longer listed
        // loses its view. addedApps is then replaced by the kept entries.
        apps = AppManager.getLauncherApps(getContext());
        filterInstalledApps(apps);
        List<ResolveInfo> updatedAddedApps = new ArrayList<ResolveInfo>();
        for (int i = 0; i < addedApps.size(); ++i) {
            ResolveInfo addedApp = addedApps.get(i);
            boolean found = false;
            for (ResolveInfo app : apps) {
                if (app == null) {
                    continue;
                }
                if (app.activityInfo.packageName
                        .equalsIgnoreCase(addedApp.activityInfo.packageName)
                        && app.activityInfo.name
                                .equalsIgnoreCase(addedApp.activityInfo.name)) {
                    found = true;
                    updatedAddedApps.add(app);
                    View view = findViewFor(app);
                    if (view != null) {
                        view.setTag(app);
                    }
                    break;
                }                
            }
            if (!found) {
                View view = findViewFor(addedApp);
                if (view != null) {
                    getWin8().removeChild(view);
                }
            }
        }
        addedApps = updatedAddedApps;
    }

    /**
     * 应用配置信息，往主页面注入数据信息
     */
    @Override
    public void init(CategoryModel.ContentProvider provider, JSONObject config) {
        // The grid needs its layout mode and the filtered app list in place before populateItems
        // builds the children.
        super.init(provider, config);
        int top1 = getResources().getDimensionPixelSize(R.dimen.d_99dp);
        int bottom = getResources().getDimensionPixelSize(R.dimen.d_80dp);
        getWin8().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        getWin8().setPadding(getLeftPadding(),
                top1, getRightPadding(), bottom);
        // The scroll direction and the fixed-mode arguments 3 and 7 are passed to the grid as they
        // are.
        getWin8().setScrollDirection(1);
        getWin8().setFixedMode(FixedMode.FixedBoth, 3, 7);
        apps = AppManager.getLauncherApps(getContext());
        filterInstalledApps(apps);
        populateItems();
        // Unregistering the previous instance keeps one page at a time receiving package events.
        if (sInstance != null) {
            AppManager.removeListener(sInstance);
        }
        AppManager.addListener(this);
        sInstance = this;
        // Shows the help view when no icon was restored, otherwise selects the first slot after
        // the fixed views.
        selectHelpMsg();
    }

    public void setBatchCheckUpdateData(
            BatchCheckUpdateResult data) {
        // A broadcast carrying flag 1 is sent only when checkUpdates reports true.
        if (data.checkUpdates(getContext())) {
            getContext().sendBroadcast(new Intent("app.manage.nofity.action").putExtra("flag", 1));
        }
    }

    public List<ResolveInfo> getAdded() {
        return addedApps;
    }

    public List<ResolveInfo> getAddedApps() {
        return addedApps;
    }

    public List<ResolveInfo> getApps() {
        return apps;
    }

    // 获取还未被首页挂载上的app集合
    public List<ResolveInfo> getAppsHaveNotAdded() {
        // A null list is handed back as is; otherwise a filtered copy is built, so the caller
        // cannot change apps through it.
        if (null == apps || null == addedApps) {
            return apps;
        }
        ArrayList<ResolveInfo> resList = new ArrayList<ResolveInfo>(apps);
        // The list may have arrived after init filtered apps.
        filterInstalledApps(resList);
        if (!addedApps.isEmpty()) {
            for (ResolveInfo addItem : addedApps) {
                // The break after remove stops the inner loop before its iterator sees the changed
                // list; at most one entry is removed per pinned app, matched case-sensitively.
                for (ResolveInfo resItem : resList) {
                    if (resItem != null
                            && resItem.activityInfo.packageName
                                    .equals(addItem.activityInfo.packageName)
                            && resItem.activityInfo.name
                                    .equals(addItem.activityInfo.name)) {
                        resList.remove(resItem);
                        break;
                    }
                }
            }
        }
        // Newest-updated apps come first, so recently installed ones head the picker.
        Collections.sort(resList,
                new Comparator<ResolveInfo>() {

                    @Override
                    public int compare(ResolveInfo lhs, ResolveInfo rhs) {
                        return compareByInstallTime(lhs, rhs);
                    }
                });
        return resList;
    }

    @Override
    public CategoryModel.ContentProvider getData() {
        return null;
    }

    @Override
    public Item getPageIndicatorItem() {
        return indicatorItem;
    }

    @Override
    public String getPageName() {
        return AppConfig.getInstance().getAppPageName();
    }

    @Override
    public View getPageView() {
        return this;
    }

    /**
     * Page indicator menu entry that opens the full app list activity; its menu title follows the
     * configured page name.
     */
    public class AllAppsIndicator extends MenuItem {

        public AllAppsIndicator(CategoryModel.ContentProvider provider, Context context) {
            super(provider, context);
        }

        @Override
        public boolean open() {
            Intent intent = new Intent(AppPageEx.this.getContext(), AllAppActivity.class);
            AppPageEx.this.getContext().startActivity(intent);
            return true;
        }

        @Override
        public String getDisplayTitle() {
            return "全部应用";
        }

        @Override
        public String getMenuTitle() {
            return AppConfig.getInstance().getAppPageName();
        }
    }
}
