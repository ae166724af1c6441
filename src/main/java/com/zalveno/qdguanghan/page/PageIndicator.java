/*
 * A horizontally scrolling tab strip. Each added Page contributes its indicator item's view to an
 * inner FocusLinearLayout, which reports selections back through onChildViewSelected. A selection
 * dims the text of the other MenuItemView tabs, moves the attached ViewPager to the tab's child
 * index, and scrolls the strip so the tab stays clear of the edges. Because the child index is
 * used as the pager position, pages must be added in pager order. Focus changes swap the highlight
 * drawable and are forwarded to the optional OnGainFocusListener.
 */
package com.zalveno.qdguanghan.page;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.page.item.MenuItem.MenuItemView;
import com.zalveno.tvui.widget.FocusLinearLayout;

import app.dialog.ChildSelectListener;

import java.util.ArrayList;

public class PageIndicator extends HorizontalScrollView implements ChildSelectListener {

	public interface OnGainFocusListener {
		void onGainFocus(boolean gainFocus);
	}

	private int focusDrawableRes;
	private OnGainFocusListener gainFocusListener;
	private FocusLinearLayout indicatorLayout;
	/**
	 * Distance in pixels from a visible edge that triggers scrolling. Both thresholds and both
	 * paddings start at the d_40dp dimension.
	 */
	private float leftThreshold;
	private int leftPadding;
	private ArrayList<Page> pageItems = new ArrayList<Page>();
	private float rightThreshold;
	private int rightPadding;
	private ViewPager viewPager;
	/**
	 * Last MenuItemView reported by onChildViewSelected; the focus listener shows it at full
	 * alpha.
	 */
	MenuItemView selectedTab;

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private View createTabView(Page page) {
		View view = page.getPageIndicatorItem().getView(-1, null);
		return view;
	}

	private void init(Context context) {
		int padding = getResources().getDimensionPixelSize(R.dimen.d_40dp);
		this.leftThreshold = padding;
		this.rightThreshold = this.leftThreshold;

		this.leftPadding = padding;
		this.rightPadding = padding;

		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);

		this.focusDrawableRes = R.drawable.button_focus_highlight;

		this.indicatorLayout = new FocusLinearLayout(context);
		this.indicatorLayout.setKeepFocus(true);
		this.indicatorLayout.setOnChildViewSelectedListener(this);
		this.indicatorLayout.setFocusMovingDuration(50);
		this.indicatorLayout.setFocusScale(1.0F, 1.0F);
		this.indicatorLayout.setPadding(this.leftPadding, 0, this.rightPadding, 0);
		this.indicatorLayout.setOrientation(LinearLayout.HORIZONTAL);
		// No highlight is drawn until the strip gains focus. The focus listener then sets
		// focusDrawableRes, or a transparent image when focus is lost.
		this.indicatorLayout.setFocusHighlightDrawable(0);
		this.indicatorLayout.setDrawFocusOnTop(false);
		this.indicatorLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// 哪一个tab选中了，那么其他的tab全部设置为0.5的透明度，未选中的tab设置为半透
				for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
					View tab = indicatorLayout.getChildAt(i);
					if (tab instanceof MenuItemView) {
						MenuItemView view = (MenuItemView) tab;
						if (view == selectedTab) {
							view.getTextView().setAlpha(1.0f);
							view.getTextView().setTextColor(getResources().getColor(R.color.title_unselected_white));
						} else {
							view.getTextView().setAlpha(0.5f);
						}

					}
				}
				indicatorLayout.setFocusHighlightDrawable(hasFocus ? focusDrawableRes : R.drawable.transparent_img);
				if (gainFocusListener != null) {
					gainFocusListener.onGainFocus(hasFocus);
				}
			}
		});
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// A minimum width of the full screen width makes the row span the screen even with few
		// tabs, and left gravity keeps the tabs at its start.
		this.indicatorLayout.setMinimumWidth(dm.widthPixels);
		this.indicatorLayout.setGravity(Gravity.LEFT);

		FrameLayout.LayoutParams params;
		params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		addView(this.indicatorLayout, params);

	}

	@Override
	public void onChildViewSelected(View _selectedView, boolean selected) {
		// 选中tab，其他不被选中的元素，设置0.5的透明度
		if (selected) {

			for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
				View tab = indicatorLayout.getChildAt(i);
				if (tab instanceof MenuItemView) {
					MenuItemView view = (MenuItemView) tab;
					if (view != _selectedView) {
						view.getTextView().setAlpha(0.5f);
					} else {
						view.getTextView().setAlpha(1.0f);
					}

				}
			}

		}
		// indexOfChild gives -1 for null or for a view that is not in the row.
		int index = this.indicatorLayout.indexOfChild(_selectedView);
		if ((selected) && (this.viewPager != null)) {
			this.viewPager.setCurrentItem(index);
		}
		if (_selectedView instanceof MenuItemView) {
			selectedTab = (MenuItemView) _selectedView;
			selectedTab.onChildViewSelected(_selectedView, selected);
		}
		// This check comes after the pager and tab updates, so a null view skips only the scroll
		// step.
		if (_selectedView == null) {
			return;
		}
		// dx is the tab's left edge relative to the visible area, and dr the space to the right of
		// its right edge. Example with 40 px thresholds, width 1000, scrollX 0 and a tab spanning
		// 960 to 1100: dx is 960, dr is -100 < 40, so the strip scrolls to 960 - 40 = 920.
		int dx = _selectedView.getLeft() - getScrollX();
		int dr = getWidth() - (_selectedView.getRight() - getScrollX());

		if (dx < this.leftThreshold)
			smoothScrollTo(_selectedView.getRight() + this.rightPadding - getWidth(), 0);
		else if (dr < this.rightThreshold) {
			smoothScrollTo(_selectedView.getLeft() - this.leftPadding, 0);
		}
	}

	public void addPageItem(Page item) {
		// A page that is already in the list is ignored, so each page gets one tab.
		if (!this.pageItems.contains(item)) {
			this.pageItems.add(item);
			ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			((LinearLayout.LayoutParams) params).setMargins(getResources().getDimensionPixelSize(R.dimen.d_2dp), 0,
					getResources().getDimensionPixelSize(R.dimen.d_28dp), 0);
			((LinearLayout.LayoutParams) params).gravity = Gravity.CENTER;
			// Each tab is centered, with a d_2dp left margin and a d_28dp right margin.
			indicatorLayout.addView(createTabView(item), params);
			this.requestLayout();
		}
	}

	public void clearPages() {
		this.pageItems.clear();
		// Clears the page list and the tab views together so they stay in step.
		this.indicatorLayout.removeAllViews();
	}

	public void setActiveIndicatorIndex(int index) {
		// Setting the index that is already selected is skipped.
		if (index != this.indicatorLayout.getSelectedViewIndex())
			this.indicatorLayout.setSelectedViewIndex(index);
	}

	public void setFocusHighlightDrawable(int resId) {
		// Takes effect only the next time the strip gains focus, because the drawable is applied
		// only in the focus listener.
		this.focusDrawableRes = resId;
	}

	public void setOnGainFocusListener(OnGainFocusListener gainFocusListener) {
		this.gainFocusListener = gainFocusListener;
	}

	public void setPager(ViewPager pager) {
		this.viewPager = pager;
	}

}
