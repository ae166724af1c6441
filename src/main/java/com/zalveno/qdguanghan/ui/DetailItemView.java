/*
 * Renders a fixed-size poster cell in a list or grid. It inflates its own layout into the
 * PageTitles stub and shows its own upper text view as the title. It overlays badges: an app tag,
 * superscript, new tag, notify, provider, price-change and play-continue icons. Each image badge
 * is loaded asynchronously and records the latest requested URL in a field, and a response is
 * applied only when its URL matches that field, so a recycled cell drops older loads. The notify
 * icon depends on a "Menu" table: setNotifyItem binds an item and compares its version with the
 * stored record, and selecting the cell writes the item back and hides the icon after 5 seconds.
 */
package com.zalveno.qdguanghan.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.activity.Wellenia;
import com.zalveno.tvui.volley.ImageLoaderUtil;
import com.zalveno.tvui.volley.ImageRequestHelper;

import app.core.framework.db.ContentTable;
import app.core.framework.db.DatabaseRecord;
import sdk.common.net.protocol.api.model.CategoryModel.ContentProvider;
import app.dialog.ChildSelectListener;
import app.core.dialog.widget.PageTitles;

import java.util.List;

/*
 * DetailItemView is our normal poster view item
 */
public class DetailItemView extends PageTitles implements ChildSelectListener {

    private TextView upperTextView;
    private TextView appTagView;
    private ImageView superScriptView;
    private ImageView newTagView;
    private ImageView notifyIconView;
    private ImageView providerIconView;
    private ImageView changePriceIconView;
    private ImageView playContIconView;
    /**
     * Only when true does a selection change swap the play-continue drawable between its selected
     * and unselected images.
     */
    private boolean playContIconShown = false;
    private ChildSelectListener childViewSelectedListener;
    /**
     * Item bound by setNotifyItem and read by checkNotifyIcon and autoHideNotify; the delayed hide
     * compares it by identity, and null means no notify tracking.
     */
    private ContentProvider menuItem;
    private LinearLayout lowerLayout;
    /**
     * Each of these URL fields holds the latest URL requested for one badge; responses are
     * compared against it case-insensitively to drop stale loads.
     */
    private String providerIconUrl = "";
    private String changePriceIconUrl = "";
    private String superScriptUrl = "";

    public DetailItemView(Context context) {
        super(context);

        initViews(context);
    }

