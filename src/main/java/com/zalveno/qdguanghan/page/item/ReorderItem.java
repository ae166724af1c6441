/*
 * Opens AppReorderDialog for its AppPageEx; the long-press handler in ResolveInfoItem opens the
 * same dialog, but for the metro page. The ColorItemView is built and styled on the first getView
 * call, and that instance is returned from then on.
 */
package com.zalveno.qdguanghan.page.item;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.page.AppPageEx;
import com.zalveno.qdguanghan.ui.AppReorderDialog;

public class ReorderItem extends ResolveInfoItem{
    private AppPageEx page;
    private ColorItemView itemView;
    public ReorderItem(AppPageEx page, Context context) {
        super(null, context);
        this.page = page;
    }

    @Override
    public View getView(int type, View convertView) {
        if(itemView==null){
            itemView = (ColorItemView) super.getView(type, convertView);
            itemView.setColors(Color.argb(128, 125, 127, 133), Color.argb(255, 125, 127, 133));
            itemView.setTitleColors(Color.WHITE, Color.GRAY);
            // The plain reorder icon shows while the tile is focused, and the gray one while
            // unfocused.
            itemView.setIcons(context.getResources().getDrawable(R.drawable.localapp_reorder), context.getResources().getDrawable(R.drawable.localapp_reorder_gray));
        }

        return itemView;
    }

    @Override
    public boolean open() {
        AppReorderDialog dialog = new AppReorderDialog(context, R.style.AppChooseDialog);
        // Uses the reorder_hint string as the hint, like the long-press path.
        dialog.setHint(R.string.dialog_app_reorder_title, R.string.dialog_app_reorder_hint);
        dialog.showForApps(page, false);
        return true;
    }

    @Override
    public Drawable getIcon() {
        // Unlike the add and remove tiles, getIcon returns the non-gray icon, which the parent's
        // getView puts into the view first.
        return context.getResources().getDrawable(R.drawable.localapp_reorder);
    }

    @Override
    public String getLabel() {
        return "排序";
    }
}
