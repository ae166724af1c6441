/*
 * Lays out five adapter items side by side as a horizontal strip, each scaled to 95% of this
 * view's size and centred on the middle item at index 2. Item indexes wrap around the adapter, so
 * neighbours of index 0 come from the end. setAdapter rebuilds the children, and onLayout measures
 * and places each one by its slot offset. The view itself never takes focus.
 */
package com.zalveno.qdguanghan.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SlideView extends FrameLayout {
	private int visibleCount = 5;
	private int centerIndex = 2;
	private Adapter adapter;
	private List<View> recycledViews = new ArrayList<View>();
	private float scale = 0.95f;
	
	public SlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		disableFocus();
	}

	private void addItemView(int index, boolean atEnd) {
		if(null == adapter) return;
		// Reuses a queued view from recycledViews when one exists, else the adapter gets null and
		// creates one.
		View v = adapter.getView(index, recycledViews.size()>0?recycledViews.remove(0):null, this);
		// Before the first layout the width is 0, so these sizes are 0; onLayout measures children
		// at exact sizes anyway.
		int width = (int)(getWidth()*scale);
		int height = (int)(getHeight()*scale);
		LayoutParams lp = (LayoutParams) v.getLayoutParams();
		if(null == lp) {
			lp = new LayoutParams(width, height);
		} else {
			lp.width = width;
			lp.height = height;
		}
		if(atEnd) {
			addView(v, lp);
		} else {
			addView(v, 0, lp);
		}
	}
	
	private void computeChildBounds(int offset, Rect outRect) {
		if(null == outRect) return;
		float width = getWidth()*scale;
		float height = getHeight()*scale;
		// Example: a 1000-pixel width gives 950-pixel children at x 25 for offset 0, 975 for
		// offset 1 and -1875 for offset -2, so most slots lie outside the view.
		float x = (getWidth()-width)/2+offset*width;
		float y = (getHeight()-height)/2;
		outRect.left = (int) x;
		outRect.top = (int) y;
		outRect.right = (int) (outRect.left+width);
		outRect.bottom = (int) (outRect.top+height);
	}
	
	private int wrapIndex(int count, int index, int offset) {
		int result = (index+offset)%count;
		// Java remainders keep the sign, so count 3, index 0, offset -2 gives -2, then 1 after
		// adding count.
		return (result<0)?(result+count):result;
	}
	
	private void rebuildViews() {
		if(null == adapter) return;
		// An adapter with no items leaves the current children in place.
		if(0>=adapter.getCount()) return;
		
		removeAllViews();
		// Offsets run from -2 to 2; with 3 items the indexes are 1, 2, 0, 1, 2, so an item can
		// appear twice.
		for(int i=0; i<visibleCount; i++) {
			addItemView(wrapIndex(adapter.getCount(), 0, i-centerIndex), true);
		}
		requestLayout();
	}

	void disableFocus() {
		this.setFocusableInTouchMode(false);
		this.setFocusable(false);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		Rect r = new Rect();
		for(int i=0; i<getChildCount(); i++) {
			View v = getChildAt(i);
			// Child i sits in slot i minus centerIndex, matching the order rebuildViews added
			// them.
			computeChildBounds(i-centerIndex, r);
			v.measure(View.MeasureSpec.makeMeasureSpec(r.width(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(r.height(), View.MeasureSpec.EXACTLY));
			v.layout(r.left, r.top, r.right, r.bottom);
		}
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		rebuildViews();
	}
}
