/*
 * Wraps one menu category as a page entry. The constructor asks the page factory for a delegate
 * built from the menu's content. Opening tries that delegate and falls back to starting a catalog
 * screen for the menu. Type 0 returns the base class's poster card, retitled with the menu title,
 * while other types return a lazily created indicator tab. That tab compares a stored record of
 * the menu with the current version to decide on a notify icon, and saves the current record once
 * the tab is selected while the icon shows.
 */
package com.zalveno.qdguanghan.page.item;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.activity.CatalogActivity;
import com.zalveno.qdguanghan.activity.Wellenia;
import com.zalveno.qdguanghan.ui.PosterItemView2;
import com.zalveno.tvui.widget.Win8ScrollView;

import app.config.AppConfig;
import app.storage.LocalApp;
import app.data.MemoryStore;
import app.core.framework.db.ContentTable;
import app.storage.DlbDatabase;
import app.core.framework.db.DatabaseRecord;
import sdk.common.net.protocol.api.model.CategoryModel;
import app.dialog.ChildSelectListener;

import app.ui.popup.EmptyStateToast;

import java.util.List;

public class MenuItem extends PageItem {
    /**
     * Null content goes to the base class, so base open() and getText() see no content here. With
     * a null provider, menu and delegate both stay null.
     */
    public MenuItem(CategoryModel.ContentProvider contentProvider, Context context) {
        super(null, context);

        if (contentProvider != null) {
            menu = contentProvider;
            // The delegate is built from the menu's own content, so open() and the tab's onClick
            // can hand the menu to that page first.
            delegate = PageFactory.getInstance().createPage(menu.getContent(), context);
        }
    }

    @Override
    public View getView(int type, View view) {
        // The cast holds because the base type-0 path only returns a PosterItemView2. With no
        // content set, the base only creates or reuses the card, so the title and listener are
        // filled in here.
        if (type == 0) {
            PosterItemView2 posterItemView2 = (PosterItemView2) super.getView(type, view);

            posterItemView2.hideBadges();
            posterItemView2.getTitleView().setText(menu.getTitle());
            // The listener is replaced on each call. Any exception from open() is caught and shown
            // as a short toast instead of leaving the click handler.
            posterItemView2.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            open();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, "出错啦！！", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            );

            return posterItemView2;
        }

        // Every type other than 0 gets the same indicator view, created on first use; the
        // passed-in view is ignored.
        if (indicatorView == null) indicatorView = new MenuItemView(context);

