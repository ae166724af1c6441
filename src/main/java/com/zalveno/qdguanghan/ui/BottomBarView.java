/*
 * Fills a bottom bar with ad images taken from the AdProvider held in MemoryStore. The constructor
 * flag picks where the layout goes. One mode inflates it into this view. The other inflates it
 * into a separate detached view with a 20dp top margin on the top image row; callers fetch that
 * view with getLayoutView and place it themselves. loadImages puts type 54 items into the single
 * bottom image and type 53 items into the top row's children, in order.
 */
package com.zalveno.qdguanghan.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.zalveno.bylapps.R;

import app.data.MemoryStore;
import base.app.api.protocol.common.model.AdProvider;

import java.util.List;

public class BottomBarView extends LinearLayout {
    private Context context;
    private LinearLayout topImageLayout;
    private ImageView bottomImageView;
    private View layoutView;
    private boolean useInflatedLayout = false;
    private boolean imagesLoaded = false;

    public BottomBarView(Context context, boolean useInflatedLayout) {
        super(context);
        this.useInflatedLayout = useInflatedLayout;
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        if (useInflatedLayout) {
            layoutView = LinearLayout.inflate(context, R.layout.activity_main_bottom_bar, null);
            topImageLayout = (LinearLayout) layoutView.findViewById(R.id.topImageLayout);
            bottomImageView = (ImageView) layoutView.findViewById(R.id.bottomImageView);
            LinearLayout.LayoutParams layoutParams = (LayoutParams) topImageLayout.getLayoutParams();
            layoutParams.topMargin = getResources().getDimensionPixelOffset(R.dimen.d_20dp);
            // requestLayout makes the changed top margin take effect.
            topImageLayout.requestLayout();
        } else {
            LayoutInflater.from(context).inflate(R.layout.activity_main_bottom_bar, this);
            topImageLayout = (LinearLayout) findViewById(R.id.topImageLayout);
            bottomImageView = (ImageView) findViewById(R.id.bottomImageView);
        }
        loadImages();
    }

    public void loadImages() {
        AdProvider adProvider = (AdProvider) MemoryStore.getInstance().get(AdProvider.class.getName());
        // Returning before the flag is set lets a later call try again once an AdProvider has been
        // stored. Once a load has started, the images are loaded at most once.
        if (adProvider == null) {
            return;
        }
        if (imagesLoaded) {
            return;
        }
        imagesLoaded = true;
        List<AdProvider.AdItem> adItems = adProvider.getAdItems();
        int topIndex = 0;
        // Every type 54 item loads into the same bottom view. Type 53 items fill the top children
        // from index 0 upward, and extra items are skipped. For example, with three children a
        // fourth type 53 item is ignored.
        for (AdProvider.AdItem adItem : adItems) {
            if ("54".equals(adItem.getType())) { //底部图标
                Glide.with(context).load(adItem.getImageUrl()).into(bottomImageView);
            } else if ("53".equals(adItem.getType()) && topIndex < topImageLayout.getChildCount()) { //顶部图标
                ImageView imageView = (ImageView) topImageLayout.getChildAt(topIndex);
                Glide.with(context).load(adItem.getImageUrl()).into(imageView);
                topIndex++;
            }
        }
    }

    public View getLayoutView() {
        // Returns null in the self-inflating mode, because the content is then this view itself.
        return useInflatedLayout ? layoutView : null;
    }
}
