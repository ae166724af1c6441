/*
 * Shows a TV-style page listing the user's history and favorite records, taken from RecordStore
 * and grouped by content category. onCreate runs loadRecords before initViews because initMenu
 * tags the two top-level menu items with the maps that loadRecords builds. Focus rather than
 * clicks drives the page: a focused menu item is marked selected and either reveals the clear
 * buttons or has onMenuSelected read its tag. A map tag yields a submenu of category buckets, and
 * a list tag fills the shared grid adapter. Clicking a grid row dispatches on the record's content
 * type to an app launch or another activity, and the request callbacks handle play data.
 */
package com.zalveno.qdguanghan.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalveno.bylapps.R;
import com.zalveno.tvui.widget.FocusGridView;
import com.zalveno.tvui.widget.FocusLinearLayout;
import com.zalveno.utils.TongJi;

import lib.core.protocol.AppInstallCallback;
import lib.core.protocol.Request;
import lib.base.data.request.market.app.BatchCheckUpdateResult;
import app.core.data.net.api.model.content.ContentItem;
import app.core.data.net.api.model.content.ContentItem.ContentType;
import app.core.data.net.api.model.PlayInfoResponse;
import app.api.request.PlayRequest;
import app.config.AppConfig;
import app.config.SettingsStore;
import app.config.adapter.GenericGridAdapter;
import app.data.LocalAppManager;
import app.data.MemoryStore;
import app.data.RecordItem;
import app.data.RecordStore;
import app.dialog.CustomDialog;
import app.intent.IntentLauncher;

import com.zalveno.qdguanghan.player.PlayInfoFactory;

import common.app.util.AnimationFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * <b>我的收藏、历史记录页面</b>
 * 页面就一个grid，如果是聚焦到"清除"，则隐藏Grid，显示'确定删除'按钮
 * </p>
 *
 */
