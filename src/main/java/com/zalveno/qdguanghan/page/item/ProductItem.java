/*
 * Shop entry that can show a flash-sale view for its content and opens it on click.
 */
package com.zalveno.qdguanghan.page.item;

import android.content.Context;
import android.view.View;

import app.core.data.net.api.model.content.ContentItem;

import com.zalveno.qdguanghan.ui.FlashSaleItemView2;

public class ProductItem extends ShopPageItem {
    public ProductItem(ContentItem content, Context context) {
        super(content, context);
    }

    @Override
    public View getView(int type, View view) {

        // Type 0 always uses the parent's card.
        if (type == 0) return super.getView(type, view);

        FlashSaleItemView2 mView;
        // A passed-in flash-sale view is rebound for any type but 0, type 1 included. Without one,
        // type 1 goes to the parent's view and every other type gets a new flash-sale view.
        if (view != null && view instanceof FlashSaleItemView2) mView = (FlashSaleItemView2) view;
        else {
            if (type == 1) return super.getView(type, view);

            mView = new FlashSaleItemView2(context);
        }

        mView.setContent(content);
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
}
