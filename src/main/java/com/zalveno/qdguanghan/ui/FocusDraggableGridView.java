/*
 * A focus grid that, while move mode is armed, lets D-pad keys swap the selected item with its
 * neighbour. onKeyDown works out the target position and lets FocusGridView move the selection. It
 * then slides the two cells past each other and, when the first slide ends, swaps the items in the
 * DragGridAdapter and refreshes. setFromIndex arms move mode and setToIndex disarms it; the from
 * and to indices and views are only stored for callers. The adapter is cast to DragGridAdapter and
 * the cells to SelectItemView.
 */
package com.zalveno.qdguanghan.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import com.zalveno.qdguanghan.page.grid.drag.DragGridAdapter;
import com.zalveno.qdguanghan.page.item.ResolveInfoItem.SelectItemView;
import com.zalveno.tvui.widget.FocusGridView;

import java.util.Collections;

public class FocusDraggableGridView extends FocusGridView {
	private View toView;
	private View fromView;

	public FocusDraggableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initMoveDuration();
	}

	/**
	 * The focus highlight moves between cells in 100 ms, the same time as the swap slide.
	 */
	public void initMoveDuration() {
		this.setFocusMovingDuration(100);
	}

	private boolean readyMove = false;

	private int fromIndex = -1;

	private int toIndex = -1;

	public int getFromIndex() {
		return fromIndex;
	}

	public View getFromView() {
		return fromView;
	}

	public int getToIndex() {
		return toIndex;
	}

	public View getToView() {
		return toView;
	}

	public boolean isReadyMove() {
		return readyMove;
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	@Override
	public synchronized boolean onKeyDown(int keyCode, KeyEvent event) {
		int currentPostion = getSelectedItemPosition();
		int tmpToIndex = -1;
		int column = this.getNumColumns();
		if (readyMove) {
			// Positions are used directly as child indexes. Example with 7 children in 3 columns:
			// row is 3 and lastRowCount is 1.
			int row = this.getChildCount() / column + (this.getChildCount() % column == 0 ? 0 : 1);
			int lastRowCount = (int) (this.getChildCount() % column);
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				// Blocked at the last column or on the last item; position 2 in 3 columns stays
				// put.
				if (currentPostion % column != getNumColumns() - 1
						&& currentPostion < this.getChildCount() - 1) {
					tmpToIndex = currentPostion + 1;
				} else {
					tmpToIndex = -1;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (currentPostion % column != 0 && currentPostion > 0) {
					tmpToIndex = currentPostion - 1;
				} else {
					tmpToIndex = -1;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				// Position 1 in 3 columns gives -2, which is reset to -1 so no swap happens.
				tmpToIndex = currentPostion - column;
				if (tmpToIndex < 0) {
					tmpToIndex = -1;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				// Moves straight down when a cell exists below. From the row above a short last
				// row, such as positions 4 and 5 of 7 in 3 columns, the target is the last item 6.
				// Items already in the last row do not move.
				if (currentPostion >= 0 && currentPostion + column < this.getChildCount()) {
					tmpToIndex = currentPostion + column;
				} else if (row > 1 && lastRowCount > 0 && this.getChildCount() - column <= currentPostion
						&& currentPostion < this.getChildCount() - lastRowCount) {
					tmpToIndex = (this.getChildCount() - 1);
				} else {
					tmpToIndex = -1;
				}
				break;
			}
		}
		// The superclass moves the selection first for every key, and its result is what this
		// method returns.
		boolean ifSuperOnFocus = super.onKeyDown(keyCode, event);

		if (tmpToIndex != -1) {
			View viewRemove = getChildAt(currentPostion);
			View viewAdd = getChildAt(tmpToIndex);
			((SelectItemView) viewAdd).setHighlighted(true);
			((SelectItemView) viewAdd).setHighlighted(false);
			float viewRemoveX = viewRemove.getX();
			float viewRemoveY = viewRemove.getY();
			float viewAddX = viewAdd.getX();
			float viewAddY = viewAdd.getY();
			int viewRemoveLeft = viewRemove.getLeft();
			int viewRemoveRight = viewRemove.getRight();
			int viewRemoveTop = viewRemove.getTop();
			int viewRemoveBottom = viewRemove.getBottom();
			int viewAddLeft = viewAdd.getLeft();
			int viewAddRight = viewAdd.getRight();
			int viewAddTop = viewAdd.getTop();
			int viewAddBottom = viewAdd.getBottom();
			// Each cell slides by the offset between the two, so both end on the other's spot.
			// Cells at x 0 and 200 slide by +200 and -200.
			TranslateAnimation amin1 = new TranslateAnimation(0, (viewAddX - viewRemoveX), 0,
					(viewAddY - viewRemoveY));

			amin1.setInterpolator(new LinearInterpolator());
			amin1.setDuration(100);
			final int toPosition = tmpToIndex;
			amin1.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Only the first animation swaps the data, and notifyDataSetChanged redraws
					// the cells at their new positions once the slide is done.
					Collections.swap(
							((DragGridAdapter) FocusDraggableGridView.this.getAdapter())
									.getItems(), currentPostion, toPosition);

					((DragGridAdapter) FocusDraggableGridView.this.getAdapter())
							.notifyDataSetChanged();
				}
			});
			viewRemove.startAnimation(amin1);

			TranslateAnimation amin2 = new TranslateAnimation(0, (viewRemoveX - viewAddX),
					0, (viewRemoveY - viewAddY));
			amin2.setInterpolator(new LinearInterpolator());
			amin2.setDuration(100);

			amin2.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
			viewAdd.startAnimation(amin2);
		}

		return ifSuperOnFocus;

	}

	public void setFromIndex(int fromIndex) {
		setReadyMove(true);
		this.fromIndex = fromIndex;
	}

	public void setFromView(View fromView) {
		this.fromView = fromView;
	}

	public void setReadyMove(boolean readyMove) {
		this.readyMove = readyMove;
	}

	/**
	 * Storing the target also ends move mode, so further keys only move the selection.
	 */
	public void setToIndex(int toIndex) {
		setReadyMove(false);
		this.toIndex = toIndex;
	}

	public void setToView(View toView) {
		this.toView = toView;
	}
}
