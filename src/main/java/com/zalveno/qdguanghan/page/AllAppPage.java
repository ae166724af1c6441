/*
 * Shows the apps delivered by the application's loader as a grid of icon cells, plus a cell that
 * opens the full app list screen. init registers the page as a listener on the application object
 * and asks it to load apps. The refresh and update callbacks store the list and give the saved
 * layout JSON and an AppCellFactory to the Win8 grid, which calls createView once per cell
 * position. Clicking an icon reads the AppInfo stored in the view tag, starts its intent and logs
 * the launch through TongJi.
 */
package com.zalveno.qdguanghan.page;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.activity.AllAppActivity;
import com.zalveno.qdguanghan.activity.Wellenia;
import com.zalveno.qdguanghan.page.item.Item;
import com.zalveno.qdguanghan.page.item.MenuItem;
import com.zalveno.utils.TongJi;

import app.config.AppConfig;

import sdk.common.net.protocol.api.model.CategoryModel;

import java.util.ArrayList;

import net.wellenia.ui.app.AppInfo;
import net.wellenia.ui.app.PackageReceiver;

import org.json.JSONObject;

/**
 * all application page
 *
 */
public class AllAppPage extends BaseCellPage implements PackageReceiver.Listener {

    /**
     * Tab item for this page in the indicator. Opening it starts AllAppActivity and always reports
     * the open as handled; its title comes from AppConfig.
     */
    class AllAppItem extends MenuItem {
        public AllAppItem(CategoryModel.ContentProvider cp, Context context) {
            super(cp, context);
        }

        @Override
        public boolean open() {
            Intent intent = new Intent(AllAppPage.this.getContext(), AllAppActivity.class);
            AllAppPage.this.getContext().startActivity(intent);
            return true;
        }

        @Override
        public String getMenuTitle() {
            return AppConfig.getInstance().getAllAppPageName();
        }

    }


    /**
     * Built once in the constructor and reused by every setLayout call.
     */
    private AppCellFactory adapter;
    /**
     * Null until the first refresh or update callback stores a list; while it is null the cell
     * factory falls back to the base cell.
     */
    private ArrayList<AppInfo> apps;
    /**
     * Layout JSON saved in init so that later refreshes can rebuild the same grid.
     */
    private JSONObject data;

    public AllAppPage(Context context) {
        super(context);

        initAdapter();
    }

    private View createAppView(Context context, AppInfo app) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService("layout_inflater");
        View view = mInflater.inflate(R.layout.all_app_gv_item, null);
        // Each icon takes exactly one cell: the factors 1 and 0 give width = cellWidth and height
        // = cellHeight, with no gap added.
        view.setLayoutParams(new LinearLayout.LayoutParams(1 * getCellWidth() + 0 * getCellGap(), 1 * getCellHeight() + 0 * getCellGap()));

        TextView all_app_gv_item_TV = (TextView) view.findViewById(R.id.all_app_gv_item_TV);
        ImageView all_app_gv_item_imgV = (ImageView) view.findViewById(R.id.all_app_gv_item_imgV);
        all_app_gv_item_imgV.setFocusable(true);

        all_app_gv_item_imgV.setImageBitmap(app.icon);
        // The AppInfo is kept as the tag so onAppClick can recover which app was clicked.
        all_app_gv_item_imgV.setTag(app);

