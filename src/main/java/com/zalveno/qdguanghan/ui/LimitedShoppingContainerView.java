/*
 * Pages through one ShoppingPageView per ContentProvider menu and reports the Back key or an
 * upward exit to a PageEventListener. Focus movement is kept inside the pages. setMenus drops the
 * old pages. The next setCurrentItem builds every page, installs PageAdapter, which only attaches
 * and detaches those prebuilt views, and refreshes the shown page. Each time scrolling settles the
 * current page is refreshed again, and each page selection is passed to the listener with -1 as
 * its second argument.
 */
package com.zalveno.qdguanghan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sdk.common.net.protocol.api.model.CategoryModel.ContentProvider;

/**
 * 限时抢购视图容器
 * 
 */
public class LimitedShoppingContainerView extends ViewPager {

	private List<ContentProvider> menus;
	/**
	 * Maps a menu position to its page and is PageAdapter's only data source, so its size is the
	 * page count.
	 */
	private Map<Integer, ShoppingPageView> pageViews = new HashMap<Integer, ShoppingPageView>();
	private LimitedShoppingLabelsView.PageEventListener eventListener;

	public LimitedShoppingContainerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPager();
	}

	/**
	 * 将焦点移动到上个控件
	 */
	private boolean moveFocusUp() {
		// findFocus may return this pager itself or a view below it; the loop below confirms that
		// a returned view really sits under this pager.
		android.view.View focused = findFocus();
		if (focused == this) {
			// No focused view, so the focus must be at the beginning.
			focused = null;
		} else if (focused != null) {
			// Make sure the view actually has the focus, not
			// just a parent of it.
			ViewParent parent = focused.getParent();
			// bad stays true unless the chain of ViewGroup parents reaches this pager.
			boolean bad = true;
			do {
				if (parent instanceof ViewGroup) {
					if (parent != this) {
						parent = parent.getParent();
					} else {
						bad = false;
						break;
					}
				} else {
					break;
				}
			} while (parent != null);
			if (bad) {
				// Focus lied. focus is not here.
				focused = null;
			}
		}

		android.view.View nextFocused = FocusFinder.getInstance().findNextFocus(
				this, focused, View.FOCUS_UP);
		// When nothing focusable lies above within the pager, the listener gets the current page
		// with FOCUS_UP and true consumes the key. False lets ViewPager's own key handling run.
		if (nextFocused == null || !isInContainer(nextFocused)) {
			// 如果控件位于当前容器外，把事件通知上层容器
			if (eventListener != null) {
				eventListener.onItemDown(getCurrentItem(),
						FOCUS_UP);
			}
			return true;
		}

		return false;
	}

	private void createPage(int pos) {
		ShoppingPageView layout = new ShoppingPageView(getContext(),
				menus.get(pos));
		pageViews.put(pos, layout);
	}

	/**
	 * Searches depth-first through non-focusable ViewGroups and returns the visible focusable view
	 * with the smallest window x. It returns null if the container is hidden or nothing qualifies.
	 */
	private android.view.View findLeftmostFocusable(ViewGroup container) {
		View candidate = null;
		int leftMost = Integer.MAX_VALUE;
		final int[] loc = new int[2];
		if (container.getVisibility() != android.view.View.VISIBLE) {
			return null;
		}

		if (container.isFocusable() && container != this) {
			// 如果容器本身是可获得焦点的，直接返回
			return container;
		}

		for (int i = 0; i < container.getChildCount(); i++) {
			View view = container.getChildAt(i);
			if (view.getVisibility() != android.view.View.VISIBLE) {
				continue;
			}

			if (!view.isFocusable()) {
				// 不可获得焦点的View递归找第一个可获取焦点
				if (view instanceof ViewGroup) {
					// The recursive result may be null, which the check below skips.
					view = findLeftmostFocusable((ViewGroup) view);
				} else {
					continue;
				}
			}
			if (view != null) {
				view.getLocationInWindow(loc);
				// The comparison is strict, so on a tie the earlier child wins. Example:
				// candidates at x 300 then 120 yield the one at 120.
				if (loc[0] < leftMost) {
					leftMost = loc[0];
					candidate = view;
				}
			}
		}
		return candidate;
	}

	private void initPager() {
		// The pager itself never takes focus, so focus lands on page content.
		setFocusable(false);
		setFocusableInTouchMode(false);
		setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
				// The page is refreshed only when scrolling is idle, so a swipe refreshes the
				// target page once and not during the drag.
				if (arg0 == ViewPager.SCROLL_STATE_IDLE) {
					int currentTab = getCurrentItem();
					refreshPage(currentTab);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
				if (eventListener != null) {
					eventListener.onItemSelected(arg0, -1);
				}
			}
		});
	}

	/**
	 * Starts from the view's parent, so passing this pager itself gives false.
	 */
	private boolean isInContainer(View view) {
		ViewParent parent = view.getParent();
		do {
			if (parent instanceof ViewGroup) {
				if (parent != this) {
					parent = parent.getParent();
				} else {
					return true;
				}
			} else {
				break;
			}
		} while (parent != null);
		return false;
	}

	private void refreshPage(int pos) {
		// Requires a page for pos in pageViews; setCurrentItem creates one for every menu
		// position.
		ShoppingPageView layout = pageViews.get(pos);
		layout.refresh();
	}

	public void setPageState(int position, int state) {
		// Positions at or past the page count are ignored, including every position before pages
		// exist.
		if (position >= pageViews.size()) {
			return;
		}
		View page = pageViews.get(position);
		if (page instanceof ShoppingPageView) {
			((ShoppingPageView) page).setState(state);
		}
	}

	/**
	 * 获得当前页内最左侧的可获得焦点的控件
	 */
	public android.view.View findFirstFocusable() {
		// Returns null until setCurrentItem has built the pages.
		if (pageViews.size() <= 0) {
			return null;
		}
		int currentTab = getCurrentItem();
		View currentView = pageViews.get(currentTab);
		if (currentView instanceof ViewGroup) {
			return findLeftmostFocusable((ViewGroup) currentView);
		} else {
			return null;
		}
	}

	/**
	 * Recursively climbs ViewGroup parents and is true if parent is child itself or any ancestor
	 * of it.
	 */
	public boolean isDescendant(View child, View parent) {
		if (child == parent) {
			return true;
		}
		ViewParent curParent = child.getParent();
		if (curParent instanceof ViewGroup) {
			return isDescendant((View) curParent, parent);
		}
		return false;
	}

	@Override
	public android.view.View focusSearch(android.view.View focused, int direction) {
		// A result outside this pager becomes null, so directional focus cannot leave it this way;
		// moveFocusUp reports the upward case to the listener instead.
		android.view.View rt = super.focusSearch(focused, direction);
		// 限制焦点只在当前容器移动
		if (rt == null || isDescendant(rt, this)) {
			return rt;
		}
		return null;
	}

	@Override
	public boolean executeKeyEvent(KeyEvent event) {
		boolean rt = false;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			// Back is consumed on key-down and reported to the listener as an upward exit from the
			// current page.
			case KeyEvent.KEYCODE_BACK:
				if (eventListener != null) {
					eventListener.onItemDown(getCurrentItem(),
							FOCUS_UP);
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_UP:
				// With no break, control falls into default, which only breaks; if rt is false the
				// event reaches ViewPager.executeKeyEvent.
				rt = moveFocusUp();
			default:
				break;
			}
		}
		if (rt) {
			return rt;
		}
		return super.executeKeyEvent(event);
	}

	@Override
	public void setCurrentItem(int i) {
		if (menus != null && menus.size() > 0) {
			// Pages are built only while none exist, that is on the first call after setMenus;
			// later calls just switch page.
			if (pageViews.size() == 0) {
				int menuSize = menus.size();
				// Example: with 5 menus and i 2, pages 2, 3, 4 and then 1, 0 are created. Each is
				// keyed by its own position, so the map ends up the same whatever the order.
				for (int m = i; m < menuSize; m++) {
					createPage(m);
				}

				for (int m = i - 1; m >= 0; m--) {
					createPage(m);
				}
				setAdapter(new PageAdapter());
			}
			super.setCurrentItem(i);
			refreshPage(i);
		}
	}

	public void setMenus(List<ContentProvider> menus) {
		// Removes the existing page views so the next setCurrentItem rebuilds them for the new
		// menus.
		pageViews.clear();
		removeAllViews();
		this.menus = menus;
	}

	public void setOnEventListener(
			LimitedShoppingLabelsView.PageEventListener eventListener) {
		this.eventListener = eventListener;
	}

	private class PageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(android.view.View arg0, Object arg1) {
			// Each page view is returned as its own key object, so identity comparison suffices.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Detaching leaves the page in pageViews, so instantiateItem can add the same view
			// back later.
			container.removeView(pageViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ShoppingPageView tmpLayout = pageViews.get(position);
			container.addView(tmpLayout);
			return tmpLayout;
		}

	}

}
