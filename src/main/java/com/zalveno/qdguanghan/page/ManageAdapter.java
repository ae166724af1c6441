/*
 * Builds ManagePage cells by taking the base factory's view as an ImageView. For a globalPosition
 * inside page.items, it sets that item's icon and click handler; later positions keep the base
 * view unchanged. Cells two rows high and one column wide get the tall fixed size, and every cell
 * is made focusable.
 */
package com.zalveno.qdguanghan.page;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalveno.bylapps.R;

import org.json.JSONObject;

class ManageAdapter extends BaseCellPage.CellViewFactory {

    final ManagePage page;

    ManageAdapter(ManagePage page) {
        // Calls the inner superclass constructor with the given ManagePage as its enclosing
        // instance.
        page.super();
        this.page = page;
    }

    @Override
    public View createView(int globalPosition, int row, int col,
                  JSONObject jsonObj) {
        View view = super.createView(globalPosition, row, col,
                jsonObj);
        final int position = globalPosition;
        ImageView img = (ImageView) view;
        // The position in page.items matches the cell's globalPosition, so item order decides
        // which cell gets which icon.
        if (position < page.items.size()) {
            ManagePage.ManageItem item = (ManagePage.ManageItem) page.items
                    .get(position);
            ((ImageView) img).setImageResource(item.iconRes);

            ((ImageView) img).setOnClickListener(item);
        }

        if (2 == row && 1 == col) {
            ViewGroup.LayoutParams linp = img.getLayoutParams();
            linp.height = page.getCellHeight() * 2 + page.getCellGap();
            linp.width = page.getResources().getDimensionPixelSize(
                    R.dimen.d_267dp);
            img.setLayoutParams(linp);
        }
        img.setFocusable(true);
        return img;
    }
}
