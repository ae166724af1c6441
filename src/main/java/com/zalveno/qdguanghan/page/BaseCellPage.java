/*
 * Renders one horizontally scrolling page of image tiles laid out by a Win8 grid and times how
 * long the page is viewed. Setup in init fixes the cell size, the gap, the edge padding, the focus
 * appearance and a unique view id. Subclasses supply the page view, indicator item, name and data,
 * and usually apply a layout in their own init. Visibility and activity callbacks share one timed
 * event. onPageShow(true) starts it and onPageShow(false) tags and ends it, while pause ends it
 * and resume restarts it only for a page that is currently shown.
 */
package com.zalveno.qdguanghan.page;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.page.item.Item;
import com.zalveno.tvui.widget.Win8Layout;
import com.zalveno.utils.TongJi;

import app.config.AppConfig;
import app.dialog.FocusMovingListener;
import core.base.app.lifecycle.ActivityLifecycleListener;
import sdk.common.net.protocol.api.model.CategoryModel;

import org.json.JSONObject;

public abstract class BaseCellPage extends com.zalveno.tvui.widget.Win8ScrollView implements ActivityLifecycleListener ,Page ,FocusMovingListener{
	// each page's Win8 layout gets its own view id
	private static int nextViewId = 112233;
	
	private Context context;
	private ViewPager viewPager;
	private int leftScrollPadding;
	private int rightScrollPadding;
	private	int cellWidth;
	private	int cellHeight;
	private	int cellGap;
	private	int viewId = 0;
	/**
	 * Stays null when a page is built without a content provider, as PageFactory does for its
	 * fixed metro pages; the m_id tag then falls back to getPageName().
	 */
	private CategoryModel.ContentProvider data = null;
	
	/**
	 * Created once per page and reused across every show/hide and pause/resume cycle.
	 */
	private TongJi.LongEvent pageEvent = null;
	
	/**
	 * Last value passed to onPageShow; it gates both the pause and the resume handling, so a
	 * hidden page neither ends nor restarts the timer.
	 */
	private boolean tracking = false;
	
	public BaseCellPage(Context context) {
		super(context);
		init(context);
	}

	public BaseCellPage(Context context, AttributeSet arg1) {
		super(context, arg1);
		init(context);
	}
	
	private void init(Context context){
		this.context = context;
		
		// Cells start square; subclasses can change them through setCellSize before tiles are
		// created.
		cellWidth = cellHeight = getResources()
				.getDimensionPixelSize(R.dimen.d_200dp);
		cellGap = getResources().getDimensionPixelSize(R.dimen.d_2dp);
		// On high-resolution configs the gap is eight times the base, e.g. a 2px base becomes
		// 16px.
		if(AppConfig.getInstance().isHighResolution())
		{
			cellGap *= 8;
		}
		leftScrollPadding = rightScrollPadding = getResources()
				.getDimensionPixelSize(R.dimen.d_100dp);
		// One value serves as the edge padding, both scroll thresholds and the inner layout's
		// horizontal padding; the padding setters below change only the field, not these already
		// applied values.
		setEdgePadding(leftScrollPadding, rightScrollPadding);
		setLeftScrollThreshold(leftScrollPadding);
		setRightScrollThreshold(rightScrollPadding);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);

