/*
 * Opens an app chooser for adding apps to the AppPageEx the tile was built with. getView builds
 * and styles its ColorItemView once, then returns that same instance on every later call and
 * ignores any convertView. The click handler installed by the parent's getView routes to open.
 */
package com.zalveno.qdguanghan.page.item;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.page.AppPageEx;
import com.zalveno.qdguanghan.ui.AppChooserDialog;

public class AddItem extends ResolveInfoItem{
    private final AppPageEx page;
    private ColorItemView itemView;
    public AddItem(AppPageEx page, Context context) {
        super(null, context);
        this.page = page;
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public View getView(int type, View convertView) {
        if(itemView == null){
            this.itemView = (ColorItemView) super.getView(type, convertView);
            // Gray background at alpha 128 while unfocused and fully opaque while focused. This
            // overrides the cycling colour that the parent's getView has just applied.
            itemView.setColors(Color.argb(128, 125, 127, 133), Color.argb(255, 125, 127, 133));
            itemView.setTitleColors(Color.WHITE, Color.GRAY);
            // The plain add icon replaces the gray one the parent set from getIcon. ColorItemView
            // swaps back to the gray overlay when the tile is unfocused.
            itemView.setIcons(context.getResources().getDrawable(R.drawable.localapp_add), context.getResources().getDrawable(R.drawable.localapp_add_gray));
        }
        return itemView;
    }

    @Override
    public boolean open() {
        AppChooserDialog dialog = new AppChooserDialog(context, R.style.AppChooseDialog);
        dialog.setTitles(R.string.dialog_app_choose_welcome_plus,R.string.dialog_app_choose_hint_plus);
        dialog.showApps(page, true);
        return true;
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public Drawable getIcon() {
        return context.getResources().getDrawable(R.drawable.localapp_add_gray);
    }

    @Override
    public String getLabel() {
        return "添加";
    }
}