    /**
     * Acts only while the notify icon is visible. It writes the current item to the Menu table
     * under its menu id, which is the record checkNotifyIcon compares versions against. It then
     * schedules the icon to hide.
     */
    private void autoHideNotify() {

        if (notifyIconView.getVisibility() == View.VISIBLE) {

            if (menuItem != null) {
                Wellenia.getInstance().getDataHelper().getTable("Menu")
                        .save(menuItem, "menuid=?", new String[]{String.valueOf(menuItem.getMenuId())});
            }

            // If the view is rebound within the 5000 ms, the delayed run leaves the newer item be.
            final ContentProvider shownItem = menuItem;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // setNotifyItem(false, null) hides the icon and clears menuItem without
                    // querying the table.
                    if (menuItem == shownItem)
                        setNotifyItem(false, null);
                }
            }, 5000);
        }
    }

    private void initViews(Context context) {

        // The cell is 215 x 325 dp, set as AbsListView.LayoutParams, so the view is sized for an
        // adapter-backed list or grid parent.
        int itemHeight = getResources().getDimensionPixelSize(R.dimen.d_325dp);
        int itemWidth = getResources().getDimensionPixelSize(R.dimen.d_215dp);
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(itemWidth, itemHeight);
        this.setLayoutParams(layoutParams);

        // The stub is inflated here once, from the constructor; every findViewById below depends
        // on this layout being in place.
        getViewStub().setLayoutResource(R.layout.viewstub_listitem);
        getViewStub().inflate();
        superScriptView = (ImageView) findViewById(R.id.superscript);
        appTagView = (TextView) findViewById(R.id.app_tag);
        upperTextView = (TextView) findViewById(R.id.upperTextView);
        lowerLayout = (LinearLayout) findViewById(R.id.lowerLayout);
        newTagView = (ImageView) findViewById(R.id.new_tag);
        notifyIconView = (ImageView) findViewById(R.id.notifyIcon);
        providerIconView = (ImageView) findViewById(R.id.providerIcon);
        changePriceIconView = (ImageView) findViewById(R.id.changePriceIcon);
        playContIconView = (ImageView) findViewById(R.id.playContIcon);

        // hides the base class title, not the overriding upperTextView
        super.getTitleView().setVisibility(View.GONE);
        // The foreground is 200 x 303 dp inside the 215 x 325 dp cell; setShopSquareStyle later
        // changes only its height.
        int foregroundWidth = getResources().getDimensionPixelSize(R.dimen.d_200dp);
        int foregroundHeight = getResources().getDimensionPixelSize(R.dimen.d_303dp);
        setForegroundViewSizeInPixel(foregroundWidth, foregroundHeight);

        // Ends in the same cleared state that rebinding uses.
        resetView();
    }

    /**
     * Looks up the stored record by menu id and uses only the first match. If that record's
     * version is lower than the bound item's, the icon is shown: for example, stored 3 and current
     * 5 shows it, while stored 5 and current 5 leaves it hidden by setNotifyItem. With no record,
     * the item is saved as a baseline, so an item seen for the first time shows no icon.
     */
    private void checkNotifyIcon() {

        if (menuItem != null) {
            ContentTable menuTable = Wellenia.getInstance().getDataHelper().getTable("Menu");
            List<? extends DatabaseRecord> list = menuTable.query("menuid=?", new String[]{String.valueOf(menuItem.getMenuId())});

            if (list.size() > 0) {
                if (((ContentProvider) list.get(0)).getVersion() < menuItem.getVersion()) {
                    notifyIconView.setVisibility(View.VISIBLE);
                }
            } else {
                menuTable.save(menuItem, "menuid=?", new String[]{String.valueOf(menuItem.getMenuId())});
            }
        }
    }

    @Override
    public void onChildViewSelected(View itemView, boolean selected) {
        // Selection handling runs in this order: swap the play-continue icon, auto-hide the notify
        // icon on gain only, then forward to the outer listener. Losing selection never hides the
        // notify icon.
        if (playContIconShown) {
            playContIconView.setImageResource(selected ? R.drawable.play_cont_selected : R.drawable.play_cont_unselected);
        }
        if (selected) {
            autoHideNotify();
        }
        if (childViewSelectedListener != null) {
            childViewSelectedListener.onChildViewSelected(itemView, selected);
        }
    }

    public TextView getAppTag() {
        return appTagView;
    }

    /**
     * Callers of getTitleView, including resetView and VideoDetailView, get upperTextView, not the
     * base class title.
     */
    @Override
    public TextView getTitleView() {
        return upperTextView;
    }

    /**
     * Clears the title and foreground and hides the app tag, superscript, lower layout and new
     * tag. The notify, provider, price-change and play-continue icons are left to their own
     * setters.
     */
    public void resetView() {
        getTitleView().setText(""); // reset title text
        getForegroundView().setImageBitmap(null); // reset foreground
        getForegroundView().setImageResource(R.drawable.newui_default_portrait_stereoscopic2);

        appTagView.setVisibility(GONE);
        superScriptView.setVisibility(GONE);
        lowerLayout.setVisibility(GONE);
        setNewTagVisible(false);
    }

    /**
     * The tag is shown whatever the text, including an empty string.
     */
    public void setAppTag(String appTag) {
        appTagView.setText(appTag);
        appTagView.setBackgroundResource(R.drawable.app_install_tag);
        appTagView.setVisibility(VISIBLE);
    }

    public void setOnChildViewSelectedListener(ChildSelectListener listener) {
        childViewSelectedListener = listener;
    }

    /**
     * The drawable always starts unselected; the next selection change swaps it while
     * playContIconShown is true.
     */
    public void setPlayContIcon(boolean show) {
        this.playContIconShown = show;
        playContIconView.setImageResource(R.drawable.play_cont_unselected);
        playContIconView.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * A null or empty URL does nothing: it neither hides the badge nor changes superScriptUrl.
     * Otherwise the badge is shown only when a drawable arrives for the latest URL, and errors are
     * ignored.
     */
    public void setSuperScriptUrl(String url) {
        if (url != null && TextUtils.isEmpty(url) == false) {
            superScriptUrl = url;
            ImageLoaderUtil.loadImage(getContext(), url, new ImageRequestHelper.ImageListener() {
                @Override
                public void onResponse(ImageRequestHelper.ImageResponse response, boolean isImmediate) {
                    if (response.getDrawable() != null && response.getRequestUrl().equalsIgnoreCase(superScriptUrl)) {
                        superScriptView.setVisibility(VISIBLE);
                        superScriptView.setImageDrawable(response.getDrawable());
                    }
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                }
            });
        }
    }

    /**
     * Marks the view under tag_is_icon as "Shop_SquareIcon" or "other". True gives an opaque white
     * title, a 103 dp minimum for the title lines and a 200 dp foreground height, so the
     * foreground is 200 x 200 dp. False gives white at alpha 178 (178/255, about 70%), no minimum
     * height and 303 dp, which restores the size from initViews.
     */
    public void setShopSquareStyle(boolean style) {
        System.out.println("------------devtag modifyForegroundView isShop_SquareIcon: " + style + ", text: " + upperTextView.getText());
        this.setTag(R.id.tag_is_icon, style ? "Shop_SquareIcon" : "other");
        if (style) {
            upperTextView.setBackgroundColor(Color.argb(255, 255, 255, 255));
        } else {
            upperTextView.setBackgroundColor(Color.argb(178, 255, 255, 255));
        }
        LinearLayout titleLinesLayout = (LinearLayout) findViewById(R.id.titlelines);
        if (style) {
            titleLinesLayout.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.d_103dp));
            int foregroundHeight = getResources().getDimensionPixelSize(R.dimen.d_200dp);
            setForegroundViewHeightInPixel(foregroundHeight);
        } else {
            titleLinesLayout.setMinimumHeight(0);
            int foregroundHeight = getResources().getDimensionPixelSize(R.dimen.d_303dp);
            setForegroundViewHeightInPixel(foregroundHeight);
        }
    }

    /**
     * Hides the icon at once and stores the URL. The icon fades in over 500 ms only when the
     * response URL matches the latest stored one, so an earlier load cannot show a stale icon.
     * With autoHide false and an empty URL, no request is
     * made and the icon stays hidden.
     */
    public void loadChangePriceIcon(String url, boolean autoHide) {
        changePriceIconUrl = url;
        changePriceIconView.setVisibility(View.GONE);
        if (autoHide || TextUtils.isEmpty(changePriceIconUrl) == false) {
            ImageLoaderUtil.loadImage(this.getContext(), url, new ImageRequestHelper.ImageListener() {
                @Override
                public void onResponse(ImageRequestHelper.ImageResponse response, boolean isImmediate) {
                    if (response.getDrawable() != null && response.getRequestUrl().equalsIgnoreCase(changePriceIconUrl)) {
                        changePriceIconView.setImageDrawable(response.getDrawable());
                        changePriceIconView.setVisibility(View.VISIBLE);
                        Animation anim = new AlphaAnimation(0, 1);
                        anim.setInterpolator(new DecelerateInterpolator());
                        anim.setDuration(500);
                        // The fresh animation starts on the first frame drawn after the icon turns
                        // visible.
                        changePriceIconView.setAnimation(anim);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {

                }
            });
        }
    }

    /**
     * Works like loadChangePriceIcon for the provider badge: it hides the badge at once and
     * records the URL. It requests when autoHide is set or the URL is non-empty, and fades in over
     * 500 ms only when the response URL equals providerIconUrl. Errors leave the badge hidden.
     */
    public void loadProviderIcon(String url, boolean autoHide) {
        providerIconUrl = url;
        providerIconView.setVisibility(View.GONE);

        if (autoHide || TextUtils.isEmpty(providerIconUrl) == false) {
            ImageLoaderUtil.loadImage(this.getContext(), url, new ImageRequestHelper.ImageListener() {
                @Override
                public void onResponse(ImageRequestHelper.ImageResponse response, boolean isImmediate) {
                    if (response.getDrawable() != null && response.getRequestUrl().equalsIgnoreCase(providerIconUrl)) {
                        providerIconView.setImageDrawable(response.getDrawable());
                        providerIconView.setVisibility(View.VISIBLE);
                        Animation anim = new AlphaAnimation(0, 1);
                        anim.setInterpolator(new DecelerateInterpolator());
                        anim.setDuration(500);
                        providerIconView.setAnimation(anim);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {

                }
            });
        }
    }

    public void setNewTagVisible(boolean visible) {
        newTagView.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Always rebinds and hides first, so a recycled cell never keeps the previous item's icon.
     * Changing menuItem also stops any pending delayed hide from touching the new item. With a
     * flag of true and a null item, checkNotifyIcon does nothing.
     */
    public void setNotifyItem(boolean flag, ContentProvider item) {

        menuItem = item;
        notifyIconView.setVisibility(View.GONE);

        if (flag) {
            checkNotifyIcon();
        }
    }
}
