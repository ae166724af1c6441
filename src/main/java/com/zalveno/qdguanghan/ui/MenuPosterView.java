/*
 * Builds a poster tile with a title bar, a "new" tag and an "update" tag, and keeps per-menu
 * versions in the local "Menu" table to decide when the update tag appears. setData stores the
 * item, then refreshes the title and the update tag. Selecting the tile slides the title in and
 * swaps the background image. If the update tag is showing, selection also saves the current menu
 * so the tag does not return. The new tag is toggled separately, after a delay, through
 * setNewTagVisible.
 */
package com.zalveno.qdguanghan.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.activity.Wellenia;
import com.zalveno.qdguanghan.page.ContentPage;
import com.zalveno.tvui.widget.MirrorView;

import app.core.framework.db.ContentTable;
import app.core.framework.db.DatabaseRecord;
import sdk.common.net.protocol.api.model.CategoryModel.ContentProvider;
import app.core.data.net.api.model.content.ContentItem;
import app.dialog.ChildSelectListener;
import app.core.dialog.widget.PageTitles;

import java.util.List;

public class MenuPosterView extends PageTitles implements ChildSelectListener, MirrorView.MirrorSource,
	ContentPage.Playable {
    private ImageView newTagView;
    private ImageView updateTagView;

    private ContentItem item = null;

    public MenuPosterView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        getViewStub().setLayoutResource(R.layout.viewstub_menuposter);
        getViewStub().inflate();
        newTagView = (ImageView) findViewById(R.id.new_tag);
        newTagView.setVisibility(View.GONE);
        updateTagView = (ImageView) findViewById(R.id.update_tag);
        updateTagView.setVisibility(View.GONE);
        getBackgroundView().setDefaultImageResId(R.drawable.newui_default_square_stereoscopic);
        // Alpha 178 out of 255 gives a roughly 70% opaque black bar; it starts invisible and
        // appears only on selection.
        getTitleView().setBackgroundColor(Color.argb(178, 0, 0, 0));
        getTitleView().setVisibility(View.INVISIBLE);
    }

    private void recordAndHideUpdateTag(final ContentProvider menu) {
        // Acts only while the update tag is visible. Saving the current menu makes the stored
        // version equal the incoming one, so later checkUpdateTag calls no longer show the tag;
        // the tag itself hides after 5000 ms.
        if (updateTagView.getVisibility() == View.VISIBLE) {
            if (menu != null) {
                Wellenia.getInstance().getDataHelper().getTable("Menu").save(menu, "menuid=?",
                    new String[] { String.valueOf(menu.getMenuId()) });
            }
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateTagView.setVisibility(View.GONE);
                }
            }, 5000);
        }
    }

    private void checkUpdateTag(ContentProvider menu) {
        if (menu != null) {
            ContentTable table = Wellenia.getInstance().getDataHelper().getTable("Menu");
            List<? extends DatabaseRecord> result = table.query("menuid=?", new String[] { String
                .valueOf(menu.getMenuId()) });
            // Example: a stored version of 3 and an incoming version of 5 give 3 < 5, so the tag
            // shows. An equal or higher stored version leaves the tag's visibility as it was. With
            // no stored row, the menu is saved as the baseline and no tag shows.
            if (result.size() > 0) {
                ContentProvider m = (ContentProvider) result.get(0);
                boolean needToUpdate = m.getVersion() < menu.getVersion();
                if (needToUpdate) {
                    updateTagView.setVisibility(View.VISIBLE);
                }
            } else {
                table.save(menu, "menuid=?", new String[] { String
                    .valueOf(menu.getMenuId()) });
            }
        }
    }

    private void refreshTitle() {
        if (null != item) {
            getTitleView().setText(item.getTitle());
            checkUpdateTag(item.getMenu());
        }
    }

    @Override
    public void setNewTagVisible(final boolean visible, long delayTime) {
        // Posted on this view, so the visibility change waits delayTime milliseconds and then runs
        // on the UI thread.
        postDelayed(new Runnable() {
            public void run() {
                newTagView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }, delayTime);
    }

    @Override
    public void onChildViewSelected(View child, boolean selected) {
        if (selected) {
            getTitleView().setVisibility(View.VISIBLE);
            // The title starts one full height below its resting place and slides up to 0 in 100
            // ms; deselection runs the same move in reverse.
            getTitleView().setTranslationY(getTitleView().getHeight());
            getTitleView().animate().setDuration(100).translationY(0).start();
            getBackgroundView().setImageResource(R.drawable.newui_default_square_stereoscopic_selected);
            // Relies on setData having supplied an item before the tile is selected.
            recordAndHideUpdateTag(item.getMenu());
        } else {
            getTitleView().setTranslationY(0);
            getTitleView().animate().setDuration(100).translationY(getTitleView().getHeight()).start();
            getBackgroundView().setImageResource(R.drawable.newui_default_square_stereoscopic);
        }
    }

    @Override
    public boolean isImageLoaded() {
        // Counts as loaded only after layout has given the view a size and the foreground image
        // holds a drawable.
        return getWidth() > 0 && getHeight() > 0  && getForegroundView().getDrawable() != null;
    }

    @Override
    public boolean isNewTagVisible() {
        return newTagView.getVisibility() == View.VISIBLE;
    }

    @Override
    public View getMirrorSourceView() {
        return getForegroundView();
    }

    public void hideUpdateTag() {
        updateTagView.setVisibility(View.GONE);
    }

    public void setData(ContentItem item) {
        this.item = item;
        refreshTitle();
    }
}
