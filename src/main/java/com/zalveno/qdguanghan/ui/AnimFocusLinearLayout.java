package com.zalveno.qdguanghan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import com.zalveno.bylapps.R;
import com.zalveno.tvui.widget.FocusLinearLayout;

import app.dialog.ChildSelectListener;

public class AnimFocusLinearLayout extends FocusLinearLayout implements ChildSelectListener {
	/**
	 * setState is called before relayout so children can save their old left edge; slideIn is
	 * called after layout to animate from it.
	 */
	public interface SlideAnimatable {
		void setState(boolean isDeepMode);
		void slideIn();
	}
	private boolean toggled = false;
	
	// Runs the slide animation of every child once, before the next draw after relayout
	private void runSlideOnPreDraw() {
		final ViewTreeObserver ob = getViewTreeObserver();
		ob.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// A dead observer cannot have listeners removed; returning false skips this frame.
				if (ob.isAlive()) {
					// Removed first so the slide runs only once for each request.
					ob.removeOnPreDrawListener(this);
					for (int i = 0; i < getChildCount(); i++) {
						View v = getChildAt(i);
						if (v instanceof SlideAnimatable) {
							((SlideAnimatable) v).slideIn();
						}
					}
					return true;
				}
				return false;
			}
		});		
		// Forces layout so getLeft() in slideIn returns the new position.
		requestLayout();
	}
	
	public AnimFocusLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	private void initViews(Context context) {	
	}
	
	@Override
	public void onChildViewSelected(View item, boolean hasFocus) {
		if (item instanceof ChildSelectListener) {
			((ChildSelectListener) item).onChildViewSelected(item, hasFocus);
		}
		// A focus change only shows or hides the item's own label; the slides follow setState in
		// toggleAll, which saves the left edges they start from.
	}
	
	/**
	 * 移除应用管理和开机启动视图
	 */
	public void removeExtraViews() {
		removeView(findViewById(R.id.appManager));
		removeView(findViewById(R.id.boot_layout));
	}
	
	/**
	 * 切换所有子视图的状态
	 */
	public void toggleAll() {
		// All children receive the same flipped state.
		toggled = !toggled;
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			if (v instanceof SlideAnimatable) {
				((SlideAnimatable) v).setState(toggled);
			}
		}
		runSlideOnPreDraw();
	}
	
}
