/*
 * A ViewPager whose D-pad handling follows per-page focus rules and whose page scroll can use a
 * fixed duration. executeKeyEvent looks up the rules added by addFocusRule for the current page:
 * an in key is refused, and an out key goes to moveFocusByRule. moveFocusByRule moves focus inside
 * the page, or turns the page through moveNext or movePrevious. Those two share wrapPending, so a
 * jump from page 0 to page 2 is undone by the next backward move. setDuration only takes effect
 * once setScrollInterpolator has installed the scroller that reads it.
 */
package com.zalveno.qdguanghan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ExViewPager extends ViewPager {
	/**
	 * A rule for one page, where -1 means unset. Directions with no D-pad key get key code 0.
	 */
	class FocusRule {
		int page = -1;
		int inDirection = -1;
		int outDirection = -1;
		int inKeyCode = -1;
		int outKeyCode = -1;
	}

	class FixedDurationScroller extends Scroller {

		public FixedDurationScroller(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy) {
			super.startScroll(startX, startY, dx, dy);
		}

		/**
		 * A duration of 0 keeps the duration ViewPager asked for; any other value replaces it for
		 * every animated page change.
		 */
		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			super.startScroll(startX, startY, dx, dy, (ExViewPager.this.duration == 0 ? duration
					: ExViewPager.this.duration));
		}
	}

	// 返回包含该视图的页面容器（本控件的直接子视图），找不到时返回null
	private View getChildContaining(View view) {
		ViewGroup ret = null;
		for (ViewParent parent = view.getParent(); parent instanceof ViewGroup; parent = parent.getParent()) {
			if (parent == this) {
				// ret is the ancestor just below the pager, that is, the page. A view whose parent
				// is the pager itself yields null.
				return ret;
			}
			ret = (ViewGroup) parent;
		}
		return null;
	}

	private int duration = 0;

	private FixedDurationScroller scroller = null;

	private List<FocusRule> focusRules = new ArrayList<FocusRule>();

	private boolean wrapPending = false;

	public ExViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addFocusRule(int page, int inDirection, int outDirection) {
		FocusRule rule = new FocusRule();
		rule.page = page;
		rule.inDirection = inDirection;
		rule.inKeyCode = toKeyCode(inDirection);
		rule.outDirection = outDirection;
		rule.outKeyCode = toKeyCode(outDirection);
		focusRules.add(rule);
	}

	public int getDuration() {
		return duration;
	}

	public boolean moveFocusByRule(FocusRule rule) {
		// Focus held by the pager itself, or by a view outside it, counts as no focus, so
		// FocusFinder searches from the pager's own edge.
		View currFocused = findFocus();
		if (currFocused == this) {
			currFocused = null;
		} else {
			if (currFocused != null) {
				boolean isChild = false;
				for (ViewParent parent = currFocused.getParent();; parent = parent.getParent()) {
					if ((parent instanceof ViewGroup)) {
						if (parent == this) {
							isChild = true;
							break;
						}
					} else {
						break;
					}
				}
				if (!isChild) {
					currFocused = null;
				}
			}
		}
		boolean focused = false;
		View nextFocus = FocusFinder.getInstance().findNextFocus(this, currFocused,
				rule.outDirection);
		if ((null != nextFocus) && (nextFocus != currFocused)) {
			// From no focus, or on the same page: only move focus. Other page: turn the page instead
			// of jumping into it.
			if (currFocused == null || getChildContaining(nextFocus) == getChildContaining(currFocused)) {
				focused = nextFocus.requestFocus();// 焦点在同页时微调焦点
			} else {// 焦点不在同页
				// Only down and up turn pages here; other directions leave focus where it is and
				// return false.
				switch (rule.outDirection) {
				case View.FOCUS_DOWN:
					focused = moveNext(rule);
					break;
				case View.FOCUS_UP:
					focused = movePrevious();
					break;
				default:
					break;
				}
			}
		} else {// 翻页
			switch (rule.outDirection) {
			case View.FOCUS_DOWN:
			case View.FOCUS_FORWARD:
				focused = moveNext(rule);
				break;
			case View.FOCUS_UP:
			case View.FOCUS_BACKWARD:
				focused = movePrevious();
				break;
			default:
				break;
			}
		}
		return focused;
	}

	boolean moveNext(FocusRule rule) {
		int currPage = getCurrentItem();
		PagerAdapter adapter = getAdapter();
		if ((null != adapter) && (currPage < adapter.getCount() - 1)) {
			// With exactly three pages, a move from page 0 under a rule with no in-direction skips
			// straight to page 2 and sets wrapPending.
			if ((currPage == 0 && adapter.getCount() == 3) && (rule.inDirection == -1)) {
				wrapPending = true;
				setCurrentItem(2, true);
			} else {
				setCurrentItem(currPage + 1, true);
			}
			return true;
		}
		return false;
	}

	boolean movePrevious() {
		int currPage = getCurrentItem();
		if (currPage > 0) {
			// After that skip, going back from page 2 returns to page 0 rather than page 1. On
			// page 0 nothing moves and false is returned.
			if (wrapPending) {
				wrapPending = false;
				setCurrentItem(0, true);
			} else {
				setCurrentItem(currPage - 1, true);
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean executeKeyEvent(KeyEvent event) {
		// Only key-down events are matched, rules are checked in the order added, and the first
		// match wins. Returning false for an in key leaves the event unconsumed instead of letting
		// ViewPager page on it.
		if (KeyEvent.ACTION_DOWN == event.getAction()) {
			int keyCode = event.getKeyCode();
			int currPage = getCurrentItem();
			for (FocusRule rule : focusRules) {
				if (rule.page != currPage) {
					continue;
				}
				if (rule.inKeyCode == keyCode) {
					return false;
				}
				if (rule.outKeyCode == keyCode) {
					return moveFocusByRule(rule);
				}
			}
		}
		return super.executeKeyEvent(event);
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setScrollInterpolator(Interpolator interpolator) {
		this.scroller = new FixedDurationScroller(this.getContext(), interpolator);
        try {
			// Replaces ViewPager's private mScroller by reflection. If that fails, the trace is
			// printed and the stock scroller, which ignores duration, stays in use.
			Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
			scrollerField.setAccessible(true);
			scrollerField.set(this, this.scroller);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Directions such as FOCUS_FORWARD map to 0, so a rule using them matches no D-pad key.
	 */
	private int toKeyCode(int direction) {
		int keyCode = 0;
		switch (direction) {
		case View.FOCUS_RIGHT:
			keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
			break;
		case View.FOCUS_DOWN:
			keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
			break;
		case View.FOCUS_LEFT:
			keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
			break;
		case View.FOCUS_UP:
			keyCode = KeyEvent.KEYCODE_DPAD_UP;
			break;
		}
		return keyCode;
	}

}