		this.getWin8().setFocusHighlightDrawable(R.drawable.newui_fucus_highlight);
		this.getWin8().setFocusShadowDrawable(R.drawable.newui_focus_shadow);
		this.getWin8().setFocusScale(1.1f, 1.1f);
		this.getWin8().setGap(cellGap);
		this.getWin8().setFocusMovingDuration(100);
		// Registers this page for focus-move callbacks; the handler here is empty, so any reaction
		// belongs in a subclass override.
		this.getWin8().setOnMovingFocusListener(this);
		this.getWin8().setPadding(leftScrollPadding, 0, rightScrollPadding, 0);
		viewId = nextViewId++;
		this.getWin8().setId(viewId);
		pageEvent = new TongJi.LongEvent(getContext(), "viewCatalog");
	}
	
	@Override
	public abstract View getPageView();
	
	@Override
	public abstract Item getPageIndicatorItem();
	
	public abstract String getPageName();
	
	public abstract CategoryModel.ContentProvider getData();
	
	@Override
	public void init(CategoryModel.ContentProvider data, JSONObject layout) {
		this.data = data;
	}
	
	// 这里不能降低访问控制,需要是public
	
	@Override
	public void onActivityCreated(Activity activity) {
	}
	
	@Override
	public void onActivityStopped(Activity activity) {
	}
	
	@Override
	public void onActivityStarted(Activity activity) {
	}
	
	@Override
	public void onFocusMoving(int arg0, View view, View view2) {
	
	}
	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
		// This restarts the timer only when the page is active, pairing with the end() in
		// onActivityPaused.
		if(tracking)
		{
			pageEvent.start();
		}
	}
	
	@Override
	public void onPageShow(boolean tracking) {
		this.tracking = tracking;
		if(tracking)
		{
			pageEvent.start();
		}
		else
		{
			// m_id joins type and id with an underscore, e.g. type 3 and id 15 give "3_15".
			if(data != null)
			{
				pageEvent.addProp("m_id", data.getCategoryType() + "_" + data.getCategoryId());
			}
			else
			{
				pageEvent.addProp("m_id", getPageName());
			}
			pageEvent.end();
		}
	}
	
	@Override
	public void onActivityPaused(Activity activity) {
		// The timer is closed only while the page is shown, and onActivityResumed reopens it under
		// the same condition.
		if(tracking)
		{
			if(data != null)
			{
				pageEvent.addProp("m_id", data.getCategoryType() + "_" + data.getCategoryId());
			}
			else
			{
				pageEvent.addProp("m_id", getPageName());
			}
			pageEvent.end();
		}
	}

	protected int getLeftScrollPadding() {
		return leftScrollPadding;
	}

	protected void setLeftScrollPadding(int leftScrollPadding) {
		this.leftScrollPadding = leftScrollPadding;
	}

	protected int getRightScrollPadding() {
		return rightScrollPadding;
	}

	protected void setRightScrollPadding(int rightScrollPadding) {
		this.rightScrollPadding = rightScrollPadding;
	}

	protected int getCellWidth() {
		return cellWidth;
	}

	/**
	 * Cell size and gap setters only update fields; CellViewFactory reads them each time it
	 * creates a view, so changes affect tiles created afterwards.
	 */
	protected void setCellWidth(int cellWidth) {
		this.cellWidth = cellWidth;
	}

	protected int getCellHeight() {
		return cellHeight;
	}

	protected void setCellHeight(int cellHeight) {
		this.cellHeight = cellHeight;
	}

	protected void setCellSize(int cellWidth, int cellHeight) {
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
	}

	protected int getCellGap() {
		return cellGap;
	}

	protected void setCellGap(int cellGap) {
		this.cellGap = cellGap;
	}
	
	protected ViewPager getViewPager() {
		return viewPager;
	}

	/**
	 * Stored only; this class itself never reads it.
	 */
	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
	}
	
	/**
	 * Inner class, so each factory is bound to a page and uses that page's context, cell size and
	 * gap. row and col act as the tile's span: with 200px cells and a 16px gap, col 2 gives a
	 * width of 200*2 + 1*16 = 416. Views are transparent and not focusable; subclasses decide
	 * focus and content.
	 */
	public class CellViewFactory implements Win8Layout.ViewCreator {
		@Override
		public View createView(int pos, int row, int col,
				JSONObject link) {
			ImageView iv = new ImageView(context);
			iv.setFocusable(false);
			iv.setLayoutParams(new FrameLayout.LayoutParams(
					cellWidth * col + (col - 1) * cellGap, cellHeight * row
							+ (row - 1) * cellGap));
			iv.setVisibility(View.VISIBLE);
			iv.setBackgroundColor(Color.TRANSPARENT);
			return iv;
		}
	}
}
