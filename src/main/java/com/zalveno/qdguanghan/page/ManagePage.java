/*
 * Provides a fixed management page with three icon items. The update and uninstall items open
 * AppManagerActivity with Index 0 and 1; the about-us item has no intent. init lays out cells from
 * jsonConfig through ManageAdapter, which reads items by position, and the first onPageShow
 * reveals the children. The page's indicator item shows a no-content toast when opened.
 */
package com.zalveno.qdguanghan.page;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.activity.AppManagerActivity;
import com.zalveno.qdguanghan.page.item.Item;
import com.zalveno.qdguanghan.page.item.MenuItem;

import app.ui.popup.EmptyStateToast;

import sdk.common.net.protocol.api.model.CategoryModel;

import java.util.ArrayList;

import org.json.JSONObject;

public class ManagePage extends BaseCellPage {

	private Context context;
	/**
	 * Order matters: ManageAdapter maps each cell's globalPosition to the item at that index.
	 */
	ArrayList<Item> items = new ArrayList<Item>();

	public ManagePage(Context context) {
		super(context);
		initItems(context);
	}
	
	private void initItems(Context context) {
		this.context = context;
		
		Intent i = new Intent();
		i.setClass(context, AppManagerActivity.class);
		// FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an Activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("Index", 0);
		items.add(new ManageItem(R.drawable.newui_manage_appupdate, i));
		
		i = new Intent();
		i.setClass(context, AppManagerActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("Index", 1);
		items.add(new ManageItem(R.drawable.newui_manage_appuninstall, i));
		items.add(new ManageItem(R.drawable.newui_manage_aboutus, null));
		
		// Adds 100 of scroll padding on each side of the cell area.
		this.setLeftScrollPadding(100);
		this.setRightScrollPadding(100);
		this.getWin8().setFocusEffectEnabled(true);
	}
	
	private boolean initialized = false;

	@Override
	public void release() {
	}

	@Override
	public CategoryModel.ContentProvider getData() {
		return null;
	}

	@Override
	public Item getPageIndicatorItem() {
		return new ManageIndicatorItem(null, context);
	}

	@Override
	public String getPageName() {
		return "管理";
	}

	@Override
	public View getPageView() {
		return this;
	}

	@Override
	public void onPageShow(boolean show) {
		super.onPageShow(show);
		requestLayout();
		// Children are revealed only on the first show.
		if (!initialized) {
			initialized = true;
			getWin8().showChildren();
		}
	}

	@Override
	public void init(CategoryModel.ContentProvider indicatorItem,
			JSONObject jsonConfig) {
		super.init(indicatorItem, jsonConfig);
		getWin8().setLayout(jsonConfig, new ManageAdapter(this));
	}

	class ManageIndicatorItem extends MenuItem {

		public ManageIndicatorItem(CategoryModel.ContentProvider dp,
								   Context ct) {
			super(dp, ct);			
		}

		@Override
		public boolean open() {
			EmptyStateToast.showNoContent(ManagePage.this.getContext());
			return true;
		}

		@Override
		public String getMenuTitle() {
			return "管理";
		}

	}

	class ManageItem implements Item, View.OnClickListener {

		public final int iconRes;
		public Intent i = null;
		
		
		public ManageItem(int iconRes, Intent i) {
			super();
			this.iconRes = iconRes;
			this.i = i;
		}

		@Override
		public View getView(int index, View convertView) {
			return null;
		}

		@Override
		public String getId() {
			return null;
		}

		@Override
		public String getText(int index, int subIndex) {
			return null;
		}

		@Override
		public boolean open() {
			// A failed start is printed and, like a null intent, falls through to the coming-soon
			// toast; both paths return true.
			if (null != i) {
				try {
					context.startActivity(i);
					return true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			EmptyStateToast.showComingSoon(getContext());
			
			return true;
		}

		@Override
		public void onClick(View v) {
			open();
		}
		
	}
}
