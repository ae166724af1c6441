/*
 * A cell page of fixed shortcuts that open other apps or view URIs. The constructor fills the
 * shortcut list and records the context. init gives the layout JSON and a ShortcutCellFactory to
 * the Win8 grid, which reads the list by cell position, and the first onPageShow reveals the
 * lazily loaded cells. Each ShortcutItem is its own click listener: it tries its intent, then a
 * launch by package, then shows a coming-soon toast.
 */
package com.zalveno.qdguanghan.page;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.page.item.Item;
import com.zalveno.qdguanghan.page.item.MenuItem;

import app.config.AppConfig;
import app.data.LocalAppManager;
import app.ui.popup.EmptyStateToast;

import sdk.common.net.protocol.api.model.CategoryModel;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Taobao shortcut page
 * 
 */
public class TaobaoShortcutPage extends BaseCellPage {

	/**
	 * Tab item for this page; opening it shows a no-content toast instead of going anywhere.
	 */
	class HelpItem extends MenuItem {
		public HelpItem(CategoryModel.ContentProvider cp, Context context) {
			super(cp, context);
		}

		@Override
		public boolean open() {
			EmptyStateToast.showNoContent(getContext());
			return true;
		}

		@Override
		public String getMenuTitle() {
			return AppConfig.getInstance().getTaobaoPageName();
		}

	}

	class ShortcutItem implements Item, View.OnClickListener {
		public final int iconRes;
		/**
		 * Stays null when the package or class name is null, which sends open straight to the
		 * coming-soon toast.
		 */
		public Intent intent = null;
		public String packageName = null;

		public ShortcutItem(int icon, Intent intent) {
			this.iconRes = icon;
			this.intent = intent;
		}

		public ShortcutItem(int icon, String pkg, String className) {
			this.iconRes = icon;
			if ((pkg != null) && (className != null)) {
				this.intent = new Intent();
				this.packageName = pkg;
				this.intent.setClassName(pkg, className);
			}
		}

		public ShortcutItem(int icon, String pkg, String className, int flags) {
			this.iconRes = icon;
			if ((pkg != null) && (className != null)) {
				this.intent = new Intent();
				// -1 leaves the flags untouched. In the list only the first shortcut passes a
				// flag, NEW_TASK.
				if (flags != -1) {
					this.intent.setFlags(flags);
				}
				this.packageName = pkg;
				this.intent.setClassName(pkg, className);
			}
		}

		@Override
		public View getView(int index, View parent) {
			return null;
		}

		@Override
		public boolean open() {
			if (this.intent != null) {
				try {
					// context2 is the constructor's context, set at the start of setupShortcuts
					// before any item is created.
					context2.startActivity(this.intent);
					return true;
				} catch (Exception e1) {
					e1.printStackTrace();

					try {
						// Fallback for when starting the explicit component throws. URI-based
						// items have no packageName here.
						LocalAppManager.launchAppOrThrow(getContext(), this.packageName);
						return true;
					}catch(Exception e2){
						e2.printStackTrace();
					}					
				}
			}

			EmptyStateToast.showComingSoon(getContext());
			// Returns true even after the toast, so the result cannot tell a launch from a
			// failure.
			return true;
		}

		@Override
		public String getText(int row, int column) {
			return null;
		}

		@Override
		public String getId() {
			return null;
		}

		@Override
		public void onClick(View v) {
			open();
		}
	}

	/**
	 * List order is grid order: ShortcutCellFactory uses the list index as the cell position, so
	 * the ten entries fill positions 0 to 9.
	 */
	ArrayList<Item> shortcuts = new ArrayList();
	private Context context2;
	/**
	 * Ensures showChildren runs only on the first show.
	 */
	private boolean loaded =false;

	public TaobaoShortcutPage(Context context) {
		super(context);

		setupShortcuts(context);
	}

	public Item getPageIndicatorItem() {
		return new HelpItem(null,
				this.context2);
	}

	public View getPageView() {
		return this;
	}

	public String getPageName() {
		return AppConfig.getInstance().getTaobaoPageName();
	}

	public void onPageShow(boolean create) {
		super.onPageShow(create);
		requestLayout();	
		if(!loaded){
			loaded = true;
			getWin8().showChildren();
		}
	}

	public void init(CategoryModel.ContentProvider cp, JSONObject data) {
		super.init(cp, data);
		// A new factory is built on each init and reads shortcuts from this page.
		getWin8().setLayout(
				data,
				new ShortcutCellFactory(this));
	}

	public void setupShortcuts(Context context) {
		this.context2 = context;
		Intent intent = new Intent();
		this.shortcuts.add(new ShortcutItem(R.drawable.ali_juhuasuan,
				"com.yunos.juhuasuan",
				"com.yunos.juhuasuan.activity.PreloadActivity",
				Intent.FLAG_ACTIVITY_NEW_TASK));
		this.shortcuts.add(new ShortcutItem(R.drawable.ali_tianmao,
				"com.yunos.chaoshi",
				"com.yunos.chaoshi.activity.WelcomeActivity"));
		this.shortcuts
				.add(new ShortcutItem(R.drawable.ali_duominwudong,
						"com.yunos.tvhelperinstallguider",
						"com.yunos.tvhelperinstallguider.InstallGuiderActivity"));
		this.shortcuts.add(new ShortcutItem(R.drawable.ali_caipiao,
				"com.taobao.caipiao.tv",
				"com.taobao.caipiao.tv.SplashActivity"));

		// URI shortcuts depend on an installed handler for the scheme and carry no package name
		// for the fallback.
		intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri
				.parse("taobaosdk://home?module=address&from=home_shell"));
		this.shortcuts.add(new ShortcutItem(R.drawable.ali_shouhuodizhi,
				intent));
		this.shortcuts.add(new ShortcutItem(R.drawable.ali_zhanghao,
				"com.yunos.account",
				"com.yunos.account.AccountLoginIndex"));
		this.shortcuts
				.add(new ShortcutItem(R.drawable.ali_huafeichongzhi,
						"com.taobao.wireless.tmboxcharge",
						"com.taobao.wireless.tmboxcharge.main.MainActivity"));
		this.shortcuts.add(new ShortcutItem(R.drawable.ali_yingyongzhongxin,
				"com.yunos.tv.appstore", "com.yunos.tv.appstore.HomeActivity"));

		this.shortcuts.add(new ShortcutItem(R.drawable.ali_shuidianmeifang,
				"com.yunos.lifeservice",
				"com.yunos.lifeservice.LifeServiceActivity"));

		intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri
				.parse("taobaosdk://home?module=orderList&from=home_shell"));
		this.shortcuts.add(new ShortcutItem(R.drawable.ali_dingdan,
				intent));

		// Scroll padding and lazy loading are set in the constructor, so they are in place before
		// init lays out the grid.
		setLeftScrollPadding(100);
		setRightScrollPadding(100);

		getWin8().setLazyLoad(true);
	}

	@Override
	public CategoryModel.ContentProvider getData() {
		return null;
	}

	@Override
	public void release() {
		
	}

}
