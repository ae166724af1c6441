package com.zalveno.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView for remote-control focus. In place of the list selector, while the list has focus a
 * focus frame over its shadow is drawn around the view with the focus view id inside the selected
 * row (the whole row if it has none); when the selection moves, the frame slides there, a third
 * of the remaining way per frame at the frame rate. A DLBListAdapter's listener is made the
 * list's item-selected listener.
 */
public class DLBListView extends ListView {
	private Drawable focusDrawable;
	private Drawable shadowDrawable;
	private int focusViewId = View.NO_ID;
	private int frameRate = 30;

	private final Rect frameRect = new Rect();
	private final Rect targetRect = new Rect();
	private final Rect padding = new Rect();
	private boolean framePlaced = false;

	public DLBListView(Context context) {
		super(context);
		init();
	}

	public DLBListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setSelector(new ColorDrawable(0));
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		if (adapter instanceof DLBListAdapter) {
			setOnItemSelectedListener(((DLBListAdapter) adapter).getOnItemSelectedListener());
		}
	}

	public void setFocusResId(int res) {
		focusDrawable = res == 0 ? null : getContext().getDrawable(res);
		invalidate();
	}

	public void setFocusShadowResId(int res) {
		shadowDrawable = res == 0 ? null : getContext().getDrawable(res);
		invalidate();
	}

	public void setFocusViewId(int id) {
		focusViewId = id;
		invalidate();
	}

	/**
	 * @param fps frames per second of the frame's slide
	 */
	public void setFrameRate(int fps) {
		frameRate = Math.max(1, fps);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		View row = getSelectedView();
		if (!hasFocus() || row == null) {
			framePlaced = false;
			return;
		}
		View target = focusViewId == View.NO_ID ? null : row.findViewById(focusViewId);
		if (target == null) {
			target = row;
		}
		target.getDrawingRect(targetRect);
		offsetDescendantRectToMyCoords(target, targetRect);
		if (!framePlaced) {
			frameRect.set(targetRect);
			framePlaced = true;
		} else if (!frameRect.equals(targetRect)) {
			frameRect.left += step(targetRect.left - frameRect.left);
			frameRect.top += step(targetRect.top - frameRect.top);
			frameRect.right += step(targetRect.right - frameRect.right);
			frameRect.bottom += step(targetRect.bottom - frameRect.bottom);
			postInvalidateDelayed(1000 / frameRate);
		}
		drawFrame(canvas, shadowDrawable);
		drawFrame(canvas, focusDrawable);
	}

	private static int step(int distance) {
		return Math.abs(distance) < 3 ? distance : distance / 3;
	}

	/**
	 * The drawable's padding lies outside the frame, so its visible edge meets the view.
	 */
	private void drawFrame(Canvas canvas, Drawable drawable) {
		if (drawable == null) {
			return;
		}
		padding.setEmpty();
		drawable.getPadding(padding);
		drawable.setBounds(frameRect.left - padding.left, frameRect.top - padding.top,
				frameRect.right + padding.right, frameRect.bottom + padding.bottom);
		drawable.draw(canvas);
	}
}
