/*
 * Shows a two-pane catalog screen: a left expandable menu listing the groups under one menu, and a
 * right focus grid of content items for the selected group. onCreate reads the menu id, title and
 * parent id, then either uses a CategoryModel cached in MemoryStore or requests one through
 * GetMenu. onDataLoaded sends GetMenu results to setupContent and uses ContentSource results to
 * refresh the grid. setupContent runs its steps in a fixed order: groups are loaded before
 * adjustLeftPanel picks the column count, and the menu list is built before the grid, which reads
 * both. Grid pages are fetched on demand by loadGridData, and each group's notify badge compares
 * its timestamp with the copy saved in the "Menu" table.
 */
package com.zalveno.qdguanghan.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.page.item.PageFactory;
import com.zalveno.qdguanghan.ui.DetailItemView;
import com.zalveno.tvui.widget.FocusGridView;
import com.zalveno.tvui.widget.FocusLinearLayout;
import com.zalveno.utils.OfflineHelper;
import com.zalveno.utils.TongJi;

import app.config.AppConfig;
import app.data.MemoryStore;
import lib.core.protocol.ApiRequest;
import lib.core.protocol.AppInstallCallback;
import lib.core.protocol.Request;
import sdk.common.net.protocol.api.model.CategoryModel;
import sdk.common.net.protocol.api.model.ContentResult;
import app.core.data.net.api.model.content.ContentItem;
import app.api.request.ContentSource;
import app.api.request.GetMenu;
import app.core.framework.db.ContentTable;
import app.core.framework.db.DatabaseRecord;
import lib.core.protocol.util.NetworkUtils;
import app.dialog.ChildSelectListener;
import common.app.util.DateTimeHelper;
import platform.tv.helper.KeyEventHelper;

import java.util.ArrayList;
import java.util.List;

import net.wellenia.part.CustomExpandableListView;

import org.json.JSONObject;

/**
 * Listens to the menu list's scroll events and receives the request callbacks (onDataLoaded,
 * onProtocolFailed, onHttpFailed) for the ApiRequest created in onCreate.
 */
