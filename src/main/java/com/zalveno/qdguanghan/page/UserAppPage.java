/*
 * Shows the device's non-system launcher apps as a grid of icons followed by one item that opens
 * the full app list. The grid is rebuilt from scratch on every install, removal or change event,
 * and each rebuild is followed by a pass that sets update badges from the "BatchCheckUpdate"
 * table. addedApps always holds exactly the apps currently shown as icons.
 */
package com.zalveno.qdguanghan.page;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.zalveno.appbase.app.AppManager;
import com.zalveno.appbase.app.OnAppChangedListener;
import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.activity.AllAppActivity;
import com.zalveno.qdguanghan.activity.Wellenia;
import com.zalveno.qdguanghan.page.item.AllAppItem;
import com.zalveno.qdguanghan.page.item.Item;
import com.zalveno.qdguanghan.page.item.MenuItem;
import com.zalveno.qdguanghan.page.item.ResolveInfoItem;
import com.zalveno.tvui.widget.win8.FixedMode;

import app.config.AppConfig;
import lib.base.data.request.market.app.BatchCheckUpdateResult;
import sdk.common.net.protocol.api.model.CategoryModel;
import app.dialog.ChildSelectListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UserAppPage extends BaseCellPage implements OnAppChangedListener {

    private AllAppItem allAppItem;
    private List<ResolveInfo> apps = new ArrayList<ResolveInfo>();
    private List<ResolveInfo> addedApps = new ArrayList<ResolveInfo>();

    public UserAppPage(Context context) {
        super(context);
        // 初始化页面
        initPages(context);
    }

    /**
     * Clears every child and applies the fixed mode again, because the grid is rebuilt from empty.
     * Non-system apps are added in the launcher list's order until 20 children exist, then the
     * all-apps item is appended last, making at most 21 children.
     */
    private void reloadApps() {
        getWin8().removeAllViews();
        getWin8().setFixedMode(FixedMode.FixedBoth,  3,  7);
        apps = AppManager.getLauncherApps(getContext());
        addedApps.clear();
        ResolveInfo app;
        for (int i = 0; i < apps.size(); i++) {
            app = apps.get(i);
            // FLAG_SYSTEM is bit value 1, so the masked result is 1 for system apps and 0
            // otherwise, and only non-system apps pass.
            if (1 != (app.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM)) {
                if (getWin8().getChildCount() >= 20) {
                    break;
                }
                View childView = new ResolveInfoItem(app, getContext()).getView(0, null);

                //将APP对象创建给图标
                childView.setTag(app);
                addedApps.add(app);
                getWin8().addView(childView, 1, 1);
            }
        }
        getWin8().addView(allAppItem.getView(0, null), 1, 1);
        getWin8().setSelectedViewIndex(0);
    }

    private void updateUpdateBadges() {
        // Every child is cast to ColorItemView, and only children tagged with a ResolveInfo are
        // considered.
        List<BatchCheckUpdateResult.BatchCheckUpdateModel> updates = Wellenia.getInstance().getDatabase()
                .getTable("BatchCheckUpdate").queryAll();
        ResolveInfoItem.ColorItemView item;
        ResolveInfo info;
        for (int i = 0; i < getWin8().getChildCount(); i++) {
            item = (ResolveInfoItem.ColorItemView) getWin8().getChildAt(i);
            if (null == item) {
                continue;
            }
            if (!(item.getTag() instanceof ResolveInfo)) {
                continue;
            }
            info = (ResolveInfo) item.getTag();
            // Each update row for the package sets the badge, so if several rows match, the last
            // one decides; a nonzero update state shows the badge and 0 hides it.
            for (BatchCheckUpdateResult.BatchCheckUpdateModel pkg : updates) {
                if (pkg.getPackageName().equalsIgnoreCase(info.activityInfo.packageName)) {
                    item.setNotifyIconVisible(pkg.getUpdateState() != 0);
                }
            }
        }
    }

    /**
     * 初始化画面
     */
    private void initPages(Context context) {
        // Cells are square, with width and height both d_100dp.
        allAppItem = new AllAppItem(context);
        int cx = getResources().getDimensionPixelSize(R.dimen.d_100dp);
        int cy = cx;
        setCellSize(cx, cy);
    }

    /**
     * 安装
     */
    @Override
    public void onAppInstalled(Intent intent, String pkgName) {
        reloadApps();
        updateUpdateBadges();
    }

    @Override
    public void release() {
        AppManager.removeListener(this);
    }

    public List<ResolveInfo> getAddedApps() {
        return addedApps;
    }

    public List<ResolveInfo> getApps() {
        return apps;
    }

    //获取未添加的应用
    public List<ResolveInfo> getAppsHaveNotAdded() {
        // With nothing shown, the apps list itself is returned rather than a copy.
        if (null == apps || null == addedApps || addedApps.isEmpty()) {
            return apps;
        }
        List<ResolveInfo> resList = new ArrayList<ResolveInfo>();
        resList.addAll(apps);
        // The break after remove ends the inner loop before its iterator sees the changed list,
        // removing at most one exact, case-sensitive match per shown app.
        for (ResolveInfo addItem : addedApps) {
            for (ResolveInfo resItem : resList) {
                if (resItem.activityInfo.packageName.equals(addItem.activityInfo.packageName)
                        && resItem.activityInfo.name.equals(addItem.activityInfo.name)) {
                    resList.remove(resItem);
                    break;
                }
            }
        }
        return resList;
    }

    @Override
    public CategoryModel.ContentProvider getData() {
        return null;
    }

    @Override
    public Item getPageIndicatorItem() {
        // A new indicator item is built on each call, not cached.
        return new AppsDirectoryItem(null, getContext());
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
     * 可见性改变
     */
    @Override
    public void onPageShow(boolean isVisible) {
        super.onPageShow(isVisible);
        requestLayout();
    }

    public class AppsDirectoryItem extends MenuItem {

        public AppsDirectoryItem(CategoryModel.ContentProvider provider, Context context) {
            super(provider, context);
        }

        @Override
        public boolean open() {
            Intent intent = new Intent(UserAppPage.this.getContext(), AllAppActivity.class
            );
            UserAppPage.this.getContext().startActivity(intent);
            return true;
        }

        @Override
        public String getMenuTitle() {
            return AppConfig.getInstance().getAppPageName();
        }
    }

    /**
     * 应用卸载时回调该函数
     */
    @Override
    public void onAppRemoved(Intent intent, String pkgName) {
        reloadApps();
        updateUpdateBadges();
    }

    /**
     * 应用有改变时回调该函数
     */
    @Override
    public void onAppChanged(Intent intent, String pkgName){
        reloadApps();
        updateUpdateBadges();
    }

    /**
      * 应用配置信息，往主页面注入数据信息
     */
    @Override
    public void init(CategoryModel.ContentProvider provider, JSONObject config) {
        super.init(provider, config);

        int top1 = getResources().getDimensionPixelSize(R.dimen.d_99dp);
        int bottom = getResources().getDimensionPixelSize(R.dimen.d_80dp);

        // Only a default display exactly 1920 pixels wide centres the grid vertically; every other
        // width pins it to the top-left.
        if (1920 != ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth()) {
            getWin8().setGravity(Gravity.TOP | Gravity.LEFT);
        } else {
            getWin8().setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
        getWin8().setPadding(getLeftPadding(), top1, getRightPadding(), bottom);
        getWin8().setFixedMode(FixedMode.FixedBoth,  3,  7);
        getWin8().setOnChildViewSelectedListener(new ChildSelectListener() {
            @Override
            public void onChildViewSelected(View view, boolean gainFocus) {
                if (view instanceof ChildSelectListener) {
                    ((ChildSelectListener) view).onChildViewSelected(view, gainFocus);
                }
            }
        });
        // The listener is registered before the first load, so each later package event triggers
        // reloadApps.
        AppManager.addListener(this);
        reloadApps();
    }

    public void setBatchCheckUpdateData(BatchCheckUpdateResult data) {
        // The result of checkUpdates is not used; the badges are refreshed from the table either
        // way.
        data.checkUpdates(getContext());
        updateUpdateBadges();
    }
}