        all_app_gv_item_TV.setText(app.label);
        all_app_gv_item_imgV.setOnClickListener(v->onAppClick(v));
        return view;
    }

    private View createAllAppsView(Context context) {
        ImageView allAppView = new ImageView(context);
        allAppView.setLayoutParams(new LinearLayout.LayoutParams(1 * getCellWidth() + 0 * getCellGap(), 1 * getCellHeight()
                + 0 * getCellGap()));
        allAppView.setImageResource(R.drawable.newui_all_app);

        allAppView.setFocusable(true);
        allAppView.setOnClickListener(v->onAllAppsClick(v));

        return allAppView;
    }

    private void initAdapter() {
        this.adapter = new AppCellFactory(getContext());
    }

    public void onAppsAdded(ArrayList<AppInfo> apps) {
    }

    private void onAppClick(View parent) {
        AppInfo app = (AppInfo) parent.getTag();
        launchApp(parent, app);
    }

    public void onAppsChanged(ArrayList<AppInfo>arg0){}

    private void onAllAppsClick(View parent) {
        Intent intent = new Intent(getContext(), AllAppActivity.class);
        getContext().startActivity(intent);
    }

    public void onAppsRemoved(ArrayList<AppInfo> apps) {
    }

    public void onPackagesUpdated(ArrayList<AppInfo> packages, int count, int failCount) {
    }

    @SuppressLint("NewApi")
    boolean startIntent(View view, Intent intent) {
        // NEW_TASK is added before starting. A SecurityException is caught and reported as false;
        // ActivityNotFoundException is not caught here and passes up to launchApp.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            getContext().startActivity(intent);
            return true;
        } catch (SecurityException e) {
            e.printStackTrace();

            return false;

        }
    }

    private boolean launchApp(View parent, AppInfo app) {
        boolean handled = false;
        try {
            // If startIntent throws ActivityNotFoundException, the TongJi event is skipped and a
            // toast is shown. A SecurityException instead returns false, and the event is still
            // logged.
            handled = startIntent(parent, app.intent);
            TongJi.onEvent(getContext(), "startApp", app.label.toString(), app.component.getPackageName());
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), "未成功启动该应用。", Toast.LENGTH_SHORT).show();
        }
        return handled;
    }

    public void onAppsUpdated(ArrayList<AppInfo> apps) {
        // Worked cases: old 5 and new 5 with the same packages compares indices 0 to 4, finds no
        // change and skips the relayout. Old 5 and new 6 differ in size and neither list reaches
        // 9, so changed stays true. Old 12 and new 15 with equal first nine count as unchanged, so
        // differences past index 8 are ignored.
        boolean changed = true;
        // only the first nine apps are compared when both lists are long enough
        if ((apps.size() == this.apps.size()) || ((apps.size() >= 9) && (this.apps.size() >= 9))) {
            changed = false;
            for (int i = 0; i < 9; i++) {
                if (i >= this.apps.size()) {
                    break;
                }
                if (!((AppInfo) this.apps.get(i)).component.getPackageName()
                        .equals(((AppInfo) apps.get(i)).component.getPackageName())) {
                    changed = true;
                    break;
                }

            }
        }

        if (changed) {
            this.apps = apps;
            // Rebuilds with the saved JSON and the same factory, then refresh redraws the cells.
            getWin8().setLayout(data, this.adapter);
            getWin8().refresh();
        }
    }

    public void onAppsSorted(ArrayList<AppInfo> apps) {
    }

    /**
     * Maps a grid position to a view: app icons by list index, and the all-apps cell at position 9
     * or right after the last app.
     */
    class AppCellFactory extends BaseCellPage.CellViewFactory {
        private final Context context;

        public AppCellFactory(Context context) {
            this.context = context;
        }

        @Override
        public View createView(int position, int row, int col, JSONObject data) {
            if (AllAppPage.this.apps == null) {
                Log.w("AppPage", "createCellView() mApps null");
                return super.createView(position, row, col, data);
            }
            int count = AllAppPage.this.apps.size();
            if (position < count) {
                // Position 9 becomes the all-apps cell even when an app exists there. With 15
                // apps, positions 10 to 14 still get app icons if the layout asks for them.
                if (9 == position) {
                    return AllAppPage.this.createAllAppsView(this.context);
                }
                AppInfo app = (AppInfo) AllAppPage.this.apps.get(position);
                return AllAppPage.this.createAppView(this.context, app);
            }

            // With fewer than ten apps, the all-apps cell comes right after the last icon; for
            // example, with 4 apps it sits at position 4.
            if (position == count) {
                return AllAppPage.this.createAllAppsView(this.context);
            }

            // Any later position gets the base cell.
            return super.createView(position, row, col, data);
        }
    }

    public void onPageShow(boolean create) {
        super.onPageShow(create);
        // The page asks for a new layout pass each time it is shown.
        requestLayout();
    }

    public void init(CategoryModel.ContentProvider cp, JSONObject data) {
        super.init(cp, data);
        // Must be stored before loading starts, because the refresh callbacks pass this.data to
        // setLayout.
        this.data = data;
        ((Wellenia)((Activity) getContext()).getApplication()).registerListener(this).loadApps(getContext(), true);
    }

    public CategoryModel.ContentProvider getData() {
        return null;
    }

    public int getCurrentWorkspaceScreen() {
        return 0;
    }

    /**
     * Unlike onAppsUpdated, this always replaces the list and lays out again, without comparing
     * and without calling refresh.
     */
    public void onAppsRefreshed(ArrayList<AppInfo> apps) {
        this.apps = apps;
        getWin8().setLayout(this.data, this.adapter);
    }

    public boolean hasMoreApps() {
        return true;
    }

    public void onLoadFailed() {
    }

    public void onRefresh() {
    }

    @Override
    public Item getPageIndicatorItem() {
        // A null provider is passed; the tab title comes from AppConfig, not from the provider.
        return new AllAppItem(null,
                this.getContext());
    }

    @Override
    public View getPageView() {
        return this;
    }

    @Override
    public String getPageName() {
        return AppConfig.getInstance().getAllAppPageName();
    }

    @Override
    public void release() {

    }
}