@SuppressLint("NewApi")
public class CatalogActivity extends BaseActivity implements AbsListView.OnScrollListener,
        AppInstallCallback {
    /**
     * Caches a child row's views and is stored as that row's tag, so recycled rows skip
     * findViewById; onScroll reads it back from the tag of the last visible row.
     */
    private static class ChildHolder {
        ImageView childIcon;
        TextView title;
    }

    /**
     * Also serves as a marker: the menu listeners test getTag() instanceof GroupHolder to tell
     * group rows from child rows.
     */
    private static class GroupHolder {
        ImageView notifyIcon;
        TextView title;
    }

    /**
     * Reads groups and children straight from the activity's fields instead of keeping copies, so
     * loadGroups must call notifyDataSetChanged after replacing groups. children is indexed by
     * group position, and a null array or a null entry counts as a group with no children.
     */
    class ExpandAdapter extends BaseExpandableListAdapter {
        private LayoutInflater inflater = null;

        public ExpandAdapter() {
            // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
            this.inflater = (LayoutInflater) CatalogActivity.this
                    .getBaseContext().getSystemService("layout_inflater");
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Both null checks return null instead of throwing, so a group without a child list is
            // handled like an empty one.
            if (CatalogActivity.this.children == null)
                return null;
            if (CatalogActivity.this.children[groupPosition] == null)
                return null;
            return CatalogActivity.this.children[groupPosition]
                    .get(childPosition);
        }

        /**
         * Ids are plain positions, which is consistent with hasStableIds returning false.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            // A new row is inflated only when there is no view to recycle; a recycled row gets its
            // holder back from its tag.
            View cv = convertView;
            ChildHolder childHolder = null;
            if (null == cv) {
                cv = this.inflater.inflate(
                        R.layout.list_child_item, null);
                childHolder = new ChildHolder();
                childHolder.title = ((TextView) cv
                        .findViewById(R.id.title));
                childHolder.childIcon = ((ImageView) cv
                        .findViewById(R.id.img_child));
                cv.setTag(childHolder);
            } else {
                childHolder = (ChildHolder) cv.getTag();
            }

            // The check icon starts hidden on every bind because a recycled row may still show it
            // from an earlier child.
            childHolder.childIcon.setVisibility(View.INVISIBLE);
            // selectedIndex is a flat list position, and a group row sits just above its own
            // children, so selectedIndex - groupPosition - 1 is the index this child would need to
            // be the selected row. Example: with group 0 collapsed, group 1 is at flat 1 and its
            // first child at flat 2, so 2 - 1 - 1 = 0. The focused-row colouring applies only
            // while the menu list has focus.
            if (CatalogActivity.this.selectedIndex - groupPosition - 1 == childPosition && CatalogActivity.this.menuList.isFocused()){
                if(childPosition == CatalogActivity.this.selectedChild){
                    childHolder.title.setTextColor(CatalogActivity.this.resources.getColor(R.color.second_catalog_selected));
                    childHolder.childIcon.setVisibility(View.VISIBLE);
                }else{
                    childHolder.title.setTextColor(Color.WHITE);
                }
                cv.setBackgroundColor(Color.TRANSPARENT);
            }else if(childPosition == CatalogActivity.this.selectedChild){
                childHolder.title.setTextColor(CatalogActivity.this.resources.getColor(R.color.second_catalog_selected));
                childHolder.childIcon.setVisibility(View.VISIBLE);
            }else{
                childHolder.title.setTextColor(Color.GRAY);
                cv.setBackgroundColor(Color.TRANSPARENT);
            }

            // optString returns an empty string when "menutitle" is missing, so a malformed child
            // shows a blank title instead of throwing.
            childHolder.title.setText(CatalogActivity.this.children[groupPosition].get(
                    childPosition).optString("menutitle"));
            return cv;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (CatalogActivity.this.children == null)
                return 0;
            if (CatalogActivity.this.children[groupPosition] == null)
                return 0;
            return CatalogActivity.this.children[groupPosition].size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            if (CatalogActivity.this.groups == null)
                return null;
            return (CatalogActivity.this.groups.get(groupPosition));
        }

        @Override
        public int getGroupCount() {
            if (CatalogActivity.this.groups == null)
                return 0;

            return CatalogActivity.this.groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            // Group rows reuse their holder in the same way as child rows.
            View cv = convertView;
            GroupHolder groupHolder = null;
            if (cv == null) {
                cv = this.inflater.inflate(
                        R.layout.list_parent_item, null);
                groupHolder = new GroupHolder();
                groupHolder.title = ((TextView) cv
                        .findViewById(R.id.title));
                ImageView iconImg = ((ImageView) cv
                        .findViewById(R.id.img_Expand));
                groupHolder.notifyIcon = ((ImageView) cv
                        .findViewById(R.id.notifyIcon));
                cv.setTag(groupHolder);
            } else {
                groupHolder = (GroupHolder) cv.getTag();
            }

            // The badge is worked out again on every bind, so each bind of a group row runs a
            // query on the "Menu" table.
            CategoryModel.ContentProvider item = CatalogActivity.this.groups.get(groupPosition);
            String name = item.getTitle();
            groupHolder.title.setText(name);

            updateNotifyBadge(item, groupHolder.notifyIcon);

            return cv;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every child row can be selected.
            return true;
        }
    }

    /**
     * Shows the items of currentGroup's content source. getItemView, getCount and getItem each
     * call getContentSource again and read its current result, so pages loaded later become
     * visible through notifyDataSetChanged without copying any data.
     */
    public class GridAdapter extends FocusGridView.GridAdapter {
        CategoryModel.ContentProvider currentGroup = null;
        /**
         * Holds only views that were created fresh, with no convertView, so each view is added
         * once; recycleViews walks this list to release images.
         */
        List<View> itemViews = new ArrayList<View>();

        public GridAdapter() {
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            if (null != currentGroup) {
                ArrayList<ContentItem> datas =currentGroup.getContentSource(getBaseContext(), AppConfig.getInstance()).getResult().getItems();
                // Positions past the loaded items return null.
                if (position < datas.size()) {
                    ContentItem item = datas.get(position);

                    // PageFactory builds a page for the item and renders it, reusing convertView
                    // when the grid supplies one.
                    View view = PageFactory.getInstance().createPage(item, context).getView(1, convertView);
                    if (null == convertView) {

                        this.itemViews.add(view);
                    }

                    return view;
                }

            }

            return null;
        }

        /**
         * Drops the background and foreground drawables of every tracked DetailItemView so their
         * bitmaps can be freed. Switching groups passes false because those views stay attached to
         * the grid and are rebound later; onDestroy passes true to also forget them.
         */
        public void recycleViews(boolean clearAll) {
            for (View view : this.itemViews) {
                if (view instanceof DetailItemView) {
                    ((DetailItemView) view).getBackgroundView().setImageDrawable(null);
                    ((DetailItemView) view).getForegroundView().setImageDrawable(null);
                    // The next bind loads the images again, even for the same content.
                    view.setTag(null);
                }
            }
            if (clearAll) {
                this.itemViews.clear();
            }

            // Asks the VM to collect the bitmaps that were just released.
            System.gc();
        }

        public CategoryModel.ContentProvider getCurrentGroup() {
            return currentGroup;
        }

        public void setCurrentGroup(CategoryModel.ContentProvider group) {
            // The old group's images are released before switching, and notifyDataSetChanged then
            // makes the grid rebind its cells from the new group's source.
            recycleViews(false);
            currentGroup = group;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (null == currentGroup)
                return 0;

            ArrayList<ContentItem> datas = currentGroup.getContentSource(getBaseContext(), AppConfig.getInstance()).getResult().getItems();
            return datas.size();
        }

        @Override
        public Object getItem(int position) {
            if (null == currentGroup)
                return null;
            ArrayList<ContentItem> datas = currentGroup.getContentSource(getBaseContext(), AppConfig.getInstance()).getResult().getItems();
            if (null != datas) {
                if (position < datas.size()) {
                    return datas.get(position);
                }
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    private ImageView arrowDownView;
    private ImageView arrowUpView;
    Context context;
    private CategoryModel.ContentProvider menuItem;
    private CategoryModel catalogManager;
    /**
     * Children of menuItem in catalogManager. An empty list means the menu has no sub-groups:
     * adjustLeftPanel hides the left panel, and loadFirstPage shows the menu itself in the grid.
     */
    private List<CategoryModel.ContentProvider> groups = null;
    /**
     * Child rows per group, indexed like groups, each child a JSONObject with a "menutitle" key.
     */
    private List<JSONObject>[] children = null;

    private CustomExpandableListView menuList;
    private FocusLinearLayout mCatalogTopBar;

    private ImageView searchImage;
    private LinearLayout progressLayout;
    private TextView noDataView = null;

    /**
     * -1 means nothing is selected.
     */
    private int selectedGroup = -1;
    private int selectedChild = -1;
    /**
     * Flat position of the menu row last handled by onItemSelected. It starts at 0, the first
     * group that loadFirstPage already shows, so a first selection of row 0 is ignored.
     */
    private int selectedIndex;

    private ExpandAdapter expandAdapter;

    private FocusGridView gridView;
    private GridAdapter gridAdapter;
    private ApiRequest requestHelper;
    /**
     * 5 when there is no left menu and 4 when there is; also used by the grid's load-more
     * threshold, onGridKey and the focus choice in onDataLoaded.
     */
    private int columnCount = 5;

    private TongJi.LongEvent viewEvent;

    public TextView weatherCity;
    public ImageView weatherIcon;
    public TextView weatherText;
    public TextView date;
    public TextView time;
    public TextView dayOfWeek;
    private Resources resources = null;

    /**
     * The catalog arrives later in onDataLoaded as a GetMenu request.
     */
    private void loadCatalog(String menuId) {
        GetMenu protocol = new GetMenu(getBaseContext(), AppConfig.getInstance());
        protocol.setMenuId(menuId);
        protocol.execute(requestHelper);
    }

    /**
     * Picks the first group, or the menu itself when it has no groups. It tags viewEvent with
     * "m_id" as title_id, binds the grid, starts loading the group's items, and marks the first
     * visible menu row's badge as seen.
     */
    private void loadFirstPage() {
        CategoryModel.ContentProvider group = null;
        if(groups.isEmpty()){
            group = catalogManager.findMenu(menuItem.getId());
        }else{
            group = groups.get(0);
        }
        viewEvent.clearProp();
        viewEvent.addProp("m_id", group.getTitle() + "_" + group.getId());

        gridAdapter.setCurrentGroup(group);
        loadGridData(group);
        Log.i("tmp", "firstLoadData");
        // getChildAt returns null when that row does not exist, and showNotifyBadge then returns
        // without doing anything.
        showNotifyBadge(group, menuList.getChildAt(0));
    }

    /**
     * Acts only when the row's badge is currently visible. It saves the item into the "Menu"
     * table, keyed by menuid, so later binds in updateNotifyBadge see its current timestamp and
     * keep the badge off. The badge itself is hidden after 5000 ms.
     */
    private void showNotifyBadge(CategoryModel.ContentProvider item, View view) {
        if (view == null)
            return;
        final View notify = view.findViewById(R.id.notifyIcon);

        if (notify instanceof ImageView && notify.getVisibility() == View.VISIBLE) {
            if (item != null) {
                ContentTable menuTable = Wellenia.getInstance().getDatabase().getTable("Menu");
                menuTable.save(item, "menuid=?", new String[]{String.valueOf(item.getId())});
            }
            ImageView badge = (ImageView) notify;
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setNotifyVisible(false, badge);
                }
            }, 5000);
        }
    }

    private void initDateWeatherViews() {
        // Only the uiStyle 1 layout, catalog_layout1, carries the date and weather views; in other
        // styles these public fields stay null.
        if (AppConfig.getInstance().getUiStyle() == 1) {
            LinearLayout dateTimeLayout = (LinearLayout) findViewById(R.id.date_time_layout);
            weatherCity = (TextView) findViewById(R.id.weather_city);
            weatherIcon = (ImageView) findViewById(R.id.weather_icon);
            weatherText = (TextView) findViewById(R.id.weather_text);
            time = (TextView) findViewById(R.id.time);
            date = (TextView) findViewById(R.id.date);
            dayOfWeek = (TextView) findViewById(R.id.day_of_week);

            // DateTimeHelper fills in and updates the date, time and weekday views.
            DateTimeHelper.bindViews(date, time, dayOfWeek);
        }
    }

    /**
     * Must run after loadGroups and before initGridView, which reads columnCount. Zero-size layout
     * params collapse the hidden panel, so the grid takes the full width with 5 columns instead of
     * 4.
     */
    private void adjustLeftPanel() {
        if (this.groups.isEmpty()) {
            LinearLayout leftPanel = (LinearLayout) this
                    .findViewById(R.id.catalog_left);
            leftPanel.setVisibility(View.INVISIBLE);
            leftPanel.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            this.columnCount = 5;
        } else {
            this.columnCount = 4;
        }
    }

    private void loadGroups() {
        // Groups are the children of the opened menu id in the current catalogManager.
        this.groups = this.catalogManager.getChildren(this.menuItem.getId());
        this.expandAdapter.notifyDataSetChanged();
    }

    /**
     * Needs expandAdapter, which onCreate creates before any path reaches setupContent.
     */
    private void initMenuList() {
        this.menuList = ((CustomExpandableListView) findViewById(R.id.expandlist));
        arrowUpView = (ImageView) findViewById(R.id.arrayUp);
        arrowDownView = (ImageView) findViewById(R.id.arrayDown);
        this.menuList.setAdapter(this.expandAdapter);
        this.menuList.setGroupIndicator(null);
        this.menuList.setOnScrollListener(this);
        this.menuList.setCustomOnItemSelectListener(new CustomExpandableListView.CustomOnItemSelectListener() {

            @Override
            public void onChildFocused(View view) {
                // Focused group titles turn white and unfocused ones turn rgb(5, 170, 255); child
                // rows are coloured only by getChildView.
                if(view.getTag() instanceof GroupHolder){
                    TextView textView = (TextView) view.findViewById(R.id.title);
                    textView.setTextColor(Color.WHITE);
                }
            }

            @Override
            public void onChildUnfocused(View view) {
                if(view.getTag() instanceof GroupHolder){
                    TextView textView = (TextView) view.findViewById(R.id.title);
                    textView.setTextColor(Color.rgb(5, 170, 255));
                }
            }

            // Maps the selected flat row to a group index and switches the grid to that group.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                Log.i("tmp", "onItemSelected");
                // Hides the no-data text on every selection, including a repeat of the same row,
                // before loadGridData or onDataLoaded shows it again.
                noDataView.setVisibility(View.GONE);
                if (CatalogActivity.this.selectedIndex == position){
                    return;
                }
                CatalogActivity.this.selectedIndex = CatalogActivity.this.menuList
                        .getSelectedItemPosition();
                // A child row only updates selectedIndex; only group rows change the grid.
                if (!(view.getTag() instanceof GroupHolder))
                    return;
                int defaultSelect = 0;
                // Skip the children of the expanded group that lie above the selected row
                if (CatalogActivity.this.menuList
                        .isGroupExpanded(CatalogActivity.this.selectedGroup)
                        && CatalogActivity.this.selectedIndex > CatalogActivity.this.selectedGroup) {
                    // Example: if group 1 is expanded with 3 children, rows are g0=0, g1=1,
                    // children 2-4 and g2=5, so a selected row 5 becomes 5 - 3 = 2, the third
                    // group.
                    defaultSelect = CatalogActivity.this.selectedIndex
                            - CatalogActivity.this.children[CatalogActivity.this.selectedGroup]
                            .size();
                } else {
                    defaultSelect = CatalogActivity.this.selectedIndex;
                }

                CategoryModel.ContentProvider group =
                        CatalogActivity.this.groups.get(defaultSelect);
                // Marks this group's badge as seen, then shows its items starting again from the
                // first cell.
                showNotifyBadge(group, view);
                gridAdapter.setCurrentGroup(group);
                gridView.resetFocus();

                // A request goes out only when the group's source holds no items yet; pages that
                // were loaded before are shown again without reloading.
                if (gridAdapter.getCount() == 0) {
                    loadGridData(group);
                }

                // Ending and restarting viewEvent measures time per group, and the new "m_id" tag
                // names the group now shown.
                viewEvent.end();
                viewEvent.start();
                viewEvent.clearProp();
                viewEvent.addProp("m_id", group.getTitle() + "_" + group.getId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Needs columnCount from adjustLeftPanel and menuList from initMenuList, so setupContent calls
     * it after both.
     */
    private void initGridView() {
        this.gridView = ((FocusGridView) findViewById(R.id.rightGridView));
        this.gridView.setNumColumns(this.columnCount);
        this.gridView.setBackgroundColor(0);

        this.gridView.setHorizontalScrollBarEnabled(false);
        this.gridView.setFocusScale(1.05F, 1.05F);
        this.gridView.setFocusHighlightDrawable(R.drawable.newui_fucus_highlight);
        this.gridView.setFocusMovingDuration(100L);
        // Moving left out of the grid lands on the menu list.
        this.gridView.setNextFocusLeftId(this.menuList.getId());

        this.gridView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return onGridKey(v, keyCode, event);
            }
        });
        // gridAdapter is created only here; loadFirstPage, onItemSelected and onDataLoaded rely on
        // it existing.
        this.gridAdapter = new GridAdapter();
        this.gridView.setAdapter(this.gridAdapter);

        this.gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                int y = view.getScrollY();
                // Load more when only one row is left below the visible area
                int indexOfLastVisibleItem = (totalItemCount - firstVisibleItem - visibleItemCount)
                        / CatalogActivity.this.columnCount;
                // The division turns the items below the visible area into rows. Example: 40 items
                // and 4 columns, first visible 24 and 12 visible gives (40 - 24 - 12) / 4 = 1, so
                // the next page loads; with first visible 20 it is 2 and nothing loads. Integer
                // division means any 4 to 7 remaining items count as one row.
                if (indexOfLastVisibleItem == 1) {
                    loadGridData(CatalogActivity.this.gridAdapter
                            .getCurrentGroup());
                    Log.i("tmp", "onScroll");
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Log.v("CatalogActivity", "scrollStateChanged" + scrollState);
                int index = view.getFirstVisiblePosition();
                view.getChildCount();
            }

        });

        // Passes grid selection changes to item views that implement ChildSelectListener.
        gridView.setOnChildViewSelectedListener((view, selected) -> {
            if (view instanceof ChildSelectListener) {
                ((ChildSelectListener) view).onChildViewSelected(view, selected);
            }
        });
    }

    /**
     * Sets the title and logs an "openCatalog" event with the menu's title and id. With search
     * enabled the search icon opens SearchActivity; otherwise the open_app_tip is shown and the
     * top bar is made unfocusable, so focus cannot move onto it.
     */
    private void initTopBar() {
        TextView catalogName = (TextView) findViewById(R.id.catalog_title_name);
        catalogName.setText(this.menuItem.getTitle());

        TongJi.onEvent(getBaseContext(), "openCatalog",
                this.menuItem.getTitle(), String.valueOf(this.menuItem.getId()));
        mCatalogTopBar = (FocusLinearLayout) findViewById(R.id.catalog_top_bar);
        if (AppConfig.getInstance().isSearchEnabled()) {
            this.searchImage = ((ImageView) findViewById(R.id.activity_main_search_img));
            this.searchImage.setVisibility(View.VISIBLE);
            this.searchImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSearch(v);
                }
            });
        } else {
            findViewById(R.id.open_app_tip).setVisibility(View.VISIBLE);
            mCatalogTopBar.setFocusable(false);
        }
    }

    /**
     * Only in the 4-column layout, where the left menu exists: a left press on a cell in the first
     * column (index % columns == 0, for example index 8 with 4 columns) resets grid focus, moves
     * focus to the menu and consumes the key. Every other key returns false, so the grid handles
     * it normally.
     */
    private boolean onGridKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (this.columnCount == 4) {
                        int currentIndex = this.gridView.getSelectedItemPosition();
                        int columns = this.gridView.getNumColumns();
                        if (currentIndex % columns == 0) {
                            this.gridView.resetFocus();
                            this.menuList.requestFocus();
                            return true;
                        }
                    }
                    break;
            }
        }
        return false;
    }

    private void openSearch(View view) {
        startActivity(new Intent(CatalogActivity.this, SearchActivity.class));
    }

    /**
     * A null group is ignored. While the source has more items, it loads the first page if nothing
     * has loaded yet and the next page otherwise, and shows the progress view until onDataLoaded,
     * onProtocolFailed or onHttpFailed hides it. With nothing more to load and a total count of 0,
     * the no-data text is shown instead.
     */
    private void loadGridData(CategoryModel.ContentProvider group) {
        if (null != group){
            noDataView.setVisibility(View.GONE);
            if(group.getContentSource(this, AppConfig.getInstance()).hasMore()){
                if(!group.getContentSource(this, AppConfig.getInstance()).getResult().getItems().isEmpty()){
                    group.getContentSource(this, AppConfig.getInstance()).loadNextPage(requestHelper);
                }else{
                    group.getContentSource(this, AppConfig.getInstance()).loadFirstPage(requestHelper);
                }
                progressLayout.setVisibility(View.VISIBLE);
            }else if(group.getContentSource(this, AppConfig.getInstance()).getTotalCount() == 0){
                noDataView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The order matters: groups feed adjustLeftPanel, which sets columnCount for initGridView; the
     * grid's left focus target needs menuList; and loadFirstPage needs gridAdapter.
     */
    private void setupContent() {
        this.loadGroups();
        this.initTopBar();
        this.adjustLeftPanel();
        this.initMenuList();
        this.initGridView();
        this.loadFirstPage();
    }

    /**
     * The badge starts hidden and is shown only when the saved row for this menuid has an older
     * timestamp than the item, for example saved 100 against current 120. An item seen for the
     * first time is saved without a badge, so it counts as already seen.
     */
    private void updateNotifyBadge(CategoryModel.ContentProvider item, ImageView badge) {
        badge.setVisibility(View.GONE);
        if (item != null) {
            ContentTable menuTable = Wellenia.getInstance().getDatabase().getTable("Menu");
            List<? extends DatabaseRecord> record = menuTable.query("menuid=?", new String[]{String.valueOf(item.getId())});
            if (!record.isEmpty()) {
                CategoryModel.ContentProvider menuItem = (CategoryModel.ContentProvider) record.get(0);
                int timeStamp = menuItem.getTimestamp();
                if (timeStamp < item.getTimestamp())
                    badge.setVisibility(View.VISIBLE);
            } else {
                menuTable.save(item, "menuid=?", new String[]{String.valueOf(item.getId())});
            }
        }
    }

    @Override
    public void onHttpFailed(Request req) {
        // Only the progress view is hidden; the grid keeps whatever it already showed.
        this.progressLayout.setVisibility(View.GONE);
    }

    public void setNotifyVisible(boolean visible, ImageView view) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected String getPageName() {
        return "CatalogActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The menu fields come from saved state when the activity is being recreated, and from
        // intent extras otherwise, under the same keys that onSaveInstanceState writes.
        super.onCreate(savedInstanceState);
        context = this;
        resources = getResources();

        viewEvent = new TongJi.LongEvent(this, "viewCatalog");

        // Check input params
        this.menuItem = new CategoryModel.ContentProvider();
        if (null != savedInstanceState) {
            this.menuItem.setId(savedInstanceState
                    .getString("com.zalveno.qdguanghan.activity.MENU.ID"));
            this.menuItem.setParentId(savedInstanceState
                    .getString("com.zalveno.qdguanghan.activity.MENU.PARENTID"));
            this.menuItem.setTitle(savedInstanceState
                    .getString("com.zalveno.qdguanghan.activity.MENU.TITLE"));
        } else {
            this.menuItem.setId(getIntent().getStringExtra(
                    "com.zalveno.qdguanghan.activity.MENU.ID"));
            this.menuItem.setParentId(getIntent().getStringExtra(
                    "com.zalveno.qdguanghan.activity.MENU.PARENTID"));
            this.menuItem.setTitle(getIntent().getStringExtra(
                    "com.zalveno.qdguanghan.activity.MENU.TITLE"));
        }
        if (null == this.menuItem) {
            finish();
            return;
        }

        // Setup view content

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window features have to be requested before setContentView, which the next lines call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (AppConfig.getInstance().getUiStyle() == 1) {
            setContentView(R.layout.catalog_layout1);
        } else {
            setContentView(R.layout.catalog_layout);
        }

        // Looked up before any request is sent, because the request callbacks and loadGridData use
        // both views.
        progressLayout = (LinearLayout) findViewById(R.id.progress_LinLay);
        noDataView = (TextView) findViewById(R.id.nodata);

        // Both must exist before loadCatalog or setupContent runs below.
        expandAdapter = new ExpandAdapter();
        requestHelper = new ApiRequest(this);

        initDateWeatherViews();
        Wellenia.getInstance().setCatalogActivity(this);

        // Only a hint is shown; loading still goes ahead without a network.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            OfflineHelper.showOfflineHintDialog(this);
        }

        // Read catalog data
        String menuId = "0";

        // The catalog is cached in MemoryStore under CategoryModel's class name. With no cache the
        // root menu "0" is requested; with a cache that lacks this menu, that menu id is
        // requested; otherwise the screen is built at once.
        this.catalogManager = (CategoryModel) MemoryStore.getInstance().get(CategoryModel.class.getName());
        if (null == this.catalogManager) {
            loadCatalog(menuId);
        } else {
            if (null != this.catalogManager.findMenu(this.menuItem
                    .getId()))
                setupContent();
            else {
                loadCatalog(this.menuItem.getId());
            }
        }
    }

    @Override
    protected void onDestroy() {
        // gridView is null if the activity is destroyed before setupContent ran; gridAdapter is
        // created together with it, so checking one covers both.
        if (this.gridView != null)
            this.gridAdapter.recycleViews(true);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key goes to KeyEventHelper before any handling here.
        KeyEventHelper.getInstance().handle(keyCode, event, -1);
        boolean isDown = event.getAction() != KeyEvent.ACTION_UP ? true : false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back finishes the activity on any action other than key up, and the event is
                // consumed.
                if (isDown) {
                    finish();
                    return true;
                }
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // viewEvent is paused and resumed with the activity; onItemSelected also restarts it when
        // the group changes.
        this.viewEvent.end();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.viewEvent.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the same three keys that onCreate reads when the activity is recreated.
        outState.putString("com.zalveno.qdguanghan.activity.MENU.ID", this.menuItem.getId());
        outState.putString("com.zalveno.qdguanghan.activity.MENU.PARENTID",
                this.menuItem.getParentId());
        outState.putString("com.zalveno.qdguanghan.activity.MENU.TITLE", this.menuItem.getTitle());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        View first = this.menuList.getChildAt(0);
        View last = this.menuList.getChildAt(this.menuList.getChildCount() - 1);
        if (null != first) {
            if (first.getTop() == 0){
                arrowUpView.setVisibility(View.INVISIBLE);
            } else{
                arrowUpView.setVisibility(View.VISIBLE);
            }
        }
        if (last != null) {
            // A RelativeLayout row is skipped; any other last row is read as a child row through
            // its ChildHolder tag.
            if (!(last instanceof RelativeLayout)) {
                ChildHolder ch = (ChildHolder) last.getTag();
                CharSequence lastItemName = ch.title.getText();
                List<JSONObject> lastGroupChildren = children[groups.size() - 1];
                if (lastItemName.toString().equals(lastGroupChildren.get(lastGroupChildren.size() - 1).optString("menutitle"))
                        && last.getBottom() < menuList.getBottom() - last.getHeight() * 3 / 2) {
                    arrowDownView.setVisibility(View.INVISIBLE);
                } else {
                    arrowDownView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            arrowDownView.setVisibility(View.INVISIBLE);
        }
        arrowUpView.setVisibility(View.INVISIBLE);
        arrowDownView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onDataLoaded(Request req) {
        // Content pages and catalog results both come through this callback and are told apart by
        // request type.
        if (req instanceof ContentSource) {
            Log.i("devuser", "onProtocolSucceed");
            // Focus moves only when the grid does not already have it. Without a menu (5 columns)
            // the grid takes focus after 50 ms. With a menu, the grid's highlight is removed, the
            // menu takes focus after 50 ms, and the highlight is then restored.
            if (!this.gridView.hasFocus()) {
                if (5 == this.columnCount) {
                    Log.i("devuser", "onProtocolSucceed: columns == 5");
                    this.gridView.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    CatalogActivity.this.gridView
                                            .requestFocus();
                                    CatalogActivity.this.gridView.resetFocus();
                                }
                            }, 50L);
                } else {
                    Log.i("devuser", "onProtocolSucceed: columns != 5");
                    this.gridView.setFocusHighlightDrawable(0);
                    this.gridView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("devuser",
                                    "catExpandListview requesting focus, and it's focusable? "
                                            + CatalogActivity.this.menuList
                                            .isFocusable()
                                            + ", and it's focused? "
                                            + CatalogActivity.this.menuList
                                            .hasFocus());
                            CatalogActivity.this.gridView.resetFocus();
                            CatalogActivity.this.menuList.clearFocus();
                            CatalogActivity.this.menuList.requestFocus();
                            CatalogActivity.this.gridView
                                    .setFocusHighlightDrawable(R.drawable.newui_fucus_highlight);
                        }
                    }, 50L);
                }
            }
            // The adapter reads the source's items directly, so notifying it is enough to show the
            // new page.
            this.gridAdapter.notifyDataSetChanged();
            ContentSource protocol = (ContentSource) req;
            ContentResult rs = protocol.getResult();
            noDataView.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            // The no-data text is shown only when the result came back with no items.
            if(rs!=null && rs.getItems().isEmpty()){
                noDataView.setVisibility(View.VISIBLE);
            }
            if (this.groups.isEmpty()) {
                int count = rs.getItems().size();
                protocol.finishLoading();
            }

        } else if (req instanceof GetMenu) {
            // If the root "0" has no children, menuItem is added to the providers so findMenu can
            // resolve it, and that catalog is not cached. Otherwise the catalog is cached; if this
            // menu is still missing, its own id is requested and setup waits for that reply.
            this.catalogManager = ((GetMenu) req).getResult();
            List<CategoryModel.ContentProvider> vs = this.catalogManager.getChildren("0");
            if (vs.isEmpty()) {
                this.catalogManager.getProviders().add(this.menuItem);
            } else {
                MemoryStore.getInstance().put(CategoryModel.class.getName(), this.catalogManager);
                if (null == this.catalogManager.findMenu(this.menuItem.getId())) {
                    loadCatalog(this.menuItem.getId());
                    return;
                }
            }
            setupContent();
        }
    }

    @Override
    public void onProtocolFailed(Request req) {
        // Handled the same way as onHttpFailed: only the progress view is hidden.
        this.progressLayout.setVisibility(View.GONE);
    }
}
