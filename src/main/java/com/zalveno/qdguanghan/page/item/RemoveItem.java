/*
 * Opens the app chooser in removal mode for its AppPageEx, passing false to showApps where the add
 * tile passes true. The styled ColorItemView is built once and returned on every later getView
 * call, ignoring any convertView.
 */
package com.zalveno.qdguanghan.page.item;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.page.AppPageEx;
import com.zalveno.qdguanghan.ui.AppChooserDialog;

public class RemoveItem extends ResolveInfoItem{
    private AppPageEx page;
    private ColorItemView itemView;

    public RemoveItem(AppPageEx page, Context context) {
        super(null, context);
        this.page = page;
    }

    @Override
    public View getView(int type, View convertView) {

        if(itemView == null){
            itemView = (ColorItemView) super.getView(type, convertView);
            itemView.setColors(Color.argb(128, 125, 127, 133), Color.argb(255, 125, 127, 133));
            itemView.setTitleColors(Color.WHITE, Color.GRAY);
            // The plain remove icon shows while the tile is focused, and the gray one, matching
            // getIcon, shows while unfocused.
            itemView.setIcons(context.getResources().getDrawable(R.drawable.localapp_remove), context.getResources().getDrawable(R.drawable.localapp_remove_gray));
        }
        return this.itemView;
    }

    @Override
    public boolean open() {
        AppChooserDialog dialog = new AppChooserDialog(context, R.style.AppChooseDialog);
        dialog.setTitles(R.string.dialog_app_choose_welcome_minor,R.string.dialog_app_choose_hint_minor);
        // Always reports the click as handled.
        dialog.showApps(page, false);
        return true;
    }

    @Override
    public Drawable getIcon() {
        return context.getResources().getDrawable(R.drawable.localapp_remove_gray);
    }

    @Override
    public String getLabel() {
        return "删除";
    }
}
