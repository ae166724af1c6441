/*
 * A tile that opens AllAppActivity when clicked and shows the all-apps icon with a fixed label.
 */
package com.zalveno.qdguanghan.page.item;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.activity.AllAppActivity;

public class AllAppItem extends ResolveInfoItem{

    public AllAppItem(Context context) {
        super(null, context);
    }

    @Override
    public View getView(int type, View convertView) {
        // Unlike the add, remove and reorder tiles, nothing is cached here. Each call restyles
        // whichever view the parent returns, replacing its cycling colour with gray at alpha 128
        // while unfocused and 255 while focused.
        View itemView = super.getView(type, convertView);
        ResolveInfoItem.ColorItemView view = (ColorItemView) itemView;

        view.setColors(Color.argb(128, 125, 127, 133), Color.argb(255, 125, 127, 133));

        return view;
    }

    @Override
    public boolean open() {
        Intent intent = new Intent(context, AllAppActivity.class);
        context.startActivity(intent);
        return true;
    }

    @Override
    public Drawable getIcon() {
        return context.getResources().getDrawable(R.drawable.newui_all_app);
    }

    @Override
    public String getLabel() {
        return "全部";
    }
}
