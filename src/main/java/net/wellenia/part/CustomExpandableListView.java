/*
 * An expandable list that enlarges the selected row and sends focus and selection events on to an
 * optional listener. On each selection, every attached child tagged as zoomed is scaled back from
 * 1.1 to 1. The newly selected visible child is then scaled up to 1.1 and held there with
 * fill-after, tagged "1", and its position is remembered. When the list gains or loses focus, the
 * event is passed to that remembered row and reported to the listener.
 */
package net.wellenia.part;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.zalveno.bylapps.R;

import common.app.util.AnimationFactory;

public class CustomExpandableListView extends ExpandableListView
		implements AdapterView.OnItemSelectedListener {

	/**
	 * Adapter position of the row last enlarged by onItemSelected; it starts at 0, so focus that
	 * enters the list before any selection targets the first row.
	 */
	private int selectedPosition = 0;
	private CustomOnItemSelectListener mListener;

	public CustomExpandableListView(Context context, AttributeSet attr) {
		super(context, attr);
		this.setOnItemSelectedListener(this);
	}

	/**
	 * Shrinks each attached child whose key_zoomed tag is "1" back to normal size and resets the
	 * tag to "0", so after a selection at most one row stays enlarged.
	 */
	private void clearZoom() {
		for (int i = 0; i < this.getChildCount(); i++) {
			View view = this.getChildAt(i);
			String isZoomed = (String) view.getTag(R.id.key_zoomed);
			if (isZoomed != null && isZoomed.equals("1")) {
				Animation scaleAnim = AnimationFactory.createScaleAnimation(1.1f,
						1f, 1.1f, 1f, 200);
				scaleAnim.setFillAfter(true);
				view.startAnimation(scaleAnim);
				view.setTag(R.id.key_zoomed, "0");
			}
		}
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		// The adapter position becomes a child index by subtracting the first visible position:
		// with selectedPosition 7 and first visible 5 this reads child 2, and it is null when that
		// row is off-screen.
		View v = this.getChildAt(this.selectedPosition
				- this.getFirstVisiblePosition());
		if (gainFocus) {
			if (v != null) {
				v.requestFocus();
				if(mListener != null) {
					mListener.onChildFocused(v);
				}
				
				// Returning here skips the list's own focus handling, because focus was handed to
				// the row.
				return;
			}
		} else if (v != null) {
			if(mListener != null) {
				mListener.onChildUnfocused(v);
				// Without a listener, losing focus falls through to the default handling.
				return;
			}
		}

		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		clearZoom();

		View tmpSelectedView = this.getChildAt(position
				- this.getFirstVisiblePosition());
		if (tmpSelectedView != null) {
			Animation scaleAnim = AnimationFactory.createScaleAnimation(1f,
					1.1f, 1f, 1.1f, 200);
			scaleAnim.setFillAfter(true);
			tmpSelectedView.startAnimation(scaleAnim);
			tmpSelectedView.setTag(R.id.key_zoomed, "1");
			// The remembered position changes only when the selected row is attached, but the
			// listener is told in either case.
			selectedPosition = position;
		}
		if (mListener != null) {
			mListener.onItemSelected(parent, view, position, id);
		}

	}

	public void onNothingSelected(AdapterView<?> parent) {
		clearZoom();
		if (mListener != null) {
			mListener.onNothingSelected(parent);
		}

	}

	public interface CustomOnItemSelectListener {
		public void onChildUnfocused(View child);

		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id);

		public void onNothingSelected(AdapterView<?> parent);

		void onChildFocused(View v);
	}

	public void setCustomOnItemSelectListener(CustomOnItemSelectListener listener) {
		mListener = listener;
	}
}
