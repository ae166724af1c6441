/*
 * Horizontal bar of focusable icon-and-text items: an optional info view that fills the remaining
 * width on the left, then app action views that are shown or hidden together. Action views are
 * kept in a list so setActionsVisibility can toggle all of them. The info view is held separately
 * and that toggle never touches it.
 */
package com.zalveno.qdguanghan.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalveno.bylapps.R;

import java.util.ArrayList;

public class ActionBarView extends LinearLayout {
	
	/**
	 * Every view passed to addActionView, in insertion order; the info view is not part of it.
	 */
	private ArrayList<AppActionView> actionViews = new ArrayList<AppActionView>();
	private AppActionView infoView;
	
	public static class ActionItemView extends LinearLayout {

		private ImageView iconView;
		private TextView textView;
		private TextView textExView;

		public ActionItemView(Context context) {
			super(context);

			// initialize
			initView(context);
		}

		/**
		 * Inflates the shared icon/text layout into this view itself, so the three lookups below
		 * find this item's own children.
		 */
		private void initView(Context context) {
			setFocusable(true);
			setBackgroundResource(R.drawable.package_list_selector);

			// horizontal layout
			setOrientation(HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			int padding = getResources().getDimensionPixelSize(R.dimen.d_20dp);
			setPadding(padding, padding, padding, padding);

			// init viewgroup
			LayoutInflater.from(context).inflate(R.layout.view_icontext, this);

			iconView = (ImageView) findViewById(R.id.icon);
			textView = (TextView) findViewById(R.id.text);
			textExView = (TextView) findViewById(R.id.textEx);
		}

		public ImageView getIconView() {
			return iconView;
		}

		public TextView getTextExView() {
			return textExView;
		}
		public TextView getTextView() {
			return textView;
		}
	}
	
	public static class AppActionView extends ActionItemView {
		
		private ApplicationInfo appInfo;

		public AppActionView(Context context) {
			super(context);
		}
		
		/**
		 * GONE rather than INVISIBLE, so a hidden action takes no width in the bar.
		 */
		public void setActionVisible(boolean visible) {
			setVisibility(visible ? VISIBLE : GONE);
		}

		public ApplicationInfo getAppInfo() {
			return appInfo;
		}

		public void setAppInfo(ApplicationInfo appInfo) {
			this.appInfo = appInfo;
		}
	}
	

	public ActionBarView(Context context) {
		super(context);
		
		initView(context);
	}
	
	private void initView(Context context) {
		setOrientation(HORIZONTAL);
	}
	
	public void addActionView(AppActionView view) {
		if (view == null) {
			return;
		}
		
		// Default params apply only when the caller set none: wrap the content horizontally and
		// fill the bar's height.
		if (view.getLayoutParams() == null) {
			view.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
		
		// New actions start hidden and appear only after setActionsVisibility(true).
		view.setVisibility(View.GONE);
		view.setFocusable(true);
		
		actionViews.add(view);
		addView(view);
	}
	
	public void setActionsVisibility(boolean visible) {
		for (AppActionView v: actionViews) {
			v.setActionVisible(visible);
		}
	}
	
	public void setInfoView(AppActionView view) {
		if (view == null) {
			return;
		}
		
		// Only one info view is kept: any previous one is removed before the new one is inserted.
		if (infoView != null) {
			removeView(infoView);
		}
		
		if (view.getLayoutParams() == null) {
			// Zero width with weight 1 lets the info view take whatever width the actions leave.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
					LayoutParams.MATCH_PARENT);
			lp.weight = 1;
			view.setLayoutParams(lp);
		}
		
		infoView = view;
		infoView.setFocusable(true);
		// Index 0 places the info view before every action view.
		addView(infoView, 0);
	}
}
