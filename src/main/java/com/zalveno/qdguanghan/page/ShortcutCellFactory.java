/*
 * Builds each cell of the shortcut page. The base cell, cast to ImageView, gets the icon and click
 * handler of the ShortcutItem at the same position in the owner's list. The cell at row 2, column
 * 1 is resized to two cells tall plus one gap and d_267dp wide.
 */
package com.zalveno.qdguanghan.page;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalveno.bylapps.R;

import org.json.JSONObject;

/**
 * Shortcut cell factory for taobao shortcut page
 * 
 */
class ShortcutCellFactory extends BaseCellPage.CellViewFactory
{
    final TaobaoShortcutPage owner;

    ShortcutCellFactory(TaobaoShortcutPage page)
    {
        // Qualified superclass constructor call: CellViewFactory is an inner class of BaseCellPage
        // and needs an enclosing instance.
        page.super();
        this.owner = page;
    }

    @Override
    public View createView(int position, int row, int col, JSONObject data)
    {
        ImageView view = (ImageView)super.createView(position, row, col, data);

        // Positions past the end of the list keep the base cell's image and get no click handler.
        if (position < this.owner.shortcuts.size())
        {
            TaobaoShortcutPage.ShortcutItem shortcut = (TaobaoShortcutPage.ShortcutItem)this.owner.shortcuts.get(position);
            view.setImageResource(shortcut.iconRes);
            view.setOnClickListener(shortcut);
        }
        if ((2 == row) && (1 == col)) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Example: with cell height 200 and gap 10, this cell becomes 200 * 2 + 10 = 410 tall.
            params.height = (this.owner.getCellHeight() * 2 + this.owner.getCellGap());
            params.width = this.owner.getResources().getDimensionPixelSize(R.dimen.d_267dp);
            view.setLayoutParams(params);
        }
        
        view.setFocusable(true);
        return view;
    }
}
