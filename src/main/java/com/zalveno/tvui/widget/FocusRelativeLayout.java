/*
 * Keeps one selected child in a RelativeLayout and moves the selection with the D-pad. It asks the
 * selected child for focusSearch and accepts only results that are direct children. Each move or
 * focus change starts an animation: dispatchDraw scales the two children involved and slides the
 * highlight drawable from mStartRect to mEndRect over mMovingDuration, invalidating again until
 * the fraction reaches 1. At rest, drawFocus paints the shadow and highlight at mEndRect while the
 * layout has focus. getChildDrawingOrder draws the selected child last so its enlarged size
 * overlaps its neighbours, and each selection change updates the child's selected state and tells
 * the ChildSelectListener.
 */
package com.zalveno.tvui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import app.dialog.ChildSelectListener;

public class FocusRelativeLayout extends RelativeLayout {
	public FocusRelativeLayout(Context context) {
		super(context);
		init(context);
	}

	public FocusRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);		
		init(context);
	}
	
	public FocusRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/*
	 * Utility functions
	 **********************************************************************/
	private Rect padRect(Rect r, Rect p) {
		// Grows r outward by p on every side and returns a new Rect.
		return new Rect(r.left - p.left, r.top - p.top, r.right + p.right, r.bottom + p.bottom);
	}
	
	/**
	 * Returns the smallest rect covering all the arguments; at least one rect is required.
	 */
	private Rect unionRects(Rect ... rects) {
		int le = rects[0].left;
		int to = rects[0].top;
		int ri = rects[0].right;
		int bo = rects[0].bottom;
		for (Rect r : rects) {
			le = Math.min(le, r.left);
			to = Math.min(to, r.top);
			ri = Math.max(ri, r.right);
			bo = Math.max(bo, r.bottom);
		}
		return new Rect(le, to, ri, bo);
	}
	
	private void init(Context context) {
		setFocusable(true);
		setFocusableInTouchMode(true);
		// Without this, getChildDrawingOrder is not consulted.
		setChildrenDrawingOrderEnabled(true);
		// Every animation reuses both rects; mEndRect also keeps the resting highlight position
		// for drawFocus.
		mStartRect = new Rect();
		mEndRect = new Rect();
		
    }
	
	
	private Drawable mFocusHighlightDrawable = null;
    private Drawable mFocusShadowDrawable = null;
    private float mFocusScaleX = 1.0f;
    private float mFocusScaleY = 1.0f;
    /**
     * Index of the selected child, -1 for none.
     */
    private int mSelectedIndex = -1;
    /**
     * mGainedView holds the first argument of the running startFocusAnimation and is scaled back
     * to 1. mLostView holds the second and grows to the focus scale.
     */
    private View mGainedView = null;
    private View mLostView = null;
    private Rect mStartRect = null;
    private Rect mEndRect = null;
    private boolean mAnimating = false;
    /**
     * Default animation length; 0 or less makes the highlight jump at once.
     */
    private long mMovingDuration = 300; // milliseconds
    private long mAnimationStartTime = 0L;
    private ChildSelectListener mOnChildViewSelectedListener = null;
    private boolean mExcludePadding = false;
    
    private void drawFocus(Canvas canvas) {
    	// While animating, the animation draws its own highlight, so the resting one is skipped
    	// until it ends.
    	if (mAnimating) 
    		return;
    	
    	boolean selected = mSelectedIndex >= 0;
    	if (selected && hasFocus()) {
	    	// The shadow is drawn first so the highlight lands on top.
	    	drawDrawable(canvas, mEndRect, mFocusShadowDrawable);
	    	drawDrawable(canvas, mEndRect, mFocusHighlightDrawable);
    	}
    }
    
    private void drawDrawable(Canvas canvas, Rect rect, Drawable drawable) {
    	if (canvas == null)
    		return;
    	if (rect == null)
    		return;
    	if (drawable == null)
    		return;
    	
    	Rect padding = new Rect();
		drawable.getPadding(padding);
		Rect bounds = new Rect();
		bounds.left = rect.left - padding.left;
		bounds.top = rect.top - padding.top;
		bounds.right = rect.right + padding.right;
		bounds.bottom = rect.bottom + padding.bottom;
		drawable.setBounds(bounds);
		drawable.draw(canvas);
    }
    
    private void scaleRect(Rect rect, float scaleX, float scaleY) {
    	if (rect == null)
    		return;
    	// Expands the rect evenly about its centre: 100 pixels wide with scale 1.5 gives distX 25
    	// and a 150-pixel-wide rect.
    	int distX = (int) ((rect.right - rect.left) * (scaleX - 1) / 2);
    	int distY = (int) ((rect.bottom - rect.top) * (scaleY - 1) / 2);
    	rect.left -= distX;
    	rect.right += distX;
    	rect.top -= distY;
    	rect.bottom += distY;
    }
    
    private void interpolateRect(Rect dst, Rect src1, Rect src2, float f) {
    	// f 0 gives src1 and f 1 gives src2; each edge is truncated to an int.
    	dst.left = (int) (src1.left + (src2.left - src1.left) * f);
		dst.top = (int) (src1.top + (src2.top - src1.top) * f);
		dst.right = (int) (src1.right + (src2.right - src1.right) * f);
		dst.bottom = (int) (src1.bottom + (src2.bottom - src1.bottom) * f);
    }
    
    @SuppressLint("NewApi")
	private void setScaleFraction(View view, float scaleX, float scaleY, float f) {
    	if (view == null)
    		return;
    	// At f 0 the view has the full focus scale and at f 1 its normal size; with scale 1.2 and
    	// f 0.5 it is 1.1.
    	view.setScaleX(1 + (scaleX - 1) * (1 - f));
    	view.setScaleY(1 + (scaleY - 1) * (1 - f));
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
		// Moves each edge inward by the child's own padding.
		if (mExcludePadding) {
			rect.left += view.getPaddingLeft();
			rect.top += view.getPaddingTop();
			rect.right -= view.getPaddingRight();
			rect.bottom -= view.getPaddingBottom();
		}
    }
    
    @SuppressLint("NewApi")
	private void startFocusAnimation(View gainedView, View lostView) {
    	if (gainedView == null && lostView == null)
    		return;
    	
    	// Starting a new animation before the old one ends snaps the old views to their final
    	// scales, so none is left part-way.
    	if (mAnimating) {
	    	if (mGainedView != null) {
	    		mGainedView.setScaleX(1.0f);
	    		mGainedView.setScaleY(1.0f);
	    	}
	    	if (mLostView != null) {
	    		mLostView.setScaleX(mFocusScaleX);
	    		mLostView.setScaleY(mFocusScaleY);
	    	}
    	}
  	
    	mGainedView = gainedView;
    	mLostView = lostView;
    	mAnimationStartTime = System.currentTimeMillis();
    	mAnimating = true;
    	
    	// The start rect is the first view's bounds scaled up, or the second view's plain bounds
    	// when there is no first view. The end rect mirrors this, so the highlight grows or
    	// shrinks in place when only one view takes part.
    	if (mGainedView != null) {
    		getViewBounds(mGainedView, mStartRect);
    		scaleRect(mStartRect, mFocusScaleX, mFocusScaleY);
    	} else {
    		getViewBounds(mLostView, mStartRect);
    	}
    	if (mLostView != null) {
    		getViewBounds(mLostView, mEndRect);
    		scaleRect(mEndRect, mFocusScaleX, mFocusScaleY);
    	} else {
    		getViewBounds(mGainedView, mEndRect);
    	}
    	
    	// The invalidate triggers dispatchDraw, which runs the frames.
    	postInvalidate();
    }
    
    private void resetAnimation() {
    	mGainedView = null;
    	mLostView = null;
    	mAnimationStartTime = -1;
    	mAnimating = false;
    }
    
    private void drawAnimation(Canvas canvas) {
    	if (mAnimating) {
    		long elapsed = System.currentTimeMillis() - mAnimationStartTime;
    		float f;
    		// For example, 150 ms into a 300 ms animation gives f 0.5; elapsed times past the
    		// duration are clamped to 1.
    		if (0 < mMovingDuration)
    			f = (float) elapsed / (float) mMovingDuration;
    		else
    			f = 1;
    		if (1 < f)
    			f = 1;
    		
    		// As f runs to 1, the first view shrinks toward normal size while the second grows
    		// toward the focus scale.
    		if (mGainedView != null)
    			setScaleFraction(mGainedView, mFocusScaleX, mFocusScaleY, f);
    		if (mLostView != null)
    			setScaleFraction(mLostView, mFocusScaleX, mFocusScaleY, 1 - f);
    		Rect rect = new Rect();
    		interpolateRect(rect, mStartRect, mEndRect, f);
    		drawDrawable(canvas, rect, mFocusHighlightDrawable);
    		// Once the animation completes its state is cleared, but one more invalidate follows
    		// so drawFocus can paint the resting highlight at mEndRect.
    		if(f >= 1){
    			resetAnimation();
    		}
    		
        	Rect padding = new Rect();
        	// Only the area the highlight crossed is redrawn, widened by the shadow's padding or,
        	// without a shadow, by the highlight's.
        	Rect updateRect = unionRects(mStartRect, mEndRect);
        	
        	if (mFocusShadowDrawable != null) {
        		mFocusShadowDrawable.getPadding(padding);
        		updateRect = padRect(updateRect, padding);
        	} else if (mFocusHighlightDrawable != null) {
        		mFocusHighlightDrawable.getPadding(padding);
        		updateRect = padRect(updateRect, padding);
        	}
        	
        	postInvalidate(updateRect.left, updateRect.top, updateRect.right, updateRect.bottom);
    	}
    }
    
    protected int getFirstVisibleIndex() {
    	// Returns the index of the leftmost visible child. It is 0 when no child is visible, and
    	// the lowest index wins a tie.
    	int le = Integer.MAX_VALUE;
    	int i = 0;
    	for (int j = 0; j < getChildCount(); j++) {
    		View view = getChildAt(j);
    		if (view.getVisibility() != View.VISIBLE)
    			continue;
    		
    		int x = view.getLeft();
    		if (x < le) {
    			le = x;
    			i = j;
    		}
    	}
    	return i;
    }
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		drawAnimation(canvas);
		drawFocus(canvas);
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// Swaps the selected child with the last slot. With 4 children and selection 1, the order
		// is 0, 3, 2, 1, so the selected child is drawn on top.
		if (mSelectedIndex >= 0) {
			if (i < childCount - 1) {
				if (mSelectedIndex == i) {
					i = childCount - 1;
				}
			} else {
				i = mSelectedIndex;
			}
		}
		return i;
	}
	
	public View getSelectedView() {
		return getChildAt(mSelectedIndex);
	}
	
	protected int getSelectedViewIndex() {
		return mSelectedIndex;
	}
	
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		Log.i("test", "======== onFocusChanged gainFocus:"+gainFocus);
		if(true == gainFocus){
			// The first focus selects the leftmost visible child. The highlight then grows onto
			// the selection, and losing focus shrinks it away.
			if(-1 == getSelectedViewIndex()){
				setSelectedViewIndex(getFirstVisibleIndex());
			}
			View newView = getSelectedView();
			startFocusAnimation(null, newView);
			
			notifySelected(newView, true);
		}else{
			View oldView = getSelectedView();
			startFocusAnimation(oldView, null);
			
			notifySelected(oldView, false);
		}
		
		super.onFocusChanged(gainFocus,direction,previouslyFocusedRect);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		// Marks that a key went down here, so onKeyUp clicks only for a press that began on this
		// view.
		mPressed = true;
		View curr = getSelectedView();
		View next = null;
		// With no selection nothing moves, and centre or enter never move.
		if (curr != null) switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			next = curr.focusSearch(FOCUS_UP);
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			next = curr.focusSearch(FOCUS_RIGHT);
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			next = curr.focusSearch(FOCUS_DOWN);
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			next = curr.focusSearch(FOCUS_LEFT);
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
		default:
			break;
		}
		
		Log.i("test", "curr: "+mSelectedIndex);
		boolean flag = false;
		// Only direct children are accepted; any other key goes to RelativeLayout, so focus may
		// leave this layout.
		if (next != null && next.getParent() == this) {
			// The animation is set up before the index changes, and the old child is deselected
			// before the new one is selected.
			startFocusAnimation(curr, next);
			setSelectedViewIndex(indexOfChild(next));
			notifySelected(curr, false);
			notifySelected(next, true);
			flag = true;
		} else {
			Log.i("test", "next: "+mSelectedIndex);
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	private boolean mPressed;
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		View sv = getSelectedView();
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			// Centre or enter clicks the selected child only if the matching key down arrived
			// here; mPressed is cleared after every key.
			if (mPressed && sv != null)
				sv.performClick();
		}
		mPressed = false;
		return super.onKeyUp(keyCode, event);
	}

	public void setFocusHighlightDrawable(int res) {
    	mFocusHighlightDrawable = getContext().getResources().getDrawable(res);
    }
    
	public void setFocusMovingDuration(long millisec) {
    	mMovingDuration = millisec;
    }
    
    public void setFocusShadowDrawable(int res) {
    	mFocusShadowDrawable = getContext().getResources().getDrawable(res);
    }  
    
	public void setOnChildViewSelectedListener(ChildSelectListener l) {
		mOnChildViewSelectedListener = l;
	}

	/**
	 * The child's own selected state follows the selection, then the listener is told.
	 */
	private void notifySelected(View view, boolean selected) {
		if (view != null) {
			view.setSelected(selected);
		}
		if (mOnChildViewSelectedListener != null) {
			mOnChildViewSelectedListener.onChildViewSelected(view, selected);
		}
	}
	
	protected void setSelectedViewIndex(int index) {
		mSelectedIndex = index;
	}

	/**
	 * The new scale takes effect when the next animation starts; a view already scaled keeps its
	 * scale until then.
	 */
	public void setFocusScale(float scaleX, float scaleY) {
		mFocusScaleX = scaleX;
		mFocusScaleY = scaleY;
	}

	/**
	 * When true the highlight is drawn around the child's content, inside its padding.
	 */
	public void setExcludePadding(boolean exclude) {
		mExcludePadding = exclude;
	}

	/**
	 * Selects view (null for none, so the next focus picks the leftmost child) and gives the old
	 * selection its normal size back.
	 */
	public void setSelectedView(View view) {
		View old = getSelectedView();
		if (old != null) {
			old.setScaleX(1.0f);
			old.setScaleY(1.0f);
			old.setSelected(false);
		}
		// indexOfChild gives -1 for null or a non-child, which clears the selection.
		setSelectedViewIndex(indexOfChild(view));
		if (view != null && hasFocus()) {
			view.setSelected(true);
		}
	}

	/**
	 * Puts the highlight onto the selected child (the leftmost one if none is selected), e.g.
	 * after requestFocus.
	 */
	public void refreshFocus() {
		if (-1 == getSelectedViewIndex()) {
			setSelectedViewIndex(getFirstVisibleIndex());
		}
		if (hasFocus()) {
			startFocusAnimation(null, getSelectedView());
		} else {
			invalidate();
		}
	}
}
