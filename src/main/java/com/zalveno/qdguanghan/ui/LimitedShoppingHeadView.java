/*
 * Paints a focus frame drawable over its children around whichever LimitedShoppingLabelItemView
 * inside it holds focus. The frame spans the item's width and the height of its inner container,
 * and grows on each side by the drawable's own padding.
 */
package com.zalveno.qdguanghan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalveno.bylapps.R;

/**
 * 绘制标签焦点用的外框
 * 
 */
public class LimitedShoppingHeadView extends RelativeLayout {

	private Drawable focusDrawable;

	public LimitedShoppingHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadFocusDrawable();
	}

	/**
	 * Adds each view's left and top until this layout is reached, giving the item's offset in this
	 * layout's coordinates. Example: left 20 inside a parent at left 100 gives 120.
	 */
	private void accumulateOffset(View view, Rect rect) {
		if (view == this) {
			return;
		}
		rect.left += view.getLeft();
		rect.top += view.getTop();
		accumulateOffset((View) view.getParent(), rect);
	}

	private void loadFocusDrawable() {
		focusDrawable = getResources().getDrawable(
				R.drawable.limited_shopping_item_focus);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		View focusView = findFocus();
		// Nothing is drawn unless the focused view is itself a label item.
		if (null == focusView
				|| !(focusView instanceof LimitedShoppingLabelItemView)) {
			return;
		}
		LimitedShoppingLabelItemView item = (LimitedShoppingLabelItemView) focusView;
		Rect padding = new Rect();
		focusDrawable.getPadding(padding);
		Rect touchBounds = new Rect();
		accumulateOffset(focusView, touchBounds);
		touchBounds.right = touchBounds.left + focusView.getWidth();
		// The height comes from the item's inner container, not the whole item.
		touchBounds.bottom = touchBounds.top + item.getCoreHeight();

		Rect outRect = new Rect();
		outRect.left = touchBounds.left - padding.left;
		outRect.top = touchBounds.top - padding.top;
		outRect.right = touchBounds.right + padding.right;
		outRect.bottom = touchBounds.bottom + padding.bottom;

		focusDrawable.setBounds(outRect);
		focusDrawable.draw(canvas);
		// Asks for another redraw of the frame area, so the frame keeps tracking focus and layout
		// changes.
		postInvalidate(outRect.left, outRect.top, outRect.right, outRect.bottom);
	}

}