public class HistoryAndFavoriteActivity extends BaseActivity implements
        AppInstallCallback {

    /**
     * Indexed by Calendar.DAY_OF_WEEK, which runs from 1 to 7, so slot 0 is never read; formatTime
     * puts the chosen entry in place of "@", for example index 2 gives 星期一.
     */
    private final String[] weekdayNames = {"", "星期七", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};


    /**
     * Set in initViews from the inflated layout; these stay null until onCreate has called it.
     */
    private LinearLayout menuLayout = null;
    private LinearLayout submenuLayout = null;
    private TextView noDataHintView = null;
    private FocusGridView contentGridView = null;
    private FocusLinearLayout clearContentLayout = null;

    /**
     * 第一个菜单项
     */
    private TextView firstSubmenuItem = null;

    /**
     * 二级菜单最后一项
     */
    private TextView lastSubmenuItem = null;

    /**
     * 栏目名是否显示
     */
    private int typeLabelVisibility = View.VISIBLE;

    /**
     * One adapter serves every category; onMenuSelected swaps its list through setItems and then
     * invalidates it so the grid rebuilds its rows.
     */
    private GenericGridAdapter<RecordItem> recordAdapter = null;
    /**
     * Filled once in loadRecords from the cached BatchCheckUpdateResult, if one is in MemoryStore; it
     * stays empty when none is cached.
     */
    private final List<String> installedAppIds = new ArrayList<String>();
    /**
     * Everything RecordStore returns; only entries whose record type is "history" or "favorite"
     * end up in the two maps.
     */
    private List<RecordItem> records = null;
    /**
     * History buckets: "222" holds every history record, "333" holds apps routed to a local
     * launch, and other keys are the String form of a content type. It stays null when there are
     * no records, so the history menu's tag is null and it shows the empty hint.
     */
    private Map<String, List<RecordItem>> historyMap = null;
    /**
     * Favorite buckets, keyed the same way as historyMap and also null when there are no records.
     */
    private Map<String, List<RecordItem>> favoriteMap = null;

    // 是否使用商城布局
    private final boolean isShopLayout;

    /**
     * Read once at construction; the flag picks the layout in initViews and decides whether
     * onMenuSelected fills the grid straight from the "222" list or builds a submenu.
     */
    public HistoryAndFavoriteActivity() {
        AppConfig appConfig = AppConfig.getInstance();
        this.isShopLayout = !appConfig.isShopMode();
    }

    /**
     * Stored as fields so every menu item, group and grid row shares one listener instance.
     */
    private final View.OnFocusChangeListener menuItemFocusListener = HistoryAndFavoriteActivity.this::onMenuItemFocusChanged;

    private final View.OnFocusChangeListener menuGroupFocusListener = HistoryAndFavoriteActivity.this::onMenuGroupFocusChanged;


    private final View.OnClickListener recordClickListener = HistoryAndFavoriteActivity.this::onRecordClick;


    /**
     * Bound to the clear-favorite button; clearFavorites runs only when the dialog is confirmed.
     */
    private void showClearFavoriteDialog(View view) {
        showConfirmDialog(R.string.hf_clear_hint_favorite, this::clearFavorites);
    }

    @Override
    protected String getPageName() {
        return "HistoryAndFavoriteActivity";
    }

    /**
     * On a right D-pad key-down, focus jumps into the clear-button area and onto its first child;
     * returning true consumes the key so the default focus search does not also run. Key-up and
     * other keys pass through.
     */
    private boolean onClearMenuKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) {
            clearContentLayout.requestFocus();
            clearContentLayout.focusFirstChild();
            return true;
        }
        return false;
    }

    /**
     * Loss of focus is ignored, so the selection stays on the last focused item. The clear item
     * swaps the content area for the buttons; any other item, top-level or submenu, restores the
     * grid and hands the item to onMenuSelected, which reads its tag.
     */
    private void onMenuItemFocusChanged(View sender, boolean hasFocus) {
        if (!hasFocus || !(sender instanceof TextView)) {
            return;
        }

        TextView menu = (TextView) sender;
        selectMenuItem(menu);

        if (sender.getId() == R.id.hf_menu_clear) {
            showContentArea(true);
        } else {
            showContentArea(false);
            onMenuSelected(menu);
        }
    }

    /**
     * When a menu container itself takes focus, the focus is forwarded to its selected child, or
     * to the first child if none is selected, so returning to a column restores the last choice.
     * The first child is cast to TextView without a check.
     */
    private void onMenuGroupFocusChanged(View menuGroup, boolean hasFocus) {
        if (!hasFocus || !(menuGroup instanceof ViewGroup)) {
            return;
        }

        ViewGroup group = (ViewGroup) menuGroup;
        int count = group.getChildCount();
        if (count > 0) {
            TextView selected = findSelectedChild(group);

            if (selected == null) {
                selected = (TextView) group.getChildAt(0);
            }

            selected.requestFocus();
        }
    }

    /**
     * The tag was set by the grid renderer and holds the clicked RecordItem; the content type is
     * compared in its String form against each ContentType.
     */
    private void onRecordClick(View sender) {

        RecordItem record = (RecordItem) sender.getTag();
        String type = String.valueOf(record.getContentType());
        // Apps launch locally by package when isUninstalledApp holds or the record reports
        // installed; otherwise the detail page opens only for a non-empty content id other than
        // "-1", and nothing happens for the rest.
        if (String.valueOf(ContentItem.ContentType.APP).equals(type)) {
            String contentId = record.getContentId();
            if (isUninstalledApp(record) || record.isInstalled()) {
                LocalAppManager.launchApp(this, record.getPackageName());
                return;
            } else {
                if (!TextUtils.isEmpty(contentId) && !"-1".equals(contentId)) {
                    AppDetailActivity.start(this, contentId, -1);
                }
                return;
            }
        } else if ("333".equals(type)) {
            LocalAppManager.launchApp(this, record.getPackageName());
            return;
        } else if (String.valueOf(ContentItem.ContentType.VIDEO).equals(type)

                || String.valueOf(ContentItem.ContentType.SHOW).equals(type)
                || String.valueOf(ContentItem.ContentType.LIVE).equals(type)
                || String.valueOf(ContentItem.ContentType.NEWS).equals(type)) {
            // Playable types build their intent through PlayInfoFactory, passing the tag rate from
            // a fresh SettingsStore and zero or empty values for the other arguments.
            Intent intent = PlayInfoFactory.getInstance().buildIntent(
                    this, record.getContentId(), record.getName(),
                    ContentItem.ContentType.fromValue(type), 0, new SettingsStore(
                            getBaseContext()).getTagRate(), 0, "", "", "");
            startActivity(intent);
            return;
        } else if (String.valueOf(ContentItem.ContentType.SUBMENU).equals(
                type)) {
            Intent intent = new Intent(this, StartActivity.class);
            // StartActivity receives the content id as a JSON string under the "data" extra, such
            // as {"contentid":"…"}.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("contentid", record.getContentId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            intent.putExtra("data", jsonObject.toString());
            startActivity(intent);
            return;
        } else if (String.valueOf(ContentItem.ContentType.MOVIE).equals(type)
                || String.valueOf(ContentItem.ContentType.TV).equals(type)) {
            ContentActivity.launch(this, record.getContentId());
            return;
        } else if (String.valueOf(ContentItem.ContentType.SHOP).equals(type)) {
            Intent intent = new Intent();
            intent.setClass(this, ShopDetailActivityV2.class);
            intent.putExtra("contentid", record.getContentId());
            startActivity(intent);
            return;
        } else if (String.valueOf(ContentItem.ContentType.URL).equals(type)) {
            Intent intent = new Intent(this, LinkActivity.class);
            intent.putExtra("linkUrl", record.getLinkUrl());
            intent.putExtra("contentID", record.getContentId());
            intent.putExtra("contentName", record.getName());
            startActivity(intent);
            return;
        } else {
            // Any type that matches no branch, including a null content type, ends with this
            // toast.
            Toast.makeText(this, "出错了 >_< , 试试别的吧 .", Toast.LENGTH_SHORT).show();
            return;
        }
    }

    /**
     * 清空所有的历史记录
     */
    private void clearHistory(View v) {
        // Clears the in-memory buckets and deletes the stored records of type "history"; when
        // loadRecords found nothing the map is null and no delete happens.
        if (this.historyMap != null) {
            this.historyMap.clear();
            RecordStore.deleteByType(getBaseContext(), "history");
        }
    }

    /**
     * 清空所有的收藏
     */
    private void clearFavorites(View v) {
        // Same as clearHistory for favorites: the buckets and the stored "favorite" records are
        // removed only when the map exists.
        if (this.favoriteMap != null) {
            this.favoriteMap.clear();
            RecordStore.deleteByType(getBaseContext(), "favorite");
        }
    }

    /**
     * 加载记录
     */
    private void loadRecords() {
        // Returns early on a null or empty result, which leaves both maps null and installedAppIds
        // empty; initMenu then tags both menu items with null.
        this.records = RecordStore.getAllRecords(this.getBaseContext());
        if (null == this.records || this.records.isEmpty()) {
            return;
        }

        // The update-check result cached in MemoryStore under its class name supplies the package
        // names that addToCategory and isUninstalledApp test against.
        BatchCheckUpdateResult appList = (BatchCheckUpdateResult) MemoryStore.getInstance()
                .get(BatchCheckUpdateResult.class.getName());

        if (null != appList) {
            for (BatchCheckUpdateResult.BatchCheckUpdateModel item : appList.getUpdates()) {
                this.installedAppIds.add(item.getPackageName());
            }
        }


        this.historyMap = new HashMap<String, List<RecordItem>>();
        this.favoriteMap = new HashMap<String, List<RecordItem>>();

        /*
         * 获取历史全部记录放到key = 222 的列表中
         */
        List<RecordItem> allHistory = null;
        List<RecordItem> allFavorite = null;
        Map<String, List<RecordItem>> targetMap = null;

        // Each history or favorite record is added to its map's "222" list, created on first use,
        // and then to a type bucket by addToCategory, so every kept record sits in two lists. For
        // example, a history movie plus a history app with content id "-1" gives {"222": [movie,
        // app], movie key: [movie], "333": [app]}. Other record types hit continue and are never
        // bucketed.
        for (RecordItem item : this.records) {
            if (item.isRecordType("history")) {
                if (null == allHistory) {
                    allHistory = new ArrayList<RecordItem>();
                    this.historyMap.put("222", allHistory);
                }
                allHistory.add(item);
                targetMap = this.historyMap;
            } else if (item.isRecordType("favorite")) {
                if (null == allFavorite) {
                    allFavorite = new ArrayList<RecordItem>();
                    this.favoriteMap.put("222", allFavorite);
                }
                allFavorite.add(item);
                targetMap = this.favoriteMap;
            } else {
                continue;
            }

            addToCategory(targetMap, item);
        }
    }

    /**
     * Clears the selected state on every TextView sibling before selecting the sender, so at most
     * one child per group stays selected; findSelectedChild relies on this when focus returns to
     * the group.
     */
    private void selectMenuItem(TextView sender) {
        ViewGroup group = (ViewGroup) sender.getParent();
        if (null != group) {
            for (int i = 0, count = group.getChildCount(); i < count; ++i) {
                View v = group.getChildAt(i);
                if (v instanceof TextView) {
                    ((TextView) v).setSelected(false);
                }
            }
        }
        sender.setSelected(true);
    }

    private void initViews() {
        // The field lookups must come before initMenu, initAdapter and initClearButtons, which all
        // use them.
        setContentView(isShopLayout ? R.layout.activity_history_and_favorite_shop : R.layout.activity_history_and_favorite);

        this.menuLayout = (LinearLayout) this
                .findViewById(R.id.history_favorite_menu);
        this.submenuLayout = (LinearLayout) this
                .findViewById(R.id.history_favorite_submenu);
        this.contentGridView = (FocusGridView) this
                .findViewById(R.id.history_favorite_content);
        this.noDataHintView = (TextView) this
                .findViewById(R.id.history_favorite_none_hint);
        this.clearContentLayout = (FocusLinearLayout) this
                .findViewById(R.id.history_favorite_clear_content);

        /**
         * 初始化菜单
         */
        this.initMenu();
        this.initAdapter();
        this.initClearButtons();
    }

    /**
     * Calls setEmptyState(false) first, so the no-data hint is hidden in both modes. True shows
     * only the clear buttons; false shows the grid, and also the submenu unless the shop layout is
     * in use.
     */
    private void showContentArea(boolean clearButtons) {
        this.setEmptyState(false);
        if (clearButtons) {
            this.submenuLayout.setVisibility(View.GONE);
            this.contentGridView.setVisibility(View.GONE);
            this.clearContentLayout.setVisibility(View.VISIBLE);
        } else {
            //商城布局隐藏二级菜单
            if (!isShopLayout) {
                this.submenuLayout.setVisibility(View.VISIBLE);
            }
            this.contentGridView.setVisibility(View.VISIBLE);
            this.clearContentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing while the activity is finishing. The confirm button dismisses the dialog and
     * then calls onConfirm with a null view, so callbacks must not use their argument; cancel only
     * dismisses.
     */
    private void showConfirmDialog(int hintId, final View.OnClickListener onConfirm) {
        if (isFinishing()) {
            return;
        }
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle("清除记录");
        builder.setMessage(getResources().getString(hintId));
        builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton("确认", (dialog, which) -> {
            dialog.dismiss();
            if (null != onConfirm) {
                onConfirm.onClick(null);
            }
        });
        builder.create().show();
    }

    /**
     * 显示子菜单项
     *
     * @param items
     */
    private void showSubmenu(Map<String, List<RecordItem>> items) {
        // Rebuilds the submenu from scratch; resetting first and last here also restarts the ids
        // that addSubmenuItem derives from the child count at 1.
        this.submenuLayout.removeAllViews();
        this.lastSubmenuItem = null;
        this.firstSubmenuItem = null;

        if (null == items || items.isEmpty()) {
            return;
        }

        // Fixed order: all, movie, TV, video, shop, local apps, online apps; a missing or empty
        // bucket adds no item.
        this.addSubmenuItem("222", items.get("222"));
        this.addSubmenuItem(String.valueOf(ContentType.MOVIE),
                items.get(String.valueOf(ContentType.MOVIE)));
        this.addSubmenuItem(String.valueOf(ContentType.TV),
                items.get(String.valueOf(ContentType.TV)));
        this.addSubmenuItem(String.valueOf(ContentType.VIDEO),
                items.get(String.valueOf(ContentType.VIDEO)));
        this.addSubmenuItem(String.valueOf(ContentType.SHOP),
                items.get(String.valueOf(ContentType.SHOP)));

        this.addSubmenuItem("333", items.get("333"));

        this.addSubmenuItem(String.valueOf(ContentType.APP),
                items.get(String.valueOf(ContentType.APP)));

        //最后一项向下时焦点仍停留在二级菜单
        if (null != this.lastSubmenuItem) {
            // Down from the last item targets the submenu container, whose group focus listener
            // sends focus back to the selected child.
            this.lastSubmenuItem
                    .setNextFocusDownId(R.id.history_favorite_submenu);
        }

        // The first item is preselected and its list loaded at once, so switching top-level menus
        // fills the grid without extra focus moves.
        if (null != this.firstSubmenuItem) {
            this.firstSubmenuItem.setSelected(true);
            this.onMenuSelected(this.firstSubmenuItem);
        }
    }

    /**
     * A null tag means loadRecords built no maps. The wording of the empty hint, and the analytics
     * event sent through TongJi, depend on whether the menu text is "我的收藏".
     */
    private void onMenuSelected(TextView menu) {
        Object tag = menu.getTag();
        if (null == tag) {
            String hintString = "\u200b还没有任何历史记录";
            if ("我的收藏".equalsIgnoreCase(menu.getText().toString()))
                hintString = "\u200b还没有收藏任何内容";
            this.showEmptyHint(true, hintString);
            return;
        }

        if ("我的收藏".equalsIgnoreCase(menu.getText().toString())) {
            TongJi.onEvent(this, "openFavorite");
        } else {
            TongJi.onEvent(this, "openHistory");
        }


        // The shop layout skips the submenu, shows the "222" list directly with type labels
        // hidden, and returns before the final setEmptyState call.
        if (isShopLayout) {
            typeLabelVisibility = View.GONE;

            Map<String, List<RecordItem>> map = ((Map<String, List<RecordItem>>) tag);

            List<RecordItem> all = map.get("222");

            if (all == null || all.isEmpty()) {
                String hintString = "\u200b还没有任何历史记录";

                if ("我的收藏".equalsIgnoreCase(menu.getText().toString()))
                    hintString = "\u200b还没有收藏任何内容";

                this.showEmptyHint(true, hintString);
                return;
            }

            this.contentGridView.resetFocus();
            this.recordAdapter.setItems(map.get("222"));
            this.recordAdapter.notifyDataSetInvalidated();
            return;
        } else {
            // Top-level items carry a HashMap and get a submenu; submenu items carry a List, which
            // goes straight into the grid. showSubmenu comes back here with its first item, so a
            // top-level switch passes through this method twice.
            if (tag instanceof HashMap) {
                Map<String, List<RecordItem>> map = ((Map<String, List<RecordItem>>) tag);
                if (map.isEmpty()) {
                    String hintString = "\u200b还没有任何历史记录";
                    if ("我的收藏".equalsIgnoreCase(menu.getText().toString()))
                        hintString = "\u200b还没有收藏任何内容";
                    this.showEmptyHint(true, hintString);
                    return;
                }
                this.showSubmenu(map);
            } else if (tag instanceof List) {
                // Type labels are shown only for the "全部" list, where categories are mixed; a
                // single-category list hides them. The value must be set before invalidating,
                // because the renderer reads it for each row.
                typeLabelVisibility = View.GONE;
                String temp = getCategoryName("222");
                if (temp.equals(menu.getText())) {
                    typeLabelVisibility = View.VISIBLE;
                }
                this.contentGridView.resetFocus();
                this.recordAdapter.setItems(((List<RecordItem>) tag));

                this.recordAdapter.notifyDataSetInvalidated();
            }

        }


        // Reached for both the submenu and the list case; it hides the hint and shows the grid
        // again.
        this.setEmptyState(false);
    }


    /**
     * Shows or hides the hint using the R.string.nodata text.
     */
    private void setEmptyState(boolean showNoRecordsHint) {
        String hintString = getResources().getString(R.string.nodata);
        this.showEmptyHint(showNoRecordsHint, hintString);
    }

    /**
     * True hides the submenu and grid and shows the hint with the given text; false shows the
     * grid, and the submenu outside the shop layout, and hides the hint. The clear-button area is
     * left as it is in both cases.
     */
    private void showEmptyHint(boolean showNoRecordsHint, String hintString) {
        if (showNoRecordsHint) {
            this.submenuLayout.setVisibility(View.GONE);
            this.contentGridView.setVisibility(View.GONE);
            this.noDataHintView.setVisibility(View.VISIBLE);
            this.noDataHintView.setText(hintString);
        } else {
            //商城布局隐藏二级菜单
            if (!isShopLayout) {
                this.submenuLayout.setVisibility(View.VISIBLE);
            }
            this.contentGridView.setVisibility(View.VISIBLE);
            this.noDataHintView.setVisibility(View.GONE);
        }
    }

    @SuppressLint({"UseCompatLoadingForColorStateLists", "ResourceType"})
    private void addSubmenuItem(String type, List<RecordItem> records) {
        if (null == records || records.isEmpty()) {
            // 没有记录则不显示该分类
            return;
        }

        this.lastSubmenuItem = new TextView(this.getBaseContext());

        this.lastSubmenuItem.setText(this.getCategoryName(type));
        this.lastSubmenuItem.setTag(records);
        this.lastSubmenuItem.setGravity(Gravity.CENTER);
        this.lastSubmenuItem.setTextSize(
                (float) this.getResources().getInteger(R.integer.i_24));
        this.lastSubmenuItem
                .setOnFocusChangeListener(this.menuItemFocusListener);
        this.lastSubmenuItem
                .setBackgroundResource(R.drawable.search_result_menu_selector);
        this.lastSubmenuItem.setNextFocusLeftId(R.id.history_favorite_menu);
        this.lastSubmenuItem.setTextColor(this.getResources().getColorStateList(
                R.drawable.search_menu_color_selector));
        this.lastSubmenuItem.setFocusableInTouchMode(true);
        this.lastSubmenuItem.setFocusable(true);
        this.lastSubmenuItem.setClickable(true);
        // Ids follow the child count: with two items already present the new one gets id 3, up 2
        // and down 4, which chains neighbouring items. The first item's up is 0, and showSubmenu
        // later overrides the last item's down.
        this.lastSubmenuItem.setId(this.submenuLayout.getChildCount() + 1);
        this.lastSubmenuItem.setNextFocusUpId(this.submenuLayout
                .getChildCount());
        this.lastSubmenuItem.setNextFocusDownId(this.submenuLayout.getChildCount() + 2);
        // A right key-down moves focus into the grid and resets its focus position, and the event
        // is consumed; left goes to the top menu through setNextFocusLeftId.
        this.lastSubmenuItem.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) {
                    contentGridView.requestFocus();
                    contentGridView.resetFocus();
                    return true;
                }
                return false;
            }
        });


        if (null == this.firstSubmenuItem) {
            this.firstSubmenuItem = this.lastSubmenuItem;
        }

        // The same d_40dp dimension sets both the item height and its bottom margin.
        int height = this.getResources().getDimensionPixelSize(
                R.dimen.d_40dp);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                height);
        params.bottomMargin = this.getResources().getDimensionPixelSize(
                R.dimen.d_40dp);
        this.submenuLayout.addView(this.lastSubmenuItem, params);
    }

    /**
     * The key is the String form of the content type. An app record moves to "333" when its
     * content id is "-1", its package is in installedAppIds or it reports installed; otherwise it
     * stays under the APP key.
     */
    private void addToCategory(Map<String, List<RecordItem>> map,
                               RecordItem item) {
        String key = String.valueOf(item.getContentType());
        if (String.valueOf(ContentType.APP).equals(key)) {
            if ("-1".equals(item.getContentId())
                    || installedAppIds.contains(item.getPackageName())
                    || item.isInstalled()) {
                key = "333";
            } else {
                key = String.valueOf(ContentType.APP);

            }
        }

        // The category name becomes the record's title, which the grid renderer shows as the type
        // label; keys that getCategoryName does not know give a null title.
        item.setTitle(getCategoryName(key));

        List<RecordItem> list = map.get(key);
        if (null == list) {
            list = new ArrayList<RecordItem>();
            map.put(key, list);
        }

        list.add(item);
    }

    /**
     * VIDEO, NEWS and SHOW share the label 视频. "222" and "333" map to 全部 and 本地应用, and any other
     * key, such as LIVE or SUBMENU, returns null.
     */
    private String getCategoryName(String key) {
        String type = String.valueOf(ContentType.MOVIE);
        String category = null;

        if (type.equals(key)) {
            category = "电影";
        } else if (String.valueOf(ContentType.TV).equals(key)) {
            category = "电视剧";
        } else if (String.valueOf(ContentType.VIDEO).equals(key)
                || String.valueOf(ContentType.NEWS).equals(key)
                || String.valueOf(ContentType.SHOW).equals(key)) {
            category = "视频";
        } else if (String.valueOf(ContentType.SHOP).equals(key)) {
            category = "购物";
        } else if (String.valueOf(ContentType.APP).equals(key)) {
            category = "在线应用";
        } else if (String.valueOf(ContentType.URL).equals(key)) {
            category = "链接";
        } else if ("222".equals(key)) {
            category = "全部";
        } else if ("333".equals(key)) {
            category = "本地应用";
        } else {
            category = null;
        }

        return category;
    }

    /**
     * Recent times within the same year get a relative prefix plus HH:mm. For example, day-of-year
     * 100 now and 99 for the target gives diff 1 and "昨天 " followed by the time. Other times use a
     * month/day pattern, with the year added when the years differ. A target later in the same
     * year gives a negative diff, matches no case and yields only the time.
     */
    @SuppressLint("SimpleDateFormat")
    private String formatTime(long targetTime) {
        Calendar target = Calendar.getInstance();
        target.setTimeInMillis(targetTime);
        target.get(Calendar.YEAR);
        String formatString = null;
        String dateString = null;
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());

        if (target.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            int diff = now.get(Calendar.DAY_OF_YEAR)
                    - target.get(Calendar.DAY_OF_YEAR);
            if (diff <= 2) {
                dateString = "";
                switch (diff) {
                    case 0:
                        dateString = "今天 ";
                        break;
                    case 1:
                        dateString = "昨天 ";
                        break;
                    case 2:
                        dateString = "前天 ";
                        break;
                }

                formatString = new SimpleDateFormat("HH:mm")
                        .format(new Date(targetTime));
                dateString += formatString;
            } else {
                formatString = "MM月dd日 @ HH:mm";
                dateString = new SimpleDateFormat(formatString)
                        .format(new Date(targetTime));
            }
        } else {
            formatString = "yyyy年MM月dd日 @ HH:mm";
            dateString = new SimpleDateFormat(formatString)
                    .format(new Date(targetTime));
        }

        // Only the longer patterns contain "@", and it is never at index 0, so the > 0 test
        // selects exactly those.
        if (dateString.indexOf("@") > 0) {
            int weekIndex = target.get(Calendar.DAY_OF_WEEK);
            dateString = dateString.replace("@", weekdayNames[weekIndex]);
        }

        return dateString;
    }

    /**
     * Returns the first selected TextView child, skipping other view types, or null when none is
     * selected.
     */
    private TextView findSelectedChild(ViewGroup group) {
        int count = group.getChildCount();

        for (int i = 0; i < count; ++i) {
            View child = group.getChildAt(i);
            if (!(child instanceof TextView)) {
                continue;
            }

            TextView item = (TextView) child;
            if (item.isSelected()) {
                return item;
            }
        }

        return null;
    }

    /**
     * Both buttons lead through showConfirmDialog, so nothing is deleted without a confirmation.
     * The clear area gets a focus highlight that moves over 200 ms.
     */
    private void initClearButtons() {
        this.clearContentLayout
                .setFocusHighlightDrawable(R.drawable.newui_fucus_highlight);
        this.clearContentLayout.setFocusMovingDuration(200L);
        this.clearContentLayout.setExcludePadding(false);
        Button btn = (Button) findViewById(R.id.hf_clear_history);
        btn.setOnClickListener(HistoryAndFavoriteActivity.this::confirmClearHistory);
        btn = (Button) findViewById(R.id.hf_clear_favorite);
        btn.getBackground().setBounds(0, 0, 0, 0);
        btn.setOnClickListener(HistoryAndFavoriteActivity.this::showClearFavoriteDialog);
    }

    /**
     * Rows are recycled: a row is inflated only when convertView is null, and the click listener,
     * tag and texts are set on every call, so a reused row always points to its current item.
     */
    private void initAdapter() {
        final int itemHeight = this.getResources().getDimensionPixelSize(
                R.dimen.d_60dp);
        this.recordAdapter = new GenericGridAdapter<RecordItem>();
        this.recordAdapter
                .setRenderer(new GenericGridAdapter.ItemRenderer<RecordItem>() {

                    @Override
                    public View render(int position, RecordItem item,
                                       View convertView, ViewGroup parent) {
                        if (null == convertView) {
                            convertView = getLayoutInflater().inflate(
                                    R.layout.layout_hf_record_item, null);
                            convertView
                                    .setLayoutParams(new AbsListView.LayoutParams(
                                            AbsListView.LayoutParams.MATCH_PARENT,
                                            itemHeight));
                        }

                        TextView text = (TextView) convertView
                                .findViewById(R.id.hf_record_item_content);
                        text.setOnClickListener(recordClickListener);
                        text.setText(item.getName());
                        text.setTag(item);

                        TextView type = (TextView) convertView.findViewById(R.id.hf_record_item_type);
                        type.setVisibility(typeLabelVisibility);
                        type.setText(item.getTitle());

                        text = (TextView) convertView
                                .findViewById(R.id.hf_record_item_time);
                        text.setText(formatTime(item.getTimestamp()));

                        return convertView;
                    }
                });

        this.contentGridView
                .setFocusHighlightDrawable(R.drawable.button_focus_highlight);
        this.contentGridView.setFocusMovingDuration(200L);
        this.contentGridView.setAdapter(this.recordAdapter);
    }

    /**
     * The tags are the map references at call time, so loadRecords must already have run; with no
     * records both tags are null.
     */
    private void initMenu() {
        this.menuLayout.setOnFocusChangeListener(menuGroupFocusListener);
        this.submenuLayout.setOnFocusChangeListener(menuGroupFocusListener);

        TextView favoriteMenu = (TextView) this
                .findViewById(R.id.hf_menu_favorite);
        favoriteMenu.setOnFocusChangeListener(menuItemFocusListener);
        favoriteMenu.setTag(this.favoriteMap);

        TextView historyMenu = (TextView) this
                .findViewById(R.id.hf_menu_history);
        historyMenu.setOnFocusChangeListener(menuItemFocusListener);
        historyMenu.setTag(this.historyMap);

        TextView clearMenu = (TextView) this.findViewById(R.id.hf_menu_clear);
        clearMenu.setOnFocusChangeListener(menuItemFocusListener);
        // The clear item alone gets the right-key handler, since its content is the button area
        // rather than the grid.
        clearMenu.setOnKeyListener((v, keyCode, event) -> onClearMenuKey(v, keyCode, event));
    }

    /**
     * 此APP没安装时，返回true，否则返回false
     */
    private boolean isUninstalledApp(RecordItem record) {
        ContentType type = record.getContentType();
        String pkg = record.getName();

        if (!ContentType.APP.equals(type)) {
            return false;
        }

        if (!"-1".equals(record.getContentId())) {
            return false;
        }

        return !this.installedAppIds.contains(pkg);
    }

    /**
     * 确认清空历史记录
     *
     * @param v
     */
    private void confirmClearHistory(View v) {
        // Runs clearHistory only after the dialog is confirmed.
        this.showConfirmDialog(R.string.hf_clear_hint_history,
                HistoryAndFavoriteActivity.this::clearHistory);
    }

    @Override
    public void onProtocolFailed(Request request) {
        Toast.makeText(this.getBaseContext(), "获取数据失败，无法播放", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // loadRecords must come first, because initMenu copies the maps into the menu tags.
        super.onCreate(savedInstanceState);

        this.loadRecords();
        this.initViews();
    }

    @Override
    public void onDataLoaded(Request request) {
        // Only PlayRequest results are handled. A null result shows a toast; otherwise the play
        // JSON is first offered to IntentLauncher, and AnimationFactory.play gets the item's id,
        // type and name only when that call returns false.
        if (request instanceof PlayRequest) {
            PlayInfoResponse response = (PlayInfoResponse) request.getResult();
            // 获取播放数据失败
            if (null == response) {
                Toast.makeText(this.getBaseContext(), "获取数据失败，无法播放", Toast.LENGTH_LONG).show();
            } else {
                PlayRequest r = (PlayRequest) request;
                ContentItem item = (RecordItem) r.getItem();
                boolean isPlayMethod = IntentLauncher.startFromJson(getBaseContext(), response.getPlayInfo().getJson().toString());

                if (!isPlayMethod) {
                    AnimationFactory.play(getBaseContext(), item.getContentId(), String.valueOf(item.getContentType()), item.getName(), response.getPlayInfo().getJson().toString());
                }
            }
        }
    }

    @Override
    public void onHttpFailed(Request request) {
        // HTTP failures show the same toast as protocol failures.
        Toast.makeText(this.getBaseContext(), "获取数据失败，无法播放", Toast.LENGTH_LONG).show();
    }
}
