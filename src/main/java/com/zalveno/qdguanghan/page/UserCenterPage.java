/*
 * Shows a fixed grid of shortcut tiles. Each tile opens a settings screen or another app, or shows
 * a coming-soon toast. The constructor builds the item list after base setup; a later init(data,
 * layout) hands the layout to UserCenterCellFactory, which maps tile position to list index. The
 * network-settings and system-settings entries are chosen by the device model prefix, the build id
 * prefix and, for network, by whether certain packages are installed. The first showing of the
 * page moves focus to the first tile.
 */
package com.zalveno.qdguanghan.page;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.page.item.Item;
import com.zalveno.qdguanghan.page.item.MenuItem;

import app.ui.popup.EmptyStateToast;
import sdk.common.net.protocol.api.model.CategoryModel;

import java.util.ArrayList;

import org.json.JSONObject;

public class UserCenterPage extends BaseCellPage {
	/**
	 * Index equals tile position; package-private so the cell factory can read it. The constructor
	 * always adds exactly seven entries, because each device branch adds one network tile and one
	 * system tile.
	 */
	ArrayList<Item> items = new ArrayList<Item>();
	private boolean loaded = false;
	/**
	 * Inner class so open() can use the page's stored context and toast helper.
	 */
	class ShortcutItem implements Item,View.OnClickListener
	{
		public final int iconResId;
		public Intent intent = null;
		public ShortcutItem(int iconResId) {
			this.iconResId = iconResId;
		}
		public ShortcutItem(int iconResId,Intent intent) {
			this.iconResId = iconResId;
			this.intent = intent;
		}
		/**
		 * An intent is built only when both names are given; otherwise open() shows the
		 * coming-soon toast.
		 */
		public ShortcutItem(int iconResId,String packName,String activity) {
			this.iconResId = iconResId;
			if(packName != null && activity != null)
			{
				intent = new Intent();
				intent.setClassName(packName, activity);
			}
		}
		/**
		 * Tiles are drawn by the cell factory, so the Item view and text accessors return null
		 * here.
		 */
		@Override
		public View getView(int position, View convertView) {
			return null;
		}

		@Override
		public boolean open() {
			if(intent != null)
			{
				try {
					context3.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
					EmptyStateToast.showComingSoon(getContext());
				}
			}
			else
			{
				EmptyStateToast.showComingSoon(getContext());
			}
			return true;
		}

		@Override
		public String getId() {
			return null;
		}

		@Override
		public String getText(int arg0, int arg1) {
			return null;
		}
		@Override
		public void onClick(View arg0) {
			open();
		}
		
	}
	
	class NetworkSettingItem extends ShortcutItem
	{

		public NetworkSettingItem(int iconResId) {
			super(iconResId);
		}

		/**
		 * Picks a settings screen from the active network type. Other types, and any exception
		 * while querying or launching, end in the coming-soon toast.
		 */
		@Override
		public boolean open() {
			try {
				ConnectivityManager connectivityManager = (ConnectivityManager)context3.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = connectivityManager.getActiveNetworkInfo(); 
				Intent intent = null;
				if (info.getType() == ConnectivityManager.TYPE_WIFI) { 
					intent = new Intent();
					intent.setClassName("com.android.settings", "com.android.settings.network.wifi.WifiSettingActivity");
					context3.startActivity(intent);
				} else if (info.getType() == ConnectivityManager.TYPE_ETHERNET) { 
					intent = new Intent();
					intent.setClassName("com.android.settings", "com.android.settings.network.ethernet.EthernetSettingActivity");
					context3.startActivity(intent);
				} else {
					EmptyStateToast.showComingSoon(getContext());
				}
			} catch (Exception e) {
				EmptyStateToast.showComingSoon(getContext());
				e.printStackTrace();
			}
			
			return true;
		}
	}
	
	/**
	 * Returns true as soon as any of the three packages is found, checked in order; each missing
	 * one raises NameNotFoundException, which is caught.
	 */
	private boolean hasYunosApp() {
		PackageManager pm = context3.getPackageManager();

	    try {
	        @SuppressWarnings("unused")
			ApplicationInfo info = pm.getApplicationInfo("com.yunos.juhuasuan", 0);
	        return true;
	    } catch (PackageManager.NameNotFoundException e) {
	    	e.printStackTrace();
	    }
	    try {
	        @SuppressWarnings("unused")
			ApplicationInfo info = pm.getApplicationInfo("com.yunos.chaoshi", 0);
	        return true;
	    } catch (PackageManager.NameNotFoundException e) {
	    	e.printStackTrace();
	    }
	    try {
	        @SuppressWarnings("unused")
			ApplicationInfo info = pm.getApplicationInfo("com.yunos.account", 0);
	        return true;
	    } catch (PackageManager.NameNotFoundException e) {
	    	e.printStackTrace();
	    }
	    
	    return false;
	}

