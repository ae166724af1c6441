/*
 * A cell page with no tab item, name or data whose constructor sets up its Win8 grid: zero scroll
 * paddings and thresholds, d_15dp gaps, d_30dp side padding, a left and vertically centered
 * gravity, focus highlight and shadow drawables with a 1.1 scale, the FixedBoth mode, and lazy
 * loading off.
 */
package com.zalveno.qdguanghan.page;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.page.item.Item;
import com.zalveno.tvui.widget.win8.FixedMode;

import sdk.common.net.protocol.api.model.CategoryModel;

import java.util.ArrayList;

import org.json.JSONObject;

public class ScreenShotPage extends BaseCellPage {

	public ScreenShotPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		new ArrayList<>();
		setupLayout(context);
	}

	public void onPageShow(boolean create) {
		super.onPageShow(create);
		requestLayout();
	}

	public void init(CategoryModel.ContentProvider cp, JSONObject data) {
		super.init(cp, data);
	}

	public void setupLayout(Context context) {
		// Zero paddings and thresholds leave the page scroll with no margin before an edge.
		setLeftScrollPadding(0);
		setRightScrollPadding(0);
		setEdgePadding(0, 0);
		setLeftScrollThreshold(0);
		setRightScrollThreshold(0);

		getWin8().setGap(getResources().getDimensionPixelSize(R.dimen.d_15dp));
		getWin8().setPadding(
				getResources().getDimensionPixelSize(R.dimen.d_30dp), 0,
				getResources().getDimensionPixelSize(R.dimen.d_30dp), 0);
		getWin8().setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		getWin8().setFocusHighlightDrawable(R.drawable.newui_fucus_highlight);
		getWin8().setFocusShadowDrawable(R.drawable.newui_focus_shadow);
		getWin8().setFocusScale(1.1F, 1.1F);
		getWin8().setFocusMovingDuration(100L);
		// Passing this requires the page, through BaseCellPage, to serve as the moving-focus
		// listener.
		getWin8().setOnMovingFocusListener(this);
		getWin8().setFixedMode(
				FixedMode.FixedBoth, 1, 6);
		// Lazy loading stays off here, while TaobaoShortcutPage turns it on and calls showChildren
		// on its first show.
		getWin8().setLazyLoad(false);
	}

	public Item getPageIndicatorItem() {
		return null;
	}

	public View getPageView() {
		return this;
	}

	public CategoryModel.ContentProvider getData() {
		return null;
	}

	public String getPageName() {
		return "";
	}

	public void release() {

	}

}
