/*
 * Builds each tile for a user center page. It starts from the base sized transparent image, then
 * applies the icon and click handler of the item at the same position, widens the 2-row, 1-column
 * tile, and makes every tile focusable.
 */
package com.zalveno.qdguanghan.page;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalveno.bylapps.R;

import org.json.JSONObject;

class UserCenterCellFactory extends BaseCellPage.CellViewFactory {
	private final UserCenterPage page;
	UserCenterCellFactory(UserCenterPage page)
	{
		// CellViewFactory is an inner class of BaseCellPage, so its constructor needs an enclosing
		// page instance.
		page.super();
		this.page = page;
	}
	@Override
	public View createView(int pos, int row, int col, JSONObject data) {
		ImageView view = (ImageView)super.createView(pos, row, col, data);
		// Positions past the item list keep a blank tile with no click handler.
		if(pos < page.items.size())
		{
			UserCenterPage.ShortcutItem item = (UserCenterPage.ShortcutItem)page.items.get(pos);
			view.setImageResource(item.iconResId);
			view.setOnClickListener(item);
		}
		
		// Height equals the base span formula, but width is a fixed dimension instead of one cell
		// width.
		if(2 == row && 1 == col)
		{
			ViewGroup.LayoutParams params = view.getLayoutParams();
			params.height = page.getCellHeight()*2 + page.getCellGap();
			params.width = page.getResources().getDimensionPixelSize(R.dimen.d_267dp);
			view.setLayoutParams(params);
		}
		view.setFocusable(true);
		return view;
	}
}