        return indicatorView;
    }

    /**
     * Stays null when the constructor got no provider.
     */
    private Item delegate = null;

    @Override
    public boolean open() {
        // The delegate is tried first, and the catalog screen starts only when it is absent or its
        // open() returns false. This method therefore returns true whenever it finishes.
        if (delegate != null && delegate.open()) return true;

        Intent intent = new Intent(context, CatalogActivity.class);
        intent.putExtra("startByRecommend", getByRecommend());

        intent.putExtra("com.zalveno.qdguanghan.activity.MENU.ID", menu.getMenuId());
        intent.putExtra("com.zalveno.qdguanghan.activity.MENU.PARENTID", menu.getMenuId());
        intent.putExtra("com.zalveno.qdguanghan.activity.MENU.TITLE", menu.getTitle());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        return true;
    }

    private View indicatorView = null;

    @Override
    public String getText(int gravity, int focused) {

        if (menu == null) return "";
        // The image URL is chosen by comparing the item's position with the focused one: equal
        // picks the focused image, greater the next image, smaller the previous one. An empty
        // choice falls back to focused, then next, then previous. Example: gravity 2 and focused 1
        // pick the next image; if that is empty but the focused image is set, the focused URL is
        // returned.
        String focusedMenuText = menu.getFocusedImageUrl();
        String nextPageText = menu.getNextImageUrl();
        String previousPageText = menu.getPreviousImageUrl();
        // The three assignments run in order, and each later one overrides only when its
        // comparison holds, so exactly one case decides pageText.
        String pageText = gravity == focused ? focusedMenuText : "";
        pageText = gravity > focused ? nextPageText : pageText;
        pageText = gravity < focused ? previousPageText : pageText;

        if (!TextUtils.isEmpty(pageText)) return pageText;
        else if (!TextUtils.isEmpty(focusedMenuText)) return focusedMenuText;
        else if (!TextUtils.isEmpty(nextPageText)) return nextPageText;
        else if (!TextUtils.isEmpty(previousPageText)) return previousPageText;
        else return "";
    }

    @Override
    public String getId() {
        // Unlike the base class there is no null check here, so menu must be set.
        return String.valueOf(menu.getMenuId());
    }

    /**
     * A menu with at least one child shows a fixed "more" label instead of its own title;
     * otherwise the menu title is used.
     */
    public String getDisplayTitle() {
        if (
            menu != null && menu.getChildren().size() > 0
        ) return "更多";
        return getMenuTitle();
    }

    private boolean autoLoadMore = true;
    /**
     * Static, so every menu item shares it. It holds whether the strip had focus at the last
     * selection event of any tab. This lets onChildViewSelected show the display title only on the
     * first selection after focus enters the strip.
     */
    private static boolean hasFocusedOnce = false;

    public String getMenuTitle() {
        return menu.getTitle();
    }

    /**
     * Tab for the indicator strip. It reads the outer item's menu and delegate, so each tab
     * belongs to one MenuItem.
     */
    public class MenuItemView extends FrameLayout implements View.OnClickListener, ChildSelectListener {
        private TextView titleView;
        private ImageView notifyIcon;

        public MenuItemView(Context context) {
            super(context);
            initView(context);
        }

        /**
         * The layout is inflated into this frame before the text and icon views are looked up.
         * recordMenuItem runs last because it may make the icon visible.
         */
        private void initView(Context context) {
            LayoutInflater
                .from(getContext())
                .inflate(R.layout.view_indicator_item, this);
            setClipToPadding(false);
            setFocusable(true);
            int padding = getResources().getDimensionPixelSize(R.dimen.d_3dp);
            setPadding(0, padding, 0, padding);
            setOnClickListener(this);

            titleView = (TextView) findViewById(R.id.text);
            notifyIcon = (ImageView) findViewById(R.id.notifyIcon);
            titleView.setText(getMenuTitle());
            recordMenuItem(menu);
        }

        /**
         * False for a null view or one without a parent; otherwise reports whether the parent
         * currently holds focus.
         */
        private boolean isParentFocused(View view) {
            return view == null || view.getParent() == null
                ? false
                : ((View) view.getParent()).hasFocus();
        }

        /**
         * Hides this tab's icon first. It then hides the notify icons of ColorItemView children on
         * the page factory's metro page, from index 3 on; other children are only logged.
         */
        private void hideNotifyIcon() {
            setNotifyIconVisible(false);

            Win8ScrollView mv = com.zalveno.qdguanghan.page.PageFactory.getInstance().getMetroPage();
            if (mv != null) {
                int childCount = mv.getWin8().getChildCount();
                Object child;
                for (int i = 3; i < childCount; i++) {
                    child = mv.getWin8().getChildAt(i);
                    if (child instanceof ResolveInfoItem.ColorItemView) {
                        ((ResolveInfoItem.ColorItemView) child).setNotifyIconVisible(false);
                    } else {
                        Log.w("MenuPageItem", "postDelayed " + child + " is not ItemViewEx");
                    }
                }
            }
        }

        /**
         * Acts only while the icon is visible. It saves the current menu record, so a later
         * recordMenuItem finds no newer version. It also clears the flag on every local app record
         * that has it set, then hides the icons after 5000 ms. With a null menu, only the delayed
         * hide is scheduled.
         */
        private void markNotified(CategoryModel.ContentProvider menu) {
            if (notifyIcon.getVisibility() == View.VISIBLE) {
                if (menu != null) {
                    DlbDatabase dataHelper = Wellenia.getInstance().getDataHelper();
                    ContentTable contentTable = dataHelper.getTable("Menu");
                    contentTable.save(
                        menu,
                        "menuid=?",
                        new String[] { String.valueOf(menu.getMenuId()) }
                    );

                    ContentTable localAppTable = dataHelper.getTable("LocalApp");
                    // The query returns the rows whose showNotifyIcon column is "1". The raw cast
                    // lets them be read as LocalApp records.
                    List<LocalApp> localAppList = (List<LocalApp>) (List) localAppTable.query(
                        "showNotifyIcon=?",
                        new String[] { "1" }
                    );

                    for (LocalApp localApp : localAppList) {
                        localApp.setShowNotifyIcon(false);
                        localAppTable.update(localApp);
                    }
                }

                postDelayed(() -> hideNotifyIcon(), 5000);
            }
        }

        /**
         * Returns true only when the user is not logged in, the menu is set, and the cached
         * category model lists no children for this menu; in that case a no-content toast is shown
         * first. Every other case returns false. The category model must already be in the memory
         * store under its class name.
         */
        private boolean redirectIfNotLoggedIn() {
            if (AppConfig.getInstance().isLoggedIn()) return false;

            if (menu != null) {
                CategoryModel categories = (CategoryModel) (MemoryStore.getInstance()
                    .get(CategoryModel.class.getName()));

                if (categories.getChildren(menu.getMenuId()).isEmpty()) {
                    EmptyStateToast.showNoContent(getContext());
                    return true;
                }
            }

            return false;
        }

        /**
         * Compares the stored record for this menu id with the current menu. A stored version
         * lower than the current one shows the notify icon: for example, stored 3 and current 4.
         * Equal or higher versions leave the icon's visibility untouched. With no stored row, the
         * current menu is saved, so a menu seen for the first time raises no icon.
         */
        private void recordMenuItem(CategoryModel.ContentProvider menu) {
            if (menu != null) {
                DlbDatabase dataHelper = Wellenia.getInstance().getDataHelper();
                ContentTable contentTable = dataHelper.getTable("Menu");

                List<? extends DatabaseRecord> lps = contentTable.query(
                    "menuid=?",
                    new String[] { String.valueOf(menu.getMenuId()) }
                );

                if (!lps.isEmpty()) {
                    // Only the first matching row is compared, and rows from the Menu table are
                    // read as menu providers.
                    if (((CategoryModel.ContentProvider) lps.get(0)).getVersion() < menu.getVersion()) {
                        notifyIcon.setVisibility(View.VISIBLE);
                    }
                } else {
                    contentTable.save(
                        menu,
                        "menuid=?",
                        new String[] { String.valueOf(menu.getMenuId()) }
                    );
                }
            }
        }

        /**
         * When a delegate exists, its open() ends the click even if it returns false. The login
         * check and the catalog fallback run only for menus without a delegate.
         */
        @Override
        public void onClick(View view) {
            if (delegate != null) {
                delegate.open();
                return;
            }

            if (redirectIfNotLoggedIn()) return;
            open();
        }

        /**
         * On selection, the title colour is set and markNotified runs; the display title replaces
         * the menu title only under the first-selection rule of hasFocusedOnce. On deselection,
         * the plain menu title comes back. The shared flag is updated last, so the next event
         * compares against this one.
         */
        @Override
        public void onChildViewSelected(
            View child,
            boolean selected
        ) {
            int defaultColor = getResources().getColor(R.color.title_unselected_white);
            int colorUnselectedWhite100 = getResources().getColor(R.color.title_unselected_white);

            if (
                child != null && child.getParent() != null && ((View) child.getParent()).hasFocus()
            ) {
                defaultColor = getResources().getColor(R.color.title_unselected_white);
                colorUnselectedWhite100 = getResources().getColor(R.color.title_unselected_white);
            }

            if (selected) {
                titleView.setTextColor(defaultColor);
                markNotified(menu);

                if (autoLoadMore && !hasFocusedOnce && isParentFocused(child)) {
                    titleView.setText(getDisplayTitle());
                }
            } else {
                titleView.setTextColor(colorUnselectedWhite100);
                titleView.setText(getMenuTitle());
            }

            hasFocusedOnce = isParentFocused(child);
        }

        public TextView getTextView() {
            return titleView;
        }

        /**
         * GONE rather than INVISIBLE, so a hidden icon takes no layout space.
         */
        public void setNotifyIconVisible(boolean visible) {
            notifyIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Set only from a non-null provider in the constructor.
     */
    private CategoryModel.ContentProvider menu;
}