	/**
	 * Set at the start of initMenuItems, before any item exists, so items can use it in open().
	 */
	private Context context3;
	private void initMenuItems(Context context)
	{
		this.context3 = context;
		items.add(new ShortcutItem(R.drawable.newui_userpage_boss));
		items.add(new ShortcutItem(R.drawable.newui_userpage_messagecenter));

		String platform = Build.MODEL;
		// indexOf(...) == 0 tests that the model name starts with the prefix.
		if(platform.indexOf("sw-") == 0)
		{
			Intent intent = new Intent();
			intent.setAction("android.settings.SETTINGS");
			intent.setAction("net.sunniwell.action.SWSETTINGS");
			intent.putExtra("index", 1);//用于识别要启动的界面 0是系统设置 1是网络设置
			items.add(new ShortcutItem(R.drawable.newui_userpage_netsettings, intent));
		}
		else if(Build.ID.indexOf("BesTV") == 0)
		{
			Intent intent = new Intent();
			intent.setAction("com.bestv.setting.netSetting");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("setting_type", 1);//1是网络设置 0是系统设置
			items.add(new ShortcutItem(R.drawable.newui_userpage_netsettings, intent));
		}
		else
		{
			// The fallback picks the network-type item when any checked package is installed, else
			// the generic settings activity.
			if(hasYunosApp())
				items.add(new NetworkSettingItem(R.drawable.newui_userpage_netsettings));
			else
				items.add(new ShortcutItem(R.drawable.newui_userpage_netsettings,"com.android.settings","com.android.settings.Settings"));
		}
		
		items.add(new ShortcutItem(R.drawable.ali_duopinwudongfang,"com.yunos.tvhelperinstallguider","com.yunos.tvhelperinstallguider.InstallGuiderActivity"));

		items.add(new ShortcutItem(R.drawable.ali_zhanghao,"com.yunos.account","com.yunos.account.AccountLoginIndex"));

        items.add(new ShortcutItem(R.drawable.newui_userpage_playlocal,"net.sunniwell.app.localplayer","net.sunniwell.app.localplayer.SWLocalPlayerAllActivity"));
		
		// Repeats the same device tests as the network tile, so both settings tiles come from the
		// same device branch.
		if(platform.indexOf("sw-") == 0)
		{
			Intent intent = new Intent();
			intent.setAction("android.settings.SETTINGS");
			intent.setAction("net.sunniwell.action.SWSETTINGS");
			intent.putExtra("index", 0);//用于识别要启动的界面 0是系统设置 1是网络设置
			items.add(new ShortcutItem(R.drawable.newui_userpage_syssettings, intent));
		}
		else if(Build.ID.indexOf("BesTV") == 0)
		{
			Intent intent = new Intent();
			intent.setClassName("com.bestv.setting", "com.bestv.setting.SettingActivity");
			items.add(new ShortcutItem(R.drawable.newui_userpage_syssettings, intent));
		}
		else
		{
			items.add(new ShortcutItem(R.drawable.newui_userpage_syssettings,"com.android.settings","com.android.settings.Settings"));
		}
		
		// These pass raw pixel values and only update fields; the base edge padding applied
		// earlier is unchanged.
		setLeftScrollPadding(100);
		setRightScrollPadding(100);
		this.getWin8().setFocusLoop(true);
	}
	public UserCenterPage(Context context) {
		super(context);
		// Items must exist before init runs the cell factory, which indexes into the list.
		initMenuItems(context);
	}

	@Override
	public View getPageView() {
		return this;
	}

	@Override
	public Item getPageIndicatorItem() {
		// Returns a new indicator item on each call.
		return new UserCenterItem(null, context3);
	}

	@Override
	public String getPageName() {
		return "用户大厅";
	}

	@Override
	public CategoryModel.ContentProvider getData() {
		return null;
	}

	@Override
	public void init(CategoryModel.ContentProvider data, JSONObject layout) {
		super.init(data, layout);
		// The layout drives tile creation; each created view takes its icon and click handler from
		// items.
		this.getWin8().setLayout(layout, new UserCenterCellFactory(this));
	}

	@Override
	public void release() {		
	}

	@Override
	public void onPageShow(boolean tracking) {
		super.onPageShow(tracking);
		// Layout is requested on every show; only the first show moves focus to the first tile.
		requestLayout();
		if(!loaded)
		{
			loaded = true;
			getWin8().focusFirstChild();
		}
	}

	public class UserCenterItem extends MenuItem {
		public UserCenterItem(CategoryModel.ContentProvider data, Context context) {
			super(data, context);
		}

		@Override
		public String getMenuTitle() {
			return "用户大厅";
		}

		/**
		 * The menu entry never navigates; it only shows the no-content toast and reports the open
		 * as handled.
		 */
		@Override
		public boolean open() {
			EmptyStateToast.showNoContent(UserCenterPage.this.getContext());
			return true;
		}
	}
}
