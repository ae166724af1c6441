/*
 * Entry that ends a menu row with a "see more" card, which opens the category screen for the menu.
 * The card's background image comes from getText, fed with the stored start and end indexes, and
 * its subtitle shows the count field.
 */
package com.zalveno.qdguanghan.page.item;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.Glide;
import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.activity.CategoryActivity;
import com.zalveno.qdguanghan.ui.MorePosterView;

import sdk.common.net.protocol.api.model.CategoryModel;

public class MoreItem extends PageItem {

    public MoreItem(CategoryModel.ContentProvider menu, Context context, int startIndex, int endIndex) {
        super(null, context);
        this.menu = menu;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    @Override
    public View getView(int type, View view) {
        if (type == 0) {
            // A new poster view is built on every type-0 call; the passed-in view is not reused.
            MorePosterView mView = new MorePosterView(context);
            // startIndex and endIndex act as gravity and focused. Start above end gives the next
            // image and start below end gives the previous one. Equal indexes give an empty
            // string, so no image is loaded.
            String url = getText(startIndex, endIndex);
            if (!TextUtils.isEmpty(url)) Glide
                .with(context)
                .load(url)
                .into(mView.getBackgroundView());
            mView.getForegroundView().setImageResource(R.drawable.newui_default_landscape_stereoscopic);
            mView.getTitleView().setText("查看更多");
            mView.getSubTitleView().setText("共" + count + "件商品");
            mView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        open();
                    }
                }
            );
            return mView;
        }

        // With null content, the base returns an unbound detail view for type 1 and null for any
        // other type.
        return super.getView(type, view);
    }

    /**
     * Neither the base class nor a new-task flag is used here, so this always starts the category
     * screen from the given context.
     */
    @Override
    public boolean open() {
        Intent intent = new Intent(context, CategoryActivity.class);
        intent.putExtra("startByRecommend", getByRecommend());
        intent.putExtra("com.zalveno.qdguanghan.activity.MENU.ID", menu.getMenuId());
        intent.putExtra("com.zalveno.qdguanghan.activity.MENU.PARENTID", menu.getMenuId());
        intent.putExtra("com.zalveno.qdguanghan.activity.MENU.TITLE", menu.getTitle());
        context.startActivity(intent);
        return true;
    }

    @Override
    public String getText(int gravity, int focused) {
        String nextPageText = gravity > focused ? menu.getNextImageUrl() : "";
        return gravity < focused ? menu.getPreviousImageUrl() : nextPageText;
    }

    private CategoryModel.ContentProvider menu;
    private int startIndex, endIndex, count;

    @Override
    public String getId() {
        return "more";
    }
}
