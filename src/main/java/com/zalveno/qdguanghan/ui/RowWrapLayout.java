/*
 * Flows children left to right and starts a new row when a child would pass the right padding
 * edge. onMeasure and onLayout apply the same wrap rule, so the measured height matches the
 * laid-out rows. The horizontal and vertical gaps come from styled attributes.
 */
package com.zalveno.qdguanghan.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import app.config.ResourceIds;

public class RowWrapLayout extends LinearLayout {
	private int verticalSpacing;
	private int horizontalSpacing;

	public RowWrapLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.tabIcons);
		// Both gaps default to 0 and are read by index from the ResourceIds.tabIcons array.
		verticalSpacing = a.getDimensionPixelOffset(1, 0);
		horizontalSpacing = a.getDimensionPixelOffset(0, 0);
		a.recycle();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		int left = getPaddingLeft();
		// top holds the bottom edge of the current row; each child is placed upward from it by its
		// own height.
		int top = 0;
		int right = 0;
		int bottom = 0;
		for (int i = 0; i < count; ++i) {
			View v = getChildAt(i);
			int w = v.getMeasuredWidth();
			int h = v.getMeasuredHeight();
			right = left + w;
			if (0 == i) {
				// The first child's height sets the first row's bottom; top padding is not added.
				top += h;
			}
			bottom = top;

			// Wrap to a new row when the child would pass the right edge.
			if (right > r - l - getPaddingRight() && 0 != i) {
				right = getPaddingLeft() + w;
				top += verticalSpacing + h;
				bottom = top;
			}
			v.layout(right - w, top - h, right, bottom);
			left = right + horizontalSpacing;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getChildCount();
		int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight();
		int left = getPaddingLeft();
		int totalHeight = 0;
		int right = left;
		for (int i = 0; i < count; ++i) {
			View v = getChildAt(i);
			// Measuring with 0 specs lets each child take its unconstrained size.
			v.measure(0, 0);
			int w = v.getMeasuredWidth();
			int h = v.getMeasuredHeight();
			right += w;
			if (0 == i) {
				totalHeight += h;
			}
			// Same threshold as onLayout: right starts at the left padding and width excludes the
			// right padding.
			if (right > width && 0 != i) {
				right = left + w;
				// Height grows by the gap plus the height of the child that starts each new row.
				totalHeight += verticalSpacing + h;
			}
			right += horizontalSpacing;
		}
		setMeasuredDimension(widthMeasureSpec, totalHeight);

	}
}
