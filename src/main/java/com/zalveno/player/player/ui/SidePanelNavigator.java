/*
 * Shows a wrap-around vertical list of TextViews, one per NavigatorItem, with the selected item
 * centred in the panel and the others stacked above and below it in circular order.
 * setNavigatorChildrenModel builds the views and tags each with its item. selectNext,
 * selectPrevious and setSelectedViewIndex move selectedIndex and request a layout, and onLayout
 * then places the children around the selection. A focus drawable is painted around the selected
 * child after the children are drawn, and activateSelected calls the tagged item's activate.
 */
package com.zalveno.player.player.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalveno.bylapps.R;

import java.util.ArrayList;

public class SidePanelNavigator extends FrameLayout 
{
	private boolean hasPendingFocus = false;
	/**
	 * -1 means nothing is selected; onLayout then selects index 0 if there are children.
	 */
	int selectedIndex;
	private Paint paint = new Paint();
	
	public SidePanelNavigator(Context context) {
		super(context);
		this.init(context);
	}

	public SidePanelNavigator(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context);
	}
	
	public SidePanelNavigator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init(context);
	}
	
	/**
	 * Moves curr by off and wraps into 0..childCount-1. With 4 children, curr 0 and off -1 give (0
	 * + (-1 + 4)) % 4 = 3, and curr 3 with off 1 gives 0. An empty panel yields 0.
	 */
	final int wrapIndex(int childCount, int curr, int off) {
		if (childCount == 0)
			return 0;
		else if (off > 0)
			return (curr + off) % childCount;
		else
			return (curr + (off % childCount + childCount)) % childCount;
	}
	
	private void init(Context context) {
		selectedIndex = -1;
	}
	
	private void drawSelection(Canvas canvas) {
        View view = getSelectedView();
        if (view != null)
        {
        	Rect rect = new Rect();
        	getViewBounds(view, rect);
    		
        	// The frame is drawn with padding, so it sits just outside the child's bounds.
        	Drawable focus = getResources().getDrawable(R.drawable.left_side_panel_focus);
        	drawDrawable(canvas, rect, focus, true);
        }
	}
	
	private void drawDrawable(Canvas canvas, Rect rect, Drawable drawable, boolean padding) {
    	if (canvas == null)
    		return;
    	if (rect == null)
    		return;
    	if (drawable == null)
    		return;
    	
    	// Grows the rect by the drawable's padding: a child at 0,100,300,160 with padding 10 on
    	// each side gets bounds -10,90,310,170.
    	if (padding) {
    		Rect padd = new Rect();
    		drawable.getPadding(padd);
    		Rect bounds = new Rect();
    		bounds.left = rect.left - padd.left;
    		bounds.top = rect.top - padd.top;
    		bounds.right = rect.right + padd.right;
    		bounds.bottom = rect.bottom + padd.bottom;
    		drawable.setBounds(bounds);
    	} else {
    		drawable.setBounds(rect);
    	}
		drawable.draw(canvas);
    }
    
    private void getViewBounds(View view, Rect rect) {
    	if (view == null)
    		return;
    	if (rect == null)
    		return;
    	rect.left = view.getLeft();
		rect.top = view.getTop();
		rect.right = view.getRight();
		rect.bottom = view.getBottom();
    }
    
    /**
     * A highlighted item gets an opaque blue glow of radius 20, and the plain state removes the
     * shadow. The cast relies on children being TextViews, as setNavigatorChildrenModel creates
     * them.
     */
    private void setItemHighlight(View view, boolean highlight) {
    	TextView item = (TextView)view;
    	if (item != null) {
    		if (highlight)
    			item.setShadowLayer(20, 0, 0, 0xFF0000FF);
    		else
    			item.setShadowLayer(0, 0, 0, 0xFFFFFFFF);
    	}
    }
    
    private void scrollOnPreDraw(boolean down) {
    	ViewTreeObserver obs = getViewTreeObserver();
    	// Hands the scroll direction to a PreDrawListener registered on the view tree, so it runs
    	// before the next draw.
    	obs.addOnPreDrawListener(new PreDrawListener(this, obs, down));
    }
	
	/**
	 * Needs a valid selectedIndex, which onLayout sets before calling this.
	 */
	private void layoutChildren(boolean changed, int l, int t, int r, int b) {
    	int c = getChildCount();
		int yc = 0, dy = 0, cy = 0;
		
		/* layout all the children
		 * initial top offset is chosen to center the focus item vertically into the panel
		 * */
		View focus = getChildAt(selectedIndex);
		// Centres the selected child: in a 600-pixel panel, a 60-pixel child gets its top at 270.
		dy = (b - t)/2 - focus.getMeasuredHeight()/2;
		
		cy = c;
		
		focus.layout(getPaddingLeft(), dy, getPaddingLeft() + focus.getMeasuredWidth(), dy + focus.getMeasuredHeight());
		
		// layout items above (at least one when there are two or more items)
		yc = dy;
		int i = 1;
		// Items above are placed upward from the focus top. The do-while places at least one when
		// there are two or more children, then stops once i reaches cy/2: 6 children give 2 above
		// and 3 below, and 5 give 1 above and 3 below.
		if (cy > 1) do {
			View item = getChildAt(wrapIndex(cy, selectedIndex, -i));
			item.layout(getPaddingLeft(), yc - item.getMeasuredHeight(), getPaddingLeft() + item.getMeasuredWidth(), yc);
			yc -= item.getMeasuredHeight();
			++i;
		} while (i < cy / 2);
		
		// layout the remaining items below focus
		yc = dy + focus.getMeasuredHeight();
		// i continues from the loop above so each child is placed once; below counts the downward
		// offset from the selection.
		for (int below = 1; i < cy; ++i, ++below) {
			View item = getChildAt(wrapIndex(cy, selectedIndex, below));
			item.layout(getPaddingLeft(), yc, getPaddingLeft() + item.getMeasuredWidth(), yc + item.getMeasuredHeight());
			yc += item.getMeasuredHeight();
		}
    }
	
	public void selectNext() {
		int c = getChildCount();
		int nextIndex = wrapIndex(c, selectedIndex, 1);
		// wrapIndex returns less than any positive count, so this only skips the empty panel,
		// where it returns 0.
		if (c > nextIndex) {
			setItemHighlight(getSelectedView(), false);
			selectedIndex = nextIndex;
			// The old highlight is cleared before the index moves.
			scrollOnPreDraw(true);
			requestLayout();
			invalidate();
		}
	}
	
	public void selectPrevious() {
		int previousIndex = wrapIndex(getChildCount(), selectedIndex, -1);
		if (previousIndex >= 0) {
			setItemHighlight(getSelectedView(), false);
			selectedIndex = previousIndex;
			scrollOnPreDraw(false);
			requestLayout();
			invalidate();
		}
	}
	
	public void activateSelected() {
		View view = getSelectedView();
		if (view != null)
		{
			// Each child carries its NavigatorItem as a tag, set in setNavigatorChildrenModel.
			NavigatorItem item = (NavigatorItem) view.getTag();
			if (item != null)
				item.activate();
		}
	}
	
	public void refreshItems() {
		for (int i = 0, n = getChildCount(); i < n; ++i) {
			// Expects every child to be a TextView tagged with a NavigatorItem; titles are reread
			// and every glow is removed.
			TextView v = (TextView) getChildAt(i);
			NavigatorItem item = (NavigatorItem) v.getTag();
			v.setText(item.getTitle());
			v.setShadowLayer(0, 0, 0, 0xFFFFFFFF);
		}
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children are drawn first, then the focus frame, so the frame is on top.
		super.dispatchDraw(canvas);
		drawSelection(canvas);
	}
	
	public View getSelectedView() {
		return (-1 == selectedIndex) ? null : getChildAt(selectedIndex);
	}
	
	public int getSelectedViewIndex() {
		return selectedIndex;
	}
	
	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	int c = getChildCount();
    	
		// The first layout with children picks index 0 and highlights it; an empty panel falls
		// back to FrameLayout's layout.
		if (-1 == selectedIndex){
			if(getChildCount() <= 0){
				super.onLayout(changed, l, t, r, b);
				return;
			}			
        	else{
				selectedIndex = 0;
				setItemHighlight(getChildAt(selectedIndex), true);
        	}
		}
		
		if (c > 0) {
			layoutChildren(changed, l, t, r, b);
		}
    }
	
	public void setNavigatorChildrenModel(ArrayList items) {
		if (items != null) {
			removeAllViews();
			// A selection that still fits the new list is kept; otherwise it resets so the next
			// layout picks the first item.
			if (selectedIndex >= items.size())
				selectedIndex = -1;
			// Each item becomes a full-width, centred TextView with white 25dip text and d_15dp
			// padding on every side.
			int padding = getResources().getDimensionPixelSize(R.dimen.d_15dp);
			
			for (int i = 0; i < items.size(); ++i) {
				NavigatorItem item = (NavigatorItem) items.get(i);
				TextView view = new TextView(getContext());
				view.setText(item.getTitle());
				view.setTextColor(0xffffffff);
				view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
				view.setPadding(padding, padding, padding, padding);
				view.setGravity(Gravity.CENTER);
				view.setTag(item);
				LayoutParams lp = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT
				);
				addView(view, lp);
			}
			
			requestLayout();
		}
	}
	
	public void setSelectedViewIndex(int index) {
		// Out-of-range indexes are ignored. With nothing selected, getChildAt(-1) returns null and
		// the unhighlight step is skipped.
		if(0 <= index && index < getChildCount()){
			setItemHighlight(getChildAt(selectedIndex), false);
			selectedIndex = index;
			setItemHighlight(getChildAt(selectedIndex), true);
			requestLayout();
			invalidate();
		}
	}
}
